// Stand-in for the host platform's license products; product is the product family.
package org.fenlario.license;

public enum LicenseProduct {
    ZSV_Basic("ZSV", LicenseType.Paid),
    ZSV_Enterprise("ZSV", LicenseType.Paid),
    ZStone_Enterprise("ZStone", LicenseType.Paid);

    public final String product;
    private final LicenseType type;

    LicenseProduct(String product, LicenseType type) {
        this.product = product;
        this.type = type;
    }

    // throws IllegalArgumentException for a name that is no product of this type
    public static LicenseProduct valueOf(String name, LicenseType type) {
        LicenseProduct product = valueOf(name);
        if (product.type != type) {
            throw new IllegalArgumentException(String.format("%s is no %s product", name, type));
        }
        return product;
    }
}
