/*
 * Exercises ZcfLicenseClientCtl against a local HTTP server that answers health checks and refuses
 * everything else, and against its own local folder. The REST tests check that the parsed health
 * answers come through and that each refused call carries HTTP_ERROR, FORBIDDEN and the server's
 * message. The file tests write, read and delete the signing keys and the offline token. The
 * bundle tests need the license request file and, for archiving, sudo rights. The validator tests
 * fix one field per step, so each rejection message shows the next rule the validator checks.
 */
package org.fenlario.agents.zcf.license.compute;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.fenlario.agents.zcf.license.ZcfLicenseErrors;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.ErrorableValue;
import org.fenlario.header.errorcode.SysErrors;
import org.fenlario.utils.ShellUtils;
import org.fenlario.utils.path.PathUtil;
import zcf.ZcfLicenseServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.junit.Assume.assumeTrue;

/**
 * ZcfLicenseClientCtl: the REST calls against the license server stand-in, the local license
 * material, the bootstrap bundle and the validators of the server's answers.
 */
public class ZcfLicenseClientCtlTest {
    /**
     * One server for all tests; setUp points the controller at its port.
     */
    private static HttpServer server;

    /**
     * JUnit creates a new test object per test, so each test gets a fresh controller and a fresh
     * createdFolder.
     */
    private final ZcfLicenseClientCtl ctl = new ZcfLicenseClientCtl();
    private final Path base = Paths.get(ctl.getBaseFolder());
    // the first folder of base this test creates, removed with all it holds afterwards
    private Path createdFolder;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ZcfLicenseServerStandIn.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        ctl.withRemoteManagementIp("127.0.0.1");
        ctl.withRemotePort(server.getAddress().getPort());
        // Keeps the topmost missing ancestor of base, so cleanUp removes only what the test made.
        // For example, base a/b/c with a present gives a/b; when base already exists, the field
        // stays null.
        for (Path p = base; p != null && !Files.exists(p); p = p.getParent()) {
            createdFolder = p;
        }
    }

    @After
    public void cleanUp() {
        if (createdFolder != null) {
            PathUtil.forceRemoveDirectory(createdFolder.toString());
        }
    }

    private static void assertRefused(ErrorableValue<?> ret) {
        assertFalse(ret.isSuccess());
        assertTrue(ret.error.toString(), ret.error.isError(SysErrors.HTTP_ERROR));
        assertEquals(HttpStatus.FORBIDDEN, ret.error.getFromOpaque("http.code"));
        // "refuses" comes from the server's response body, which call copies into the error
        // message.
        assertTrue(ret.error.getReadableDetails(), ret.error.getReadableDetails().contains("refuses"));
    }

    /**
     * rule is a fragment of the validator's message and shows which check fired.
     */
    private static void assertRejected(ErrorCode err, String rule) {
        assertNotNull("expected a rejection for " + rule, err);
        assertTrue(err.toString(), err.isError(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE));
        assertTrue(err.getReadableDetails(), err.getReadableDetails().contains(rule));
    }

    private static List<String> uploadFolders() throws Exception {
        // Lists the temp folders whose names carry the upload staging prefix, so the lists before
        // and after an upload can be compared.
        try (Stream<Path> s = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith("zcf-bootstrap-bundle-upload-")).collect(Collectors.toList());
        }
    }

    @Test
    public void healthChecksGiveTheServerAnswers() {
        ErrorableValue<ZcfEntity.ZcfHealthzResponse> healthz = ctl.healthz();
        assertTrue(healthz.isSuccess());
        assertEquals("ok", healthz.result.status);
        assertEquals("ok", healthz.result.db);
        assertNotNull(healthz.result.version);

        // opsHealth uses a second endpoint; only its serverNow field is checked.
        ErrorableValue<ZcfEntity.ZcfOpsHealthResponse> ops = ctl.opsHealth();
        assertTrue(ops.isSuccess());
        assertNotNull(ops.result.serverNow);
    }

    @Test
    public void everyOtherCallEndsInTheServerRefusal() throws Exception {
        // Each remote call other than the health checks gets 403, and call reports each of them
        // the same way.
        assertRefused(ctl.listPools("zvf", null, "Host"));
        assertRefused(ctl.allocateQuota("request-1", new ZcfEntity.ZcfQuotaRequest()));
        assertRefused(ctl.deregisterSite("site-1", "request-2"));
        assertRefused(ctl.downloadRequestKey());

        // the staged bundle of a multipart upload is removed afterwards
        List<String> before = uploadFolders();
        // Equal lists before and after show that the staging folder was removed even though the
        // upload was refused.
        assertRefused(ctl.bootstrap("request-3", new ZcfEntity.ZcfBootstrapMeta("site-1", "site", "zvf"),
                "bundle".getBytes(StandardCharsets.UTF_8)));
        assertEquals(before, uploadFolders());
    }

    @Test
    public void localMaterialIsWrittenReadAndDeleted() {
        // Skips on a machine that already holds license material, so its files are neither read
        // nor removed.
        assumeFalse("local license material exists on this machine", Files.exists(base));
        // nothing there yet: a successful null, and deleting is no error
        assertTrue(ctl.readSigningKeys().isSuccess());
        // A missing file reads as success with a null result.
        assertNull(ctl.readSigningKeys().result);
        assertNull(ctl.readOfflineToken().result);
        assertNull(ctl.deleteOfflineToken());

        // The folder must exist before any write, because the file writer does not create parents.
        assertNull(ctl.prepareClientFolder());
        ZcfEntity.ZcfSigningKeyInventory key = new ZcfEntity.ZcfSigningKeyInventory();
        key.keyId = "key-1";
        key.publicKey = "cHVibGlj";
        // One key and one ceiling are enough to show that the field names survive the Gson round
        // trip.
        assertNull(ctl.writeSigningKeys(Collections.singletonList(key)));
        ZcfEntity.ZcfOfflineTokenInventory token = new ZcfEntity.ZcfOfflineTokenInventory();
        token.tokenId = "token-1";
        token.epoch = 3;
        token.ceilings = new ArrayList<>(Collections.singletonList(new ZcfEntity.ZcfOfflineTokenCeilingInventory()));
        token.ceilings.get(0).ceiling = 8;
        assertNull(ctl.writeOfflineToken(token));

        List<ZcfEntity.ZcfSigningKeyInventory> keys = ctl.readSigningKeys().result;
        assertEquals(1, keys.size());
        assertEquals("key-1", keys.get(0).keyId);
        assertEquals("cHVibGlj", keys.get(0).publicKey);
        ZcfEntity.ZcfOfflineTokenInventory read = ctl.readOfflineToken().result;
        assertEquals("token-1", read.tokenId);
        assertEquals(3, read.epoch);
        assertEquals(8, read.ceilings.get(0).ceiling);

        // After both deletes, reading gives null again, the same as before any write.
        assertNull(ctl.deleteSigningKeys());
        assertNull(ctl.deleteOfflineToken());
        assertNull(ctl.readSigningKeys().result);
        assertNull(ctl.readOfflineToken().result);
    }

    @Test
    public void aCorruptLocalFileIsAnError() throws Exception {
        assumeFalse("local license material exists on this machine", Files.exists(base));
        assertNull(ctl.prepareClientFolder());
        // Half an object does not parse, and the reader reports it as ZCF_LOCAL_LICENSE_ERROR
        // instead of returning a null result.
        Files.write(base.resolve("signing_keys.json"), "{not json".getBytes(StandardCharsets.UTF_8));

        ErrorableValue<List<ZcfEntity.ZcfSigningKeyInventory>> keys = ctl.readSigningKeys();
        assertFalse(keys.isSuccess());
        assertTrue(keys.error.isError(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR));
    }

    @Test
    public void bundleNeedsTheLicenseRequestFile() {
        // Runs only where the request file is absent, since its presence would let the bundle
        // build.
        assumeFalse(new File("/var/lib/zstack/license/lic-req.txt").exists());
        ErrorableValue<byte[]> bundle = ctl.buildBootstrapBundle();
        assertFalse(bundle.isSuccess());
        assertTrue(bundle.error.isError(ZcfLicenseErrors.MISSING_LICENSE_REQUEST_FILE));
    }

    @Test
    public void bundleIsArchivedAsZstackWithThePrivateKey() throws Exception {
        // tar runs as zstack: only where that user and sudo rights to it exist
        assumeTrue(ShellUtils.runAndReturn("sudo -n -u zstack true").getRetCode() == 0);
        // Skips if the license folder exists, to leave real material alone. The loop finds the
        // topmost missing ancestor, so finally removes every folder this test made.
        Path license = Paths.get("/var/lib/zstack/license");
        assumeFalse(Files.exists(license));
        Path created = license;
        while (!Files.exists(created.getParent())) {
            created = created.getParent();
        }
        try {
            Files.createDirectories(license);
            Files.write(license.resolve("lic-req.txt"), "request".getBytes(StandardCharsets.UTF_8));
            // an owner-only key, as the service user holds it
            Files.write(license.resolve("pri.key"), "key-bytes".getBytes(StandardCharsets.UTF_8));
            // The archive must still contain the key's content although the file is readable by
            // its owner only.
            Files.setPosixFilePermissions(license.resolve("pri.key"), PosixFilePermissions.fromString("rw-------"));

            ErrorableValue<byte[]> bundle = ctl.buildBootstrapBundle();
            assertTrue(String.valueOf(bundle.error), bundle.isSuccess());
            // tar writes whole records of 10240 bytes
            byte[] tar = new byte[10240];
            // readFully throws EOFException if the decompressed archive is shorter than one full
            // record.
            new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bundle.result))).readFully(tar);
            // ISO-8859-1 maps every byte to exactly one char, so entry names and file contents can
            // be searched as text.
            String entries = new String(tar, StandardCharsets.ISO_8859_1);
            assertTrue(entries.contains("./pri.key") && entries.contains("key-bytes"));
        } finally {
            // Runs even when an assertion fails, so the test leaves no folder behind.
            PathUtil.forceRemoveDirectory(created.toString());
        }
    }

    private static ZcfEntity.ZcfSigningKeyInventory signingKey(String keyId, String publicKey) {
        ZcfEntity.ZcfSigningKeyInventory key = new ZcfEntity.ZcfSigningKeyInventory();
        key.keyId = keyId;
        key.publicKey = publicKey;
        return key;
    }

    @Test
    public void bootstrapResponseRules() {
        // Each later step fixes the field the last rejection named, so the next message shows the
        // next check in order.
        assertRejected(ctl.validateBootstrapResponse(null), "is null");

        ZcfEntity.ZcfBootstrapResponse rsp = new ZcfEntity.ZcfBootstrapResponse();
        rsp.resyncIntervalSec = 60;
        assertRejected(ctl.validateBootstrapResponse(rsp), "heartbeat_interval_sec 0");
        rsp.heartbeatIntervalSec = 30;
        rsp.resyncIntervalSec = -1;
        assertRejected(ctl.validateBootstrapResponse(rsp), "resync_interval_sec -1");
        rsp.resyncIntervalSec = 60;
        assertRejected(ctl.validateBootstrapResponse(rsp), "no signing_keys");
        // An empty key list is rejected the same way as a missing one.
        rsp.signingKeys = new ArrayList<>();
        assertRejected(ctl.validateBootstrapResponse(rsp), "no signing_keys");
        // A null element counts as a key without key_id, as does an empty key_id in the next step.
        rsp.signingKeys = Arrays.asList(signingKey("key-1", "cHVibGlj"), null);
        assertRejected(ctl.validateBootstrapResponse(rsp), "without key_id");
        rsp.signingKeys = Collections.singletonList(signingKey("", "cHVibGlj"));
        assertRejected(ctl.validateBootstrapResponse(rsp), "without key_id");
        rsp.signingKeys = Collections.singletonList(signingKey("key-1", null));
        assertRejected(ctl.validateBootstrapResponse(rsp), "public_key is empty");
        // A public key that is not valid base64 is rejected.
        rsp.signingKeys = Collections.singletonList(signingKey("key-1", "not_base64!"));
        assertRejected(ctl.validateBootstrapResponse(rsp), "not a valid base64");
    }

    @Test
    public void offlineTokenRules() {
        List<ZcfEntity.ZcfSigningKeyInventory> keys = Arrays.asList(signingKey("key-1", "cHVibGlj"), null);
        // The key list holds a null entry; the later steps show it does not stop key-1 from being
        // found.
        assertRejected(ctl.validateOfflineToken(null, "site-1", keys), "no offline_token");

        ZcfEntity.ZcfOfflineTokenInventory token = new ZcfEntity.ZcfOfflineTokenInventory();
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "no token_id");
        token.tokenId = "token-1";
        token.siteUuid = "site-2";
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "does not match");
        // without an expected site the site is not checked, and the epoch comes next
        assertRejected(ctl.validateOfflineToken(token, null, keys), "epoch 0");
        token.siteUuid = "site-1";
        token.epoch = 1;
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "issued_at_ms 0");
        token.issuedAtMs = 1000;
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "expires_at_ms 0");
        // An expiry equal to the issue time is rejected; it must be strictly later, so 1001
        // passes.
        token.expiresAtMs = 1000;
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "is not after");
        token.expiresAtMs = 1001;
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "no key_id");
        token.keyId = "key-2";
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "not present in signing_keys");
        token.keyId = "key-1";
        // keys without a key_id are dropped, so no key_id can match
        assertRejected(ctl.validateOfflineToken(token, "site-1", Collections.singletonList(signingKey("", "cHVibGlj"))),
                "not present in signing_keys");
        // Once key-1 is found, the signature is the next check.
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "signature is empty");
        token.signature = "c2lnbmF0dXJl";
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "no ceilings");

        ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling = new ZcfEntity.ZcfOfflineTokenCeilingInventory();
        token.ceilings = Collections.singletonList(ceiling);
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "no auth_entity");
        // A null ceiling entry gets the same message as a ceiling without auth_entity.
        token.ceilings = Collections.singletonList(null);
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "no auth_entity");
        token.ceilings = Collections.singletonList(ceiling);
        ceiling.authEntity = "ZSV_Basic";
        // Quota types must use the ZCF spelling: CPUSocket fails, while CPU_Socket passes on to
        // the ceiling check.
        ceiling.quotaType = "CPUSocket";
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "unsupported quota_type CPUSocket");
        ceiling.quotaType = "CPU_Socket";
        ceiling.ceiling = -1;
        // A negative ceiling is the last rule shown to reject.
        assertRejected(ctl.validateOfflineToken(token, "site-1", keys), "ceiling -1");
    }
}
