// Stand-in for the host platform's metamodel of ManagementNodeVO: column names.
package org.fenlario.header.managementnode;

public class ManagementNodeVO_ {
    public static final String uuid = "uuid";
}
