// Stand-in for the host platform's system error codes.
package org.fenlario.header.errorcode;

public enum SysErrors {
    HTTP_ERROR,
    // an exception where an error code was expected
    INTERNAL_ERROR,
}
