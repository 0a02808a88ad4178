// Stand-in for the host platform's HA helper. This management node runs alone, with no peer.
package org.fenlario.utils.zsha2;

public class ZSha2Helper {
    public static class ZSha2Info {
        private String dbvip;

        public String getDbvip() {
            return dbvip;
        }
    }

    public static boolean isMNHaEnvironment() {
        return false;
    }

    public static boolean checkConnectivityOfPeerNode() {
        return false;
    }

    public static ZSha2Info getInfo(boolean refresh) {
        return new ZSha2Info();
    }
}
