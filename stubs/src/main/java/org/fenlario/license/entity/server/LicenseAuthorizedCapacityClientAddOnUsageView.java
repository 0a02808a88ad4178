// Stand-in for the host platform: this node's usage of an add-on as the license server sees it.
package org.fenlario.license.entity.server;

public class LicenseAuthorizedCapacityClientAddOnUsageView {
    private String module;
    private long used;

    public void setModule(String module) {
        this.module = module;
    }

    public void setUsed(long used) {
        this.used = used;
    }
}
