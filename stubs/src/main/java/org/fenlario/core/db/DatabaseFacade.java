// Stand-in for the host platform's database: one in-memory table per VO class, rows keyed by
// their uuid field; columns are the VO fields, read and written by reflection.
package org.fenlario.core.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DatabaseFacade {
    private final Map<Class<?>, List<Object>> tables = new HashMap<>();

    public synchronized <T> T persistAndRefresh(T vo) {
        Object uuid = column(vo, "uuid");
        List<Object> table = tables.computeIfAbsent(vo.getClass(), c -> new ArrayList<>());
        table.removeIf(row -> Objects.equals(column(row, "uuid"), uuid));
        table.add(vo);
        return vo;
    }

    synchronized List<Object> find(Class<?> voClass, List<Predicate<Object>> conditions) {
        return tables.getOrDefault(voClass, new ArrayList<>()).stream()
                .filter(row -> conditions.stream().allMatch(c -> c.test(row)))
                .collect(Collectors.toList());
    }

    synchronized void delete(Class<?> voClass, List<Predicate<Object>> conditions) {
        tables.getOrDefault(voClass, new ArrayList<>()).removeIf(row -> conditions.stream().allMatch(c -> c.test(row)));
    }

    synchronized void update(Class<?> voClass, List<Predicate<Object>> conditions, Map<String, Object> values) {
        for (Object row : find(voClass, conditions)) {
            values.forEach((name, value) -> {
                try {
                    field(row, name).set(row, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    static Object column(Object row, String name) {
        try {
            return field(row, name).get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object row, String name) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(String.format("%s has no column %s", row.getClass().getName(), name));
    }
}
