// Stand-in for the host platform's license client manager: holds the server license cache.
package org.fenlario.license.compute.client;

public class LicenseClientManager {
    private final ServerLicense serverLicense = new ServerLicense();

    public ServerLicense getServerLicense() {
        return serverLicense;
    }
}
