// Stand-in for the host platform's woven aspect that captures the thread context of a new
// task or completion. There is no thread context here, so it does nothing.
package org.fenlario.header;

public class HasThreadContextAspect {
    private static final HasThreadContextAspect instance = new HasThreadContextAspect();

    public static HasThreadContextAspect aspectOf() {
        return instance;
    }

    public void ajc$after$org_fenlario_header_HasThreadContextAspect$1$82d72a2(Object target) {
    }
}
