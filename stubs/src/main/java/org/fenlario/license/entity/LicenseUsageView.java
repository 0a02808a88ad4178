// Stand-in for the host platform's usage of a license.
package org.fenlario.license.entity;

public class LicenseUsageView {
    private String quotaType;
    private long quota;
    private boolean usageUnknown;
    private long used;
    private long available;

    public String getQuotaType() {
        return quotaType;
    }

    public void setQuotaType(String quotaType) {
        this.quotaType = quotaType;
    }

    public long getQuota() {
        return quota;
    }

    public void setQuota(long quota) {
        this.quota = quota;
    }

    public void setUsageUnknown(boolean usageUnknown) {
        this.usageUnknown = usageUnknown;
    }

    public long getUsed() {
        return used;
    }

    public void setUsed(long used) {
        this.used = used;
    }

    public void setAvailable(long available) {
        this.available = available;
    }
}
