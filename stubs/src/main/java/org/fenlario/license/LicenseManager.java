// Stand-in for the host platform's local license manager. No license file is installed on this
// machine, so there is no local license.
package org.fenlario.license;

import java.util.ArrayList;
import java.util.List;

public class LicenseManager {
    public LicenseInfo getLicenseInfo() {
        return null;
    }

    public List<LicenseInfo> getLicenseAddOns() {
        return new ArrayList<>();
    }
}
