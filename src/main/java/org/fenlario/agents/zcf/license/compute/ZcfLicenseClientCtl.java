/*
 * Acts as the client side of a remote license service: it calls its REST endpoints through request
 * helpers inherited from AbstractZcfLicenseCtl, and keeps the signing keys and offline token it
 * receives as JSON files under a fixed base folder. For site bootstrap, buildBootstrapBundle
 * gathers the local license request file, the private key, file-backed licenses and a manifest
 * into a tar.gz byte array. The byte-array bootstrap overload stages those bytes as a temporary
 * file and sends them as a multipart upload. The two validators return the first problem found in
 * a bootstrap response or offline token, or null when none is found, before anything is written
 * with writeSigningKeys or writeOfflineToken. Each temporary directory is created and removed
 * within a single method call, so no file state is shared between calls apart from the JSON files.
 */
package org.fenlario.agents.zcf.license.compute;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowire;
import org.springframework.beans.factory.annotation.Configurable;
import org.fenlario.agents.zcf.license.ZcfLicenseErrors;
import org.fenlario.core.Platform;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.ErrorableValue;
import org.fenlario.license.LicenseInfo;
import org.fenlario.license.LicenseManager;
import org.fenlario.license.PlatformLicense;
import org.fenlario.utils.ShellResult;
import org.fenlario.utils.ShellUtils;
import org.fenlario.utils.Utils;
import org.fenlario.utils.gson.JSONObjectUtil;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.path.PathUtil;

/**
 * Client for the ZCF license service REST endpoints and the locally persisted
 * bootstrap materials.
 */
@Configurable(preConstruction = true, autowire = Autowire.BY_TYPE)
public class ZcfLicenseClientCtl extends AbstractZcfLicenseCtl {
    /**
     * Shared by every instance and handed to the base class through getLogger.
     */
    private static final CLogger logger = Utils.getLogger(ZcfLicenseClientCtl.class);

    // Path prefix of USB-key-backed licenses.
    private static final String USB_KEY_LICENSE_PATH_PREFIX = "usb://";
    /**
     * Fixed endpoint paths passed to the base-class request helpers. The heartbeat, resync and
     * deregister paths are not listed here because each call formats the site uuid into the path.
     */
    private static final String PATH_HEALTHZ = "/healthz";
    private static final String PATH_OPS_HEALTH = "/v2/ops/health";
    private static final String PATH_REQUEST_KEY_DOWNLOAD = "/v1/admin/request-key/download";
    private static final String PATH_REQUEST_KEY_STATUS = "/v1/admin/request-key/status";
    private static final String PATH_ADMIN_LICENSES = "/v1/admin/licenses";
    private static final String PATH_POOLS = "/v1/pools";
    private static final String PATH_SITES_BOOTSTRAP = "/v1/sites/bootstrap";
    private static final String PATH_SITES_POOLS = "/v1/sites/pools";
    private static final String PATH_QUOTA_ALLOCATE = "/v1/quota/allocate";
    private static final String PATH_QUOTA_RELEASE = "/v1/quota/release";

    @Override
    public CLogger getLogger() {
        return logger;
    }

    @Override
    protected String getBaseFolder() {
        // Every persisted JSON file in this class is resolved directly under this folder. The
        // base-class read, write and delete helpers receive the full path.
        return "/var/lib/zstack/zcf-license/client";
    }

    // ==================== Bootstrap materials ====================

    public ErrorCode writeSigningKeys(List<ZcfEntity.ZcfSigningKeyInventory> keys) {
        // The whole list is written as one JSON document, so each call replaces all keys stored by
        // the previous call.
        Path path = Paths.get(getBaseFolder(), "signing_keys.json");
        return writeJsonFile(path, keys);
    }

    public ErrorCode deleteSigningKeys() {
        Path path = Paths.get(getBaseFolder(), "signing_keys.json");
        return deleteFile(path);
    }

