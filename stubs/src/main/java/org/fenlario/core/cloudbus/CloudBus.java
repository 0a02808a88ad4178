// Stand-in for the host platform's message bus between management nodes. This is the only
// management node here, so a message to another one is answered with an error.
package org.fenlario.core.cloudbus;

import org.fenlario.header.message.MessageReply;

public class CloudBus {
    public void makeServiceIdByManagementNodeId(Object msg, String serviceId, String managementNodeUuid) {
    }

    public void send(Object msg, CloudBusCallBack callback) {
        callback.run(new MessageReply("no other management node is reachable from this one"));
    }
}
