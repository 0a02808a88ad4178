// Stand-in for the host platform's completion of an asynchronous call that returns a value.
package org.fenlario.header.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenlario.header.errorcode.ErrorCode;

public abstract class ReturnValueCompletion<T> implements AsyncBackup {
    public final List<AsyncBackup> backups = new ArrayList<>();

    public ReturnValueCompletion(AsyncBackup backup, AsyncBackup... others) {
        backups.add(backup);
        backups.addAll(Arrays.asList(others));
    }

    public abstract void success(T returnValue);

    public abstract void fail(ErrorCode errorCode);
}
