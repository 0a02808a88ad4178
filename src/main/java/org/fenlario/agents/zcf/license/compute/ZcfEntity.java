/*
 * JSON payload types for a license service, plus a few static helpers that translate names between
 * that service and the local license model. Each nested class is a plain holder with public
 * fields, and Gson's SerializedName annotations map its fields to snake_case JSON keys; no state
 * is shared between them. Only the two offline-token classes copy themselves, and the token copy
 * clones its ceilings list element by element. parseZcfAuthEntity turns an auth-entity string into
 * either a sharable add-on module or a paid ZSV product. Three switch tables rename product lines
 * and quota types, returning null for names they do not know.
 */
package org.fenlario.agents.zcf.license.compute;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.fenlario.license.AddOnModuleType;
import org.fenlario.license.LicenseProduct;
import org.fenlario.license.LicenseType;

/**
 * Nested types and static helpers are grouped under this class; the private constructor further
 * down keeps it from being instantiated.
 */
public class ZcfEntity {
    /**
     * This is the default product line for bootstrap metadata; zcfProductLineToNormalProductLine
     * below maps this "zvf" value to "zsv".
     */
    public static final String ZSV_PRODUCT_LINE_IS_ZVF = "zvf";

    public static class ZcfBootstrapMeta {
        @SerializedName("site_uuid")
        public String siteUuid;
        @SerializedName("site_name")
        public String siteName;
        @SerializedName("product_line")
        public String productLine = ZSV_PRODUCT_LINE_IS_ZVF;

        public ZcfBootstrapMeta() {}

        public ZcfBootstrapMeta(String siteUuid, String siteName, String productLine) {
            this.siteUuid = siteUuid;
            this.siteName = siteName;
            this.productLine = productLine;
        }
    }

    public static class ZcfThumbprintInventory {
        @SerializedName("cpumodel")
        public String cpuModel;
        @SerializedName("sysuuid")
        public String sysUuid;
        public List<String> macs;
    }

    public static class ZcfBootstrapManifest {
        @SerializedName("version")
        public int version;
        @SerializedName("site_uuid")
        public String siteUuid;
        @SerializedName("private_key")
        public String privateKey;
        @SerializedName("thumbprint")
        public String thumbprint;
        @SerializedName("licenses")
        public List<String> licenses;
    }

    public static class ZcfSigningKeyInventory {
        @SerializedName("key_id")
        public String keyId;
        @SerializedName("public_key")
        public String publicKey;
        @SerializedName("not_before")
        public String notBefore;
    }

    public static class ZcfBootstrapResponse {
        @SerializedName("site_uuid")
        public String siteUuid;
        public String state;
        @SerializedName("pending_ttl_sec")
        public long pendingTtlSec;
        @SerializedName("heartbeat_interval_sec")
        public long heartbeatIntervalSec;
        @SerializedName("resync_interval_sec")
        public long resyncIntervalSec;
        @SerializedName("signing_keys")
        public List<ZcfSigningKeyInventory> signingKeys;
        @SerializedName("license_count")
        public long licenseCount;
        @SerializedName("server_now")
        public String serverNow;
        /**
         * A missing "replayed" key reads as false.
         */
        public boolean replayed;
    }

    public static class ZcfDeregisterResponse {
        @SerializedName("site_uuid")
        public String siteUuid;
        public String state;
        @SerializedName("deregistered_at")
        public String deregisteredAt;
        public boolean replayed;
    }

    public static class ZcfOfflineTokenCeilingInventory implements Cloneable {
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        public long ceiling;

        /**
         * A field-by-field copy is a full copy here, because the fields are only immutable Strings
         * and a primitive long.
         */
        @Override
        public ZcfOfflineTokenCeilingInventory clone() {
            try {
                return (ZcfOfflineTokenCeilingInventory) super.clone();
            } catch (CloneNotSupportedException e) {
                // The class implements Cloneable, so Object.clone cannot throw here and this
                // branch is unreachable.
                throw new AssertionError();
            }
        }
    }

    public static class ZcfOfflineTokenInventory implements Cloneable {
        @SerializedName("token_id")
        public String tokenId;
        @SerializedName("site_uuid")
        public String siteUuid;
        public long epoch;
        @SerializedName("issued_at_ms")
        public long issuedAtMs;
        @SerializedName("expires_at_ms")
        public long expiresAtMs;
        public List<ZcfOfflineTokenCeilingInventory> ceilings;
        public String signature;
        @SerializedName("key_id")
        public String keyId;

        @Override
        public ZcfOfflineTokenInventory clone() {
            try {
                // super.clone copies fields shallowly, so the copy would share the original's
                // ceilings list. The list is rebuilt below, with each element cloned, so changes
                // to one token's ceilings do not reach the other.
                ZcfOfflineTokenInventory clone = (ZcfOfflineTokenInventory) super.clone();
                // A null ceilings list stays null in the copy.
                if (ceilings != null) {
                    // The new list is presized to the source size, because exactly that many
                    // elements are added next.
                    clone.ceilings = new ArrayList<>(ceilings.size());
                    for (ZcfOfflineTokenCeilingInventory it : ceilings) {
                        clone.ceilings.add(it.clone());
                    }
                }
                return clone;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }
    }

