// Stand-in for the host platform's cache of the licenses that come from the license server.
package org.fenlario.license.compute.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.fenlario.header.errorcode.ErrorCode;
import org.fenlario.license.LicenseAddOnInventory;
import org.fenlario.license.LicenseInfo;
import org.fenlario.license.LicenseInventory;
import org.fenlario.license.entity.server.LicenseAuthorizedCapacityClientAddOnUsageView;

public class ServerLicense {
    private String serverAuthorizedNodeUuid;
    private LicenseInfo licenseInfo;
    private List<LicenseInfo> licenseAddOns = new ArrayList<>();

    public static class UpdateLicensesContext {
        public String serverAuthorizedNodeUuid;
        public LicenseInventory platformLicense;
        public long selfPlatformUsed;
        public List<LicenseAddOnInventory> addOns = new ArrayList<>();
        public List<LicenseAuthorizedCapacityClientAddOnUsageView> selfUsages = new ArrayList<>();
    }

    public synchronized ErrorCode updateLicensesFromServer(UpdateLicensesContext ctx) {
        serverAuthorizedNodeUuid = ctx.serverAuthorizedNodeUuid;
        licenseInfo = new LicenseInfo(ctx.platformLicense);
        licenseAddOns = new ArrayList<>();
        ctx.addOns.forEach(it -> licenseAddOns.add(new LicenseInfo(it)));
        return null;
    }

    // false when no cached license is the pool of authEntity and quotaType
    public synchronized boolean applyPoolUsageFromServer(String authEntity, String quotaType,
                                                         long poolTotal, long poolUsed, long siteUsedOnLs) {
        List<LicenseInfo> all = new ArrayList<>(licenseAddOns);
        if (licenseInfo != null) {
            all.add(licenseInfo);
        }
        for (LicenseInfo info : all) {
            if (Objects.equals(info.getProduct(), authEntity) && Objects.equals(info.getQuotaType(), quotaType)) {
                info.setUsage(poolTotal, poolUsed);
                return true;
            }
        }
        return false;
    }

    public synchronized void clear() {
        serverAuthorizedNodeUuid = null;
        licenseInfo = null;
        licenseAddOns = new ArrayList<>();
    }

    public synchronized LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    public synchronized List<LicenseInfo> getLicenseAddOns() {
        return new ArrayList<>(licenseAddOns);
    }

    public synchronized Map<String, Object> toEventData() {
        Map<String, Object> data = new HashMap<>();
        data.put("serverAuthorizedNodeUuid", serverAuthorizedNodeUuid);
        data.put("license", licenseInfo == null ? null : licenseInfo.toString());
        data.put("addOns", licenseAddOns.toString());
        return data;
    }

    @Override
    public synchronized String toString() {
        return String.format("platform: %s, add-ons: %s", licenseInfo, licenseAddOns);
    }
}
