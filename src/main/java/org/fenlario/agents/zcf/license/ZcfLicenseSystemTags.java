package org.fenlario.agents.zcf.license;

import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;
import org.fenlario.tag.PatternedSystemTag;

/**
 * System tags of the ZCF license client.
 */
public class ZcfLicenseSystemTags {
    /**
     * On the server authorized node: "https" when the server is reached over https. Without it the
     * client uses plain http.
     */
    public static final PatternedSystemTag ZCF_LICENSE_SCHEME =
            new PatternedSystemTag("zcfLicenseScheme::{scheme}", LicenseAuthorizedNodeVO.class);
}