    public static class ZcfHeartbeatResponse {
        public String state;
        @SerializedName("server_now")
        public String serverNow;
        @SerializedName("offline_token")
        public ZcfOfflineTokenInventory offlineToken;
    }

    /**
     * These are the two status values defined for ZcfContributingLicenseInventory.status; nothing
     * in this file checks the field against them.
     */
    public static final String ZCF_CONTRIBUTING_LICENSE_STATUS_ACTIVE = "active";
    public static final String ZCF_CONTRIBUTING_LICENSE_STATUS_EXPIRED = "expired";

    public static class ZcfContributingLicenseInventory {
        @SerializedName("license_id")
        public String licenseId;
        public String uuid;
        public long number;
        @SerializedName("issue_time")
        public String issueTime;
        @SerializedName("expire_time")
        public String expireTime;
        @SerializedName("user_name")
        public String userName;
        public String source;
        @SerializedName("uploaded_at")
        public String uploadedAt;
        public String status;
    }

    public static class ZcfSiteUsageInventory {
        @SerializedName("site_uuid")
        public String siteUuid;
        public String name;
        public String state;
        public long used;
    }

    public static class ZcfPoolInventory {
        public String uuid;
        @SerializedName("product_line")
        public String productLine;
        @SerializedName("license_type")
        public String licenseType;
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        /**
         * The total, used and available counts are read as sent and are not derived from each
         * other in this class.
         */
        public long total;
        public long used;
        public long available;
        @SerializedName("site_usages")
        public List<ZcfSiteUsageInventory> siteUsages;
        @SerializedName("contributing_licenses")
        public List<ZcfContributingLicenseInventory> contributingLicenses;
    }

    public static class ZcfPoolGroupInventory {
        @SerializedName("product_line")
        public String productLine;
        public List<ZcfPoolInventory> pools;
    }

    public static class ZcfPoolListResponse {
        public List<ZcfPoolGroupInventory> pools;
    }

    public static class ZcfImportLicenseByUrlRequest {
        public String url;

        public ZcfImportLicenseByUrlRequest() {}

        public ZcfImportLicenseByUrlRequest(String url) {
            this.url = url;
        }
    }

    public static class ZcfAffectedPoolInventory {
        @SerializedName("pool_id")
        public String poolId;
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        @SerializedName("old_total")
        public long oldTotal;
        @SerializedName("new_total")
        public long newTotal;
    }

    public static class ZcfImportLicenseResponse {
        @SerializedName("license_id")
        public String licenseId;
        public String uuid;
        public String type;
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        @SerializedName("quota_amount")
        public long quotaAmount;
        @SerializedName("pool_uuid")
        public String poolUuid;
        public String status;
        @SerializedName("affected_pools")
        public List<ZcfAffectedPoolInventory> affectedPools;
        public boolean duplicate;
    }

    public static class ZcfRequestKeyStatusResponse {
        public boolean exists;
        @SerializedName("created_at")
        public String createdAt;
        public ZcfThumbprintInventory thumbprint;
    }

    public static class ZcfHealthzResponse {
        public String status;
        public String db;
        public String version;
        @SerializedName("uptime_seconds")
        public long uptimeSeconds;
    }

    public static class ZcfOpsHealthResponse {
        @SerializedName("server_now")
        public String serverNow;
        @SerializedName("last_offline_token_issued_at")
        public String lastOfflineTokenIssuedAt;
        @SerializedName("clock_drift_alert")
        public boolean clockDriftAlert;
    }

    public static class ZcfQuotaRequest {
        @SerializedName("site_uuid")
        public String siteUuid;
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        public long amount;
        @SerializedName("intent_ref")
        public String intentRef;
    }

    public static class ZcfQuotaResponse {
        public boolean replayed;
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        @SerializedName("site_uuid")
        public String siteUuid;
        public long amount;
        @SerializedName("pool_total")
        public long poolTotal;
        @SerializedName("pool_used")
        public long poolUsed;
        @SerializedName("site_used_on_ls")
        public long siteUsedOnLs;
        @SerializedName("offline_token")
        public ZcfOfflineTokenInventory offlineToken;
    }

    /**
     * This has the same shape as ZcfSiteUsageInventory but without the name field.
     */
    public static class ZcfSitePoolSiteUsageInventory {
        @SerializedName("site_uuid")
        public String siteUuid;
        @SerializedName("state")
        public String state;
        @SerializedName("used")
        public long used;
    }