    public ErrorableValue<List<ZcfEntity.ZcfSigningKeyInventory>> readSigningKeys() {
        Path path = Paths.get(getBaseFolder(), "signing_keys.json");
        // A TypeToken is needed here because a class literal cannot carry the List element type.
        // Without it the entries would not deserialize as ZcfSigningKeyInventory.
        Type type = new TypeToken<List<ZcfEntity.ZcfSigningKeyInventory>>() {}.getType();
        return readJsonListFile(path, type);
    }

    public ErrorCode writeOfflineToken(ZcfEntity.ZcfOfflineTokenInventory token) {
        // Stores one token object. readOfflineToken reads it back from the same file name.
        Path path = Paths.get(getBaseFolder(), "offline_token.json");
        return writeJsonFile(path, token);
    }

    public ErrorCode deleteOfflineToken() {
        Path path = Paths.get(getBaseFolder(), "offline_token.json");
        return deleteFile(path);
    }

    public ErrorableValue<ZcfEntity.ZcfOfflineTokenInventory> readOfflineToken() {
        Path path = Paths.get(getBaseFolder(), "offline_token.json");
        // A plain class literal is enough here because the token is a single non-generic object.
        return readJsonFile(path, ZcfEntity.ZcfOfflineTokenInventory.class);
    }

    // ==================== health ====================

