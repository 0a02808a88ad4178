// Stand-in for the host platform's usage collector. This node manages no hosts, CPUs or add-on
// resources here, so every usage is 0.
package org.fenlario.license.compute.usage;

import java.util.Arrays;

import org.fenlario.license.entity.QuotaUsageView;

public class LicenseUsageHelper {
    public static boolean isPlatformQuotaType(String quotaType) {
        return Arrays.asList("CPUSocket", "CPUCore", "Host").contains(quotaType);
    }

    public QuotaUsageView generatePlatformUsageView(String quotaType) {
        return new QuotaUsageView(quotaType, 0);
    }

    public QuotaUsageView generateAddOnUsage(String module, String quotaType) {
        return new QuotaUsageView(quotaType, 0);
    }
}
