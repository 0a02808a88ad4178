// Stand-in for the host platform's API message that registers this node with a license server.
package org.fenlario.license.api.server;

import java.util.Map;

import org.fenlario.header.identity.SessionInventory;

public class APIRegisterLicenseServerMsg {
    private String ip;
    private Integer port;
    // filled by the host's API layer for a logged-in caller
    private SessionInventory session;
    private Map<String, Object> loginParams;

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

    public SessionInventory getSession() {
        return session;
    }

    public Map<String, Object> getLoginParams() {
        return loginParams;
    }
}
