/*
 * Checks the pure mapping and parsing helpers of ZcfEntity with no server or database involved. It
 * covers product line and quota type names between the ZCF and normal spellings, how an auth
 * entity name resolves to an add-on module or a platform product, and that cloning an offline
 * token also copies its ceilings.
 */
package org.fenlario.agents.zcf.license.compute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.fenlario.license.AddOnModuleType;
import org.fenlario.license.LicenseProduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ZcfEntityTest {
    @Test
    public void productLineMapping() {
        // Only ZCF names map: zvf becomes zsv, while zsv itself, already a normal name, gives
        // null.
        assertEquals("zsv", ZcfEntity.zcfProductLineToNormalProductLine("zvf"));
        assertEquals("zstone", ZcfEntity.zcfProductLineToNormalProductLine("zstone"));
        assertEquals("cloud", ZcfEntity.zcfProductLineToNormalProductLine("cloud"));
        assertNull(ZcfEntity.zcfProductLineToNormalProductLine("zsv"));
    }

    @Test
    public void quotaTypeMappingsAreInverse() {
        List<String> zcf = Arrays.asList("CPU_Socket", "CPU_Core", "Host", "Capacity", "Suite", "VM");
        List<String> normal = Arrays.asList("CPUSocket", "CPUCore", "Host", "Capacity", "Suite", "VM");
        // Each pair is checked in both directions, and a name in the wrong spelling gives null
        // either way.
        for (int i = 0; i < zcf.size(); i++) {
            assertEquals(normal.get(i), ZcfEntity.zcfQuotaTypeToNormalQuotaType(zcf.get(i)));
            assertEquals(zcf.get(i), ZcfEntity.normalQuotaTypeToZcfQuotaType(normal.get(i)));
        }
        assertNull(ZcfEntity.zcfQuotaTypeToNormalQuotaType("CPUSocket"));
        assertNull(ZcfEntity.normalQuotaTypeToZcfQuotaType("CPU_Socket"));
    }

    @Test
    public void parseAuthEntity() {
        // a sharable add-on module
        ZcfEntity.AuthEntity addOn = ZcfEntity.parseZcfAuthEntity(AddOnModuleType.Backup.name);
        assertEquals(AddOnModuleType.Backup, addOn.moduleType);
        assertTrue(addOn.isAddOnModuleType());
        // a non-sharable module falls through to the products, where it is unknown
        assertNull(ZcfEntity.parseZcfAuthEntity(AddOnModuleType.Migration.name));

        // Products are looked up by their enum name, and ZSV_Basic counts as a platform license.
        ZcfEntity.AuthEntity platform = ZcfEntity.parseZcfAuthEntity(LicenseProduct.ZSV_Basic.name());
        assertEquals(LicenseProduct.ZSV_Basic, platform.product);
        assertTrue(platform.isPlatformLicenseType());
        // a product of another family, and an unknown name
        assertNull(ZcfEntity.parseZcfAuthEntity(LicenseProduct.ZStone_Enterprise.name()));
        assertNull(ZcfEntity.parseZcfAuthEntity("no-such-entity"));
    }

    @Test
    public void tokenCloneCopiesItsCeilings() {
        ZcfEntity.ZcfOfflineTokenInventory token = new ZcfEntity.ZcfOfflineTokenInventory();
        token.tokenId = "token-1";
        ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling = new ZcfEntity.ZcfOfflineTokenCeilingInventory();
        ceiling.ceiling = 8;
        token.ceilings = new ArrayList<>(Arrays.asList(ceiling));

        ZcfEntity.ZcfOfflineTokenInventory clone = token.clone();
        // Changing the clone's ceiling value and its list must leave the original at 8 with one
        // element, so the list and its elements are both copied.
        clone.ceilings.get(0).ceiling = 16;
        clone.ceilings.add(new ZcfEntity.ZcfOfflineTokenCeilingInventory());

        assertEquals("token-1", clone.tokenId);
        assertEquals(8, token.ceilings.get(0).ceiling);
        assertEquals(1, token.ceilings.size());

        // A null ceiling list stays null in the clone instead of becoming an empty list.
        token.ceilings = null;
        assertNull(token.clone().ceilings);
    }
}
