// Stand-in for the host platform: what a license server client plug-in hands the host. The host
// gets the node of a server row from it, and registers a new server through it.
package org.fenlario.license.compute.client;

import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;

public interface LicenseAuthorizedNodeFactory {
    AbstractLicenseAuthorizedNode getLicenseAuthorizedNode(LicenseAuthorizedNodeVO server);

    void registerLicenseServer(APIRegisterLicenseServerMsg msg, ReturnValueCompletion<RegisterServerResult> completion);

    class RegisterServerResult {
        public LicenseAuthorizedNodeVO server;
        public LicenseAuthorizedNodeVO client;
    }
}
