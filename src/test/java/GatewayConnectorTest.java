/*
 * Runs GatewayConnector against a GatewayStub on localhost and checks both what the connector
 * returns and the stub's in-memory account: credit, delivered SMS, senders, PINs, autoresponders
 * and inbox. A new stub is built and started before each test and stopped after it, and JUnit
 * makes a new test instance for each test, so gw, credit, senders and order ids start fresh every
 * time. Tests read the stub's package-private fields, which works because both classes are in the
 * default package.
 */
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_AUTH_ERROR;
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_CMD_ERROR;
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_CMD_OK;
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_CREDIT_ERROR;
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_DESTINATION_INVALID;
import static it.vola.sms.GatewayResponse.GatewayStatus.GW_NETWORK_ERROR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.vola.sms.GatewayConnector;
import it.vola.sms.GatewayResponse;
import it.vola.sms.Sender;
import it.vola.sms.Sms;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GatewayConnectorTest {

    private static final String NUMBER = "+393471234567";
    /**
     * Two valid receivers, so a text of up to 160 characters costs the stub 2 credits, one per
     * receiver.
     */
    private static final String TWO_NUMBERS = NUMBER + ",+393481234567";

    private final GatewayConnector gw = new GatewayConnector();
    private GatewayStub stub;

    @BeforeEach
    void startStub() throws Exception {
        stub = new GatewayStub("stubs/gateway.properties");
        // Integer.getInteger gives null for an unset property, and unboxing that into start's int
        // port throws NullPointerException.
        stub.start(Integer.getInteger("vola.sms.port"), Integer.getInteger("vola.sms.port_ssl"));
        // The stub answers 99 unless UID and PWD equal the MD5 hex of the user and password in its
        // properties file.
        gw.setUsername("utente_demo");
        gw.setPassword("PASSWORD");
        gw.setLongMessage(true);
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    private GatewayResponse send(String receivers, String text) {
        return gw.sendSms("mittente", receivers, text, "2026-12-11", "15:00");
    }

    @Test
    void examplePrintsVersionCreditAndRefusalOfItsPlaceholder() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each printed line to the buffer; the stub's own SMS and PIN lines land
        // there too, so the checks use contains.
        System.setOut(new PrintStream(printed, true));
        try {
            TestVolaSmsGw.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("VERSIONE: 3.0.4"));
        assertTrue(printed.toString().contains("Credito residuo: 100.0"));
        // The x characters fail the stub's pattern of an optional + and 6 to 15 digits, so the
        // example's receiver is refused.
        assertTrue(printed.toString().contains("Status: GW_DESTINATION_INVALID - Orderid:  - DestErrorList: +39347xxxxxxx"));
    }

    @Test
    void getCredit() {
        assertEquals(100.0, gw.getCredit());
    }

    @Test
    void sendToOneNumberChargesEachPart() {
        GatewayResponse res = send(NUMBER, "x".repeat(200));
        assertEquals(GW_CMD_OK, res.getStatus());
        assertEquals("1", res.getOrderId());
        // 200 characters is over 160, so the stub charges ceil(200 / 153.0) = 2 parts for the one
        // receiver: 100 - 2 = 98.
        assertEquals(98.0, stub.credit);
        // The stub logs each delivery as order id, sender, receiver and text joined by tabs; order
        // ids start at 1 in a fresh stub.
        assertEquals(List.of("1\tmittente\t" + NUMBER + "\t" + "x".repeat(200)), stub.delivered);
    }

    @Test
    void sendToTwoNumbersIsConfirmedAndDelivered() {
        GatewayResponse res = send(TWO_NUMBERS, "ciao");
        assertEquals(GW_CMD_OK, res.getStatus());
        assertEquals("1", res.getOrderId());
        assertEquals(2, stub.delivered.size());
        assertEquals(98.0, stub.credit);
    }

    @Test
    void invalidNumbersAreReported() {
        GatewayResponse res = send(NUMBER + ",12ab", "ciao");
        assertEquals(GW_CMD_OK, res.getStatus());
        assertEquals("12ab", res.getDestErrorList());
        assertEquals(1, stub.delivered.size());

        // With no valid receiver the stub answers 0 valid and delivers nothing, which the test
        // expects as GW_DESTINATION_INVALID; the 1 delivery is from the first send.
        res = send("xxxxxxxxx,yyyyyyyy", "ciao");
        assertEquals(GW_DESTINATION_INVALID, res.getStatus());
        assertEquals("xxxxxxxxx,yyyyyyyy", res.getDestErrorList());
        assertEquals(1, stub.delivered.size());
    }

    @Test
    void addedSendersWaitForTheirPin() {
        assertTrue(gw.addSender("Ditta", "Ditta Srl", "Via Roma 1", "IT", "CF", "PI", "061234", "061235", "+393470000001", "info@ditta.it"));
        assertTrue(gw.addSender("+393470000002"));
        // The stub stores a new sender under code T, which the connector is expected to read back
        // as TO_AUTHENTICATE.
        assertEquals(Sender.SenderType.TO_AUTHENTICATE, senderTypes().get("Ditta"));
        assertEquals(Sender.SenderType.TO_AUTHENTICATE, senderTypes().get("+393470000002"));

        // The PIN is taken straight from the stub's map; a correct one turns the sender from T to
        // A and drops the PIN.
        assertTrue(gw.authenticateSender("Ditta", stub.pins.get("Ditta")));
        assertEquals("A", stub.senders.get("Ditta"));
    }

    private Map<String, Sender.SenderType> senderTypes() {
        Map<String, Sender.SenderType> types = new HashMap<>();
        for (Sender sender : gw.getSenderList()) {
            types.put(sender.getName(), sender.getType());
        }
        return types;
    }

    @Test
    void getSenderListReadsEachType() {
        assertEquals(Map.of("mittente", Sender.SenderType.AUTHENTICATED, "+393331234567", Sender.SenderType.DEFAULT,
                "Vola", Sender.SenderType.VOLA, "NuovoMitt", Sender.SenderType.TO_AUTHENTICATE), senderTypes());
    }

    @Test
    void deleteSender() {
        assertTrue(gw.deleteSender("Vola"));
        assertFalse(stub.senders.containsKey("Vola"));
    }

    @Test
    void autoresponderIsSetReadAndSwitchedOff() {
        // A comma and an accented letter check that the text survives the form encoding, which the
        // stub decodes as ISO-8859-1.
        assertTrue(gw.setAutoresponder("INFO", "Aperti 9-18, però"));
        assertEquals("Aperti 9-18, però", gw.getAutoresponder("INFO"));
        // An empty text makes the stub remove the key, so reading it back gives an empty string
        // and the map ends empty.
        assertTrue(gw.setAutoresponder("INFO", ""));
        assertEquals("", gw.getAutoresponder("INFO"));
        assertTrue(stub.autoresponders.isEmpty());
    }

    @Test
    void checkIncomingMessagesCountsByKey() {
        assertEquals(2, gw.CheckIncomingMessages("INFO"));
        assertEquals(3, gw.CheckIncomingMessages(""));
    }

    @Test
    void getIncomingMessagesReadsAndEmptiesTheInbox() {
        List<Sms> sms = gw.GetIncomingMessages("");
        assertEquals(3, sms.size());
        Sms first = sms.get(0);
        assertEquals("+393401112233", first.getSender());
        assertEquals("+393399000000", first.getReceiver());
        assertEquals("Info orari", first.getMessage());
        assertEquals("2026-12-01 09:30", first.getDateTime());
        assertEquals("INFO", first.getKey());
        assertEquals(Sms.SmsType.MOBILE_ORIGINATED, first.getType());
        assertEquals("PROMO", sms.get(1).getKey());
        // The stub drops messages only on command 5, which removes what the last command 4
        // fetched, so an empty inbox means the read was confirmed.
        assertTrue(stub.inbox.isEmpty());
    }

    @Test
    void wrongPasswordIsRefused() {
        gw.setPassword("wrong");
        assertEquals(-1, gw.getCredit());
        assertFalse(gw.deleteSender("Vola"));
        assertEquals(GW_AUTH_ERROR, gw.getLastCommandResponse().getStatus());
        assertTrue(stub.senders.containsKey("Vola"));
    }

    @Test
    void noGatewayListeningIsANetworkError() {
        stub.stop();
        assertEquals(GW_NETWORK_ERROR, send(NUMBER, "ciao").getStatus());
        assertEquals(GW_NETWORK_ERROR, gw.getLastCommandResponse().getStatus());
    }

    @Test
    void credentialsGoOverHttpsUnlessSslIsTurnedOff() throws Exception {
        stub.stop();
        stub = new GatewayStub("stubs/gateway.properties");
        // Port 0 puts HTTPS on a free ephemeral port, so nothing answers on the configured SSL
        // port and the default HTTPS request fails.
        stub.start(Integer.getInteger("vola.sms.port"), 0);
        assertEquals(-1, gw.getCredit());
        gw.setSslConnection(false);
        assertEquals(100.0, gw.getCredit());
    }

    @Test
    void httpsRefusesACertificateOfAnotherHost() throws Exception {
        Field host = GatewayConnector.class.getDeclaredField("_host");
        host.setAccessible(true);
        Object localhost = host.get(null);
        host.set(null, "127.0.0.1"); // the stub's certificate names localhost only
        try {
            assertEquals(-1, gw.getCredit());
        } finally {
            // _host is static and so shared by every connector; restoring it in finally keeps a
            // failed assertion from pointing later tests at 127.0.0.1.
            host.set(null, localhost);
        }
    }

    @Test
    void textOver160CharsIsNotSentUnlessLong() {
        gw.setLongMessage(false);
        GatewayResponse res = send(NUMBER, "x".repeat(161));
        assertEquals(GW_CMD_ERROR, res.getStatus());
        assertEquals("Message length over 160 chars.", res.getDescription());
        // No last command response is expected, so the length check must refuse the text before
        // any request is made.
        assertNull(gw.getLastCommandResponse());
    }

    @Test
    void testModeSendsNothing() {
        gw.setTestMode(true);
        GatewayResponse res = send(NUMBER, "ciao");
        assertEquals(GW_CMD_OK, res.getStatus());
        assertEquals("", res.getOrderId());
        assertEquals(100.0, stub.credit);
        assertTrue(stub.delivered.isEmpty());
    }

    @Test
    void charactersOutsideGsmArriveAsEscapes() {
        send(NUMBER, "5€ [a]");
        // €, [ and ] are in the GSM 7-bit extension table, so each travels as the escape character
        // followed by e, < or >.
        assertEquals("1\tmittente\t" + NUMBER + "\t5\033e \033<a\033>", stub.delivered.get(0));
    }

    @Test
    void failedConfirmGivesCreditErrorAndDeliversNothing() {
        // Two receivers cost 2 credits against 1, so the stub refuses before charging, answers 97
        // and keeps credit at 1.
        stub.credit = 1;
        assertEquals(GW_CREDIT_ERROR, send(TWO_NUMBERS, "ciao").getStatus());
        assertTrue(stub.delivered.isEmpty());
        assertEquals(1.0, stub.credit);
    }
}
