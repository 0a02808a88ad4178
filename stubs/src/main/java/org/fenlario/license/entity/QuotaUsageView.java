// Stand-in for the host platform's usage of one quota type on this node.
package org.fenlario.license.entity;

public class QuotaUsageView {
    public String quotaType;
    public long used;

    public QuotaUsageView(String quotaType, long used) {
        this.quotaType = quotaType;
        this.used = used;
    }

    public long findLocalUsed() {
        return used;
    }
}
