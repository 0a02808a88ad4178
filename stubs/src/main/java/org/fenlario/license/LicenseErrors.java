// Stand-in for the host platform's license error codes.
package org.fenlario.license;

public enum LicenseErrors {
    LICENSE_COMPONENT_ERROR,
}
