/*
 * Keeps this management node's license state in step with a remote ZCF license center through
 * three flows: registration, capacity sync and unregistration. Each flow builds a fresh
 * ZcfLicenseClientCtl aimed at a server node's IP, port and, when a scheme tag says so, https. It
 * then runs SimpleFlowChain steps that call the remote API, check every returned offline token
 * against the signing keys and write it to the local cache. Site pools from the server are turned
 * into one platform license plus add-on licenses and stored in the ServerLicense cache held by
 * LicenseClientManager. Each cache update records history, fires a finish event and, in HA, asks
 * the peer node to reload. The Self and server LicenseAuthorizedNodeVO rows written at
 * registration are what sync and unregister read back later, so registration has to come first.
 */
package org.fenlario.agents.zcf.license.compute;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.fenlario.agents.zcf.license.ZcfLicenseErrors;
import org.fenlario.agents.zcf.license.ZcfLicenseSystemTags;
import org.fenlario.core.Platform;
import org.fenlario.core.cloudbus.CloudBus;
import org.fenlario.core.cloudbus.CloudBusCallBack;
import org.fenlario.core.cloudbus.EventFacade;
import org.fenlario.core.db.DatabaseFacade;
import org.fenlario.core.db.Q;
import org.fenlario.core.db.SQL;
import org.fenlario.core.thread.ChainTask;
import org.fenlario.core.thread.SyncTaskChain;
import org.fenlario.core.thread.ThreadFacade;
import org.fenlario.core.timeout.TimeHelper;
import org.fenlario.core.workflow.SimpleFlowChain;
import org.fenlario.header.core.AsyncBackup;
import org.fenlario.header.core.AsyncSafe;
import org.fenlario.header.core.Completion;
import org.fenlario.header.core.ReturnValueCompletion;
import org.fenlario.header.core.workflow.Flow;
import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.header.errorcode.ErrorableValue;
import org.fenlario.header.errorcode.SysErrors;
import org.fenlario.header.identity.SessionInventory;
import org.fenlario.header.managementnode.ManagementNodeVO;
import org.fenlario.header.managementnode.ManagementNodeVO_;
import org.fenlario.header.message.MessageReply;
import org.fenlario.header.vo.ResourceVO_;
import org.fenlario.license.AddOnModuleType;
import org.fenlario.license.LicenseAddOnInventory;
import org.fenlario.license.LicenseErrors;
import org.fenlario.license.LicenseInfo;
import org.fenlario.license.LicenseInventory;
import org.fenlario.license.LicenseProduct;
import org.fenlario.license.LicenseType;
import org.fenlario.license.api.server.APIRegisterLicenseServerMsg;
import org.fenlario.license.compute.Licenses;
import org.fenlario.license.compute.client.AbstractLicenseAuthorizedNode;
import org.fenlario.license.compute.client.LicenseAuthorizedNodeFactory;
import org.fenlario.license.compute.client.LicenseClientManager;
import org.fenlario.license.compute.client.LicenseServerSnapshotPersister;
import org.fenlario.license.compute.client.ServerLicense;
import org.fenlario.license.compute.records.LicenseHistoryCause;
import org.fenlario.license.compute.records.LicenseRecords;
import org.fenlario.license.compute.usage.LicenseUsageHelper;
import org.fenlario.license.entity.LicenseUsageView;
import org.fenlario.license.entity.QuotaUsageView;
import org.fenlario.license.entity.server.LicenseAuthorizedCapacityClientAddOnUsageView;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO;
import org.fenlario.license.entity.server.LicenseAuthorizedNodeVO_;
import org.fenlario.license.header.server.AuthorizedNodeStatus;
import org.fenlario.license.header.server.AuthorizedNodeType;
import org.fenlario.license.header.server.LicenseServerSystemTags;
import org.fenlario.license.message.server.ReloadServerLicenseFromSnapshotMsg;
import org.fenlario.tag.SystemTagCreator;
import org.fenlario.utils.CollectionDSL;
import org.fenlario.utils.CollectionUtils;
import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;
import org.fenlario.utils.zsha2.ZSha2Helper;

/**
 * Management-node side ZCF license-server client ("as site").
 * <p>
 * Implements the registration / capacity-sync / unregistration flows against the ZCF license center
 * over the ZCF REST API.
 */
public class ZChaosForeverSite extends AbstractLicenseAuthorizedNode {
    /**
     * Shared by every flow and helper here; tolerated failures such as a failed 0-usage resync, a
     * failed deregister on force, or an add-on that cannot be built are only reported through this
     * logger and do not fail the flow.
     */
    static final CLogger logger = Utils.getLogger(ZChaosForeverSite.class);

    /**
     * Returned as the sync signature of the unregister ChainTask, the key under which chainSubmit
     * orders that task with other tasks carrying the same key.
     */
    public static final String SIGNATURE_CLIENT = "zcf-license-client";

    /**
     * The public entry points only submit tasks through chainSubmit and report back through their
     * completions; the flow chains do the actual work.
     */
    @Autowired
    private ThreadFacade threadFacade;
    @Autowired
    private DatabaseFacade databaseFacade;
    /**
     * Source of the current time for resync clientNow values and the lastSyncDate stamps, so every
     * timestamp here comes from one clock.
     */
    @Autowired
    private TimeHelper timeHelper;
    /**
     * Fires "/license/client/fetch-capacity/finish" with the server license event data after the
     * cache is updated with a change, or reset to local.
     */
    @Autowired
    private EventFacade eventFacade;
    /**
     * Holder of the ServerLicense cache that the sync, the quota replies, updateServerLicense and
     * fallbackFromServerLicense all read or update.
     */
    @Autowired
    private LicenseClientManager clientManager;
    /**
     * Carries ReloadServerLicenseFromSnapshotMsg to the peer management node when running in an HA
     * setup.
     */
    @Autowired
    private CloudBus bus;

    /**
     * Prefix of the intentRef sent with reconcile quota requests; syncReconcileIntentRef appends
     * the authEntity and quota type, so authEntity "A" with quota type "B" gives
     * "sync-reconcile:A:B", the same ref for the release or allocate of that pool.
     */
    private static final String SYNC_RECONCILE_INTENT_REF_PREFIX = "sync-reconcile:";

    /**
     * The row is passed to the parent class; the sync and unregister flows then read the remote
     * IP, port and scheme tag from self.
     */
    protected ZChaosForeverSite(LicenseAuthorizedNodeVO self) {
        super(self);
    }

    /**
     * Sync capacity from the ZCF license center and refresh the server license cache.
     */
    @Override
    @AsyncSafe
    public void syncLicenseCapacity(Completion completion) {
        // A new context for each call keeps the siteUuid, keys, token, per-pool local usage and
        // reconcile flags of one sync from carrying over into the next.
        ClientSyncCapacityContext context = new ClientSyncCapacityContext();

        threadFacade.chainSubmit(new ClientSyncCapacityTask(this, completion, new AsyncBackup[0], context, completion));
    }

    /**
     * Capacity sync, in order: read and check the local siteUuid, signing keys and offline token;
     * send a heartbeat; fetch the site pools and refresh the cache; resync local usage; reconcile
     * with quota release and allocate when the resync is rejected, then refresh again; finally
     * mark the server row Connected. Every step after prepare-context calls markDisconnected
     * before it fails, so a failed sync leaves the server row Disconnected unless it is Disabled.
     */
    @AsyncSafe
    protected void clientSyncCapacityFromServerChains(ClientSyncCapacityContext context, Completion completion) {
        // A fresh controller for each run; IP and port come from self, with 8201 when self has no
        // port, and https is switched on in prepare-context from the scheme tag.
        ZcfLicenseClientCtl ctl = createClientCtl();
        ctl.withRemoteManagementIp(self.getIp());
        ctl.withRemotePort(resolveRemotePort(self));

        // Fetched once before the chain starts; the resync-usage step builds its usage snapshots
        // from the platform and add-on licenses this object holds.
        ServerLicense serverLicense = clientManager.getServerLicense();

        SimpleFlowChain chain = SimpleFlowChain.of("client-sync-zcf-capacity");

        chain.then(Flow.of("prepare-context").handle(trigger -> {
            context.server = self;
            // The Self row written at registration stores the siteUuid as its appId; without it
            // there is no registered site to sync, so the chain fails before any remote call.
            context.siteUuid = Q.New(LicenseAuthorizedNodeVO.class)
                    .eq(LicenseAuthorizedNodeVO_.type, AuthorizedNodeType.Self)
                    .select(LicenseAuthorizedNodeVO_.appId)
                    .findValue();
            if (context.siteUuid == null || context.siteUuid.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                        "cannot resolve the local siteUuid (Self authorized node appId) for sync"));
                return;
            }

            // The keys come from the local cache written at registration. Every token received
            // later in this run is checked against them, so a missing or empty key list stops the
            // sync before the network is touched.
            ErrorableValue<List<ZcfEntity.ZcfSigningKeyInventory>> keysH = ctl.readSigningKeys();
            if (!keysH.isSuccess()) {
                trigger.fail(keysH.error);
                return;
            }
            if (keysH.result == null || keysH.result.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                        "cannot sync with ZCF license server because local signing keys are missing"));
                return;
            }
            context.signingKeys = keysH.result;

            // A failed read fails the step as it is; the token that was read is then checked for
            // this siteUuid before it is trusted as the current token.
            ErrorableValue<ZcfEntity.ZcfOfflineTokenInventory> tokenH = ctl.readOfflineToken();
            if (!tokenH.isSuccess()) {
                trigger.fail(tokenH.error);
                return;
            }
            context.offlineToken = tokenH.result;

            // The stored token has to verify for this site and these keys before the server is
            // contacted; a token that fails here fails the sync without marking the server
            // Disconnected.
            ErrorCode localTokenErr = ctl.validateOfflineToken(context.offlineToken, context.siteUuid,
                    context.signingKeys);
            if (localTokenErr != null) {
                trigger.fail(localTokenErr);
                return;
            }