    public static class ZcfSitePoolInventory {
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        @SerializedName("license_type")
        public String licenseType;
        /**
         * On read, Gson accepts either "pool_total" or the older "total" key; if both appear, the
         * value it processes last wins. On write, Gson always emits "pool_total". The same applies
         * to pool_used/used on the next field.
         */
        @SerializedName(value = "pool_total", alternate = {"total"})
        public long poolTotal;
        @SerializedName(value = "pool_used", alternate = {"used"})
        public long poolUsed;
        @SerializedName("site_used_on_ls")
        public long siteUsedOnLs;
        @SerializedName("contributing_licenses")
        public List<ZcfContributingLicenseInventory> contributingLicenses;
        @SerializedName("site_usages")
        public List<ZcfSitePoolSiteUsageInventory> siteUsages;
    }

    public static class ZcfSitePoolsResponse {
        @SerializedName("server_now")
        public String serverNow;
        @SerializedName("pools")
        public List<ZcfSitePoolInventory> pools;
    }

    public static class ZcfUsageSnapshotInventory {
        @SerializedName("auth_entity")
        public String authEntity;
        @SerializedName("quota_type")
        public String quotaType;
        @SerializedName("used_snapshot")
        public long usedSnapshot;
    }

    public static class ZcfResyncRequest {
        @SerializedName("client_now")
        public String clientNow;
        public List<ZcfUsageSnapshotInventory> snapshots;
    }

    public static class ZcfResyncResponse {
        public boolean accepted;
        @SerializedName("server_now")
        public String serverNow;
        /**
         * The resync response reuses ZcfSitePoolInventory, so its pools parse exactly like those
         * in ZcfSitePoolsResponse, including the alternate total/used keys.
         */
        public List<ZcfSitePoolInventory> pools;
        @SerializedName("offline_token")
        public ZcfOfflineTokenInventory offlineToken;
    }

    private ZcfEntity() {
    }

    /**
     * The name is first looked up as an add-on module; a sharable one yields an AuthEntity holding
     * moduleType. Otherwise it is parsed as a Paid LicenseProduct, and the result is kept only
     * when its product field equals "ZSV" exactly. Any RuntimeException from that parse, or any
     * other product, gives null, so callers get null for every name that resolves to neither case.
     */
    public static AuthEntity parseZcfAuthEntity(String authEntity) {
        AddOnModuleType moduleType = AddOnModuleType.findByName(authEntity);
        // A module that exists but is not sharable falls through to the product parse, so its name
        // can still resolve as a product.
        if (moduleType != null && moduleType.isSharable()) {
            return new AuthEntity(moduleType);
        } else {
            try {
                LicenseProduct product = LicenseProduct.valueOf(authEntity, LicenseType.Paid);
                if (!Objects.equals(product.product, "ZSV")) {
                    return null;
                }
                return new AuthEntity(product);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Each constructor sets exactly one field and leaves the other null. For an object built this
     * way, exactly one of the two predicates below returns true.
     */
    public static class AuthEntity {
        public AddOnModuleType moduleType;
        public LicenseProduct product;

        public AuthEntity(AddOnModuleType moduleType) {
            this.moduleType = moduleType;
        }

        public AuthEntity(LicenseProduct product) {
            this.product = product;
        }

        public boolean isPlatformLicenseType() {
            return product != null;
        }

        public boolean isAddOnModuleType() {
            return moduleType != null;
        }
    }

    /**
     * The argument must be non-null, because a switch on a null String throws
     * NullPointerException. Matching is case-sensitive: only "zvf" is renamed (to "zsv"), "zstone"
     * and "cloud" pass through unchanged, and anything else returns null.
     */
    public static String zcfProductLineToNormalProductLine(String zcfProductLine) {
        switch (zcfProductLine) {
            case "zvf":
                return "zsv";
            case "zstone":
                return "zstone";
            case "cloud":
                return "cloud";
            default:
                return null;
        }
    }

    /**
     * This maps local quota names to service names: only the two CPU names change, gaining an
     * underscore, while the other four pass through. Unknown or differently cased names return
     * null, and a null argument throws NullPointerException.
     */
    public static String normalQuotaTypeToZcfQuotaType(String quotaType) {
        switch (quotaType) {
            case "CPUSocket":
                return "CPU_Socket";
            case "CPUCore":
                return "CPU_Core";
            case "Host":
                return "Host";
            case "Capacity":
                return "Capacity";
            case "Suite":
                return "Suite";
            case "VM":
                return "VM";
            default:
                return null;
        }
    }

    /**
     * This is the exact inverse of normalQuotaTypeToZcfQuotaType over the same six values, so any
     * known name survives a round trip. For example, "CPUCore" becomes "CPU_Core" and then
     * "CPUCore" again.
     */
    public static String zcfQuotaTypeToNormalQuotaType(String zcfQuotaType) {
        switch (zcfQuotaType) {
            case "CPU_Socket":
                return "CPUSocket";
            case "CPU_Core":
                return "CPUCore";
            case "Host":
                return "Host";
            case "Capacity":
                return "Capacity";
            case "Suite":
                return "Suite";
            case "VM":
                return "VM";
            default:
                return null;
        }
    }
}
