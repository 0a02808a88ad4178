// Stand-in for the host platform's clock.
package org.fenlario.core.timeout;

public class TimeHelper {
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
