// Stand-in for the host platform's licenses in effect: each module takes its license from the
// license server cache or from the local license files.
package org.fenlario.license.compute;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.license.LicenseInfo;
import org.fenlario.license.LicenseManager;
import org.fenlario.license.compute.client.LicenseClientManager;

public class Licenses {
    @Autowired
    private LicenseClientManager clientManager;
    @Autowired
    private LicenseManager licenseManager;

    // every module back on its local license; the server cache is emptied
    public void fallbackAllModulesToLocal() {
        clientManager.getServerLicense().clear();
    }

    public void switchAllModulesToLocalAndClearServerCache() {
        fallbackAllModulesToLocal();
    }

    public LicenseInfo getLicenseInfo() {
        return licenseManager.getLicenseInfo();
    }

    public List<LicenseInfo> getLicenseAddOns() {
        return licenseManager.getLicenseAddOns();
    }
}
