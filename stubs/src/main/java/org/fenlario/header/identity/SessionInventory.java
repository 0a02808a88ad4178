// Stand-in for the host platform's session of an API caller.
package org.fenlario.header.identity;

public class SessionInventory {
}
