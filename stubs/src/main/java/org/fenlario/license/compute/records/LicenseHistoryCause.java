// Stand-in for the host platform's causes of a license history record.
package org.fenlario.license.compute.records;

public enum LicenseHistoryCause {
    ChangeToLicenseServer,
    UpdateLicense,
    LeaveLicenseServer,
}
