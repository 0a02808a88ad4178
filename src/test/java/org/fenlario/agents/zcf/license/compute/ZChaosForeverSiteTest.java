/*
 * Drives ZChaosForeverSite through ZChaosForeverSiteFactory against a local HTTP server started by
 * ZcfLicenseServerStandIn, which answers health checks and refuses other calls with 403. A closed
 * port covers the case where no server listens. Each test needs a machine without the license
 * folder. cleanUp deletes every LicenseAuthorizedNodeVO and SystemTagVO row and the folders the
 * test created, so no test sees another's rows or files. The checks look at what a failed
 * register, sync or unregister leaves behind in the node table, the system tags and the license
 * folder.
 */
package org.fenlario.agents.zcf.license.compute;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.fenlario.agents.zcf.license.ZcfLicenseErrors;
import org.fenlario.core.Platform;
import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.db.Q;
import org.fenlario.core.db.SQL;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.SysErrors;
import org.fenlario.header.vo.ResourceVO_;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory.RegisterServerResult;
import org.fenlario.license.compute.records.LicenseHistoryCause;
import org.fenlario.license.compute.records.LicenseRecords;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO_;
import org.fenlario.license.header.server.AuthorizedNodeType;
import org.fenlario.tag.SystemTagVO;
import org.fenlario.utils.path.PathUtil;
import zcf.ZcfLicenseServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

/**
 * The register, sync and unregister jobs, through the factory as the host joins them, against the
 * license server stand-in, which refuses everything but its health checks.
 */
public class ZChaosForeverSiteTest {
    /**
     * The folder is taken from a fresh ZcfLicenseClientCtl, so the test looks exactly where the
     * client writes.
     */
    private static final Path BASE = Paths.get(new ZcfLicenseClientCtl().getBaseFolder());
    /**
     * One server serves the whole class; port is its ephemeral port, read once after start(0).
     */
    private static HttpServer server;
    private static int port;

    /**
     * Going through the factory, as the host does, also covers the context setup and the
     * login-parameter check that run before the site's chains.
     */
    private final LicenseAuthorizedNodeFactory factory = new ZChaosForeverSiteFactory();
    // the first folder of BASE this test creates, removed with all it holds afterwards
    private Path createdFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ZcfLicenseServerStandIn.start(0);
        port = server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void noLocalMaterial() {
        // A machine that already has its own license folder skips the test instead of risking
        // those files.
        assumeFalse("local license material exists on this machine", Files.exists(BASE));
        // Walks up from BASE while the folder is missing and keeps the topmost missing one. For
        // example, with BASE a/b/c and only a present, createdFolder ends as a/b. JUnit builds a
        // new instance per test, so the field starts null each time and stays null when BASE
        // exists.
        for (Path p = BASE; p != null && !Files.exists(p); p = p.getParent()) {
            createdFolder = p;
        }
    }

    @After
    public void cleanUp() {
        // Deletes every row of both tables, not only the ones a test added, so the tests assume a
        // database that nothing else uses.
        SQL.New(LicenseAuthorizedNodeVO.class).delete();
        SQL.New(SystemTagVO.class).delete();
        if (createdFolder != null) {
            PathUtil.forceRemoveDirectory(createdFolder.toString());
        }
    }

    private static ErrorCode await(CompletableFuture<ErrorCode> outcome) throws Exception {
        // The 30 second bound turns a completion that never fires into a TimeoutException instead
        // of a hung test.
        return outcome.get(30, TimeUnit.SECONDS);
    }

    /**
     * Success completes the future with null and failure with the error code, so await returns
     * null exactly on success.
     */
    private static Completion completion(CompletableFuture<ErrorCode> outcome) {
        return new Completion(null) {
            @Override
            public void success() {
                outcome.complete(null);
            }

            @Override
            public void fail(ErrorCode errorCode) {
                outcome.complete(errorCode);
            }
        };
    }

    /**
     * Only ip and port are set, with no session or login parameters.
     */
    private ErrorCode register(int serverPort) throws Exception {
        APIRegisterLicenseServerMsg msg = new APIRegisterLicenseServerMsg();
        msg.setIp("127.0.0.1");
        msg.setPort(serverPort);
        CompletableFuture<ErrorCode> outcome = new CompletableFuture<>();
        factory.registerLicenseServer(msg, new ReturnValueCompletion<RegisterServerResult>(null) {
            @Override
            public void success(RegisterServerResult result) {
                outcome.complete(null);
            }

            @Override
            public void fail(ErrorCode errorCode) {
                outcome.complete(errorCode);
            }
        });
        return await(outcome);
    }

    /**
     * uuid and appId share one value, so a test can find the Self row through its appId; the port
     * points at the test server.
     */
    private static LicenseAuthorizedNodeVO node(String uuid, AuthorizedNodeType type) {
        LicenseAuthorizedNodeVO vo = new LicenseAuthorizedNodeVO();
        vo.setUuid(uuid);
        vo.setAppId(uuid);
        vo.setType(type);
        vo.setIp("127.0.0.1");
        vo.setPort(port);
        return Platform.getComponentLoader().getComponent(DatabaseFacade.class).persistAndRefresh(vo);
    }

    private static boolean anyNodeRow() {
        // True when at least one node row of any type is left.
        return Q.New(LicenseAuthorizedNodeVO.class).select(ResourceVO_.uuid).findValue() != null;
    }

