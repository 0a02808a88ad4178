// Example: plays the management node that hosts the plug-in, and no more. It builds the license
// server row from ip and port, gets the site from the plug-in's factory, runs one job, waits for
// its completion and prints the outcome or the error.
package example;

import java.util.concurrent.CompletableFuture;

import org.fenlario.agents.zcf.license.compute.ZChaosForeverSiteFactory;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory.RegisterServerResult;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;

public class ManagementNodeExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !args[0].matches("register|sync|unregister")) {
            System.err.println("usage: register|sync|unregister [force] <ip> <port>");
            System.exit(2);
        }
        String job = args[0];
        boolean force = "unregister".equals(job) && "force".equals(args[1]);
        String ip = args[args.length - 2];
        int port = Integer.parseInt(args[args.length - 1]);

        LicenseAuthorizedNodeFactory factory = new ZChaosForeverSiteFactory();
        // the error, or null on success
        CompletableFuture<ErrorCode> outcome = new CompletableFuture<>();
        Completion completion = new Completion(null) {
            @Override
            public void success() {
                System.out.printf("%s succeeded%n", job);
                outcome.complete(null);
            }

            @Override
            public void fail(ErrorCode errorCode) {
                outcome.complete(errorCode);
            }
        };

        if ("register".equals(job)) {
            APIRegisterLicenseServerMsg msg = new APIRegisterLicenseServerMsg();
            msg.setIp(ip);
            msg.setPort(port);
            factory.registerLicenseServer(msg, new ReturnValueCompletion<RegisterServerResult>(null) {
                @Override
                public void success(RegisterServerResult result) {
                    System.out.printf("registered: license server node %s, this node %s (site %s)%n",
                            result.server.getUuid(), result.client.getUuid(), result.client.getAppId());
                    outcome.complete(null);
                }

                @Override
                public void fail(ErrorCode errorCode) {
                    outcome.complete(errorCode);
                }
            });
        } else {
            LicenseAuthorizedNodeVO server = new LicenseAuthorizedNodeVO();
            server.setIp(ip);
            server.setPort(port);
            if ("sync".equals(job)) {
                factory.getLicenseAuthorizedNode(server).syncLicenseCapacity(completion);
            } else {
                factory.getLicenseAuthorizedNode(server).unregisterServer(force, completion);
            }
        }

        ErrorCode error = outcome.get();
        if (error != null) {
            System.out.printf("%s failed: %s%n", job, error);
        }
        System.exit(error == null ? 0 : 1);
    }
}
