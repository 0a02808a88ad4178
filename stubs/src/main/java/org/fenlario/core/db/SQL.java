// Stand-in for the host platform's update/delete builder, over the in-memory tables of
// DatabaseFacade.
package org.fenlario.core.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.fenlario.core.Platform;

public class SQL {
    private final Class<?> voClass;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();

    private SQL(Class<?> voClass) {
        this.voClass = voClass;
    }

    public static SQL New(Class<?> voClass) {
        return new SQL(voClass);
    }

    public SQL eq(String column, Object value) {
        conditions.add(row -> Objects.equals(DatabaseFacade.column(row, column), value));
        return this;
    }

    public SQL notEq(String column, Object value) {
        conditions.add(row -> !Objects.equals(DatabaseFacade.column(row, column), value));
        return this;
    }

    public SQL set(String column, Object value) {
        values.put(column, value);
        return this;
    }

    public void update() {
        Platform.getComponentLoader().getComponent(DatabaseFacade.class).update(voClass, conditions, values);
    }

    public void delete() {
        Platform.getComponentLoader().getComponent(DatabaseFacade.class).delete(voClass, conditions);
    }
}
