// Stand-in for the host platform's query builder, over the in-memory tables of DatabaseFacade.
package org.fenlario.core.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.fenlario.core.Platform;

public class Q {
    private final Class<?> voClass;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private String selected;

    private Q(Class<?> voClass) {
        this.voClass = voClass;
    }

    public static Q New(Class<?> voClass) {
        return new Q(voClass);
    }

    public Q eq(String column, Object value) {
        conditions.add(row -> Objects.equals(DatabaseFacade.column(row, column), value));
        return this;
    }

    public Q notEq(String column, Object value) {
        conditions.add(row -> !Objects.equals(DatabaseFacade.column(row, column), value));
        return this;
    }

    public Q select(String column) {
        selected = column;
        return this;
    }

    // the selected column of the first matching row, or null
    @SuppressWarnings("unchecked")
    public <T> T findValue() {
        List<Object> rows = Platform.getComponentLoader().getComponent(DatabaseFacade.class).find(voClass, conditions);
        return rows.isEmpty() ? null : (T) DatabaseFacade.column(rows.get(0), selected);
    }
}
