// Stand-in for the host platform: keeps the snapshot of the server license cache that peer
// management nodes reload; in memory here.
package org.fenlario.license.compute.client;

import org.fenlario.utils.gson.JSONObjectUtil;

public class LicenseServerSnapshotPersister {
    private static String snapshot;

    public static synchronized void replaceAll(ServerLicense serverLicense) {
        snapshot = JSONObjectUtil.toJsonString(serverLicense.toEventData());
    }
}
