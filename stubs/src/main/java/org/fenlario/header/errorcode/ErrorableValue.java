// Stand-in for the host platform: a result or the error that stands in its place.
package org.fenlario.header.errorcode;

public class ErrorableValue<T> {
    public final T result;
    public final ErrorCode error;

    private ErrorableValue(T result, ErrorCode error) {
        this.result = result;
        this.error = error;
    }

    public static <T> ErrorableValue<T> of(T result) {
        return new ErrorableValue<>(result, null);
    }

    public static <T> ErrorableValue<T> ofErrorCode(ErrorCode error) {
        return new ErrorableValue<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    // the same value under another result type
    @SuppressWarnings("unchecked")
    public <R> ErrorableValue<R> cast() {
        return (ErrorableValue<R>) this;
    }
}
