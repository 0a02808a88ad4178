// Stand-in for the host platform's woven aspect that hands the log mask words on to a new task.
// Nothing is masked here, so it does nothing.
package org.fenlario.header;

public class PassMaskWordsAspect {
    private static final PassMaskWordsAspect instance = new PassMaskWordsAspect();

    public static PassMaskWordsAspect aspectOf() {
        return instance;
    }

    public void ajc$after$org_fenlario_header_PassMaskWordsAspect$1$a7cdb9ae(Object target) {
    }
}
