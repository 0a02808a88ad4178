// Stand-in for the host platform's completion of an asynchronous call.
package org.fenlario.header.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenlario.header.errorcode.ErrorCode;

public abstract class Completion implements AsyncBackup {
    public final List<AsyncBackup> backups = new ArrayList<>();

    public Completion(AsyncBackup backup, AsyncBackup... others) {
        backups.add(backup);
        backups.addAll(Arrays.asList(others));
    }

    public abstract void success();

    public abstract void fail(ErrorCode errorCode);
}
