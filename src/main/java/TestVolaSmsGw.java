import it.vola.sms.GatewayConnector;
import it.vola.sms.GatewayResponse;
import it.vola.sms.Sender;
import it.vola.sms.Sms;

import java.util.ArrayList;

public class TestVolaSmsGw {

    /*
     * Esempio di test libreria Java dedicata al servizio SMS - Vola
     */
    public static void main(String[] args) {

        // One connector carries the credentials and options for every call below, so the setters
        // must run before the first command.
        GatewayConnector gw = new GatewayConnector();
        //se si necessita di conoscere la versione della libreria
        System.out.println("VERSIONE: " + gw.getVersion());

        //username
        gw.setUsername("utente_demo");
        //password
        gw.setPassword("PASSWORD");
        //test
        gw.setTestMode(false);
        //ssl
        gw.setSslConnection(true);
        //notifica
        gw.setNotify(false);
        //long SMS
        gw.setLongMessage(true);

        // Both calls run with the settings above, including testMode false and sslConnection true,
        // and the credit is read before the send.
        testGetSMSCredit(gw);
        testInvioSingolo(gw);

    }
    
    //
    // Restituisce il credito residuo
    //
    public static void testGetSMSCredit(GatewayConnector gw) {

        double credit = gw.getCredit();
        // A double prints in Java's default form, so a credit of 10 shows as "10.0" and 12.5 as
        // "12.5".
        System.out.println("Credito residuo: " + credit);
        // The explicit toString() throws a NullPointerException if no last response is available,
        // whereas plain string concatenation would print "null".
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());
    }

    //
    // Invia un SMS singolo
    //
    public static void testInvioSingolo(GatewayConnector gw) {

        //mittente
        String sender = "mittente";
        //destinatari
        String rcpt = "+39347xxxxxxx";
        //testo messaggio
        String text = "test sms";
        //data invio (AAAA-MM-GG)
        String new_d = "2013-12-03";
        //ora invio (HH:MM)
        String new_t = "15:00";

        //invio SMS
        GatewayResponse send_res = gw.sendSms(sender, rcpt, text, new_d, new_t);
        // The order id is printed only when the status is GW_CMD_OK. Any other status prints just
        // the gateway response.
        if (send_res.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            System.out.println("INVIO AVVENUTO CON SUCCESSO - ORDERID: " + send_res.getOrderId());
            System.out.println(send_res.toString());
        } else {
            //in caso di errore viene stampata la risposta del gateway
            System.out.println(send_res.toString());
        }
        // This is read right after sendSms so that it describes this send rather than an earlier
        // command.
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Invia un SMS ad un insieme di destinatari (numeri separati da una virgola)
    //
    public static void testInvioMultiplo(GatewayConnector gw) {

        //mittente
        String sender = "DEFAULT";
        //destinatari (numeri separati da una virgola)
        String rcpt = "+393xxxxxxx,+39000000000";
        //testo messaggio
        String text = "prova invio sms";
        //data invio (AAAA-MM-GG)
        String new_d = "2013-12-03";
        //ora invio (HH:MM)
        String new_t = "15:00";

        //invio SMS multipli
        GatewayResponse send_res = gw.sendSms(sender, rcpt, text, new_d, new_t);
        // The multiple send uses the same sendSms call as the single one. Only the comma-separated
        // rcpt string differs.
        if (send_res.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            System.out.println("INVIO AVVENUTO CON SUCCESSO - ORDERID: " + send_res.getOrderId());
            System.out.println(send_res.toString());
        } else {
            System.out.println(send_res.toString());
        }
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());
    }

    //
    // Tentativo di invio ad un insieme di destinatari che contiene numeri errati
    //
    public static void testInvioErrato(GatewayConnector gw) {

        //mittente
        String sender = "DEFAULT";
        //destinatari (numeri separati da una virgola)
        String rcpt = "xxxxxxxxx,yyyyyyyy";
        //testo messaggio
        String text = "test errato";
        //data invio (AAAA-MM-GG)
        String new_d = "2013-01-04";
        //ora invio (HH:MM)
        String new_t = "15:00";

        //invio SMS
        GatewayResponse send_res = gw.sendSms(sender, rcpt, text, new_d, new_t);
        // The recipients here are not phone numbers, so this test is meant to exercise the else
        // branch.
        if (send_res.getStatus() == GatewayResponse.GatewayStatus.GW_CMD_OK) {
            System.out.println("INVIO AVVENUTO CON SUCCESSO - ORDERID: " + send_res.getOrderId());
            System.out.println(send_res.toString());
        } else {
            //in caso di errore viene stampata la risposta del gateway
            System.out.println(send_res.toString());
        }
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Aggiunge un mittente con i dati anagrafici all'account del servizio SMS
    //
    public static void testAggiungiMittente(String mittente, String ragSoc, String indirizzo, String nazione,
            String cF, String pI, String telefono, String fax, String telCellulare, String email, GatewayConnector gw) {

        // Every registry field is passed straight through, and the boolean result is printed as it
        // comes back.
        boolean res_add_sender = gw.addSender(mittente, ragSoc, indirizzo, nazione, cF, pI, telefono, fax, telCellulare, email);

        System.out.println("Mittente aggiunto " + res_add_sender);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Aggiunge un numero di cellulare come mittente all'account del servizio SMS
    //
    public static void testAggiungiMittenteCell(String mittente, GatewayConnector gw) {

        boolean res_add_sender = gw.addSender(mittente);

        System.out.println("Mittente aggiunto " + res_add_sender);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Autentica un mittente aggiunto all'account del servizio SMS, col metodo addSender
    //
    public static void testAutenticaMittente(String mittente, String pincode, GatewayConnector gw) {

        // The pincode belongs to a sender in the TO_AUTHENTICATE state, listed by
        // testGetListaMittenti.
        boolean res_auth_sender = gw.authenticateSender(mittente, pincode);

        System.out.println("Mittente autenticato " + res_auth_sender);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Restituisce i mittenti dell'account, stampandoli in base al tipo
    //
    public static void testGetListaMittenti(GatewayConnector gw) {

        ArrayList<Sender> senders = gw.getSenderList();
        for (int i = 0; i < senders.size(); i++) {

            // The switch handles only these four types, so any other type prints nothing. A null
            // type throws a NullPointerException at the switch.
            switch (senders.get(i).getType()) {
                case DEFAULT:
                    // The label and the name are joined with no space, so a sender "ABC" prints as
                    // "Mittente predefinitoABC".
                    System.out.println("Mittente predefinito" + senders.get(i).getName());
                    break;
                case AUTHENTICATED:
                    System.out.println("Mittente autenticato" + senders.get(i).getName());
                    break;
                case TO_AUTHENTICATE:
                    System.out.println("Mittente da autenticare via PICODE" + senders.get(i).getName());
                    break;
                case VOLA:
                    System.out.println("Mittente Vola" + senders.get(i).getName());
                    break;
            }
        }
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Elimina un mittente aggiunto all'account del servizio SMS, col metodo addSender
    //
    public static void testDeleteMittente(String mittente, GatewayConnector gw) {

        boolean res_del_sender = gw.deleteSender(mittente);

        System.out.println("Mittente eliminato " + res_del_sender);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Restituisce il messaggio attuale di risposta automatica
    //
    public static void testGetAutoresponder(String key, GatewayConnector gw) {

        String txt = gw.getAutoresponder(key);

        System.out.println("Testo autoresponder " + txt);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Imposta il messaggio di risposta automatica
    //
    public static void testSetAutoresponder(String key, String testo_auto, GatewayConnector gw) {

        boolean res_auto_resp = gw.setAutoresponder(key, testo_auto);

        System.out.println("Impostazione autoresponder " + res_auto_resp);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Disattiva la risposta automatica impostando un testo vuoto
    //
    public static void testDisattivaAutoresponder(String key, GatewayConnector gw) {

        boolean res_dis_auto_resp = gw.setAutoresponder(key, "");

        System.out.println("Disattivazione autoresponder " + res_dis_auto_resp);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Controlla il numero di sms MO presenti sul server
    //
    public static void testCheckRicezioneSMS(GatewayConnector gw) {

        long num = gw.CheckIncomingMessages("");

        System.out.println("Numero messaggi MO presenti sul server " + num);
        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }

    //
    // Restituisce i messaggi MO presenti nella casella degli sms in ricezione
    //
    public static void testRicezioneSMS(GatewayConnector gw) {

        ArrayList<Sms> sms_mo = gw.GetIncomingMessages("");

        // This calls size() directly, so the list must not be null.
        System.out.println("MO restituiti: " + sms_mo.size());

        System.out.println("Risposta ultimo comando: " + gw.getLastCommandResponse().toString());

    }
}
