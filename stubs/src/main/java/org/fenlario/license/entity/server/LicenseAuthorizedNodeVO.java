// Stand-in for the host platform's row of a license authorized node: this node (Self) or the
// license server it is registered with.
package org.fenlario.license.entity.server;

import java.sql.Timestamp;

import org.fenlario.header.vo.ResourceVO;
import org.fenlario.license.header.server.AuthorizedNodeStatus;
import org.fenlario.license.header.server.AuthorizedNodeType;

public class LicenseAuthorizedNodeVO extends ResourceVO {
    private String appId;
    private String ip;
    private Integer port;
    private AuthorizedNodeStatus status;
    private AuthorizedNodeType type;
    private String protocol;
    private Timestamp lastSyncDate;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setStatus(AuthorizedNodeStatus status) {
        this.status = status;
    }

    public void setType(AuthorizedNodeType type) {
        this.type = type;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }
}
