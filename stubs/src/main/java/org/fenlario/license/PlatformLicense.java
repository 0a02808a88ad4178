// Stand-in for the host platform: the app id this platform is licensed under, one per
// management node here.
package org.fenlario.license;

import java.util.UUID;

import org.fenlario.core.Platform;

public class PlatformLicense {
    public static String getMyAppId() {
        return UUID.nameUUIDFromBytes(("app-" + Platform.getManagementServerId()).getBytes()).toString().replace("-", "");
    }
}
