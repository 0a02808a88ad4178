// Stand-in for the host platform's license in effect: a local license file or a license from the
// license server.
package org.fenlario.license;

public class LicenseInfo {
    String uuid;
    String product;
    String quotaType;
    long quota;
    long used;
    String path;
    String usbKeyId;

    public LicenseInfo(LicenseInventory inv) {
        uuid = inv.uuid;
        product = inv.prodInfo;
        quotaType = inv.usage.getQuotaType();
        quota = inv.usage.getQuota();
        used = inv.usage.getUsed();
    }

    public String getUuid() {
        return uuid;
    }

    public String getProduct() {
        return product;
    }

    public String getQuotaType() {
        return quotaType;
    }

    public String getPath() {
        return path;
    }

    public String getUsbKeyId() {
        return usbKeyId;
    }

    // a pool usage answered by the license server
    public void setUsage(long quota, long used) {
        this.quota = quota;
        this.used = used;
    }

    @Override
    public String toString() {
        return String.format("%s (%s): %d of %d used", product, quotaType, used, quota);
    }
}