            // The tag is only created when registration had to move to https, so a missing tag or
            // any value other than "https" keeps plain http.
            String scheme = ZcfLicenseSystemTags.ZCF_LICENSE_SCHEME.getTokenByResourceUuid(context.server.getUuid(), "scheme");
            if ("https".equals(scheme)) {
                ctl.withHttps(true);
            }
            trigger.next();
        }).build());

        chain.then(Flow.of("keepalive-heartbeat").handle(trigger -> {
            // An empty heartbeat keeps the site alive. A token in the reply is validated, then
            // written to disk, then kept in the context, in that order, so a token that fails
            // validation or cannot be written never replaces the cached one. A null reply or a
            // reply without a token leaves the current token in place.
            ErrorableValue<ZcfEntity.ZcfHeartbeatResponse> hbH = ctl.emptyHeartbeat(context.siteUuid);
            if (!hbH.isSuccess()) {
                markDisconnected(context);
                trigger.fail(hbH.error);
                return;
            }

            if (hbH.result != null && hbH.result.offlineToken != null) {
                ErrorCode tokenErr = ctl.validateOfflineToken(hbH.result.offlineToken,
                        context.siteUuid, context.signingKeys);
                if (tokenErr != null) {
                    markDisconnected(context);
                    trigger.fail(tokenErr);
                    return;
                }
                ErrorCode writeErr = ctl.writeOfflineToken(hbH.result.offlineToken);
                if (writeErr != null) {
                    markDisconnected(context);
                    trigger.fail(writeErr);
                    return;
                }
                context.offlineToken = hbH.result.offlineToken;
            }
            trigger.next();
        }).build());

        chain.then(Flow.of("fetch-site-pools").handle(trigger -> {
            // Site pools are where the platform and add-on licenses come from, so a reply with no
            // pools is a failure rather than an empty license set.
            ErrorableValue<ZcfEntity.ZcfSitePoolsResponse> spH = ctl.getSitePools(context.siteUuid);
            if (!spH.isSuccess()) {
                markDisconnected(context);
                trigger.fail(spH.error);
                return;
            }
            context.sitePoolsResponse = spH.result;
            if (context.sitePoolsResponse == null || context.sitePoolsResponse.pools == null ||
                    context.sitePoolsResponse.pools.isEmpty()) {
                markDisconnected(context);
                trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF site pools response carries no pools for site %s", context.siteUuid));
                return;
            }
            trigger.next();
        }).build());

        chain.then(Flow.of("sync-server-license").handle(trigger -> {
            // This overload hands over context.localUsedByPool, which is cleared and refilled with
            // this node's local usage per pool; the resync-usage step reads it next.
            ErrorableValue<ServerLicense.UpdateLicensesContext> ulH = buildUpdateLicensesContextFromSitePools(context);
            if (!ulH.isSuccess()) {
                markDisconnected(context);
                trigger.fail(ulH.error);
                return;
            }
            // With fireOnlyOnChanged set to true, the finish event and the peer reload are skipped
            // when the set of license uuids in the cache is the same before and after the update.
            ErrorCode err = updateServerLicense(ulH.result, "ZCF site pools", true);
            if (err != null) {
                markDisconnected(context);
                trigger.fail(err);
                return;
            }
            trigger.next();
        }).build());

        chain.then(Flow.of("resync-usage").handle(trigger -> {
            // The snapshots come from the licenses in the cache, each with its local used count; a
            // fresh requestId marks this resync call.
            ZcfEntity.ZcfResyncRequest req = buildResyncRequestFromServerLicense(context, serverLicense);
            String reqId = Platform.getUuid();
            ErrorableValue<ZcfEntity.ZcfResyncResponse> rH = ctl.resync(context.siteUuid, reqId, req);
            if (!rH.isSuccess()) {
                markDisconnected(context);
                trigger.fail(rH.error);
                return;
            }
            // A null result counts as accepted; only an explicit accepted=false sends the flow
            // into quota reconciliation, which needs both the snapshots that were sent and the
            // pool usage the server returned.
            context.resyncRejected = rH.result != null && !rH.result.accepted;
            context.resyncSnapshots = req.snapshots;
            context.resyncResponse = rH.result;
            // Same token handling as the heartbeat: validate against the local keys, write, then
            // replace the token in the context.
            if (rH.result != null && rH.result.offlineToken != null) {
                ErrorCode tokenErr = ctl.validateOfflineToken(rH.result.offlineToken,
                        context.siteUuid, context.signingKeys);
                if (tokenErr != null) {
                    markDisconnected(context);
                    trigger.fail(tokenErr);
                    return;
                }
                ErrorCode writeErr = ctl.writeOfflineToken(rH.result.offlineToken);
                if (writeErr != null) {
                    markDisconnected(context);
                    trigger.fail(writeErr);
                    return;
                }
                context.offlineToken = rH.result.offlineToken;
            }
            trigger.next();
        }).build());

        // Runs only when the resync was rejected; the reconcile sets quotaReconcilePerformed once
        // at least one pool differed and every release and allocate succeeded.
        chain.then(Flow.of("reconcile-resync-usage").runIf(data -> context.resyncRejected).handle(trigger -> {
            ErrorCode err = reconcileUsageAfterResyncRejected(ctl, context);
            if (err != null) {
                markDisconnected(context);
                trigger.fail(err);
                return;
            }
            trigger.next();
        }).build());

        // The quota replies already patched single pools in the cache; fetching the site pools
        // again rebuilds the whole cache, and the local usage map, from the server's view after
        // the reconcile.
        chain.then(Flow.of("sync-server-license-after-quota-reconcile")
                .runIf(data -> context.quotaReconcilePerformed)
                .handle(trigger -> {
                    ErrorCode err = refreshServerLicenseFromSitePools(ctl, context, "ZCF quota reconcile");
                    if (err != null) {
                        markDisconnected(context);
                        trigger.fail(err);
                        return;
                    }
                    trigger.next();
                }).build());

        chain.then(Flow.of("mark-sync-connected").handle(trigger -> {
            // Reached only when every earlier step passed; the row is set to Connected and
            // lastSyncDate is stamped with the current time.
            markSyncConnected(context);
            trigger.next();
        }).build());

        // Exceptions thrown inside a step are handed to the same completion that receives success
        // or the failing ErrorCode.
        chain.propagateExceptionTo(completion)
                .done(completion::success)
                .error(completion::fail)
                .start();
    }

    /**
     * Register with a ZCF license server and store the resulting offline token and signing keys.
     */
    @Override
    @AsyncSafe
    public void registerLicenseServer(ClientRegisterServerContext context,
                                      ReturnValueCompletion<LicenseAuthorizedNodeFactory.RegisterServerResult> completion) {
        threadFacade.chainSubmit(new ClientRegisterServerTask(this, completion, new AsyncBackup[0], context, completion));
    }

    /**
     * No login parameters are validated for a ZCF license server registration.
     */
    @Override
    protected ErrorCode validateLoginParamsInClientRegisterServer(APIRegisterLicenseServerMsg message) {
        // Returning null means no error, so no login parameter is ever rejected at this point for
        // a ZCF server.
        return null;
    }

    /**
     * Register chains for the ZCF license server: environment and health checks (switching to
     * https when the plain http health check is rejected with HTTP 400), bootstrap, first
     * heartbeat, usage resync, local cache, authorized nodes in db and the server license.
     */
    @AsyncSafe
    protected void clientRegisterServerChains(ClientRegisterServerContext context,
                                              Completion completion) {
        // Targets context.server, the node being registered; that row only gets its uuid and is
        // persisted later, in save-authorized-node-in-db.
        ZcfLicenseClientCtl ctl = createClientCtl();
        ctl.withRemoteManagementIp(context.server.getIp());
        ctl.withRemotePort(resolveRemotePort(context.server));

        SimpleFlowChain chain = SimpleFlowChain.of("client-register-server");

        // check preconditions
        chain.then(Flow.of("check-env").handle(trigger -> {
            // In an HA environment every management node must be reachable, and the db VIP, not
            // this node's IP, becomes the client IP stored on the Self row and in its resource
            // name.
            context.haEnv = ZSha2Helper.isMNHaEnvironment();
            context.clientIp = Platform.getManagementServerIp();

            if (context.haEnv && !ZSha2Helper.checkConnectivityOfPeerNode()) {
                trigger.fail(Platform.err(LicenseErrors.LICENSE_COMPONENT_ERROR,
                        "all management nodes must be running"));
                return;
            }
            if (context.haEnv) {
                // in HA environment, we use `dbvip` as the client IP
                context.clientIp = ZSha2Helper.getInfo(false).getDbvip();
            }
            trigger.next();
        }).build());

        // ensure the remote license management service is available
        chain.then(Flow.of("ensure-remote-is-ok").handle(trigger -> {
            // Sent without retry so that the first failure can be checked by shouldUpgradeToHttps;
            // any error other than an HTTP 400 fails registration.
            ErrorableValue<ZcfEntity.ZcfHealthzResponse> healthz = ctl.healthzWithoutRetry();
            if (!healthz.isSuccess()) {
                // Upgrade to HTTPS only when the plain-HTTP health check was rejected with
                // HTTP 400 (see shouldUpgradeToHttps); otherwise fail with the original error.
                if (shouldUpgradeToHttps(healthz.error)) {
                    context.needUpgradeHttps = true;
                    trigger.next();
                    return;
                }
                trigger.fail(healthz.error);
                return;
            }
            // A server that answers still has to report both its status and its db as "ok", or
            // registration stops here.
            ErrorCode err = validateHealthzResponse(healthz.result);
            if (err != null) {
                trigger.fail(err);
                return;
            }
            trigger.next();
        }).build());

        // try again, this time we use https
        chain.then(Flow.of("upgrade-to-https").runIf(data -> context.needUpgradeHttps).handle(trigger -> {
            // From this point every call made through this controller uses https; the choice is
            // stored as a scheme tag in save-authorized-node-in-db so that later sync and
            // unregister runs use it too.
            ctl.withHttps(true);

            ErrorableValue<ZcfEntity.ZcfHealthzResponse> healthz = ctl.healthzWithoutRetry();
            if (!healthz.isSuccess()) {
                trigger.fail(healthz.error);
                return;
            }
            ErrorCode err = validateHealthzResponse(healthz.result);
            if (err != null) {
                trigger.fail(err);
                return;
            }
            logger.info(String.format("zcf license server[%s:%d] uses https",
                    context.server.getIp(), resolveRemotePort(context.server)));
            trigger.next();
        }).build());

        // Runs only when the context asks for a bundle; the bytes are passed to bootstrap as the
        // license bundle, and otherwise bootstrap gets null.
        chain.then(Flow.of("build-license-bundle").runIf(data -> context.bootstrapWithBundle).handle(trigger -> {
            ErrorableValue<byte[]> bundleH = ctl.buildBootstrapBundle();
            if (!bundleH.isSuccess()) {
                trigger.fail(bundleH.error);
                return;
            }
            context.licenseBundle = bundleH.result;
            trigger.next();
        }).build());

        // The local site is identified by its platform appId, which is also reported as the siteUuid.
        chain.then(Flow.of("generate-client-app-id").handle(trigger -> {
            // The same value becomes the Self row's appId, which sync and unregister later read
            // back as the siteUuid.
            context.clientAppId = ctl.getSiteUuid();
            if (context.clientAppId == null || context.clientAppId.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                        "failed to resolve the local platform appId used as the siteUuid"));
                return;
            }
            logger.info(String.format("clientAppId (siteUuid) is %s for me", context.clientAppId));
            trigger.next();
        }).build());

        // Collect the pools of the zsv product line: the platform pool gives the platform ceiling,
        // the add-on pools give the add-on ceilings; then the local usage of each is collected.
        chain.then(Flow.of("get-pools").handle(trigger -> {
            // Pools arrive grouped by product line. A group without a line or without pools fails
            // registration, while lines that the mapping does not know are skipped.
            ErrorableValue<ZcfEntity.ZcfPoolListResponse> poolList = ctl.listPools();
            if (!poolList.isSuccess()) {
                trigger.fail(poolList.error);
                return;
            }

            final List<ZcfEntity.ZcfPoolInventory> zsvPools = new ArrayList<>();
            if (poolList.result != null && poolList.result.pools != null) {
                for (ZcfEntity.ZcfPoolGroupInventory group : poolList.result.pools) {
                    if (group == null || group.productLine == null || group.pools == null) {
                        trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_ZCF_SERVER_RESPONSE,
                                "the ZCF license server returned invalid pool results during registration"));
                        return;
                    }
                    String productLine = ZcfEntity.zcfProductLineToNormalProductLine(group.productLine);
                    if (productLine == null) {
                        continue;
                    }
                    // Every recognised line is recorded for the active-product-line tag, even
                    // though only the line compared next contributes pools.
                    context.activeProductLines.add(productLine);
                    if ("zsv".equals(productLine)) {
                        zsvPools.addAll(group.pools);
                    }
                }
            }
            if (zsvPools.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.NO_PLATFORM_LICENSE_FROM_SERVER,
                        "the ZCF license server returned no pools for product line %s during registration",
                        ZcfEntity.ZSV_PRODUCT_LINE_IS_ZVF));
                return;
            }
            logger.debug("license server pool list: \n\t" +
                    String.join(",\n\t", CollectionUtils.transform(zsvPools, it -> String.format("%s (%s): %d", it.authEntity, ZcfEntity.zcfQuotaTypeToNormalQuotaType(it.quotaType), it.total))));

            // Each kept pool's authEntity is parsed. Unparsable ones are skipped, a platform one
            // sets the ceiling and product (a later platform pool overwrites an earlier one), and
            // an add-on one is appended with its ceiling.
            for (ZcfEntity.ZcfPoolInventory pool : zsvPools) {
                ZcfEntity.AuthEntity parts = ZcfEntity.parseZcfAuthEntity(pool.authEntity);
                if (parts == null) {
                    continue;
                }

                ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling = new ZcfEntity.ZcfOfflineTokenCeilingInventory();
                ceiling.authEntity = pool.authEntity;
                ceiling.quotaType = pool.quotaType;
                ceiling.ceiling = pool.total;

                if (parts.isPlatformLicenseType()) {
                    context.platformCeiling = ceiling;
                    context.platformProduct = parts.product;
                } else if (parts.isAddOnModuleType()) {
                    AddOnModuleEntity entity = new AddOnModuleEntity();
                    entity.moduleType = parts.moduleType;
                    entity.ceiling = ceiling;

                    context.addOns.add(entity);
                }
            }

            // Add-ons alone are not enough; without a platform pool there is nothing to register
            // against.
            if (context.platformCeiling == null) {
                trigger.fail(Platform.err(ZcfLicenseErrors.NO_PLATFORM_LICENSE_FROM_SERVER,
                        "the ZCF license server pools contain no usable platform (ZSV paid) license for product line %s",
                        ZcfEntity.ZSV_PRODUCT_LINE_IS_ZVF));
                return;
            }

            // Local usage is measured now so that the resync step can report it: the platform in
            // its normal quota type, and each add-on in its own type, or "None" when that type has
            // no mapping.
            LicenseUsageHelper usageHelper = new LicenseUsageHelper();
            String platformQuotaType = ZcfEntity.zcfQuotaTypeToNormalQuotaType(context.platformCeiling.quotaType);
            // the platform pool must use a platform quota type
            if (!(Objects.equals(platformQuotaType, "CPUSocket")
                    || Objects.equals(platformQuotaType, "CPUCore")
                    || Objects.equals(platformQuotaType, "Host"))) {
                trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "invalid platform quota type %s from ZCF license server pools",
                        context.platformCeiling.quotaType));
                return;
            }
            context.platformUsage = usageHelper.generatePlatformUsageView(platformQuotaType);
            for (AddOnModuleEntity a : context.addOns) {
                String qt = ZcfEntity.zcfQuotaTypeToNormalQuotaType(a.ceiling.quotaType);
                a.usage = usageHelper.generateAddOnUsage(a.moduleType.name, qt == null ? "None" : qt);
            }

            logger.debug("license client (It is me) usage list: \n\t" +
                    String.format("platform (%s): %d,\n\t", context.platformUsage.quotaType, context.platformUsage.used) +
                    String.join(",\n\t", CollectionUtils.transform(context.addOns, it -> String.format("%s (%s): %d", it.moduleType.name, it.usage.quotaType, it.usage.used))));
            trigger.next();
        }).build());

        chain.then(Flow.of("bootstrap").handle(trigger -> {
            // siteUuid is the local appId and siteName is a fixed prefix plus that appId, so the
            // name differs for each site as far as the appId does.
            ZcfEntity.ZcfBootstrapMeta meta = new ZcfEntity.ZcfBootstrapMeta();
            meta.siteUuid = context.clientAppId;
            meta.siteName = "site-zsv-" + context.clientAppId;

            final String requestId = Platform.getUuid();
            logger.debug(String.format("bootstrap.requestId for license server registration is %s", requestId));

            // A fresh requestId marks this bootstrap call; licenseBundle is null unless
            // build-license-bundle ran.
            ErrorableValue<ZcfEntity.ZcfBootstrapResponse> rH = ctl.bootstrap(requestId, meta, context.licenseBundle);
            if (!rH.isSuccess()) {
                trigger.fail(rH.error);
                return;
            }
            context.bootstrapResponse = rH.result;
            trigger.next();
        }).rollback(trigger -> {
            // On rollback the site created by bootstrap is deregistered under a new requestId; a
            // failure is only logged so that the earlier rollbacks still run.
            final String requestId = Platform.getUuid();
            logger.debug(String.format("deregister.requestId for license server registration is %s", requestId));

            ErrorableValue<?> rH = ctl.deregisterSite(context.clientAppId, requestId);
            if (!rH.isSuccess()) {
                logger.warn(String.format("deregister failed: %s", rH.error.getReadableDetails()));
            }
            trigger.rollback();
        }).build());

        chain.then(Flow.of("validate-bootstrap-response").handle(trigger -> {
            // Beyond the controller's own checks, the server must echo back the exact siteUuid
            // sent in the bootstrap meta; a mismatch is reported with both values attached.
            ErrorCode bootstrapErr = ctl.validateBootstrapResponse(context.bootstrapResponse);
            if (bootstrapErr != null) {
                trigger.fail(bootstrapErr);
                return;
            }
            if (!Objects.equals(context.bootstrapResponse.siteUuid, context.clientAppId)) {
                trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "wrong siteUuid from ZCF license bootstrap response")
                        .withOpaque("expected.site.uuid", context.clientAppId)
                        .withOpaque("actual.site.uuid", context.bootstrapResponse.siteUuid));
                return;
            }
            trigger.next();
        }).build());

        // First heartbeat right after bootstrap; it must return the offline token.
        chain.then(Flow.of("heartbeat").handle(trigger -> {
            // The token is checked against the keys in the bootstrap reply because the local key
            // file is only written later, in write-local-cache.
            ErrorableValue<ZcfEntity.ZcfHeartbeatResponse> rH = ctl.emptyHeartbeat(context.clientAppId);
            if (!rH.isSuccess()) {
                trigger.fail(rH.error);
                return;
            }
            if (rH.result == null || rH.result.offlineToken == null) {
                trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_HEARTBEAT_RESPONSE,
                        "the first ZCF heartbeat for site %s returned no offline_token", context.clientAppId));
                return;
            }

            ErrorCode tokenErr = ctl.validateOfflineToken(rH.result.offlineToken,
                    context.clientAppId, context.bootstrapResponse.signingKeys);
            if (tokenErr != null) {
                trigger.fail(tokenErr);
                return;
            }
            context.offlineToken = rH.result.offlineToken;
            logger.info(String.format("first heartbeat done, site %s state is %s",
                    context.clientAppId, rH.result.state));
            trigger.next();
        }).build());

        // Resync: report the local usage snapshot of the platform and add-on pools.
        chain.then(Flow.of("resync").handle(trigger -> {
            // One snapshot for the platform pool followed by one for each add-on; quota types are
            // mapped back to ZCF form so each snapshot names its pool the way the server does.
            ZcfEntity.ZcfResyncRequest req = new ZcfEntity.ZcfResyncRequest();
            req.clientNow = Instant.ofEpochMilli(timeHelper.getCurrentTimeMillis()).toString();
            req.snapshots = new ArrayList<>();

            {
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = context.platformCeiling.authEntity;
                snap.quotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(context.platformUsage.quotaType);
                snap.usedSnapshot = context.platformUsage.used;
                req.snapshots.add(snap);
            }
            for (AddOnModuleEntity addon : context.addOns) {
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = addon.ceiling.authEntity;
                snap.quotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(addon.usage.quotaType);
                snap.usedSnapshot = addon.usage.used;
                req.snapshots.add(snap);
            }

            final String requestId = Platform.getUuid();
            logger.debug(String.format("resync.requestId for license server registration is %s", requestId));

            // A fresh requestId marks this resync; the reply can carry a newer token than the one
            // from the first heartbeat.
            ErrorableValue<ZcfEntity.ZcfResyncResponse> rH = ctl.resync(context.clientAppId, requestId, req);
            if (!rH.isSuccess()) {
                trigger.fail(rH.error);
                return;
            }
            // Unlike the capacity sync, a rejected resync during registration fails registration
            // instead of starting a quota reconcile; a null result is treated as accepted.
            if (rH.result != null && !rH.result.accepted) {
                trigger.fail(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF registration resync was not accepted for site %s", context.clientAppId));
                return;
            }
            if (rH.result != null && rH.result.offlineToken != null) {
                ErrorCode tokenErr = ctl.validateOfflineToken(rH.result.offlineToken,
                        context.clientAppId, context.bootstrapResponse.signingKeys);
                if (tokenErr != null) {
                    trigger.fail(tokenErr);
                    return;
                }
                context.offlineToken = rH.result.offlineToken;
            }
            trigger.next();
        }).rollback(trigger -> {
            // The rollback sends the same pools again with usedSnapshot 0, so the server no longer
            // counts this site's usage; a failure of that call is only logged.
            ZcfEntity.ZcfResyncRequest req = new ZcfEntity.ZcfResyncRequest();
            req.clientNow = Instant.ofEpochMilli(timeHelper.getCurrentTimeMillis()).toString();
            req.snapshots = new ArrayList<>();

            {
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = context.platformCeiling.authEntity;
                snap.quotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(context.platformUsage.quotaType);
                snap.usedSnapshot = 0L;
                req.snapshots.add(snap);
            }
            for (AddOnModuleEntity addon : context.addOns) {
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = addon.ceiling.authEntity;
                snap.quotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(addon.usage.quotaType);
                snap.usedSnapshot = 0L;
                req.snapshots.add(snap);
            }

            final String requestId = Platform.getUuid();
            logger.debug(String.format("resync(0 usage).requestId for license server registration is %s", requestId));

            // report 0 usage
            ErrorableValue<ZcfEntity.ZcfResyncResponse> rH = ctl.resync(context.clientAppId, requestId, req);
            if (!rH.isSuccess()) {
                logger.warn(String.format("resync to report 0 usage failed: %s", rH.error.getReadableDetails()));
            }
            trigger.rollback();
        }).build());

        chain.then(Flow.of("write-local-cache").handle(trigger -> {
            // The folder is prepared first, then the keys, then the token, which is the heartbeat
            // token or the newer one from the resync; the first error stops the step.
            ErrorCode err = ctl.prepareClientFolder();
            if (err != null) {
                trigger.fail(err);
                return;
            }
            err = ctl.writeSigningKeys(context.bootstrapResponse.signingKeys);
            if (err != null) {
                trigger.fail(err);
                return;
            }
            err = ctl.writeOfflineToken(context.offlineToken);
            if (err != null) {
                trigger.fail(err);
                return;
            }
            trigger.next();
        }).rollback(trigger -> {
            // Both deletions are attempted even when the first one fails, and each failure is only
            // logged, so the rollback always continues.
            ErrorCode errorCode = ctl.deleteSigningKeys();
            if (errorCode != null) {
                logger.warn(String.format("failed to delete signing keys: %s", errorCode.getReadableDetails()));
            }
            errorCode = ctl.deleteOfflineToken();
            if (errorCode != null) {
                logger.warn(String.format("failed to delete offline token: %s", errorCode.getReadableDetails()));
            }
            trigger.rollback();
        }).build());

        chain.then(Flow.of("save-authorized-node-in-db").handle(trigger -> {
            // One timestamp is shared by both rows, so the Self and server rows start with the
            // same lastSyncDate.
            Timestamp now = new Timestamp(timeHelper.getCurrentTimeMillis());

            LicenseAuthorizedNodeVO client = new LicenseAuthorizedNodeVO();
            // The Self row takes the pre-generated clientUuid, the siteUuid as appId and status
            // Connected; the sync and unregister flows look it up by type Self.
            client.setUuid(context.clientUuid);
            client.setAppId(context.clientAppId);
            client.setResourceName("ZSV-authorized-node-" + context.clientIp);
            client.setIp(context.clientIp);
            client.setStatus(AuthorizedNodeStatus.Connected);
            client.setType(AuthorizedNodeType.Self);
            client.setProtocol("Normal");
            client.setLastSyncDate(now);
            databaseFacade.persistAndRefresh(client);
            context.client = client;

            LicenseAuthorizedNodeVO server = context.server;
            // The server row takes the pre-generated serverUuid and reuses it as its appId; the
            // rollback deletes both rows by these two uuids.
            server.setUuid(context.serverUuid);
            server.setAppId(server.getUuid());
            server.setLastSyncDate(now);
            databaseFacade.persistAndRefresh(server);

            if (context.needUpgradeHttps) {
                // Created only when https was needed; the sync reads this tag in prepare-context,
                // and unregister reads it in applyRemoteScheme and again in resolve-site-uuid.
                SystemTagCreator creator = ZcfLicenseSystemTags.ZCF_LICENSE_SCHEME.newSystemTagCreator(server.getUuid());
                creator.inherent = false;
                creator.ignoreIfExisting = true;
                creator.setTagByTokens(CollectionDSL.map(CollectionDSL.e("scheme", "https")));
                creator.create();
            }

            // Links the Self row to the id of the management node that did the registration.
            SystemTagCreator creator = LicenseServerSystemTags.LICENSE_AUTHORIZATION_MN.newSystemTagCreator(context.clientUuid);
            creator.inherent = false;
            creator.ignoreIfExisting = true;
            creator.setTagByTokens(CollectionDSL.map(CollectionDSL.e("authNodeMNUuid", Platform.getManagementServerId())));
            creator.create();

            // tagged directly to server, to help us track
            List<String> activeProductLines = new ArrayList<>(context.activeProductLines);
            // Sorting keeps the tag value stable whatever order the set yields, so lines {b, a}
            // are always stored as "a,b".
            Collections.sort(activeProductLines);

            creator = LicenseServerSystemTags.ACTIVE_PRODUCT_LINE.newSystemTagCreator(server.getUuid());
            creator.inherent = false;
            creator.setTagByTokens(CollectionDSL.map(CollectionDSL.e(LicenseServerSystemTags.ACTIVE_PRODUCT_LINE_TOKEN, String.join(",", activeProductLines))));
            creator.create();
            trigger.next();
        }).rollback(trigger -> {
            // delete the authorized node record in db
            SQL.New(LicenseAuthorizedNodeVO.class).eq(ResourceVO_.uuid, context.clientUuid).delete();
            // delete the server record in db
            SQL.New(LicenseAuthorizedNodeVO.class).eq(ResourceVO_.uuid, context.serverUuid).delete();

            trigger.rollback();
        }).build());

        chain.then(Flow.of("push-server-license").handle(trigger -> {
            // The pools are read again after the resync so the cache reflects the usage this site
            // just reported; passing a null usage map means no local usage is collected in this
            // build.
            ErrorableValue<ZcfEntity.ZcfSitePoolsResponse> spH = ctl.getSitePools(context.clientAppId);
            if (!spH.isSuccess()) {
                trigger.fail(spH.error);
                return;
            }

            if (spH.result == null || spH.result.pools == null || spH.result.pools.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.NO_PLATFORM_LICENSE_FROM_SERVER,
                        "the ZCF license server returned no site pools for site %s after registration resync", context.clientAppId));
                return;
            }

            ErrorableValue<ServerLicense.UpdateLicensesContext> ulH = buildUpdateLicensesContextFromSitePools(
                    context.clientAppId, context.serverUuid, spH.result, null);
            if (!ulH.isSuccess()) {
                trigger.fail(ulH.error);
                return;
            }
            context.serverLicenseUpdateContext = ulH.result;
            trigger.next();
        }).build());

        chain.then(Flow.of("save-server-license").handle(trigger -> {
            // With fireOnlyOnChanged set to false, the finish event and the peer reload always
            // fire after registration, whatever the set of license uuids.
            ErrorCode err = updateServerLicense(context.serverLicenseUpdateContext, "ZCF bootstrap", false);
            if (err != null) {
                trigger.fail(err);
                return;
            }
            trigger.next();
        }).rollback(trigger -> {
            // On rollback all modules are switched back to local licenses and the server cache is
            // cleared, undoing the update made in this step.
            Licenses licenses = Platform.getComponentLoader().getComponent(Licenses.class);
            licenses.switchAllModulesToLocalAndClearServerCache();
            trigger.rollback();
        }).build());

        chain.propagateExceptionTo(completion)
                .done(completion::success)
                .error(completion::fail)
                .start();
    }

    /**
     * Unregister from the remote ZCF license server.
     */
    @Override
    @AsyncSafe
    public void unregisterServer(boolean force, Completion completion) {
        // The task is keyed by SIGNATURE_CLIENT, and the chain is passed into the ChainCompletion
        // together with the completion that the unregister flow ends.
        threadFacade.chainSubmit(new ChainTask(completion) {
            @Override
            public String getSyncSignature() {
                return ZChaosForeverSite.SIGNATURE_CLIENT;
            }

            @Override
            public void run(SyncTaskChain chain) {
                clientUnregisterServerChains(force, new ChainCompletion(completion, new AsyncBackup[]{chain}, chain, completion));
            }

            @Override
            public String getName() {
                return getClass().getName();
            }
        });
    }

    /**
     * Unregister chains for the ZCF license server:
     * <ol>
     *   <li>resolve the local siteUuid (Self authorized node appId);</li>
     *   <li>[force only] best-effort 0-usage resync, skipped when the local offline token cannot
     *       be read;</li>
     *   <li>deregister the site on the server; a failure fails a normal unregister and is only
     *       logged on a force unregister;</li>
     *   <li>reset the ServerLicense cache back to the local licenses;</li>
     *   <li>delete the local signing keys and offline token;</li>
     *   <li>delete every authorized node record in db (last).</li>
     * </ol>
     */
    @AsyncSafe
    protected void clientUnregisterServerChains(boolean force, Completion completion) {
        // Points at self, the registered server; the scheme tag is applied here before the chain
        // starts and read again in resolve-site-uuid.
        ZcfLicenseClientCtl ctl = createClientCtl();
        ctl.withRemoteManagementIp(self.getIp());
        ctl.withRemotePort(resolveRemotePort(self));
        applyRemoteScheme(ctl, self);

        ClientUnregisterServerContext context = new ClientUnregisterServerContext();
        context.force = force;

        SimpleFlowChain chain = SimpleFlowChain.of("client-unregister-server");

        // 1. resolve the local site uuid (the Self authorized node appId)
        chain.then(Flow.of("resolve-site-uuid").handle(trigger -> {
            // The Self row is read before anything else because step 6 deletes every authorized
            // node row, including this one.
            context.siteUuid = Q.New(LicenseAuthorizedNodeVO.class)
                    .eq(LicenseAuthorizedNodeVO_.type, AuthorizedNodeType.Self)
                    .select(LicenseAuthorizedNodeVO_.appId)
                    .findValue();
            if (context.siteUuid == null || context.siteUuid.isEmpty()) {
                trigger.fail(Platform.err(ZcfLicenseErrors.ZCF_LOCAL_LICENSE_ERROR,
                        "cannot resolve the local siteUuid (Self authorized node appId) for unregister"));
                return;
            }

            String scheme = ZcfLicenseSystemTags.ZCF_LICENSE_SCHEME.getTokenByResourceUuid(self.getUuid(), "scheme");
            if ("https".equals(scheme)) {
                ctl.withHttps(true);
            }
            trigger.next();
        }).build());

        // 2. [force only] best-effort zero-used resync before deregistering.
        //    Skipped when the local offline token can no longer be read.
        chain.then(Flow.of("resync-zero-usage-when-force")
                .runIf(data -> context.force)
                .handle(trigger -> {
                    ErrorableValue<ZcfEntity.ZcfOfflineTokenInventory> tokenH = ctl.readOfflineToken();
                    if (!tokenH.isSuccess() || tokenH.result == null || tokenH.result.ceilings == null) {
                        // the resync request is built from the offline token's ceilings, so without
                        // it there is nothing to resync and we continue with the local cleanup
                        logger.warn("no local offline token to build a 0-usage resync, skip it during force unregister");
                        trigger.next();
                        return;
                    }

                    // One zero snapshot for each ceiling in the offline token, keeping that
                    // ceiling's authEntity and quotaType exactly as stored; no clientNow is set on
                    // this request.
                    ZcfEntity.ZcfResyncRequest request = new ZcfEntity.ZcfResyncRequest();
                    request.snapshots = new ArrayList<>();
                    for (ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling : tokenH.result.ceilings) {
                        ZcfEntity.ZcfUsageSnapshotInventory snapshot = new ZcfEntity.ZcfUsageSnapshotInventory();
                        snapshot.authEntity = ceiling.authEntity;
                        snapshot.quotaType = ceiling.quotaType;
                        snapshot.usedSnapshot = 0L;
                        request.snapshots.add(snapshot);
                    }

                    final String requestId = Platform.getUuid();
                    ErrorableValue<ZcfEntity.ZcfResyncResponse> rH =
                            ctl.resync(context.siteUuid, requestId, request);
                    if (!rH.isSuccess()) {
                        logger.warn(String.format("0-usage resync before force unregister failed, continue: %s",
                                rH.error.getReadableDetails()));
                    }
                    trigger.next();
                }).build());

        // 3. deregister the site on the server. Mandatory for a normal unregister (failure fails the
        //    action); for a forced unregister a failure is only logged.
        chain.then(Flow.of("deregister-site").handle(trigger -> {
            final String requestId = Platform.getUuid();
            // A fresh requestId marks the deregister call; whether its failure stops the flow
            // depends only on context.force.
            ErrorableValue<?> rH = ctl.deregisterSite(context.siteUuid, requestId);
            if (!rH.isSuccess()) {
                if (context.force) {
                    logger.warn(String.format("deregister site on the server failed, force unregister continues: %s",
                            rH.error.getReadableDetails()));
                } else {
                    trigger.fail(rH.error);
                    return;
                }
            }
            trigger.next();
        }).build());

        // 4. reset the ServerLicense cache back to pure local
        chain.then(Flow.of("reset-server-license").handle(this::fallbackFromServerLicense).build());

        // 5. delete the local signing keys and offline token
        chain.then(Flow.of("delete-local-signing-keys").handle(trigger -> {
            // Failures to delete local files are only logged: by this point the site has been
            // deregistered, or on force that failure was logged, so unregister carries on with the
            // rest.
            ErrorCode err = ctl.deleteSigningKeys();
            if (err != null) {
                logger.warn(String.format("delete local signing keys failed, unregister continues: %s",
                        err.getReadableDetails()));
            }
            trigger.next();
        }).build());

        chain.then(Flow.of("delete-local-offline-token").handle(trigger -> {
            ErrorCode err = ctl.deleteOfflineToken();
            if (err != null) {
                logger.warn(String.format("delete local offline token failed, unregister continues: %s",
                        err.getReadableDetails()));
            }
            trigger.next();
        }).build());

        // 6. delete all authorized nodes in db (must be the last step)
        chain.then(Flow.of("delete-authorized-nodes-in-db-is-the-last-step").handle(trigger -> {
            // No filter is applied, so every LicenseAuthorizedNodeVO row, the Self row and the
            // server row alike, is removed.
            SQL.New(LicenseAuthorizedNodeVO.class).delete();
            trigger.next();
        }).build());

        chain.propagateExceptionTo(completion)
                .done(completion::success)
                .error(completion::fail)
                .start();
    }

    /**
     * Builds the server license update context from the ZCF site pools response.
     */
    private ErrorableValue<ServerLicense.UpdateLicensesContext> buildUpdateLicensesContextFromSitePools(ClientSyncCapacityContext context) {
        // Passes the context's usage map, so the local usage of each pool is collected as a side
        // effect of building the licenses.
        return buildUpdateLicensesContextFromSitePools(context.siteUuid, context.server.getUuid(), context.sitePoolsResponse, context.localUsedByPool);
    }

    /**
     * Turns site pools into an UpdateLicensesContext. Each pool is validated, its authEntity
     * parsed, and it becomes the platform license or an add-on license, while the site's own usage
     * on the server goes to selfPlatformUsed or selfUsages. Any invalid pool fails the whole
     * build, whereas an add-on that cannot be built is skipped. When localUsedByPool is not null
     * it is emptied first and then filled with this node's local usage per pool.
     */
    private ErrorableValue<ServerLicense.UpdateLicensesContext> buildUpdateLicensesContextFromSitePools(
            String siteUuid,
            String serverNodeUuid,
            ZcfEntity.ZcfSitePoolsResponse sitePoolsResponse,
            Map<String, Long> localUsedByPool) {

        ServerLicense.UpdateLicensesContext ctx = new ServerLicense.UpdateLicensesContext();
        ctx.serverAuthorizedNodeUuid = serverNodeUuid;

        // Cleared first so that keys of pools the server no longer returns do not survive into the
        // next resync.
        if (localUsedByPool != null) {
            localUsedByPool.clear();
        }

        if (sitePoolsResponse == null || sitePoolsResponse.pools == null) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response is empty for site %s", siteUuid));
        }

        for (ZcfEntity.ZcfSitePoolInventory pool : sitePoolsResponse.pools) {
            ErrorCode poolErr = validateSitePool(pool);
            if (poolErr != null) {
                return ErrorableValue.ofErrorCode(poolErr);
            }

            // A valid pool whose authEntity cannot be parsed is skipped, leaving neither a license
            // nor a usage entry for it.
            ZcfEntity.AuthEntity parts = ZcfEntity.parseZcfAuthEntity(pool.authEntity);
            if (parts == null) {
                continue;
            }

            if (localUsedByPool != null) {
                ErrorableValue<QuotaUsageView> localUsageH = collectUsage(parts, pool.quotaType);
                if (!localUsageH.isSuccess()) {
                    return ErrorableValue.ofErrorCode(localUsageH.error);
                }
                // Keyed by the ZCF quota type as received, the same form localUsedForResync looks
                // up; authEntity "A" with quota type "B" gives the key "A" + newline + "B".
                localUsedByPool.put(poolKey(pool.authEntity, pool.quotaType), localUsageH.result.findLocalUsed());
            }
            // The site's own usage from the server: its siteUsages entry when there is one,
            // otherwise the pool's siteUsedOnLs.
            long siteUsedOnLs = resolveSiteUsedOnLs(pool, siteUuid);

            if (parts.isPlatformLicenseType()) {
                // A platform pool must map to a platform quota type; the first failing check ends
                // the build with an error.
                if (!LicenseUsageHelper.isPlatformQuotaType(ZcfEntity.zcfQuotaTypeToNormalQuotaType(pool.quotaType))) {
                    return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                            "invalid platform quota type %s from ZCF site pools response", pool.quotaType));
                }

                ErrorableValue<LicenseInventory> platformH = buildPlatformLicenseInventory(parts.product, pool);
                if (!platformH.isSuccess()) {
                    return ErrorableValue.ofErrorCode(platformH.error);
                }
                // When several platform pools are present, the last one in the response wins.
                ctx.platformLicense = platformH.result;
                ctx.selfPlatformUsed = siteUsedOnLs;
            } else if (parts.isAddOnModuleType()) {
                ErrorableValue<LicenseAddOnInventory> addOnH = buildAddOnLicenseInventory(parts.moduleType, pool);
                if (!addOnH.isSuccess()) {
                    // an add-on that cannot be built is skipped, just print it
                    logger.debug(String.format("failed to build add-on license %s from license server:\n%s",
                            parts.moduleType, addOnH.error.getReadableDetails()));
                    continue;
                }
                ctx.addOns.add(addOnH.result);

                LicenseAuthorizedCapacityClientAddOnUsageView usageView = new LicenseAuthorizedCapacityClientAddOnUsageView();
                usageView.setModule(parts.moduleType.name);
                usageView.setUsed(siteUsedOnLs);
                ctx.selfUsages.add(usageView);
            }
        }

        // Add-ons alone do not make a usable cache, so a build without a platform pool fails.
        if (ctx.platformLicense == null) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.NO_PLATFORM_LICENSE_FROM_SERVER,
                    "the ZCF site pools response contains no usable platform license pool"));
        }

        return ErrorableValue.of(ctx);
    }

    /**
     * Builds the platform license from a site pool. Dates come from the active contributing
     * licenses (quota = pool total) or, when none is active, from the expired entry with the
     * latest expire_time (quota = its number).
     */
    private ErrorableValue<LicenseInventory> buildPlatformLicenseInventory(LicenseProduct platformProduct,
                                                                           ZcfEntity.ZcfSitePoolInventory pool) {
        ErrorableValue<PlatformContributingResolution> resolutionH = resolvePlatformContributing(pool);
        if (!resolutionH.isSuccess()) {
            return ErrorableValue.ofErrorCode(resolutionH.error);
        }

        PlatformContributingResolution resolution = resolutionH.result;

        LicenseInventory inv = new LicenseInventory();
        inv.setIssuedDate(resolution.issuedDate);
        inv.setExpiredDate(resolution.expiredDate);
        inv.setUuid(null);
        inv.setProdInfo(platformProduct.toString());
        inv.setLicenseType(LicenseType.Paid.name());
        inv.setSource("from-license-server");
        inv.setUser("license-server");

        LicenseUsageView usage = new LicenseUsageView();
        usage.setQuotaType(ZcfEntity.zcfQuotaTypeToNormalQuotaType(pool.quotaType));
        usage.setQuota(resolution.quota);
        usage.setUsageUnknown(false);
        usage.setUsed(pool.poolUsed);
        // Available is clamped at zero: quota 10 with pool_used 12 gives available 0, while used
        // still shows 12.
        usage.setAvailable(Math.max(0L, resolution.quota - pool.poolUsed));
        inv.setUsage(usage);

        return ErrorableValue.of(inv);
    }

    /**
     * Builds one add-on license per pool. The dates come from aggregateContributingLicenses, while
     * the quota is always pool_total, whether the dates came from active or expired entries; total
     * 8 with used 3 gives available 5.
     */
    private ErrorableValue<LicenseAddOnInventory> buildAddOnLicenseInventory(AddOnModuleType moduleType,
                                                                             ZcfEntity.ZcfSitePoolInventory pool) {
        ErrorableValue<ContributingLicenseMetadata> metaH = aggregateContributingLicenses(pool);
        if (!metaH.isSuccess()) {
            return ErrorableValue.ofErrorCode(metaH.error);
        }
        ContributingLicenseMetadata meta = metaH.result;

        LicenseAddOnInventory inv = new LicenseAddOnInventory();
        inv.setIssuedDate(meta.issuedDate);
        inv.setExpiredDate(meta.expiredDate);
        inv.setUuid(null);
        inv.setProdInfo(moduleType.name);

        inv.setUser("license-server");
        inv.setModules(Collections.singletonList(moduleType.name));
        inv.setLicenseType(LicenseType.AddOn.name());
        inv.setSource("from-license-server");

        LicenseUsageView usage = new LicenseUsageView();
        usage.setQuotaType(ZcfEntity.zcfQuotaTypeToNormalQuotaType(pool.quotaType));
        if (usage.getQuotaType() == null) {
            // show None as quota type when it is unknown
            usage.setQuotaType("None");
        }
        usage.setQuota(pool.poolTotal);
        usage.setUsageUnknown(false);
        usage.setUsed(pool.poolUsed);
        usage.setAvailable(Math.max(0L, pool.poolTotal - pool.poolUsed));
        inv.setUsage(usage);

        return ErrorableValue.of(inv);
    }

    /**
     * Runs after a rejected resync. It compares each snapshot sent with the usage the server
     * recorded for this site and sends one release or allocate for each differing pool, so the
     * server's view matches the local one. Each reply updates the cached pool and may carry a new
     * token. The first failing request stops the loop and is returned; requests already sent are
     * not undone here.
     */
    private ErrorCode reconcileUsageAfterResyncRejected(ZcfLicenseClientCtl ctl, ClientSyncCapacityContext context) {
        logger.warn("ZCF license server rejected usage resync, reconciling via quota allocate/release");

        List<UsageReconcileDelta> deltas = computeUsageReconcileDeltas(
                context.resyncSnapshots, context.resyncResponse == null ? null : context.resyncResponse.pools,
                context.sitePoolsResponse, context.siteUuid);
        if (deltas.isEmpty()) {
            logger.warn("ZCF resync rejected but local usage matches LS recorded usage for all pools, skip reconcile");
            return null;
        }

        // Sorting by authEntity and then quota type makes the order of the quota requests the same
        // from run to run.
        deltas.sort(Comparator.<UsageReconcileDelta, String>comparing(it -> it.authEntity).thenComparing(it -> it.quotaType));

        // Release negative deltas first, then allocate the positive ones.
        for (UsageReconcileDelta d : deltas) {
            // Example: local 2 against server 5 gives delta -3, released here with amount 3; local
            // 7 against server 4 gives +3, allocated in the next loop. Releasing first puts the
            // capacity this site frees back in the pool before the allocations draw on it.
            if (d.delta >= 0) {
                continue;
            }
            ZcfEntity.ZcfQuotaRequest req = new ZcfEntity.ZcfQuotaRequest();
            req.siteUuid = context.siteUuid;
            req.authEntity = d.authEntity;
            req.quotaType = d.quotaType;
            req.amount = -d.delta;
            // Release and allocate of the same pool carry the same intentRef, built from its
            // authEntity and quota type.
            req.intentRef = syncReconcileIntentRef(d.authEntity, d.quotaType);
            ErrorCode err = handleQuotaResponse(ctl, context, ctl.releaseQuota(Platform.getUuid(), req), -d.delta);
            if (err != null) {
                return err;
            }
        }

        for (UsageReconcileDelta d : deltas) {
            if (d.delta <= 0) {
                continue;
            }
            ZcfEntity.ZcfQuotaRequest req = new ZcfEntity.ZcfQuotaRequest();
            req.siteUuid = context.siteUuid;
            req.authEntity = d.authEntity;
            req.quotaType = d.quotaType;
            req.amount = d.delta;
            req.intentRef = syncReconcileIntentRef(d.authEntity, d.quotaType);
            // Allocated amounts are passed as the expected amount, so a smaller grant from the
            // server is logged in handleQuotaResponse rather than failing the reconcile.
            ErrorCode err = handleQuotaResponse(ctl, context, ctl.allocateQuota(Platform.getUuid(), req), d.delta);
            if (err != null) {
                return err;
            }
        }

        // Set only when every request succeeded; it gates the refresh from site pools that
        // follows.
        context.quotaReconcilePerformed = true;
        return null;
    }

    /**
     * Reads the site pools again, stores them in the context and rebuilds the cache from them with
     * fireOnlyOnChanged set to true; an empty pool list is an error here, as in fetch-site-pools.
     */
    private ErrorCode refreshServerLicenseFromSitePools(ZcfLicenseClientCtl ctl,
                                                        ClientSyncCapacityContext context,
                                                        String source) {
        ErrorableValue<ZcfEntity.ZcfSitePoolsResponse> spH = ctl.getSitePools(context.siteUuid);
        if (!spH.isSuccess()) {
            return spH.error;
        }
        if (spH.result == null || spH.result.pools == null || spH.result.pools.isEmpty()) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response carries no pools for site %s after quota reconcile", context.siteUuid);
        }
        context.sitePoolsResponse = spH.result;
        ErrorableValue<ServerLicense.UpdateLicensesContext> ulH = buildUpdateLicensesContextFromSitePools(context);
        if (!ulH.isSuccess()) {
            return ulH.error;
        }
        return updateServerLicense(ulH.result, source, true);
    }

    /**
     * One delta per snapshot: local used minus the server's recorded site usage, with zero deltas
     * dropped. Null snapshot lists and snapshots lacking an authEntity or quota type give nothing.
     */
    private List<UsageReconcileDelta> computeUsageReconcileDeltas(
            List<ZcfEntity.ZcfUsageSnapshotInventory> snapshots,
            List<ZcfEntity.ZcfSitePoolInventory> resyncPools,
            ZcfEntity.ZcfSitePoolsResponse fallbackSitePools,
            String siteUuid) {
        Map<String, Long> lsUsed = buildSiteUsedOnLsMap(resyncPools, fallbackSitePools, siteUuid);
        List<UsageReconcileDelta> deltas = new ArrayList<>();
        if (snapshots == null) {
            return deltas;
        }
        for (ZcfEntity.ZcfUsageSnapshotInventory snapshot : snapshots) {
            if (snapshot == null || snapshot.authEntity == null || snapshot.quotaType == null) {
                continue;
            }
            String key = poolKey(snapshot.authEntity, snapshot.quotaType);
            // Pools the server did not report count as 0 used there, so their whole local usage
            // becomes a positive delta.
            long expected = lsUsed.getOrDefault(key, 0L);
            long delta = snapshot.usedSnapshot - expected;
            if (delta == 0) {
                continue;
            }
            UsageReconcileDelta item = new UsageReconcileDelta();
            item.authEntity = snapshot.authEntity;
            item.quotaType = snapshot.quotaType;
            item.delta = delta;
            deltas.add(item);
        }
        return deltas;
    }

    /**
     * Maps each pool key to this site's usage on the server. Pools in the resync reply come first;
     * the earlier site-pools reply only fills keys the resync reply lacks, because putIfAbsent
     * never overwrites. Pools lacking an authEntity or quota type are skipped.
     */
    private Map<String, Long> buildSiteUsedOnLsMap(
            List<ZcfEntity.ZcfSitePoolInventory> resyncPools,
            ZcfEntity.ZcfSitePoolsResponse fallbackSitePools,
            String siteUuid) {
        Map<String, Long> map = new HashMap<>();
        if (resyncPools != null) {
            for (ZcfEntity.ZcfSitePoolInventory pool : resyncPools) {
                if (pool == null || pool.authEntity == null || pool.quotaType == null) {
                    continue;
                }
                map.put(poolKey(pool.authEntity, pool.quotaType), resolveSiteUsedOnLs(pool, siteUuid));
            }
        }
        if (fallbackSitePools != null && fallbackSitePools.pools != null) {
            for (ZcfEntity.ZcfSitePoolInventory pool : fallbackSitePools.pools) {
                if (pool == null || pool.authEntity == null || pool.quotaType == null) {
                    continue;
                }
                map.putIfAbsent(poolKey(pool.authEntity, pool.quotaType), resolveSiteUsedOnLs(pool, siteUuid));
            }
        }
        return map;
    }

    /**
     * Prefers the siteUsages entry for this siteUuid and falls back to the pool-level
     * siteUsedOnLs; a pool whose siteUsages are 4 for this site and 9 for another gives 4.
     */
    private long resolveSiteUsedOnLs(ZcfEntity.ZcfSitePoolInventory pool, String siteUuid) {
        if (pool.siteUsages != null) {
            ZcfEntity.ZcfSitePoolSiteUsageInventory usage = CollectionUtils.findOneOrNull(pool.siteUsages,
                    it -> Objects.equals(it.siteUuid, siteUuid));
            if (usage != null) {
                return usage.used;
            }
        }
        return pool.siteUsedOnLs;
    }

    /**
     * One pool to reconcile: a positive delta means the server must allocate that much more for
     * this site, a negative one that it must release.
     */
    private static class UsageReconcileDelta {
        String authEntity;
        String quotaType;
        long delta;
    }

    private String syncReconcileIntentRef(String authEntity, String quotaType) {
        return SYNC_RECONCILE_INTENT_REF_PREFIX + authEntity + ":" + quotaType;
    }

    /**
     * Applies one quota reply. A transport failure is returned; an amount that differs from the
     * request is only logged; the pool figures are then applied to the cache, and any token in the
     * reply is validated, written and kept in the context, in that order.
     */
    private ErrorCode handleQuotaResponse(ZcfLicenseClientCtl ctl,
                                          ClientSyncCapacityContext context,
                                          ErrorableValue<ZcfEntity.ZcfQuotaResponse> rH,
                                          long expectAmount) {
        if (!rH.isSuccess()) {
            return rH.error;
        }

        if (expectAmount != rH.result.amount) {
            logger.warn(String.format("The requested quota and the returned quota from license server are different: expect %d, actual %d",
                    expectAmount, rH.result.amount));
        }

        ErrorCode err = applyQuotaResponseToServerLicense(rH.result);
        if (err != null) {
            return err;
        }
        if (rH.result.offlineToken != null) {
            ErrorCode tokenErr = ctl.validateOfflineToken(rH.result.offlineToken,
                    context.siteUuid, context.signingKeys);
            if (tokenErr != null) {
                return tokenErr;
            }
            err = ctl.writeOfflineToken(rH.result.offlineToken);
            if (err != null) {
                return err;
            }
            context.offlineToken = rH.result.offlineToken;
        }
        return null;
    }

    /**
     * Patches the matching cached pool with the reply's pool_total, pool_used and site usage. A
     * reply that matches no cached pool is logged at debug and is not an error; only an unmapped
     * quota type is.
     */
    private ErrorCode applyQuotaResponseToServerLicense(ZcfEntity.ZcfQuotaResponse resp) {
        // map the ZCF quota type to the local quota type used by ServerLicense
        String quotaType = ZcfEntity.zcfQuotaTypeToNormalQuotaType(resp.quotaType);
        if (quotaType == null) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "unsupported quota type %s in ZCF quota response", resp.quotaType);
        }

        ServerLicense serverLicense = clientManager.getServerLicense();
        boolean hit = serverLicense.applyPoolUsageFromServer(
                resp.authEntity, quotaType, resp.poolTotal, resp.poolUsed, resp.siteUsedOnLs);
        if (!hit) {
            logger.debug(String.format("ZCF quota response for %s/%s did not match any cached server license pool",
                    resp.authEntity, resp.quotaType));
        }
        return null;
    }

    /**
     * One snapshot for the cached platform license and one for each cached add-on whose quota type
     * maps to ZCF form; licenses with no mapping are left out. Each license's product is sent as
     * the authEntity.
     */
    private ZcfEntity.ZcfResyncRequest buildResyncRequestFromServerLicense(
            ClientSyncCapacityContext context,
            ServerLicense serverLicense
    ) {
        ZcfEntity.ZcfResyncRequest req = new ZcfEntity.ZcfResyncRequest();
        req.clientNow = Instant.ofEpochMilli(timeHelper.getCurrentTimeMillis()).toString();
        req.snapshots = new ArrayList<>();

        LicenseInfo platformInfo = serverLicense.getLicenseInfo();
        if (platformInfo != null) {
            String zcfQuotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(platformInfo.getQuotaType());
            if (zcfQuotaType != null) {
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = platformInfo.getProduct();
                snap.quotaType = zcfQuotaType;
                snap.usedSnapshot = localUsedForResync(context, snap.authEntity, snap.quotaType);
                req.snapshots.add(snap);
            }
        }

        if (serverLicense.getLicenseAddOns() != null) {
            for (LicenseInfo addOn : serverLicense.getLicenseAddOns()) {
                String zcfQuotaType = ZcfEntity.normalQuotaTypeToZcfQuotaType(addOn.getQuotaType());
                if (zcfQuotaType == null) {
                    continue;
                }
                ZcfEntity.ZcfUsageSnapshotInventory snap = new ZcfEntity.ZcfUsageSnapshotInventory();
                snap.authEntity = addOn.getProduct();
                snap.quotaType = zcfQuotaType;
                snap.usedSnapshot = localUsedForResync(context, snap.authEntity, snap.quotaType);
                req.snapshots.add(snap);
            }
        }
        return req;
    }

    /**
     * Looks up the usage collected in sync-server-license first; on a miss it measures usage
     * directly, and an unparsable authEntity or a failed measurement reports 0.
     */
    private long localUsedForResync(ClientSyncCapacityContext context, String authEntity, String zcfQuotaType) {
        Long used = context.localUsedByPool.get(poolKey(authEntity, zcfQuotaType));
        if (used != null) {
            return used;
        }

        ZcfEntity.AuthEntity parts = ZcfEntity.parseZcfAuthEntity(authEntity);
        if (parts == null) {
            return 0L;
        }
        ErrorableValue<QuotaUsageView> usageH = collectUsage(parts, zcfQuotaType);
        if (!usageH.isSuccess()) {
            return 0L;
        }
        return usageH.result.findLocalUsed();
    }

    /**
     * Measures local usage for one pool. The ZCF quota type must map to a normal type, and a
     * platform pool also needs a platform quota type; add-ons are measured by module name.
     */
    private ErrorableValue<QuotaUsageView> collectUsage(ZcfEntity.AuthEntity parts, String zcfQuotaType) {
        String quotaType = ZcfEntity.zcfQuotaTypeToNormalQuotaType(zcfQuotaType);
        if (quotaType == null) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "unsupported ZCF quota type %s", zcfQuotaType));
        }

        LicenseUsageHelper helper = new LicenseUsageHelper();
        if (parts.isPlatformLicenseType()) {
            if (!LicenseUsageHelper.isPlatformQuotaType(quotaType)) {
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "invalid platform quota type %s from ZCF license server", zcfQuotaType));
            }
            return ErrorableValue.of(helper.generatePlatformUsageView(quotaType));
        }

        return ErrorableValue.of(helper.generateAddOnUsage(parts.moduleType.name, quotaType));
    }

    /**
     * Checks one site pool: a non-empty authEntity, a mapped quota type, no negative totals or
     * usages, and no site using more than the whole pool. Example: pool_used 5 with site usages 3
     * and 6 fails on the 6.
     */
    private ErrorCode validateSitePool(ZcfEntity.ZcfSitePoolInventory pool) {
        if (pool == null || pool.authEntity == null || pool.authEntity.isEmpty()) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response contains an empty auth_entity");
        }
        if (ZcfEntity.zcfQuotaTypeToNormalQuotaType(pool.quotaType) == null) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response contains unsupported quota_type %s", pool.quotaType);
        }
        if (pool.poolTotal < 0 || pool.poolUsed < 0
                || (pool.siteUsages != null && pool.siteUsages.stream().anyMatch(it -> it.used < 0))) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response contains negative values for %s/%s", pool.authEntity, pool.quotaType);
        }
        if (pool.siteUsages != null && pool.siteUsages.stream().anyMatch(it -> it.used > pool.poolUsed)) {
            return Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pools response has pool_used %d lower than some site_used for %s/%s",
                    pool.poolUsed, pool.authEntity, pool.quotaType);
        }
        return null;
    }

    /**
     * Snapshots the license uuids before and after the update so that newly added licenses are
     * recorded in history and the change test can compare the two key sets. The persister stores
     * the cache right after the in-memory update, before the peer is told to reload from that
     * snapshot.
     */
    private ErrorCode updateServerLicense(ServerLicense.UpdateLicensesContext ctx, String source, boolean fireOnlyOnChanged) {
        ServerLicense serverLicense = clientManager.getServerLicense();
        Map<String, LicenseInfo> licenseBefore = collectServerLicenses(serverLicense);

        ErrorCode err = serverLicense.updateLicensesFromServer(ctx);
        if (err != null) {
            return err;
        }
        LicenseServerSnapshotPersister.replaceAll(serverLicense);

        Map<String, LicenseInfo> licenseAfter = collectServerLicenses(serverLicense);
        saveLicenseHistoryForServerUpdate(licenseBefore, licenseAfter);
        logger.info(String.format("success to update server license cache from %s: \n%s", source, serverLicense));

        // Only the key sets are compared, so a change in quota or dates on the same license uuids
        // does not count as a change here.
        if (fireOnlyOnChanged && Objects.equals(licenseAfter.keySet(), licenseBefore.keySet())) {
            return null;
        }
        eventFacade.fire("/license/client/fetch-capacity/finish", serverLicense.toEventData());
        notifyPeerManagementNodeReloadServerLicenseFromSnapshot();
        return null;
    }

    /**
     * Switches every module back to local licenses, records the local platform license (when there
     * is one) and local add-ons in history, then fires the finish event and notifies the peer. It
     * always returns null, so the reset-server-license step that calls it does not fail.
     */
    private ErrorCode fallbackFromServerLicense() {
        Licenses licenses = Platform.getComponentLoader().getComponent(Licenses.class);
        ServerLicense serverLicense = clientManager.getServerLicense();
        licenses.fallbackAllModulesToLocal();

        List<LicenseInfo> localLicenses = new ArrayList<>();
        LicenseInfo platformLicense = licenses.getLicenseInfo();
        if (platformLicense != null) {
            localLicenses.add(platformLicense);
        }
        localLicenses.addAll(licenses.getLicenseAddOns());
        LicenseRecords.saveLocalAfterLeaveServer(localLicenses);
        logger.info(String.format("success to reset server license after unregister: \n%s", serverLicense));

        eventFacade.fire("/license/client/fetch-capacity/finish", serverLicense.toEventData());
        notifyPeerManagementNodeReloadServerLicenseFromSnapshot();
        return null;
    }

    /**
     * Keyed by license uuid, so two licenses with the same uuid collapse into one entry, the later
     * one kept.
     */
    private Map<String, LicenseInfo> collectServerLicenses(ServerLicense serverLicense) {
        Map<String, LicenseInfo> result = new HashMap<>();
        if (serverLicense.getLicenseInfo() != null) {
            result.put(serverLicense.getLicenseInfo().getUuid(), serverLicense.getLicenseInfo());
        }
        for (LicenseInfo licenseAddOn : serverLicense.getLicenseAddOns()) {
            result.put(licenseAddOn.getUuid(), licenseAddOn);
        }
        return result;
    }

    /**
     * Only uuids present after and missing before are recorded. The cause is ChangeToLicenseServer
     * when the cache held nothing before and UpdateLicense otherwise.
     */
    private void saveLicenseHistoryForServerUpdate(Map<String, LicenseInfo> before, Map<String, LicenseInfo> after) {
        Set<String> added = new HashSet<>(after.keySet());
        added.removeAll(before.keySet());
        if (CollectionUtils.isEmpty(added)) {
            return;
        }
        List<LicenseInfo> source = added.stream()
                .map(after::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(source)) {
            return;
        }
        LicenseRecords.saveFromLicenseServer(source, before.isEmpty() ?
                LicenseHistoryCause.ChangeToLicenseServer : LicenseHistoryCause.UpdateLicense);
    }

    private void notifyPeerManagementNodeReloadServerLicenseFromSnapshot() {
        // Outside an HA environment there is no peer to notify.
        if (!ZSha2Helper.isMNHaEnvironment()) {
            return;
        }

        // The first management node row other than this one is taken as the peer; no such row
        // means nothing to notify.
        String peerMnUuid = Q.New(ManagementNodeVO.class)
                .select(ManagementNodeVO_.uuid)
                .notEq(ManagementNodeVO_.uuid, Platform.getManagementServerId())
                .findValue();
        if (peerMnUuid == null) {
            return;
        }

        ReloadServerLicenseFromSnapshotMsg msg = new ReloadServerLicenseFromSnapshotMsg();
        bus.makeServiceIdByManagementNodeId(msg, "licenseClient", peerMnUuid);
        // Sent without waiting; a failed reply is only logged, so the caller's flow is never
        // failed by the peer.
        bus.send(msg, new CloudBusCallBack(null) {
            @Override
            public void run(MessageReply reply) {
                if (!reply.isSuccess()) {
                    logger.warn(String.format("failed to notify the peer management node to reload server license snapshot: %s",
                            reply.getError()));
                }
            }
        });
    }

    /**
     * Leaves a Disabled server row untouched and sets any other status to Disconnected.
     */
    private void markDisconnected(ClientSyncCapacityContext context) {
        SQL.New(LicenseAuthorizedNodeVO.class)
                .eq(ResourceVO_.uuid, context.server.getUuid())
                .notEq(LicenseAuthorizedNodeVO_.status, AuthorizedNodeStatus.Disabled)
                .set(LicenseAuthorizedNodeVO_.status, AuthorizedNodeStatus.Disconnected)
                .update();
    }

    /**
     * Sets the server row to Connected and stamps lastSyncDate with the current time in one
     * update.
     */
    private void markSyncConnected(ClientSyncCapacityContext context) {
        SQL.New(LicenseAuthorizedNodeVO.class)
                .eq(ResourceVO_.uuid, context.server.getUuid())
                .set(LicenseAuthorizedNodeVO_.status, AuthorizedNodeStatus.Connected)
                .set(LicenseAuthorizedNodeVO_.lastSyncDate, new Timestamp(timeHelper.getCurrentTimeMillis()))
                .update();
    }

    /**
     * Joins authEntity and the ZCF quota type with a newline, so authEntity "A" with quota type
     * "B" gives "A" + newline + "B"; callers must pass the ZCF form, not the normal quota type.
     */
    private static String poolKey(String authEntity, String zcfQuotaType) {
        return authEntity + "\n" + zcfQuotaType;
    }

    /**
     * Dates and quota chosen for the platform license: from the active entries with the pool
     * total, or from the single latest expired entry with its own number.
     */
    private static final class PlatformContributingResolution {
        final String issuedDate;
        final String expiredDate;
        final long quota;

        PlatformContributingResolution(String issuedDate, String expiredDate, long quota) {
            this.issuedDate = issuedDate;
            this.expiredDate = expiredDate;
            this.quota = quota;
        }
    }

    /**
     * Active entries win: their dates are aggregated and the quota is pool_total. With no active
     * entry, the latest expired entry supplies the dates and its number as the quota. A pool with
     * neither, or with no entries at all, fails.
     */
    private ErrorableValue<PlatformContributingResolution> resolvePlatformContributing(ZcfEntity.ZcfSitePoolInventory pool) {
        if (pool.contributingLicenses == null || pool.contributingLicenses.isEmpty()) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pool %s/%s has no contributing_licenses", pool.authEntity, pool.quotaType));
        }

        if (hasContributingLicenseWithStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_ACTIVE)) {
            ErrorableValue<ContributingLicenseMetadata> metaH = aggregateByStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_ACTIVE);
            if (!metaH.isSuccess()) {
                return metaH.cast();
            }
            return ErrorableValue.of(new PlatformContributingResolution(
                    metaH.result.issuedDate, metaH.result.expiredDate, pool.poolTotal));
        }

        if (hasContributingLicenseWithStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_EXPIRED)) {
            ErrorableValue<ZcfEntity.ZcfContributingLicenseInventory> latestH = resolveLatestExpiredContributing(pool);
            if (!latestH.isSuccess()) {
                return latestH.cast();
            }
            ZcfEntity.ZcfContributingLicenseInventory snapshot = latestH.result;
            logger.info(String.format("ZCF site pool %s/%s has no active contributing_licenses, "
                            + "using latest expired entry (expire_time=%s, number=%d) for platform license metadata and quota",
                    pool.authEntity, pool.quotaType, snapshot.expireTime, snapshot.number));
            return ErrorableValue.of(new PlatformContributingResolution(
                    snapshot.issueTime, snapshot.expireTime, snapshot.number));
        }

        return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                "ZCF site pool %s/%s has no active or expired contributing_licenses",
                pool.authEntity, pool.quotaType));
    }

    /**
     * Picks the expired entry with the latest expire_time; on a tie the larger number wins, so
     * entries expiring at the same instant with numbers 4 and 6 give 6. Any expired entry with an
     * empty or unparsable time fails the whole pool.
     */
    private ErrorableValue<ZcfEntity.ZcfContributingLicenseInventory> resolveLatestExpiredContributing(
            ZcfEntity.ZcfSitePoolInventory pool) {
        ZcfEntity.ZcfContributingLicenseInventory best = null;
        OffsetDateTime bestExpireTime = null;
        for (ZcfEntity.ZcfContributingLicenseInventory contributing : pool.contributingLicenses) {
            if (contributing == null || !ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_EXPIRED.equals(contributing.status)) {
                continue;
            }
            if (contributing.issueTime == null || contributing.issueTime.isEmpty()
                    || contributing.expireTime == null || contributing.expireTime.isEmpty()) {
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF site pool %s/%s has an expired contributing license with empty issue_time/expire_time",
                        pool.authEntity, pool.quotaType));
            }

            OffsetDateTime expireTime;
            try {
                // issue_time is only checked for its format
                OffsetDateTime.parse(contributing.issueTime);
                expireTime = OffsetDateTime.parse(contributing.expireTime);
            } catch (DateTimeParseException e) {
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF site pool %s/%s has invalid issue_time/expire_time format on an expired contributing license",
                        pool.authEntity, pool.quotaType));
            }

            if (best == null
                    || expireTime.isAfter(bestExpireTime)
                    || (expireTime.isEqual(bestExpireTime) && contributing.number > best.number)) {
                best = contributing;
                bestExpireTime = expireTime;
            }
        }

        if (best == null) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pool %s/%s has no expired contributing_licenses", pool.authEntity, pool.quotaType));
        }
        return ErrorableValue.of(best);
    }

    /**
     * Expects a non-null contributingLicenses list, which both callers check first; null entries
     * are skipped.
     */
    private static boolean hasContributingLicenseWithStatus(ZcfEntity.ZcfSitePoolInventory pool, String status) {
        for (ZcfEntity.ZcfContributingLicenseInventory contributing : pool.contributingLicenses) {
            if (contributing != null && status.equals(contributing.status)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aggregates the active contributing licenses of a pool, or the expired ones when none is
     * active: issued_date from the latest issue_time, expired_date from the earliest expire_time.
     */
    private ErrorableValue<ContributingLicenseMetadata> aggregateContributingLicenses(ZcfEntity.ZcfSitePoolInventory pool) {
        // Picks the status set used for the add-on dates, active before expired; unlike the
        // platform path it aggregates every expired entry instead of taking only the latest one.
        if (pool.contributingLicenses == null || pool.contributingLicenses.isEmpty()) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pool %s/%s has no contributing_licenses", pool.authEntity, pool.quotaType));
        }

        if (hasContributingLicenseWithStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_ACTIVE)) {
            return aggregateByStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_ACTIVE);
        }

        if (hasContributingLicenseWithStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_EXPIRED)) {
            logger.info(String.format("ZCF site pool %s/%s has no active contributing_licenses, "
                    + "using expired entries for license metadata", pool.authEntity, pool.quotaType));
            return aggregateByStatus(pool, ZcfEntity.ZCF_CONTRIBUTING_LICENSE_STATUS_EXPIRED);
        }

        return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                "ZCF site pool %s/%s has no active or expired contributing_licenses",
                pool.authEntity, pool.quotaType));
    }

    /**
     * Over the entries with the given status, issued_date is the latest issue_time and
     * expired_date the earliest expire_time, so the result is the window all of them share.
     * Example with T1 before T2 before T3 before T4: entries issued T1 expiring T4 and issued T2
     * expiring T3 give T2 to T3. If the latest issue time is after the earliest expire time, the
     * entries share no window and the call fails.
     */
    private ErrorableValue<ContributingLicenseMetadata> aggregateByStatus(ZcfEntity.ZcfSitePoolInventory pool,
                                                                          String status) {
        ZcfEntity.ZcfContributingLicenseInventory earliestExpireEntry = null;
        OffsetDateTime earliestExpireTime = null;
        ZcfEntity.ZcfContributingLicenseInventory latestIssueEntry = null;
        OffsetDateTime latestIssueTime = null;

        for (ZcfEntity.ZcfContributingLicenseInventory contributing : pool.contributingLicenses) {
            if (contributing == null || !status.equals(contributing.status)) {
                continue;
            }
            if (contributing.issueTime == null || contributing.issueTime.isEmpty()
                    || contributing.expireTime == null || contributing.expireTime.isEmpty()) {
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF site pool %s/%s has a %s contributing license with empty issue_time/expire_time",
                        pool.authEntity, pool.quotaType, status));
            }

            OffsetDateTime issueTime;
            OffsetDateTime expireTime;
            try {
                issueTime = OffsetDateTime.parse(contributing.issueTime);
                expireTime = OffsetDateTime.parse(contributing.expireTime);
            } catch (DateTimeParseException e) {
                return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                        "ZCF site pool %s/%s has invalid issue_time/expire_time format on a %s contributing license",
                        pool.authEntity, pool.quotaType, status));
            }

            if (earliestExpireTime == null || expireTime.isBefore(earliestExpireTime)) {
                earliestExpireTime = expireTime;
                earliestExpireEntry = contributing;
            }
            if (latestIssueTime == null || issueTime.isAfter(latestIssueTime)) {
                latestIssueTime = issueTime;
                latestIssueEntry = contributing;
            }
        }

        if (earliestExpireEntry == null || latestIssueEntry == null) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pool %s/%s has no %s contributing_licenses", pool.authEntity, pool.quotaType, status));
        }

        // the contributing licenses must overlap in time
        if (latestIssueTime.isAfter(earliestExpireTime)) {
            return ErrorableValue.ofErrorCode(Platform.err(ZcfLicenseErrors.INVALID_BOOTSTRAP_RESPONSE,
                    "ZCF site pool %s/%s has non-overlapping %s contributing_licenses",
                    pool.authEntity, pool.quotaType, status));
        }

        // The strings are returned exactly as received, not in their parsed form.
        return ErrorableValue.of(new ContributingLicenseMetadata(
                latestIssueEntry.issueTime, earliestExpireEntry.expireTime));
    }

    /**
     * Issued and expired dates kept as the raw strings of the chosen contributing entries.
     */
    private static final class ContributingLicenseMetadata {
        final String issuedDate;
        final String expiredDate;

        ContributingLicenseMetadata(String issuedDate, String expiredDate) {
            this.issuedDate = issuedDate;
            this.expiredDate = expiredDate;
        }
    }

    /**
     * Each flow calls this for its own controller, so the IP, port and https settings of one flow
     * do not affect another.
     */
    public ZcfLicenseClientCtl createClientCtl() {
        return Platform.New(ZcfLicenseClientCtl::new);
    }

    private static int resolveRemotePort(LicenseAuthorizedNodeVO server) {
        // A server row with no port gets 8201.
        return server.getPort() != null ? server.getPort() : 8201;
    }

    /**
     * Both status and db must be exactly "ok"; the first one that is not is reported with its
     * value attached as the opaque "state".
     */
    private static ErrorCode validateHealthzResponse(ZcfEntity.ZcfHealthzResponse healthz) {
        if (healthz == null) {
            return Platform.err(ZcfLicenseErrors.BAD_ZCF_STATE, "zcf healthz response is null");
        }
        if (!"ok".equals(healthz.status)) {
            return Platform.err(ZcfLicenseErrors.BAD_ZCF_STATE, "zcf.state is %s", healthz.status)
                    .withOpaque("state", healthz.status);
        }
        if (!"ok".equals(healthz.db)) {
            return Platform.err(ZcfLicenseErrors.BAD_ZCF_STATE, "zcf.dbState is %s", healthz.db)
                    .withOpaque("state", healthz.db);
        }
        return null;
    }

    /**
     * Decides whether a failed initial ZCF health check should be retried over HTTPS: only an
     * HTTP error whose status is 400 (BAD_REQUEST) triggers the upgrade.
     */
    private static boolean shouldUpgradeToHttps(ErrorCode err) {
        if (err == null || !err.isError(SysErrors.HTTP_ERROR)) {
            return false;
        }
        // Only an HttpStatus stored under "http.code" is checked; any other object there, or none,
        // means no upgrade.
        Object code = err.getFromOpaque("http.code");
        if (code instanceof HttpStatus) {
            return HttpStatus.BAD_REQUEST.equals(code);
        }
        return false;
    }

    /**
     * Reads the scheme token of the server row, looked up with the LicenseAuthorizedNodeVO class;
     * only "https" changes the controller.
     */
    private static void applyRemoteScheme(ZcfLicenseClientCtl ctl, LicenseAuthorizedNodeVO server) {
        String scheme = ZcfLicenseSystemTags.ZCF_LICENSE_SCHEME.getTokenByResourceUuid(
                server.getUuid(), LicenseAuthorizedNodeVO.class, "scheme");
        if ("https".equals(scheme)) {
            ctl.withHttps(true);
        }
    }

    /**
     * One add-on pool found during registration: its module, the ceiling taken from the pool, and
     * the local usage measured for it.
     */
    static class AddOnModuleEntity {
        AddOnModuleType moduleType;
        ZcfEntity.ZcfOfflineTokenCeilingInventory ceiling;
        QuotaUsageView usage;
    }

    /**
     * State shared by the steps of one capacity sync; each sync creates its own instance.
     */
    public static class ClientSyncCapacityContext {
        LicenseAuthorizedNodeVO server;

        String siteUuid;
        List<ZcfEntity.ZcfSigningKeyInventory> signingKeys;
        ZcfEntity.ZcfOfflineTokenInventory offlineToken;
        ZcfEntity.ZcfSitePoolsResponse sitePoolsResponse;

        /**
         * Pool key to local used count, cleared and refilled on every build from site pools;
         * resync snapshots read it.
         */
        final Map<String, Long> localUsedByPool = new HashMap<>();

        /**
         * Set only by an explicit accepted=false in the resync reply; it gates
         * reconcile-resync-usage.
         */
        boolean resyncRejected;
        List<ZcfEntity.ZcfUsageSnapshotInventory> resyncSnapshots;
        ZcfEntity.ZcfResyncResponse resyncResponse;

        /**
         * Gates sync-server-license-after-quota-reconcile; it stays false when no pool differed or
         * when a quota request failed.
         */
        boolean quotaReconcilePerformed;
    }

    /**
     * Context shared across the unregister (client-unregister-server) flow.
     */
    public static class ClientUnregisterServerContext {
        /**
         * Taken from the unregister argument; it turns on the 0-usage resync and makes a failed
         * deregister non-fatal.
         */
        boolean force;
        String siteUuid;
    }

    /**
     * State shared by the steps of one registration; steps fill it in order, and later steps and
     * rollbacks read what earlier ones stored.
     */
    public static class ClientRegisterServerContext {
        boolean haEnv;
        SessionInventory session;
        Map<String, Object> loginParams;
        LicenseAuthorizedNodeVO server;

        // set when the plain http health check is rejected and https must be used
        boolean needUpgradeHttps;

        /**
         * Generated when the context is built, so save-authorized-node-in-db and its rollback act
         * on exactly the same two rows.
         */
        final String serverUuid = Platform.getUuid();
        final String clientUuid = Platform.getUuid();
        String clientAppId;
        String clientIp;
        LicenseAuthorizedNodeVO client;

        // product lines reported by the license server pool list
        Set<String> activeProductLines = new HashSet<>();

        ZcfEntity.ZcfBootstrapResponse bootstrapResponse;
        // offline token from the first heartbeat, replaced by the one from the resync if any
        ZcfEntity.ZcfOfflineTokenInventory offlineToken;

        // ceiling of the platform pool
        ZcfEntity.ZcfOfflineTokenCeilingInventory platformCeiling = null;
        // the platform product of the platform pool
        LicenseProduct platformProduct = null;
        /**
         * Local usage of the platform in its normal quota type, reported as the platform snapshot
         * in resync.
         */
        QuotaUsageView platformUsage = null;

        /**
         * Add-on pools found in get-pools, each reported as its own snapshot in resync and in the
         * zero-usage rollback.
         */
        List<AddOnModuleEntity> addOns = new ArrayList<>();

        boolean bootstrapWithBundle = false;
        /**
         * Filled only by build-license-bundle; otherwise bootstrap is sent a null bundle.
         */
        byte[] licenseBundle;

        /**
         * Built by push-server-license and applied by save-server-license, so the remote read and
         * the cache write run in separate steps.
         */
        ServerLicense.UpdateLicensesContext serverLicenseUpdateContext;
    }
}
