// Stand-in for the host platform: the callback of a message sent on the bus.
package org.fenlario.core.cloudbus;

import org.fenlario.header.message.MessageReply;

public abstract class CloudBusCallBack {
    public CloudBusCallBack(Object backup) {
    }

    public abstract void run(MessageReply reply);
}
