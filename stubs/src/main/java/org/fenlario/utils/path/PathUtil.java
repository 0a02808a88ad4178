// Stand-in for the host platform's path helper.
package org.fenlario.utils.path;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

public class PathUtil {
    // removes the directory and all it holds; a failure leaves what could not be removed
    public static void forceRemoveDirectory(String path) {
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // nothing to remove
        }
    }
}
