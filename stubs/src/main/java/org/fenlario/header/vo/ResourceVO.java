// Stand-in for the host platform's base of resource rows.
package org.fenlario.header.vo;

public class ResourceVO {
    protected String uuid;
    protected String resourceName;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }
}
