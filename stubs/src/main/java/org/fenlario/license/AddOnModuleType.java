// Stand-in for the host platform's add-on modules; a sharable module's capacity can come from a
// license server.
package org.fenlario.license;

public enum AddOnModuleType {
    Backup("backup", true),
    Migration("migration", false);

    public final String name;
    private final boolean sharable;

    AddOnModuleType(String name, boolean sharable) {
        this.name = name;
        this.sharable = sharable;
    }

    public static AddOnModuleType findByName(String name) {
        for (AddOnModuleType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }

    public boolean isSharable() {
        return sharable;
    }
}
