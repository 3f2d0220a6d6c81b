/*
 * Stand-in for the Vola SMS gateway (/cgi/volasms_gw_plus2.php), which can't be reached from here.
 * It answers GatewayConnector's commands over HTTP and HTTPS on localhost, keeps the account of
 * stubs/gateway.properties in memory, and stands in for the phone network too: it prints each SMS
 * that it delivers and each PIN that it sends. It does not check the serial.
 *
 * Run from the project's root: java stubs/GatewayStub.java [port port_ssl]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class GatewayStub {

    final Properties data = new Properties();
    final String uid;
    final String pwd;
    double credit;
    final Map<String, String> senders = new LinkedHashMap<>();
    final Map<String, String> pins = new HashMap<>();
    final Map<String, String> autoresponders = new HashMap<>();
    final List<String> inbox = new ArrayList<>();
    final List<String> delivered = new ArrayList<>();

    private final Map<String, String[]> pending = new HashMap<>();
    private List<String> fetched = new ArrayList<>();
    private long lastOrderId;
    private final Random random = new Random();
    private final List<HttpServer> servers = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        GatewayStub stub = new GatewayStub("stubs/gateway.properties");
        String port = args.length == 2 ? args[0] : stub.data.getProperty("port");
        String portSsl = args.length == 2 ? args[1] : stub.data.getProperty("port_ssl");
        stub.start(Integer.parseInt(port), Integer.parseInt(portSsl));
        System.out.println("Vola SMS gateway stub: http port " + port + ", https port " + portSsl);
    }

    GatewayStub(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            data.load(in);
        }
        uid = md5(data.getProperty("user"));
        pwd = md5(data.getProperty("password"));
        credit = Double.parseDouble(data.getProperty("credit"));
        for (String sender : data.getProperty("senders").split(",")) {
            String[] nameType = sender.split(":");
            senders.put(nameType[0], nameType[1]);
        }
        for (int i = 1; data.containsKey("mo." + i); i++) {
            inbox.add(data.getProperty("mo." + i));
        }
    }

    void start(int port, int portSsl) throws Exception {
        char[] password = data.getProperty("keystore.password").toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File("stubs/gateway.p12"), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), portSsl), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servers.add(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        servers.add(https);
        for (HttpServer server : servers) {
            server.createContext("/cgi/volasms_gw_plus2.php", this::handle);
            server.start();
        }
    }

    void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split("&")) {
            String[] nameValue = field.split("=", 2);
            request.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], ISO_8859_1) : "");
        }
        byte[] body = ("<BODY>\n" + answer(request) + "\n</BODY>\n").getBytes(ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // "<code> <data>": always a space after the code, which the client splits off
    private String answer(Map<String, String> request) {
        if (!uid.equals(request.get("UID")) || !pwd.equals(request.get("PWD"))) {
            return "99 ";
        }
        String sender = request.getOrDefault("SENDER", "");
        String key = request.getOrDefault("KEY", "");
        switch (request.getOrDefault("CMD", "")) {
            case "1":
                return "01 " + credit;
            case "14":
            case "44":
                return send(request.get("SENDDATA").split("\t"), "1".equals(request.get("TEST")), "14".equals(request.get("CMD")));
            case "45":
                String orderId = request.get("ORDERID");
                if (!pending.containsKey(orderId)) {
                    return "95 ";
                }
                if (!deliver(orderId, pending.get(orderId))) {
                    return "97 ";
                }
                pending.remove(orderId);
                return "01 " + orderId;
            case "32":
                List<String> list = new ArrayList<>();
                senders.forEach((name, type) -> list.add(name + ":" + type));
                return "01 " + String.join(",", list);
            case "34":
                if (senders.containsKey(sender)) {
                    return "44 ";
                }
                String pin = String.format("%05d", random.nextInt(100000));
                senders.put(sender, "T");
                pins.put(sender, pin);
                String cell = request.getOrDefault("TELEFONO_CELL", "");
                System.out.println("PIN " + pin + " of sender " + sender + " sent to " + (cell.isEmpty() ? sender : cell));
                return "01 ";
            case "33":
                if (!senders.containsKey(sender)) {
                    return "47 ";
                }
                if (!request.get("PINCODE").equals(pins.get(sender))) {
                    return "43 ";
                }
                senders.put(sender, "A");
                pins.remove(sender);
                return "01 ";
            case "31":
                if (senders.remove(sender) == null) {
                    return "47 ";
                }
                pins.remove(sender);
                return "01 ";
            case "16":
                return "01 " + autoresponders.getOrDefault(key, "");
            case "17":
                String text = request.getOrDefault("AUTORESPONDER", "");
                if (text.isEmpty()) {
                    autoresponders.remove(key);
                } else {
                    autoresponders.put(key, text);
                }
                return "01 ";
            case "6":
                return "01 " + messages(key).size();
            case "4":
                fetched = messages(key);
                return "01 " + fetched.size() + (fetched.isEmpty() ? "" : " " + String.join("\037", fetched));
            case "5":
                inbox.removeAll(fetched);
                fetched = new ArrayList<>();
                return "01 ";
            default:
                return "89 ";
        }
    }

    // sendData: 1, sender, receivers (comma-separated), text, date, time
    private String send(String[] sendData, boolean test, boolean now) {
        if (!List.of("P", "A", "V").contains(senders.getOrDefault(sendData[1], ""))) {
            return "47 ";
        }
        List<String> valid = new ArrayList<>();
        List<String> invalid = new ArrayList<>();
        for (String receiver : sendData[2].split(",")) {
            (receiver.matches("\\+?\\d{6,15}") ? valid : invalid).add(receiver);
        }
        String orderId = "0";
        if (!valid.isEmpty() && !test) {
            orderId = String.valueOf(++lastOrderId);
            String[] order = {sendData[1], String.join(",", valid), sendData[3]};
            if (!now) {
                pending.put(orderId, order);
            } else if (!deliver(orderId, order)) {
                return "97 ";
            }
        }
        return "01 " + valid.size() + ";" + orderId + (invalid.isEmpty() ? "" : ";" + String.join(",", invalid));
    }

    // order: sender, receivers (comma-separated), text; charged at one credit a part and receiver
    private boolean deliver(String orderId, String[] order) {
        String[] receivers = order[1].split(",");
        int length = order[2].length();
        double cost = (length <= 160 ? 1 : Math.ceil(length / 153.0)) * receivers.length;
        if (cost > credit) {
            return false;
        }
        credit -= cost;
        for (String receiver : receivers) {
            delivered.add(orderId + "\t" + order[0] + "\t" + receiver + "\t" + order[2]);
            System.out.println("SMS " + orderId + " from " + order[0] + " to " + receiver + ": " + order[2]);
        }
        return true;
    }

    // incoming messages (date, time, sender, text, receiver, key) with that key, all when it is empty
    private List<String> messages(String key) {
        List<String> found = new ArrayList<>();
        for (String message : inbox) {
            if (key.isEmpty() || message.split("\t")[5].equals(key)) {
                found.add(message);
            }
        }
        return found;
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1))));
    }
}
