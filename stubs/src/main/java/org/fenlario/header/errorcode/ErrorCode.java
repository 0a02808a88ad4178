// Stand-in for the host platform's error code.
package org.fenlario.header.errorcode;

import java.util.HashMap;
import java.util.Map;

public class ErrorCode {
    private final Enum<?> code;
    private final String details;
    private final Map<String, Object> opaque = new HashMap<>();
    private Throwable cause;

    public ErrorCode(Enum<?> code, String details) {
        this.code = code;
        this.details = details;
    }

    public String getReadableDetails() {
        return details;
    }

    public ErrorCode withOpaque(String key, Object value) {
        opaque.put(key, value);
        return this;
    }

    public ErrorCode withException(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public boolean isError(Enum<?> code) {
        return this.code == code;
    }

    public Object getFromOpaque(String key) {
        return opaque.get(key);
    }

    @Override
    public String toString() {
        return String.format("%s: %s%s%s", code, details, opaque.isEmpty() ? "" : " " + opaque,
                cause == null ? "" : " (" + cause + ")");
    }
}
