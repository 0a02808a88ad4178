// Stand-in for the host platform's states of a license authorized node.
package org.fenlario.license.header.server;

public enum AuthorizedNodeStatus {
    Connected,
    Disconnected,
    Disabled,
}
