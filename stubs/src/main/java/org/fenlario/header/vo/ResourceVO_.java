// Stand-in for the host platform's metamodel of ResourceVO: column names.
package org.fenlario.header.vo;

public class ResourceVO_ {
    public static final String uuid = "uuid";
}
