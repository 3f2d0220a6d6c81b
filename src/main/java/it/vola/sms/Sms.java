/*
 * Holds one received SMS, with every field set only by the constructor, without checks, and read
 * through getters; GatewayConnector.GetIncomingMessages returns a list of these.
 */
package it.vola.sms;

public class Sms {

    private String sender;
    private String receiver;
    private String message;
    /**
     * Kept as text and never parsed here; the test expects the gateway's date and time joined by
     * one space.
     */
    private String dateTime;
    private String key;
    private SmsType type;

    public enum SmsType {

        MOBILE_ORIGINATED
    }

    public Sms(String sender, String receiver, String message, String dateTime, String key, SmsType type) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
        this.dateTime = dateTime;
        this.key = key;
        this.type = type;
    }

    public String getSender() {
        return this.sender;
    }

    public String getReceiver() {
        return this.receiver;
    }

    public String getMessage() {
        return this.message;
    }

    public String getDateTime() {
        return this.dateTime;
    }

    public String getKey() {
        return this.key;
    }

    public SmsType getType() {
        return this.type;
    }
}
