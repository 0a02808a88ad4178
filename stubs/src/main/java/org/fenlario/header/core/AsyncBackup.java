// Stand-in for the host platform: what an asynchronous call falls back on when it throws.
package org.fenlario.header.core;

public interface AsyncBackup {
}
