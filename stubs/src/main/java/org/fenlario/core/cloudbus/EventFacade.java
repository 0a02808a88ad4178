// Stand-in for the host platform's event facade: nothing subscribes here, so an event is logged.
package org.fenlario.core.cloudbus;

import org.fenlario.utils.Utils;
import org.fenlario.utils.logging.CLogger;

public class EventFacade {
    private static final CLogger logger = Utils.getLogger(EventFacade.class);

    public void fire(String path, Object data) {
        logger.info(String.format("event %s: %s", path, data));
    }
}
