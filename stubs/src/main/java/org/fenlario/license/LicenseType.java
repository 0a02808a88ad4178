// Stand-in for the host platform's license types.
package org.fenlario.license;

public enum LicenseType {
    Paid,
    AddOn,
}
