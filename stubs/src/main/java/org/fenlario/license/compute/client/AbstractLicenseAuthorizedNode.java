// Stand-in for the host platform: the client side of one license server, as the host drives it.
package org.fenlario.license.compute.client;

import org.fenlario.agents.zcf.license.compute.ZChaosForeverSite;
import org.fenlario.core.Platform;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;

public abstract class AbstractLicenseAuthorizedNode {
    // the license server row this node talks to
    public LicenseAuthorizedNodeVO self;

    protected AbstractLicenseAuthorizedNode(LicenseAuthorizedNodeVO self) {
        this.self = self;
        // the host builds its nodes with their @Autowired components filled
        Platform.autowire(this);
    }

    public abstract void syncLicenseCapacity(Completion completion);

    public abstract void registerLicenseServer(ZChaosForeverSite.ClientRegisterServerContext context,
                                               ReturnValueCompletion<LicenseAuthorizedNodeFactory.RegisterServerResult> completion);

    protected abstract ErrorCode validateLoginParamsInClientRegisterServer(APIRegisterLicenseServerMsg message);

    public abstract void unregisterServer(boolean force, Completion completion);
}