    @Test
    public void registerEndsInTheServerRefusalAndKeepsNothing() throws Exception {
        // The health check passes and a later call is refused. The FORBIDDEN status shows that the
        // register ended on the server's answer, not on a connection error.
        ErrorCode err = register(port);

        assertNotNull(err);
        assertTrue(err.toString(), err.isError(SysErrors.HTTP_ERROR));
        assertEquals(HttpStatus.FORBIDDEN, err.getFromOpaque("http.code"));
        // Nothing of a failed register is kept: no node row, no system tag and no license folder.
        assertFalse(anyNodeRow());
        assertNull(Q.New(SystemTagVO.class).select("uuid").findValue());
        assertFalse(Files.exists(BASE));
    }

    @Test
    public void registerFailsAtTheHealthCheckWhenNothingListens() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket again gives a port that is most likely free, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        ErrorCode err = register(closedPort);

        assertNotNull(err);
        assertTrue(err.toString(), err.isError(SysErrors.HTTP_ERROR));
        // No http.code means the error came from a failed connection rather than an answer, and
        // its message names the health-check path.
        assertNull(err.getFromOpaque("http.code"));
        assertTrue(err.getReadableDetails(), err.getReadableDetails().contains("/healthz"));
        assertFalse(anyNodeRow());
    }

    @Test
    public void syncStopsAtItsLocalChecks() throws Exception {
        // The server row exists from the start; the two halves of this test differ only in the
        // Self row.
        LicenseAuthorizedNodeVO serverRow = node("server", AuthorizedNodeType.Server);

        // no Self node: no siteUuid
        CompletableFuture<ErrorCode> outcome = new CompletableFuture<>();
        factory.getLicenseAuthorizedNode(serverRow).syncLicenseCapacity(completion(outcome));
        ErrorCode err = await(outcome);
        assertNotNull(err);
        assertTrue(err.toString(), err.isError(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR));
        assertTrue(err.getReadableDetails().contains("siteUuid"));

        // a Self node, but no signing keys on disk
        node("self", AuthorizedNodeType.Self);
        // getLicenseAuthorizedNode builds a new site on each call, so the second attempt starts
        // from the same server row as the first.
        outcome = new CompletableFuture<>();
        factory.getLicenseAuthorizedNode(serverRow).syncLicenseCapacity(completion(outcome));
        err = await(outcome);
        assertNotNull(err);
        assertTrue(err.toString(), err.isError(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR));
        assertTrue(err.getReadableDetails().contains("local signing keys are missing"));
    }

    @Test
    public void unregisterKeepsEverythingOnRefusalUnlessForced() throws Exception {
        LicenseAuthorizedNodeVO serverRow = node("server", AuthorizedNodeType.Server);
        node("self", AuthorizedNodeType.Self);
        // Writes the material a registered client holds, one empty signing key and a token without
        // ceilings, so the test can see whether unregister deletes it.
        ZcfLicenseClientCtl ctl = new ZcfLicenseClientCtl();
        assertNull(ctl.prepareClientFolder());
        assertNull(ctl.writeSigningKeys(Collections.singletonList(new ZcfEntity.ZcfSigningKeyInventory())));
        ZcfEntity.ZcfOfflineTokenInventory token = new ZcfEntity.ZcfOfflineTokenInventory();
        token.ceilings = new ArrayList<>();
        assertNull(ctl.writeOfflineToken(token));

        // normal: the refused deregister fails it, and nothing is deleted
        CompletableFuture<ErrorCode> outcome = new CompletableFuture<>();
        // With force false, the server's 403 on deregister must fail the whole job.
        factory.getLicenseAuthorizedNode(serverRow).unregisterServer(false, completion(outcome));
        ErrorCode err = await(outcome);
        assertNotNull(err);
        assertEquals(HttpStatus.FORBIDDEN, err.getFromOpaque("http.code"));
        // The Self row and the keys file both survive the refusal.
        assertEquals("self", Q.New(LicenseAuthorizedNodeVO.class).eq(LicenseAuthorizedNodeVO_.type, AuthorizedNodeType.Self)
                .select(LicenseAuthorizedNodeVO_.appId).findValue());
        assertTrue(Files.exists(BASE.resolve("signing_keys.json")));

        // force: the local clean-up completes all the same
        int historyBefore = LicenseRecords.history.size();
        outcome = new CompletableFuture<>();
        // With force true, the same refusal no longer fails the job and the local clean-up runs to
        // the end.
        factory.getLicenseAuthorizedNode(serverRow).unregisterServer(true, completion(outcome));
        err = await(outcome);
        assertNull(String.valueOf(err), err);
        // Only history entries added after historyBefore count, so a LeaveLicenseServer record
        // from an earlier test cannot satisfy the check.
        assertTrue(LicenseRecords.history.subList(historyBefore, LicenseRecords.history.size()).stream()
                .anyMatch(it -> it.startsWith(LicenseHistoryCause.LeaveLicenseServer.toString())));
        // A forced unregister removes both node rows and both local files.
        assertFalse(anyNodeRow());
        assertFalse(Files.exists(BASE.resolve("signing_keys.json")));
        assertFalse(Files.exists(BASE.resolve("offline_token.json")));
    }
}
