// Stand-in for the host platform: a running task calls next() when it is done, which starts the
// next task of its sync signature.
package org.fenlario.core.thread;

import org.fenlario.header.core.AsyncBackup;

public interface SyncTaskChain extends AsyncBackup {
    void next();
}
