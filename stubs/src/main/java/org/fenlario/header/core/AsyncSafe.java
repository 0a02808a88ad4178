// Stand-in for the host platform: marks a method whose exceptions go to its completion.
package org.fenlario.header.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AsyncSafe {
}
