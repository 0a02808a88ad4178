// Stand-in for the host platform: a task queued behind the others of its sync signature.
package org.fenlario.core.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.fenlario.header.core.AsyncBackup;

public abstract class ChainTask implements AsyncBackup {
    public final List<AsyncBackup> backups = new ArrayList<>();

    public ChainTask(AsyncBackup backup, AsyncBackup... others) {
        backups.add(backup);
        backups.addAll(Arrays.asList(others));
    }

    public abstract String getSyncSignature();

    public abstract void run(SyncTaskChain chain);

    public abstract String getName();
}
