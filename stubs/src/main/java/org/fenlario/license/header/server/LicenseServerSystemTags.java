// Stand-in for the host platform's license server system tags.
package org.fenlario.license.header.server;

import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;
import org.fenlario.tag.PatternedSystemTag;

public class LicenseServerSystemTags {
    // the management node that registered the node
    public static final PatternedSystemTag LICENSE_AUTHORIZATION_MN =
            new PatternedSystemTag("licenseAuthorizationMN::{authNodeMNUuid}", LicenseAuthorizedNodeVO.class);

    public static final String ACTIVE_PRODUCT_LINE_TOKEN = "activeProductLine";
    // the product lines the license server serves, comma separated
    public static final PatternedSystemTag ACTIVE_PRODUCT_LINE =
            new PatternedSystemTag("activeProductLine::{activeProductLine}", LicenseAuthorizedNodeVO.class);
}