    public ErrorableValue<ZcfEntity.ZcfHealthzResponse> healthz() {
        // Differs from healthzWithoutRetry only in using getWithErrorCode rather than
        // getWithErrorCodeWithoutRetry.
        return getWithErrorCode(PATH_HEALTHZ, ZcfEntity.ZcfHealthzResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfHealthzResponse> healthzWithoutRetry() {
        return getWithErrorCodeWithoutRetry(PATH_HEALTHZ, ZcfEntity.ZcfHealthzResponse.class);
    }

    /**
     * Hits the separate v2 ops health path, which has its own response type.
     */
    public ErrorableValue<ZcfEntity.ZcfOpsHealthResponse> opsHealth() {
        return getWithErrorCode(PATH_OPS_HEALTH, ZcfEntity.ZcfOpsHealthResponse.class);
    }

    // ==================== request key ====================

    public ErrorableValue<byte[]> downloadRequestKey() {
        // Returns the response body as raw bytes instead of parsing it as JSON.
        return downloadBinary(PATH_REQUEST_KEY_DOWNLOAD);
    }

    public ErrorableValue<ZcfEntity.ZcfRequestKeyStatusResponse> getRequestKeyStatus() {
        return getWithErrorCode(PATH_REQUEST_KEY_STATUS, ZcfEntity.ZcfRequestKeyStatusResponse.class);
    }

    // ==================== license ====================

    public ErrorableValue<ZcfEntity.ZcfImportLicenseResponse> importLicense(File licenseFile) {
        // The license is sent as a multipart part named "file". A null request id is passed to the
        // helper.
        Map<String, Object> fields = formMap("file", licenseFile);
        return postMultipartWithErrorCode(PATH_ADMIN_LICENSES, fields, null,
                ZcfEntity.ZcfImportLicenseResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfImportLicenseResponse> importLicenseByUrl(String source) {
        // Posts to the same endpoint as the file import, but as a JSON body wrapping the source
        // string, and returns the same response type.
        return postJsonWithErrorCode(PATH_ADMIN_LICENSES,
                new ZcfEntity.ZcfImportLicenseByUrlRequest(source),
                ZcfEntity.ZcfImportLicenseResponse.class);
    }

    // ==================== pools and quota ====================

    public ErrorableValue<ZcfEntity.ZcfPoolListResponse> listPools() {
        // Passes null for every filter. How null values appear in the query string is up to
        // queryMap.
        return listPools(null, null, null);
    }

    public ErrorableValue<ZcfEntity.ZcfPoolListResponse> listPools(String productLine,
                                                                   String authEntity,
                                                                   String quotaType) {
        // queryMap takes alternating key and value arguments, so the argument order must stay
        // name, value, name, value.
        return getWithErrorCode(PATH_POOLS,
                queryMap("product_line", productLine,
                        "auth_entity", authEntity,
                        "quota_type", quotaType),
                ZcfEntity.ZcfPoolListResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfPoolListResponse> getPoolById(String id) {
        // Uses the same pools endpoint with an id filter, so the result is still a list response
        // rather than a single pool.
        return getWithErrorCode(PATH_POOLS, queryMap("id", id), ZcfEntity.ZcfPoolListResponse.class);
    }

    public String getSiteUuid() {
        // The local platform app id serves as the site uuid. writeBootstrapManifest also takes its
        // uuid from here.
        return PlatformLicense.getMyAppId();
    }

    public ErrorableValue<ZcfEntity.ZcfBootstrapResponse> bootstrap(String requestId, ZcfEntity.ZcfBootstrapMeta meta) {
        // The (File) cast is required: a bare null would match both the File and byte[] overloads
        // and not compile.
        return bootstrap(requestId, meta, (File) null);
    }

    // Multipart form carrying the meta JSON and, optionally, the bundle file.
    public ErrorableValue<ZcfEntity.ZcfBootstrapResponse> bootstrap(String requestId,
                                                                    ZcfEntity.ZcfBootstrapMeta meta,
                                                                    File bundle) {
        // The meta object travels as a JSON text field, while a non-null bundle is added as a file
        // part named "bundle". formMap must return a mutable map for the put below.
        Map<String, Object> fields = formMap("meta", JSONObjectUtil.toJsonString(meta));
        if (bundle != null) {
            fields.put("bundle", bundle);
        }
        return postMultipartWithErrorCode(PATH_SITES_BOOTSTRAP, fields, requestId,
                ZcfEntity.ZcfBootstrapResponse.class);
    }

    // In-memory bundle: the bytes are staged into a temp dir and uploaded as a file.
    public ErrorableValue<ZcfEntity.ZcfBootstrapResponse> bootstrap(String requestId,
                                                                    ZcfEntity.ZcfBootstrapMeta meta,
                                                                    byte[] bundle) {
        // A null or empty byte array falls back to the meta-only upload, so no temporary directory
        // is created.
        if (bundle == null || bundle.length == 0) {
            return bootstrap(requestId, meta);
        }

        // Kept null until creation succeeds, so the finally block only removes a directory that
        // exists.
        Path tempDir = null;
        try {
            tempDir = Files.createTempDirectory("zcf-bootstrap-bundle-upload-");
            Path bundleFile = tempDir.resolve("bundle.tar.gz");
            Files.write(bundleFile, bundle);
            // The upload runs inside the try so the staged file still exists while it is sent. The
            // finally block removes it after the request returns.
            return bootstrap(requestId, meta, bundleFile.toFile());
        } catch (IOException e) {
            // Covers failures to create the directory or write the bytes, both reported as a
            // bundle-build error.
            return ErrorableValue.ofErrorCode(
                    Platform.err(ZcfLicenseErrors.BUILD_LICENSE_BUNDLE_ERROR,
                            "failed to stage the bootstrap bundle for upload").withException(e));
        } finally {
            if (tempDir != null) {
                PathUtil.forceRemoveDirectory(tempDir.toString());
            }
        }
    }

    /**
     * Sanity-check a bootstrap response: positive heartbeat and resync intervals, and a
     * non-empty list of signing keys, each with a key_id and a base64 public_key.
     *
     * @return the first error found, or null when the response is well-formed
     */
    public ErrorCode validateBootstrapResponse(ZcfEntity.ZcfBootstrapResponse rsp) {
        if (rsp == null) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "bootstrap response is null");
        }

        // Zero is rejected along with negatives: an interval of 0 fails, 30 passes.
        if (rsp.heartbeatIntervalSec <= 0) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "invalid heartbeat_interval_sec %d in bootstrap response, expect a positive value",
                    rsp.heartbeatIntervalSec);
        }

        if (rsp.resyncIntervalSec <= 0) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "invalid resync_interval_sec %d in bootstrap response, expect a positive value",
                    rsp.resyncIntervalSec);
        }

        // A missing list and an empty list are both rejected, since a token can only be matched
        // against a listed key.
        if (rsp.signingKeys == null || rsp.signingKeys.isEmpty()) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "bootstrap response carries no signing_keys");
        }

        for (ZcfEntity.ZcfSigningKeyInventory key : rsp.signingKeys) {
            // A null entry gets the same error as a key whose key_id is missing or empty.
            if (key == null || isEmpty(key.keyId)) {
                return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "bootstrap response carries a signing key without key_id");
            }
            // Only checks that public_key decodes as standard base64, not that the bytes form a
            // usable key.
            ErrorCode keyErr = checkBase64("signing_keys.public_key", key.publicKey);
            if (keyErr != null) {
                return keyErr;
            }
        }

        return null;
    }

    /**
     * Sanity-check an offline token against the expected site and the given signing keys.
     *
     * @return the first error found, or null when the token is well-formed
     */
    public ErrorCode validateOfflineToken(ZcfEntity.ZcfOfflineTokenInventory token,
                                          String expectedSiteUuid,
                                          List<ZcfEntity.ZcfSigningKeyInventory> signingKeys) {
        // Null entries and empty ids are dropped and duplicate ids collapse. A null or empty key
        // list yields an empty set, which makes the key_id check below fail for every token.
        Set<String> signingKeyIds = new HashSet<>();
        if (signingKeys != null) {
            for (ZcfEntity.ZcfSigningKeyInventory key : signingKeys) {
                if (key != null && !isEmpty(key.keyId)) {
                    signingKeyIds.add(key.keyId);
                }
            }
        }
        // The private overload does all the checking. This one only turns the key list into a set
        // of ids.
        return validateOfflineToken(token, expectedSiteUuid, signingKeyIds);
    }

    /**
     * Checks the token's id, site, epoch, validity window, key_id, signature and ceilings.
     *
     * @return the first error found, or null when the token is well-formed
     */
    private ErrorCode validateOfflineToken(ZcfEntity.ZcfOfflineTokenInventory token,
                                           String expectedSiteUuid,
                                           Set<String> signingKeyIds) {
        if (token == null) {
            // The message refers to the bootstrap response because the token is checked as part of
            // that response.
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "bootstrap response carries no offline_token");
        }

        if (isEmpty(token.tokenId)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token has no token_id");
        }

        // A null expected uuid skips the site check. Otherwise the match is exact and
        // case-sensitive, and a null token site fails.
        if (expectedSiteUuid != null && !expectedSiteUuid.equals(token.siteUuid)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token.site_uuid %s does not match the bootstrap site_uuid %s",
                    token.siteUuid, expectedSiteUuid);
        }

        // Checks run in a fixed order, and only the first failure is returned.
        if (token.epoch <= 0) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "invalid offline_token.epoch %d, expect a positive value", token.epoch);
        }

        if (token.issuedAtMs <= 0) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "invalid offline_token.issued_at_ms %d", token.issuedAtMs);
        }

        if (token.expiresAtMs <= 0) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "invalid offline_token.expires_at_ms %d", token.expiresAtMs);
        }

        // Only the order of the two timestamps is checked, not the current clock: issued 1000 and
        // expires 1000 fails, while expires 2000 passes.
        if (token.expiresAtMs <= token.issuedAtMs) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token.expires_at_ms %d is not after issued_at_ms %d",
                    token.expiresAtMs, token.issuedAtMs);
        }

        if (isEmpty(token.keyId)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token has no key_id");
        }

        // The token's signature can only be verified with a key listed in signing_keys.
        if (!signingKeyIds.contains(token.keyId)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token.key_id %s is not present in signing_keys", token.keyId);
        }

        // The signature is only checked for base64 form here. No cryptographic verification
        // happens in this method.
        ErrorCode signatureErr = checkBase64("offline_token.signature", token.signature);
        if (signatureErr != null) {
            return signatureErr;
        }

        // A null ceilings list is rejected, but an empty list passes because the loop below has
        // nothing to check.
        if (token.ceilings == null) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "offline_token has no ceilings");
        }

        for (ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling : token.ceilings) {
            if (ceiling == null || isEmpty(ceiling.authEntity)) {
                return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "offline_token ceiling has no auth_entity");
            }

            // Reject quota types that have no normal quota type counterpart.
            if (ZcfEntity.zcfQuotaTypeToNormalQuotaType(ceiling.quotaType) == null) {
                // The unsupported type is echoed in the message, including when it is null.
                return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "offline_token ceiling has an unsupported quota_type %s",
                        ceiling.quotaType);
            }

            // A ceiling of 0 is accepted. Only negative values such as -1 are rejected.
            if (ceiling.ceiling < 0) {
                return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "invalid offline_token ceiling %d for %s/%s",
                        ceiling.ceiling, ceiling.authEntity, ceiling.quotaType);
            }
        }

        // Reached only when every check above has passed.
        return null;
    }

    /**
     * Empty and null are rejected before decoding, because the decoder accepts an empty string.
     * The basic decoder rejects URL-safe characters such as '-' and '_' as well as line breaks.
     * Every failure uses the bootstrap-response error code, whatever object the field belongs to.
     */
    protected ErrorCode checkBase64(String field, String value) {
        if (isEmpty(value)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "%s is empty, expect a base64 value", field);
        }

        try {
            Base64.getDecoder().decode(value);
            return null;
        } catch (IllegalArgumentException e) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "%s is not a valid base64 value: %s", field, value);
        }
    }

    private static boolean isEmpty(String value) {
        // A whitespace-only string counts as non-empty.
        return value == null || value.isEmpty();
    }

    // Builds the bootstrap bundle: the license private key (pri.key), the license
    // request file (lic-req.txt), the effective license files and a manifest, archived via tar.gz.
    public ErrorableValue<byte[]> buildBootstrapBundle() {
        File licenseRequest = new File("/var/lib/zstack/license/lic-req.txt");
        // Both inputs are checked before any temporary directory exists, so an early return here
        // leaves nothing to clean up.
        if (!licenseRequest.isFile()) {
            return ErrorableValue.ofErrorCode(
                    Platform.err(ZcfLicenseErrors.MISSING_LICENSE_REQUEST_FILE,
                            "missing license request file %s while building the bootstrap bundle",
                            licenseRequest.getPath()));
        }

        File licensePrivateKey = new File("/var/lib/zstack/license/pri.key");
        if (!licensePrivateKey.isFile()) {
            return ErrorableValue.ofErrorCode(
                    Platform.err(ZcfLicenseErrors.MISSING_LICENSE_PRIVATE_KEY,
                            "missing license private key %s while building the bootstrap bundle",
                            licensePrivateKey.getPath()));
        }

        Path tempDir = null;
        try {
            // Layout: the bundle entries go in tempDir/bundle and the archive in
            // tempDir/bundle.tar.gz. Keeping the archive outside the archived directory stops tar
            // from packing its own output.
            tempDir = Files.createTempDirectory("zcf-bootstrap-bundle-");
            Path bundleDir = tempDir.resolve("bundle");
            Files.createDirectories(bundleDir);
            // REPLACE_EXISTING matters only if a name is reused inside the fresh directory.
            Files.copy(licenseRequest.toPath(), bundleDir.resolve("lic-req.txt"),
                    StandardCopyOption.REPLACE_EXISTING);
            Files.copy(licensePrivateKey.toPath(), bundleDir.resolve("pri.key"),
                    StandardCopyOption.REPLACE_EXISTING);

            List<String> licenseFiles = new ArrayList<>();
            // An error here still passes through the finally block, which removes everything
            // copied so far.
            ErrorCode err = collectEffectiveLicenseFiles(bundleDir, licenseFiles);
            if (err != null) {
                return ErrorableValue.ofErrorCode(err);
            }

            // The manifest must be in the bundle directory before it is archived.
            err = writeBootstrapManifest(bundleDir, licenseFiles);
            if (err != null) {
                return ErrorableValue.ofErrorCode(err);
            }

            // The temp directory is owner-only and the copies keep their sources' modes, so the
            // tree goes to zstack, the user that tar runs as below, to read it and write the archive.
            UserPrincipal zstack = tempDir.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("zstack");
            // The walk includes tempDir itself as well as every file under it. Try-with-resources
            // closes the directory stream.
            try (Stream<Path> paths = Files.walk(tempDir)) {
                for (Path path : (Iterable<Path>) paths::iterator) {
                    Files.setOwner(path, zstack);
                }
            }

            Path bundleTar = tempDir.resolve("bundle.tar.gz");
            // With -C pointing at bundleDir and "." as the member, archive entries are relative to
            // the bundle directory, so the archive carries no temporary path components.
            String command = String.format("sudo -u zstack tar -czf %s -C %s .", bundleTar, bundleDir);
            ShellResult result = ShellUtils.runAndReturn(command);
            // Any non-zero exit fails the build, and the exit code, stdout and stderr are attached
            // to the error for diagnosis.
            if (result.getRetCode() != 0) {
                return ErrorableValue.ofErrorCode(
                        Platform.err(ZcfLicenseErrors.ARCHIVE_LICENSE_BUNDLE_ERROR,
                                        "failed to archive the bootstrap bundle: %s", result.getStderr())
                                .withOpaque("bash.code", result.getRetCode())
                                .withOpaque("bash.output", result.getStdout())
                                .withOpaque("bash.error", result.getStderr()));
            }

            // The archive is read into memory before the finally block deletes the directory, so
            // callers receive only the bytes.
            return ErrorableValue.of(Files.readAllBytes(bundleTar));
        } catch (IOException e) {
            return ErrorableValue.ofErrorCode(
                    Platform.err(ZcfLicenseErrors.BUILD_LICENSE_BUNDLE_ERROR,
                            "failed to build the bootstrap bundle").withException(e));
        } finally {
            if (tempDir != null) {
                PathUtil.forceRemoveDirectory(tempDir.toString());
            }
        }
    }

    // Writes manifest.json into bundleDir: the site uuid (local platform appId), the
    // private key and request file names, and the bundled license file names.
    private ErrorCode writeBootstrapManifest(Path bundleDir, List<String> licenseFiles) throws IOException {
        String siteUuid = getSiteUuid();
        // Without a site uuid the manifest would not identify the site, so the bundle build stops
        // here.
        if (siteUuid == null || siteUuid.isEmpty()) {
            return Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                    "failed to resolve the local platform appId (siteUuid) while writing the bootstrap manifest");
        }

        ZcfEntity.ZcfBootstrapManifest manifest = new ZcfEntity.ZcfBootstrapManifest();
        // The private key and thumbprint fields hold the entry names used for the copies in
        // buildBootstrapBundle. Renaming those copies requires changing these values too.
        manifest.version = 1;
        manifest.siteUuid = siteUuid;
        manifest.privateKey = "pri.key";
        manifest.thumbprint = "lic-req.txt";
        // A copy of the list, so later changes to the caller's list do not reach the manifest
        // object.
        manifest.licenses = new ArrayList<>(licenseFiles);

        // Serialized explicitly as UTF-8 rather than the platform default charset.
        Files.write(bundleDir.resolve("manifest.json"),
                JSONObjectUtil.toJsonString(manifest).getBytes(StandardCharsets.UTF_8));
        return null;
    }

    // Copies the file-backed effective licenses (the primary license and the add-ons) into
    // the bundle. USB-key-backed licenses are skipped.
    private ErrorCode collectEffectiveLicenseFiles(Path bundleDir, List<String> licenseFiles) throws IOException {
        // The license manager is looked up from the platform component loader on each call rather
        // than injected.
        LicenseManager licenseManager = Platform.getComponentLoader().getComponent(LicenseManager.class);

        List<LicenseInfo> licenses = new ArrayList<>();
        // The primary license goes first, then the add-ons. This order decides which license keeps
        // a shared entry name in the duplicate check below.
        LicenseInfo primaryLicense = licenseManager.getLicenseInfo();
        if (primaryLicense != null) {
            licenses.add(primaryLicense);
        }
        List<LicenseInfo> addOns = licenseManager.getLicenseAddOns();
        if (addOns != null) {
            licenses.addAll(addOns);
        }

        Set<String> collectedNames = new HashSet<>();
        for (LicenseInfo licenseInfo : licenses) {
            String licensePath = licenseInfo.getPath();
            if (licenseInfo.getUsbKeyId() != null
                    || licensePath == null || licensePath.startsWith(USB_KEY_LICENSE_PATH_PREFIX)) {
                continue;
            }

            File licenseFile = new File(licensePath);
            // A missing or non-regular file is logged and skipped rather than failing the whole
            // bundle.
            if (!licenseFile.isFile()) {
                logger.info("skip collect license file to ZCF license bundle: " + licensePath);
                continue;
            }

            logger.info("collect effective license file to ZCF license bundle: " + licensePath);
            // Name the bundle entry after the license uuid when there is one, else keep the file name.
            String licenseUuid = licenseInfo.getUuid();
            // For uuid "abc" the entry is "license_abc". Without a uuid the file name is kept, so
            // "/x/y/a.lic" becomes "a.lic".
            String entryName = licenseUuid != null
                    ? "license_" + licenseUuid
                    : licenseFile.getName();
            // HashSet.add returns false for a name already taken, so the first license with a
            // given entry name wins and later ones are silently dropped.
            if (!collectedNames.add(entryName)) {
                continue;
            }

            Files.copy(licenseFile.toPath(), bundleDir.resolve(entryName),
                    StandardCopyOption.REPLACE_EXISTING);
            licenseFiles.add(entryName);
        }
        // Always returns null. Copy failures surface as IOException to buildBootstrapBundle
        // instead.
        return null;
    }

    // ==================== site ops ====================

    public ErrorableValue<ZcfEntity.ZcfHeartbeatResponse> emptyHeartbeat(String siteUuid) {
        // Posts an empty JSON object with no request id. The site uuid is formatted straight into
        // the path.
        return postJsonWithErrorCode(String.format("/v1/sites/%s/heartbeat", siteUuid),
                new HashMap<String, Object>(),
                ZcfEntity.ZcfHeartbeatResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfSitePoolsResponse> getSitePools(String siteUuid) {
        // The site is selected through a query parameter here, unlike heartbeat and resync, which
        // put it in the path.
        return getWithErrorCode(PATH_SITES_POOLS, queryMap("site_uuid", siteUuid), ZcfEntity.ZcfSitePoolsResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfQuotaResponse> allocateQuota(String requestId, ZcfEntity.ZcfQuotaRequest request) {
        // Allocate and release share the request and response types and differ only in path. The
        // request id is forwarded to the helper with the body.
        return postJsonWithErrorCode(PATH_QUOTA_ALLOCATE, request, requestId, ZcfEntity.ZcfQuotaResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfQuotaResponse> releaseQuota(String requestId, ZcfEntity.ZcfQuotaRequest request) {
        return postJsonWithErrorCode(PATH_QUOTA_RELEASE, request, requestId, ZcfEntity.ZcfQuotaResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfResyncResponse> resync(String siteUuid, String requestId, ZcfEntity.ZcfResyncRequest request) {
        // Like emptyHeartbeat, it puts the site uuid in the path, but it also forwards a request
        // id and a body.
        return postJsonWithErrorCode(String.format("/v1/sites/%s/resync", siteUuid), request, requestId, ZcfEntity.ZcfResyncResponse.class);
    }

    public ErrorableValue<ZcfEntity.ZcfDeregisterResponse> deregisterSite(String siteUuid, String requestId) {
        // Issues a DELETE on the site resource, carrying the request id and no body.
        return deleteWithErrorCode(String.format("/v1/sites/%s", siteUuid), requestId, ZcfEntity.ZcfDeregisterResponse.class);
    }

}
