/*
 * Holds a sender name and its SenderType, both set only by the constructor and read through
 * getters; GatewayConnector.getSenderList returns a list of these.
 */
package it.vola.sms;

public class Sender {

    private String name;
    private SenderType type;

    public enum SenderType {

        DEFAULT,
        AUTHENTICATED,
        TO_AUTHENTICATE,
        VOLA
    }

    public Sender(String name, SenderType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return this.name;
    }

    public SenderType getType() {
        return this.type;
    }
}
