// Stand-in for the host platform's row of a management node.
package org.fenlario.header.managementnode;

public class ManagementNodeVO {
    private String uuid;
}
