// Stand-in for the host platform's kinds of license authorized node.
package org.fenlario.license.header.server;

public enum AuthorizedNodeType {
    // this management node
    Self,
    // the license server it is registered with
    Server,
}
