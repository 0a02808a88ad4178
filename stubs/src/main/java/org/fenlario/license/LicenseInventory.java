// Stand-in for the host platform's license inventory.
package org.fenlario.license;

import org.fenlario.license.entity.LicenseUsageView;

public class LicenseInventory {
    String uuid;
    String prodInfo;
    String issuedDate;
    String expiredDate;
    String licenseType;
    String source;
    String user;
    LicenseUsageView usage;

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setProdInfo(String prodInfo) {
        this.prodInfo = prodInfo;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUsage(LicenseUsageView usage) {
        this.usage = usage;
    }
}
