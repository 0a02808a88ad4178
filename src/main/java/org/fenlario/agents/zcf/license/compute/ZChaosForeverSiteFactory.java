package org.fenlario.agents.zcf.license.compute;

import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.compute.client.AbstractLicenseAuthorizedNode;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;
import org.fenlario.license.header.server.AuthorizedNodeStatus;
import org.fenlario.license.header.server.AuthorizedNodeType;

/**
 * Hands the host the site of a ZCF license server row, and registers this node with a new ZCF
 * license server. It lives in this package because the site's constructor and the fields of its
 * register context are not public.
 */
public class ZChaosForeverSiteFactory implements LicenseAuthorizedNodeFactory {
    @Override
    public AbstractLicenseAuthorizedNode getLicenseAuthorizedNode(LicenseAuthorizedNodeVO server) {
        return new ZChaosForeverSite(server);
    }

    /**
     * The server row is only built here; the register chain persists it once the server accepted
     * this node.
     */
    @Override
    public void registerLicenseServer(APIRegisterLicenseServerMsg msg,
                                      ReturnValueCompletion<RegisterServerResult> completion) {
        LicenseAuthorizedNodeVO server = new LicenseAuthorizedNodeVO();
        server.setIp(msg.getIp());
        server.setPort(msg.getPort());
        server.setType(AuthorizedNodeType.Server);
        server.setStatus(AuthorizedNodeStatus.Connected);

        ZChaosForeverSite.ClientRegisterServerContext context = new ZChaosForeverSite.ClientRegisterServerContext();
        context.server = server;
        context.session = msg.getSession();
        context.loginParams = msg.getLoginParams();

        ZChaosForeverSite site = new ZChaosForeverSite(server);
        ErrorCode err = site.validateLoginParamsInClientRegisterServer(msg);
        if (err != null) {
            completion.fail(err);
            return;
        }
        site.registerLicenseServer(context, completion);
    }
}
