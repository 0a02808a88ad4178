// Stand-in for the host platform's metamodel of LicenseAuthorizedNodeVO: column names.
package org.fenlario.license.entity.server;

import org.fenlario.header.vo.ResourceVO_;

public class LicenseAuthorizedNodeVO_ extends ResourceVO_ {
    public static final String appId = "appId";
    public static final String status = "status";
    public static final String type = "type";
    public static final String lastSyncDate = "lastSyncDate";
}
