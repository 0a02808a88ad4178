// Stand-in for the host platform's message that asks a peer management node to reload the
// server license snapshot.
package org.fenlario.license.message.server;

public class ReloadServerLicenseFromSnapshotMsg {
}
