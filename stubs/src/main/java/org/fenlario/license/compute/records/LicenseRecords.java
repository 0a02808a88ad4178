// Stand-in for the host platform's license history; in memory here.
package org.fenlario.license.compute.records;

import java.util.ArrayList;
import java.util.List;

import org.fenlario.license.LicenseInfo;

public class LicenseRecords {
    public static final List<String> history = new ArrayList<>();

    public static synchronized void saveFromLicenseServer(List<LicenseInfo> licenses, LicenseHistoryCause cause) {
        history.add(cause + ": " + licenses);
    }

    public static synchronized void saveLocalAfterLeaveServer(List<LicenseInfo> licenses) {
        history.add(LicenseHistoryCause.LeaveLicenseServer + ": " + licenses);
    }
}
