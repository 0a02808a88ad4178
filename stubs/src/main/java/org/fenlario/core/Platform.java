// Stand-in for the host platform: errors, ids, settings and the single component instances.
package org.fenlario.core;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.fenlario.header.errorcode.ErrorCode;

public class Platform {
    private static final ComponentLoader loader = new ComponentLoader();

    public static ErrorCode err(Enum<?> code, String fmt, Object... args) {
        return new ErrorCode(code, String.format(fmt, args));
    }

    public static String getUuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // settings: -Dmanagement.server.ip / -Dmanagement.server.id, this machine by default
    public static String getManagementServerIp() {
        return System.getProperty("management.server.ip", "127.0.0.1");
    }

    public static String getManagementServerId() {
        return System.getProperty("management.server.id",
                UUID.nameUUIDFromBytes(getManagementServerIp().getBytes()).toString().replace("-", ""));
    }

    public static <T> T New(Supplier<T> supplier) {
        return autowire(supplier.get());
    }

    public static ComponentLoader getComponentLoader() {
        return loader;
    }

    // fills the @Autowired fields of the object with the single component instances
    public static <T> T autowire(T object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Autowired.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(object, loader.getComponent(f.getType()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return object;
    }

    public static class ComponentLoader {
        private final Map<Class<?>, Object> components = new HashMap<>();

        @SuppressWarnings("unchecked")
        public synchronized <T> T getComponent(Class<T> clazz) {
            Object component = components.get(clazz);
            if (component == null) {
                try {
                    component = clazz.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                components.put(clazz, component);
                autowire(component);
            }
            return (T) component;
        }
    }
}
