// Stand-in for the host platform's add-on license inventory.
package org.fenlario.license;

import java.util.List;

public class LicenseAddOnInventory extends LicenseInventory {
    List<String> modules;

    public void setModules(List<String> modules) {
        this.modules = modules;
    }
}
