/*
 * Client for an HTTP form-based SMS gateway: each public operation builds a URL-encoded form body
 * holding a CMD code and its parameters and hands it to sendData. sendData adds hashed
 * credentials, the serial and the test flag, posts the form over a raw socket (TLS by default) and
 * parses the reply into a GatewayResponse. Settings such as username, password, notify, VAP code,
 * test mode, SSL and long-message mode are instance fields read at request time, so they must be
 * set before the calls that depend on them. Each sendData call that returns normally stores its
 * response in last_command_response. Outgoing text goes through string2Gsm first, and a send to
 * several receivers needs a second, confirming request.
 */
package it.vola.sms;

import it.vola.util.MD5;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class GatewayConnector {

    private static String _version = "3.0.4";
    /**
     * The connect host comes from the vola.sms.host system property, read once when the class
     * loads; the HOST header below always uses _host_name, whatever this property holds.
     */
    private static String _host = System.getProperty("vola.sms.host", "sms.gateway.example");
    private static String _host_name = "sms.gateway.example";
    /**
     * Appended as SERIAL to every request body by sendData.
     */
    private static String _serial = "YOUR_SERIAL";

    private static String _pathGW = "/cgi/volasms_gw_plus2.php";
    /**
     * Plain and TLS ports are read once from system properties at class load, defaulting to 80 and
     * 443; ssl_connection picks which one is used.
     */
    private static int _port = Integer.getInteger("vola.sms.port", 80);

    private static int _port_ssl = Integer.getInteger("vola.sms.port_ssl", 443);

    private String username = "";
    private String password = "";

    private boolean ssl_connection;
    private boolean test_mode;
    private boolean notify;
    private String vap_code;
    private boolean long_message;
    /**
     * Stays null until the first sendData call, then holds the response of the most recent
     * request, including the inner requests made by sendSms and GetIncomingMessages.
     */
    private GatewayResponse last_command_response;

    /**
     * Defaults are a TLS connection, live (non-test) mode, no delivery notification, an empty VAP
     * code and the 160-character limit enforced.
     */
    public GatewayConnector() {
        test_mode = false;
        ssl_connection = true;
        notify = false;
        vap_code = "";
        long_message = false;
        last_command_response = null;
    }

    public String getVersion() {
        return _version;
    }

    public void setVapCode(String vap_code) {
        this.vap_code = vap_code;
    }

    public String getVapCode() {
        return this.vap_code;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return this.password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public boolean getSslConnection() {
        return ssl_connection;
    }

    public void setSslConnection(boolean ssl_connection) {
        this.ssl_connection = ssl_connection;
    }

    public boolean getTestMode() {
        return test_mode;
    }

    public void setTestMode(boolean test_mode) {
        this.test_mode = test_mode;
    }

    public boolean getLongMessage() {
        return long_message;
    }

    public void setLongMessage(boolean long_message) {
        this.long_message = long_message;
    }

    public GatewayResponse getLastCommandResponse() {
        return last_command_response;
    }

    /**
     * A null receiver skips all work and returns a fresh GatewayResponse, whose status is
     * GW_CMD_ERROR and whose description is empty.
     */
    public GatewayResponse sendSms(String sender, String receiver, String message, String date, String time) {
        GatewayResponse gw_res = new GatewayResponse();

        if (receiver != null) {

            // The length check runs on the converted text, so escaped characters count twice:
            // "[abc]" is 5 characters before conversion and 7 after.
            message = this.string2Gsm(message);

            if (message.length() > 160 && long_message == false) {
                gw_res.setDescription("Message length over 160 chars.");
            } else {

                // split drops trailing empty strings, so "," yields zero entries and is rejected
                // below, while "" yields one empty entry and is sent as a single receiver.
                String[] dests = receiver.split(",");

                if (dests.length <= 0 || dests.length > 2000) {

                    gw_res.setDescription("Number of receiver invalid");

                } else if (dests.length == 1) {
                    // A single receiver is sent with CMD 14 and needs no confirmation; the whole
                    // receiver string is passed on unchanged.
                    gw_res = _sendSms(sender, receiver, message, date, time, "14");
                } else if (dests.length > 1) {

                    // Several receivers use CMD 44 and, when an order id comes back, a CMD 45
                    // confirmation; if the confirmation is not GW_CMD_OK, its response replaces
                    // the send response.
                    gw_res = _sendSms(sender, receiver, message, date, time, "44");

                    String order_id_list = gw_res.getOrderId();
                    if (!order_id_list.equals("")) {

                        GatewayResponse gw_res_confirm = _sendConfirmSend(order_id_list);
                        if (gw_res_confirm.getStatus() != GatewayResponse.GatewayStatus.GW_CMD_OK) {
                            gw_res = gw_res_confirm;
                        }

                    }

                }

            }
        }
        return gw_res;
    }

    /**
     * Returns the credit parsed from the reply data, or -1 when the command status is anything but
     * GW_CMD_OK.
     */
    public double getCredit() {
        double credito = 0.0;
        String body, data = "";

        body = "CMD=1";
        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            data = result.getData();
            credito = Double.parseDouble(data);
        } else {
            credito = -1;
        }

        return credito;

    }

    /**
     * Reply data is a comma-separated list of name:type pairs; entries without exactly two
     * colon-separated tokens are skipped, and an unknown type letter keeps the VOLA default, so
     * "ACME:A,Foo:X" gives ACME as AUTHENTICATED and Foo as VOLA.
     */
    public ArrayList<Sender> getSenderList() {
        ArrayList<Sender> senders = new ArrayList<Sender>();

        String body;

        body = "CMD=32";
        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            StringTokenizer s = new StringTokenizer(result.getData(), ",");
            while (s.hasMoreTokens()) {
                StringTokenizer t = new StringTokenizer(s.nextToken(), ":");
                if (t.countTokens() == 2) {

                    Sender.SenderType st = Sender.SenderType.VOLA;
                    String name = t.nextToken();
                    String stype = t.nextToken();

                    if (stype.equals("P")) {
                        st = Sender.SenderType.DEFAULT;
                    } else if (stype.equals("A")) {
                        st = Sender.SenderType.AUTHENTICATED;
                    } else if (stype.equals("T")) {
                        st = Sender.SenderType.TO_AUTHENTICATE;
                    } else if (stype.equals("V")) {
                        st = Sender.SenderType.VOLA;
                    }

                    senders.add(new Sender(name, st));

                }
            }
        }

        return senders;

    }

    public boolean addSender(String sender, String ragSoc, String indirizzo, String nazione, String cF, String pI, String telefono, String fax, String telCellulare, String email) {

        String body;

        try {
            // Every field is URL-encoded in ISO-8859-1, which every Java platform must support, so
            // the catch is not expected to run; if it did, an empty body would still be sent with
            // credentials appended.
            body = "CMD=34&SENDER=" + URLEncoder.encode(sender, "ISO-8859-1")
                    + "&RAG_SOC=" + URLEncoder.encode(ragSoc, "ISO-8859-1")
                    + "&INDIRIZZO=" + URLEncoder.encode(indirizzo, "ISO-8859-1")
                    + "&NAZIONE=" + URLEncoder.encode(nazione, "ISO-8859-1")
                    + "&TELEFONO=" + URLEncoder.encode(telefono, "ISO-8859-1")
                    + "&TELEFONO_CELL=" + URLEncoder.encode(telCellulare, "ISO-8859-1")
                    + "&FAX=" + URLEncoder.encode(fax, "ISO-8859-1")
                    + "&CF=" + URLEncoder.encode(cF, "ISO-8859-1")
                    + "&PI=" + URLEncoder.encode(pI, "ISO-8859-1")
                    + "&EMAIL=" + URLEncoder.encode(email, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return true;
        }
        return false;

    }

    public boolean addSender(String sender) {

        String body;

        try {
            body = "CMD=34&SENDER=" + URLEncoder.encode(sender, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return true;
        }

        return false;

    }

    public boolean authenticateSender(String sender, String pincode) {

        String body;

        try {
            body = "CMD=33&SENDER=" + URLEncoder.encode(sender, "ISO-8859-1")
                    + "&PINCODE=" + URLEncoder.encode(pincode, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return true;
        }
        return false;

    }

    public boolean deleteSender(String sender) {

        String body;

        try {
            body = "CMD=31&SENDER=" + URLEncoder.encode(sender, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return true;
        }
        return false;

    }

    /**
     * Returns the count from the reply, -1 when the command status is not GW_CMD_OK, and -2 when
     * the reply data is not a whole number.
     */
    public long CheckIncomingMessages(String key) {

        String body;

        try {
            body = "CMD=6&KEY=" + URLEncoder.encode(key, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        long num = -1;
        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {

            try {
                num = Long.parseLong(result.getData());
            } catch (Exception e) {
                num = -2;
            }

        }

        return num;

    }

    /**
     * The messages are returned only after a CMD 5 delete request succeeds; if that request fails,
     * an empty list is returned instead of the parsed messages.
     */
    public ArrayList<Sms> GetIncomingMessages(String key) {

        String body;

        try {
            body = "CMD=4&KEY=" + URLEncoder.encode(key, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        ArrayList<Sms> sms_mo = new ArrayList<Sms>();

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {

            String data = result.getData();

            StringTokenizer parts = new StringTokenizer(data, " ");
            // The reply begins with a record count followed by a space; a count that fails to
            // parse is treated as zero, which returns an empty list and sends no delete.
            String num_part = parts.nextToken();
            long num_rows = 0;

            try {
                num_rows = Long.parseLong(num_part);
            } catch (Exception e) {
                num_rows = 0;
            }

            if (num_rows > 0) {

                // OCTAL "37"
                String msgs[] = data.substring((num_part.length() + 1), data.length()).split("\037");

                for (int i = 0; i < msgs.length; i++) {

                    // Each record must have exactly six tab-separated fields (date, time, sender,
                    // text, receiver, key); records with any other field count are silently
                    // dropped.
                    String msg_parts[] = msgs[i].split("\t");

                    if (msg_parts.length == 6) {

                        String dtm = msg_parts[0] + " " + msg_parts[1];
                        String mitt = msg_parts[2];
                        String msg = msg_parts[3];
                        String dest = msg_parts[4];
                        String k = msg_parts[5];

                        sms_mo.add(new Sms(mitt, dest, msg, dtm, k, Sms.SmsType.MOBILE_ORIGINATED));

                    }

                }

                if (this.deleteIncomingMessages() == false) {
                    sms_mo = new ArrayList<Sms>();
                }
            }

        }

        return sms_mo;

    }

    /**
     * Sends CMD 5 with no parameters and reports whether the gateway answered GW_CMD_OK.
     */
    private boolean deleteIncomingMessages() {

        String body = "CMD=5";

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return true;
        }
        return false;

    }

    /**
     * Returns the autoresponder text from the reply data, or an empty string when the command
     * fails.
     */
    public String getAutoresponder(String key) {

        String body;

        try {
            body = "CMD=16&KEY=" + URLEncoder.encode(key, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }

        GatewayResponse result = sendData(body);

        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            return result.getData();
        }
        return "";

    }

    /**
     * A null message returns false without contacting the gateway; otherwise the text is cleaned
     * the same way as an SMS body before it is sent with CMD 17.
     */
    public boolean setAutoresponder(String key, String msg) {

        if (msg != null) {
            String body;
            try {

                msg = msg.replaceAll("\t+", "");
                msg = msg.replaceAll("\r\n", "\n");
                msg = this.string2Gsm(msg);

                body = "CMD=17&KEY=" + URLEncoder.encode(key, "ISO-8859-1") + "&AUTORESPONDER=" + URLEncoder.encode(msg, "ISO-8859-1");

            } catch (UnsupportedEncodingException e) {
                body = "";
            }

            GatewayResponse result = sendData(body);

            if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
                return true;
            }

        }

        return false;

    }

    /**
     * Builds one tab-separated SENDDATA record, sends it with the given CMD and extracts the order
     * id from the semicolon-separated reply data.
     */
    private GatewayResponse _sendSms(String sender, String receiver, String message, String date, String time, String cmd) {

        String body = "";
        String sendata = "";
        String orderid = "";

        String notifica = "N";
        if (notify) {
            notifica = "Y";
        }

        // Tabs separate the fields of SENDDATA, so they are removed from the text, and CRLF pairs
        // are reduced to LF.
        message = message.replaceAll("\t+", "");
        message = message.replaceAll("\r\n", "\n");

        sendata = "1\t" + sender + "\t" + receiver + "\t" + message + "\t" + date + "\t" + time;

        try {
            body = "CMD=" + cmd + "&VCODE=" + URLEncoder.encode(vap_code, "ISO-8859-1")
                    + "&NOTIFY=" + URLEncoder.encode(notifica, "ISO-8859-1")
                    + "&SENDDATA=" + URLEncoder.encode(sendata, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }


        GatewayResponse result = sendData(body);

        // In test mode the description is overwritten before the reply is checked; the status
        // itself is left to the branches below.
        if (test_mode) {
            result.setDescription("Test mode!");
        }


        if (result.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {

            orderid = result.getData();

            // The order id is the second field. For example, "x;123" gives order id "123", and
            // "x;123;555" also records "555" as the destination error list.
            String params[] = orderid.split(";");

            if (params.length == 3 || params.length == 2) {

                orderid = params[1];

                // An order id of "0" means no order was created: test mode reports success, a
                // third field such as "x;0;555" marks GW_DESTINATION_INVALID with that list, and a
                // two-field reply becomes GW_CGI_ERROR.
                if ("0".equals(orderid)) {

                    orderid = "";

                    if (test_mode) {
                        result.setStatus(GatewayResponse.GatewayStatus.GW_CMD_OK);
                        result.setDescription("Gateway in TEST MODE");
                    } else {

                        if (params.length == 3) {
                            result.setDestErrorList(params[2]);
                            result.setStatus(GatewayResponse.GatewayStatus.GW_DESTINATION_INVALID);
                            result.setDescription("Number destination Error");
                        } else {
                            result.setStatus(GatewayResponse.GatewayStatus.GW_CGI_ERROR);
                            result.setDescription("Gateway Error");
                        }

                    }

                } else {

                    if (params.length == 3) {
                        result.setDestErrorList(params[2]);
                    }

                }

            } else {
                // A reply with fewer than two or more than three fields is treated as a gateway
                // error, and the order id stays empty.
                result.setStatus(GatewayResponse.GatewayStatus.GW_CGI_ERROR);
                result.setDescription("Gateway Error");

            }

        }

        // Set on every path, so callers get an empty string rather than null when no order id was
        // produced.
        result.setOrderId(orderid);

        return result;

    }

    private GatewayResponse _sendConfirmSend(String orderIdStr) {

        String body = "";

        try {
            body = "CMD=45&ORDERID=" + URLEncoder.encode(orderIdStr, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = "";
        }


        return sendData(body);

    }

    /**
     * Single request/response round trip used by every command; it never retries, and network
     * failures come back as GW_NETWORK_ERROR instead of being thrown.
     */
    private GatewayResponse sendData(String body) {

        Socket socket = null;

        DataOutputStream out = null;
        BufferedReader in = null;

        GatewayResponse result = new GatewayResponse();

        String line, data = "";

        String header;

        // Credentials travel as MD5 hashes of the stored username and password, computed at each
        // call, so changes to them take effect on the next request.
        body += "&UID=" + MD5.generateMD5(this.username) + "&PWD=" + MD5.generateMD5(this.password)
                + "&SERIAL=" + _serial
                + (test_mode ? "&TEST=1" : "&TEST=0");


        // The raw HTTP/1.0 request is assembled by hand; CONTENT-LENGTH is the character count of
        // body, and writeBytes later sends only the low byte of each character.
        header = "POST " + _pathGW + " HTTP/1.0\r\n";
        header += "HOST: " + _host_name + "\r\n";
        header += "Content-type: application/x-www-form-urlencoded;Charset=\"iso-8859-1\r\n";
        header += "CONTENT-LENGTH: " + body.length() + "\r\n\r\n";
        header += body + "\r\n";


        try {

            if (ssl_connection) {

                try {
                    // Default key and trust managers are used, and setting the endpoint
                    // identification algorithm to HTTPS makes the handshake check the server
                    // certificate against the host name.
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, null, new java.security.SecureRandom());

                    SSLSocketFactory sf = sc.getSocketFactory();

                    socket = sf.createSocket();
                    SSLParameters params = ((SSLSocket) socket).getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) socket).setSSLParameters(params);
                    // Any failure while setting up TLS or connecting returns at once with
                    // GW_NETWORK_ERROR; the connect waits at most 15 seconds.
                    socket.connect(new InetSocketAddress(_host, _port_ssl), 15000);

                } catch (Exception e) {
                    result.setStatus(GatewayResponse.GatewayStatus.GW_NETWORK_ERROR);
                    last_command_response = result;
                    return result;
                }

            } else {
                socket = new Socket();
                socket.connect(new InetSocketAddress(_host, _port), 15000);

            }

            // Each read then waits at most 60 seconds, and a timeout surfaces as an IOException.
            socket.setSoTimeout(60 * 1000);


            out = new DataOutputStream(socket.getOutputStream());
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));

            out.writeBytes(header);

            // The first line read is the HTTP status line and is discarded.
            line = in.readLine();

            // skip everything up to the <BODY> line
            while (true) {

                line = in.readLine();
                // Headers and any preamble are skipped until a line equal to <BODY>, compared
                // case-insensitively.
                if (line == null || "<BODY>".equals(line.toUpperCase())) {
                    break;
                }

            }

            while (line != null) {

                line = in.readLine();
                if (line == null || "</BODY>".equals(line.toUpperCase())) {
                    break;
                }
                // Body lines are joined without separators, so a reply split over several lines
                // becomes one string.
                data += line;

            }


            in.close();
            out.close();

            socket.close();

        } catch (UnknownHostException e) {
            result.setStatus(GatewayResponse.GatewayStatus.GW_NETWORK_ERROR);
        } catch (IOException e) {
            result.setStatus(GatewayResponse.GatewayStatus.GW_NETWORK_ERROR);
        }


        // Empty data leaves the earlier status in place: GW_NETWORK_ERROR after an I/O failure,
        // otherwise the default GW_CMD_ERROR.
        if (!data.equals("")) {

            // The first space separates the status code from the payload: "01 12.50" gives
            // GW_CMD_OK with data "12.50", while a lone "01" puts "01" in both. A code that
            // getEnum does not know throws IllegalArgumentException out of this method.
            String params[] = data.split(" ", 2);

            if (params.length == 2) {

                result.setStatus(GatewayResponse.GatewayStatus.getEnum(params[0]));
                result.setData(params[1]);

            } else if (params.length == 1) {

                result.setStatus(GatewayResponse.GatewayStatus.getEnum(params[0]));
                result.setData(params[0]);

            } else {

                result.setStatus(GatewayResponse.GatewayStatus.GW_CMD_ERROR);
                result.setData(data);

            }

        }

        last_command_response = result;

        return result;

    }

    /**
     * Rewrites text character by character: curly and similar quotes become plain quotes, tabs
     * become spaces, some acute-accented vowels lose their accent, and certain symbols become an
     * escape character followed by a substitute, so "{" turns into two characters. Null input
     * returns null.
     */
    private String string2Gsm(String s) {
        if (s == null) {
            return (null);
        }

        StringCharacterIterator sci = new StringCharacterIterator(s);
        StringBuilder sb = new StringBuilder(s.length());

        for (char c = sci.first();
                c != CharacterIterator.DONE;
                c = sci.next()) {

            if (c == '\u201c' || c == '\u201d' | c == '\u201e' || c == '\u201f' || c == '\u0093' || c == '\u0094') {
                c = '"';
            } else if (c == '\u201b' || c == '\u2018' || c == '\u02bb' || c == '\u02bc' || c == '\u0091' || c == '\u0092') {
                c = '\'';
            } else if (c == '\u0080' || c == '\u20ac') {
                sb.append('\033');
                c = 'e';
            } else if (c == '\t') {
                c = ' ';
            } else if (c == '[') {
                sb.append('\033');
                c = '<';
            } else if (c == '{') {
                sb.append('\033');
                c = '(';
            } else if (c == ']') {
                sb.append('\033');
                c = '>';
            } else if (c == '}') {
                sb.append('\033');
                c = ')';
            } else if (c == '^') {
                sb.append('\033');
                c = '\024';
            } else if (c == '\\') {
                sb.append('\033');
                c = '/';
            } else if (c == '|') {
                sb.append('\033');
                c = '@';
            } else if (c == '~') {
                sb.append('\033');
                c = '=';
            } else if (c == 'á') {
                c = 'a';
            } else if (c == 'í') {
                c = 'i';
            } else if (c == 'ó') {
                c = 'o';
            } else if (c == 'ú') {
                c = 'u';
            } else if (c == 'Á') {
                c = 'A';
            } else if (c == 'É') {
                c = 'E';
            } else if (c == 'Í') {
                c = 'I';
            } else if (c == 'Ó') {
                c = 'O';
            } else if (c == 'Ú') {
                c = 'U';
            }

            sb.append(c);

        }

        return (sb.toString());
    }
}
