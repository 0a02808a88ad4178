// Stand-in for the host platform's collection helpers.
package org.fenlario.utils;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class CollectionUtils {
    public static <T, R> List<R> transform(Collection<T> from, Function<T, R> function) {
        return from.stream().map(function).collect(Collectors.toList());
    }

    public static <T> T findOneOrNull(Collection<T> from, Predicate<T> predicate) {
        return from.stream().filter(predicate).findFirst().orElse(null);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
