/*
 * Holds the outcome of one gateway request: a status, the payload data, an order id, a list of
 * rejected destinations and a description. The strings start empty and the status starts as
 * GW_CMD_ERROR. GatewayStatus maps each status to its code, and getEnum turns the code at the
 * start of a gateway reply back into a constant.
 */
package it.vola.sms;

public class GatewayResponse {


    private String orderid;
    private String destErrorList;
    private String description;
    private String data;
    /**
     * The default stays in place when a reply carries no data, so an empty reply reads as a
     * command error.
     */
    private GatewayStatus status = GatewayStatus.GW_CMD_ERROR;

    public enum GatewayStatus {

        GW_CMD_OK("01"),
        GW_NULL_LICENSE("88"),
        GW_CMD_ERROR("89"),
        GW_EXPIRED_LICENSE("90"),
        GW_SERIAL_ERROR("91"),
        GW_NOSMS_ERROR("92"),
        GW_AUTORESPONDER_ERROR("93"),
        GW_WRONG_VAPCODE("94"),
        GW_SENTSMS_ERROR("95"),
        GW_GATEWAY_ERROR("96"),
        GW_CREDIT_ERROR("97"),
        GW_CGI_ERROR("98"),
        GW_AUTH_ERROR("99"),
        GW_SENDERS_LIMIT_REACHED("40"),
        GW_SENDER_TO_AUTH("41"),
        GW_SENDER_PINCODE_OK("42"),
        GW_SENDER_PINCODE_KO("43"),
        GW_SENDER_AUTH_ALREADY_EXIST("44"),
        GW_SENDER_LIST_KO("45"),
        GW_FIXED_SENDER_BLOCK("46"),
        GW_SENDER_INVALID("47"),
        /**
         * GW_NETWORK_ERROR and GW_DESTINATION_INVALID are set locally by the connector, and
         * getEnum can also match their codes.
         */
        GW_NETWORK_ERROR("100"),
        GW_DESTINATION_INVALID("200"),
        GW_SENDER_ANAG_KO("49");

        private String statusCode;

        GatewayStatus(String code) {
            this.statusCode = code;
        }

        public String getStatusCode() {
            return this.statusCode;
        }

        /**
         * Codes are compared case-insensitively as strings, so "01" matches GW_CMD_OK but "1" does
         * not; null or an unknown code throws IllegalArgumentException.
         */
        public static GatewayStatus getEnum(String value) {
            if (value != null) {
                for (GatewayStatus v : values()) {
                    if (value.equalsIgnoreCase(v.getStatusCode())) {
                        return v;
                    }
                }
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Every string field starts empty rather than null, so callers can call equals on them without
     * a null check.
     */
    public GatewayResponse() {

        orderid = "";
        destErrorList = "";
        data = "";
        description = "";

    }

    public String getOrderId() {
        return this.orderid;
    }

    public void setOrderId(String orderid) {
        this.orderid = orderid;
    }

    public String getDestErrorList() {
        return this.destErrorList;
    }

    public void setDestErrorList(String destErrorList) {
        this.destErrorList = destErrorList;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getData() {
        return this.data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public GatewayStatus getStatus() {
        return this.status;
    }

    public void setStatus(GatewayStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Status: " + status + " - Orderid: " + orderid + " - DestErrorList: " + destErrorList + " - Description: " + description + " - Data: " + data;
    }
}
