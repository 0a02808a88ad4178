// Stand-in for the host platform's reply to a bus message.
package org.fenlario.header.message;

public class MessageReply {
    private final String error;

    public MessageReply(String error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public String getError() {
        return error;
    }
}
