/*
 * Wraps the HTTP calls a point of sale makes to a remote fidelity, reservation and digital coupon
 * service, and turns some of the replies into model objects. Each public call builds a new
 * HttpRequest and sets its headers and the shared timeout. It points the request at one of four
 * static base URLs, adding a DiTechAPIURLs suffix except for the reservation endpoint, and sends
 * it through ybExecute when viaYB is set or execute otherwise. Card, image, session and message
 * calls use URL parameters or addToBody fields. The two reservation calls post hand-built SOAP
 * envelopes and unmarshal the result with JAXB, and prenotazioneFinish takes the result of
 * onGetPrenotazioni as its input. The coupon calls post XML-RPC style bodies and return the raw
 * reply, which processResponse or parseXmlRespBurn can then read by position.
 */
package zenvifen.ditech;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.ditech.models.DiTechCard;
import zenvifen.ditech.models.DiTechPrenotazioni;
import zenvifen.ditech.models.DitechDigitalCouponBurnAnswer;
import zenvifen.ditech.models.DitechDigitalCouponCheckAnswer;
import zenvifen.ditech.models.DitechMessageNotify;
import zenvifen.ditech.models.PrenotazioneFinishResult;
import zenvifen.ditech.models.PrenotazioneLineItemAddResult;
import zenvifen.http.HttpRequest;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no instance state: every setting lives in a static field, so a setter called on any
 * instance changes the URLs, transport and timeout for all instances and for every request built
 * afterwards.
 */
public class DiTechFidelityClient {

    /**
     * Base for the card, image, external session and message-notify calls, each of which appends
     * its own DiTechAPIURLs suffix.
     */
    private static String baseApiURL = "http://127.0.0.1:34345/api";
    /**
     * Base used only by onEmitFixValueDigitalCoupons.
     */
    private static String baseDCEmitApiURL = "http://127.0.0.1:34345/api";
    /**
     * Base shared by the coupon check, uncheck and burn calls.
     */
    private static String baseDCRedeemApiURL = "http://127.0.0.1:34345/api";
    /**
     * Used as the whole endpoint by both SOAP reservation calls, with no suffix appended.
     */
    private static String prenotazioniApiURL = "http://127.0.0.1:34345/api";
    /**
     * When true, every call sends its request through ybExecute instead of execute.
     */
    private static Boolean viaYB = false;
    /**
     * Passed unchanged to setTimeout on every request; its unit and what 0 means are decided by
     * HttpRequest.
     */
    private static int connTimeout = 0;

    /******************* Constructor *********************************************************************************/
    public DiTechFidelityClient() {

    }

    /******************* Settings ************************************************************************************/
    public static void setBaseAPIUrl(String url) {
        // Read each time a request is built, so the change applies from the next call on.
        baseApiURL = url;
    }

    public static void setbaseDCEmitApiUrl(String dcEmitUrl) {
        baseDCEmitApiURL = dcEmitUrl;
    }

    public static void setbaseDCRedeemApiUrl(String dcRedeemUrl) {
        baseDCRedeemApiURL = dcRedeemUrl;
    }

    /**
     * Although this is an instance method, it writes the static field, so the new endpoint also
     * applies to every other instance.
     */
    public void setPrenotazioniAPIUrl(String url) {
        prenotazioniApiURL = url;
    }

    public void useYB(Boolean use) {
        // Writes the static flag, so the transport choice is shared by all instances.
        viaYB = use;
    }

    public void setHttpConnTimeout(int connTimeout) {
        // The class name is needed to reach the static field because the parameter shadows it.
        DiTechFidelityClient.connTimeout = connTimeout;
    }

    /******************* DiTech Fidelity Methods *********************************************************************/
    public DiTechCard onGetCard(String fidelityCode, String hostStoreId, String hostDeviceId) {
        // Returns null without sending anything when the card code or the store id is missing. The
        // device id is optional and is added only when it is given.
        if (fidelityCode == null || hostStoreId == null) return null;

        String response = null;
        DiTechCard card = null;
        HttpRequest apiRequest = new HttpRequest();
        setDefaultHeaders(apiRequest);
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseApiURL + DiTechAPIURLs.GET_CARD);
        apiRequest.addURLParm("tes", fidelityCode);
        apiRequest.addURLParm("pdv", hostStoreId);
        if (hostDeviceId != null) {
            apiRequest.addURLParm("device", hostDeviceId);
        }

        // The same two-way dispatch is repeated in every call. Both branches leave the raw reply
        // text, or null, in response.
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // Gson returns null for a null or empty reply instead of throwing, so a missing reply also
        // ends as null. Malformed JSON throws and is mapped to null by the catch.
        try {
            card = (DiTechCard) BaseElvis.gson.fromJson(response, DiTechCard.class);
        } catch (Exception e) {
            return null;
        }
        return card;
    }

    public PrenotazioneLineItemAddResult onGetPrenotazioni(DiTechPrenotazioni diTechPrenotazioni, boolean isWithdrawal) {
        // Sends one SOAP PrenotazioneLineItemAdd built from only the first entry of premi. It
        // returns the unmarshalled result, or null when no reply arrives or the reply cannot be
        // unmarshalled.
        String response = null;
        HttpRequest apiRequest = new HttpRequest();

        // The headers are set here instead of through setDefaultHeaders because this body is SOAP
        // sent as text/xml, while setDefaultHeaders declares JSON.
        apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        apiRequest.addHeader("Content-Type", "text/xml");
        apiRequest.addHeader("Accept", "*/*");
        apiRequest.addHeader("Connection", "keep-alive");
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(prenotazioniApiURL);

        String premio = "";
        // For a withdrawal the EAN element is left out unless the code has at least two
        // characters. For example "7" sends no CodiceEANPremio, while "80" is sent escaped.
        if (isWithdrawal) {
            String codicePremio = "";
            if (diTechPrenotazioni.premi[0].CodiceEANPremio != null && diTechPrenotazioni.premi[0].CodiceEANPremio.length() > 1) {
                codicePremio = "<CodiceEANPremio>" + xmlText(diTechPrenotazioni.premi[0].CodiceEANPremio)
                        + "</CodiceEANPremio>";
            }
            premio = "<Premi><Premio>" 
                    + codicePremio 
                    + "<NumeroPremi>"
                    + xmlText(diTechPrenotazioni.premi[0].NumeroPremi) + "</NumeroPremi>"
                    + "<Prenotazione>" + xmlText(diTechPrenotazioni.premi[0].Prenotazione) + "</Prenotazione>"
                    + "</Premio>" + "</Premi>";
        } else {
            // A normal booking always includes the EAN element, and xmlText turns a null code into
            // the text null.
            premio = "<Premi><Premio><CodiceEANPremio>"
                    + xmlText(diTechPrenotazioni.premi[0].CodiceEANPremio) + "</CodiceEANPremio>" + "<NumeroPremi>"
                    + xmlText(diTechPrenotazioni.premi[0].NumeroPremi) + "</NumeroPremi>" + "<Prenotazione>"
                    + xmlText(diTechPrenotazioni.premi[0].Prenotazione) + "</Prenotazione>" + "</Premio>" + "</Premi>";

        }
        // Only the operator, card, request id and reward values go through xmlText. The store,
        // register, receipt and time fields are added through their string form. The flags, totals
        // and return-receipt fields are fixed constants, and TesseraId and PuntoVenditaId are sent
        // as nil.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<s:Envelope xmlns:s=\""
                + "http://schemas.xmlsoap.org/soap/envelope/" + "\">" + "<s:Body>" + "<PrenotazioneLineItemAdd xmlns=\""
                + "http://tempuri.org/" + "\"" + " xmlns:i=\""
                + "http://www.w3.org/2001/XMLSchema-instance" + "\">" + "<request>" + "<Id>" + 0 + "</Id>"
                + "<PuntoVendita>" + diTechPrenotazioni.puntoVendita + "</PuntoVendita>" + "<NumeroCassa>"
                + diTechPrenotazioni.numeroCassa + "</NumeroCassa>" + "<NumeroScontrino>"
                + diTechPrenotazioni.numeroScontrino + "</NumeroScontrino>" + "<Ora>" + diTechPrenotazioni.ora + "</Ora>"
                + "<CodiceOperatore>" + xmlText(diTechPrenotazioni.codiceOperatore) + "</CodiceOperatore>"
                + "<CodiceTessera>" + xmlText(diTechPrenotazioni.codiceTessera) + "</CodiceTessera>"
                + "<Totale>0</Totale>" + "<NumeroBattute>0</NumeroBattute>" + "<CodiceProvenienza>0</CodiceProvenienza>" + "<Fattura>false</Fattura>"
                + "<Fidelity>false</Fidelity>" + "<MassMarketing>false</MassMarketing>" + "<Quadratura>false</Quadratura>"
                + "<EsenteIVA>false</EsenteIVA>" + "<Annullato>false</Annullato>" + "<Reso>false</Reso>"
                + "<LivelloCertificazione>0</LivelloCertificazione>" + "<StatoAlimentazione>false</StatoAlimentazione>"
                + "<TipoDocumento>eSco</TipoDocumento>" + "<ProgressivoScrittura>0</ProgressivoScrittura>"
                + "<FlgScontrinoSelfScanning>false</FlgScontrinoSelfScanning>" + "<RequestId>"
                + xmlText(diTechPrenotazioni.requestId) + "</RequestId>" + "<TesseraId i:nil=\"true\" />"
                + "<PuntoVenditaId i:nil=\"true\" />" + "<FlagScontrinoReso>false</FlagScontrinoReso>"
                + "<DataScontrinoPerReso>0001-01-01T00:00:00</DataScontrinoPerReso>" + "<NumeroCassaReso>0</NumeroCassaReso>"
                + "<NumeroScontrinoReso>0</NumeroScontrinoReso>" + premio + "<IsGoodForQuality>false</IsGoodForQuality>"
                + "<IsBloccante>false</IsBloccante>"
                + "</request>" + "</PrenotazioneLineItemAdd>" + "</s:Body>" + "</s:Envelope>";

        // The body is sent exactly as built; HttpRequest is given the finished string, not
        // separate fields.
        apiRequest.setRAWBody(xml);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // A null reply means nothing was received, so the reply is logged and parsed only when one
        // is present.
        if (response == null) return null;

        MainElvis.logger.info("PrenotazioneLineItemAdd response is : " + response);

        // Strip the SOAP envelope so that only the result element is unmarshalled
        response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
        // Each replace matches literal text, so the wrapper is removed only when the reply uses
        // exactly this prefix, attribute order and quoting. What remains has to be a single result
        // root element for JAXB.
        response = response
                .replace("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">", "");
        response = response.replace("<soap:Body>", "");
        response = response.replace("<PrenotazioneLineItemAddResponse xmlns=\"http://tempuri.org/\">", "");
        response = response.replace("</PrenotazioneLineItemAddResponse>", "");
        response = response.replace("</soap:Body>", "");
        response = response.replace("</soap:Envelope>", "");
        // The xsi prefix was declared on the removed envelope, so a leftover xsi:nil attribute
        // would have an unbound prefix and make the text fail to parse. Dropping it leaves those
        // elements as plain empty ones.
        response = response.replaceAll("xsi:nil=\"true\"", "");

        try {
            // A new JAXBContext is built on every call. If unmarshalling fails, the stack trace is
            // printed and the method falls through to return null.
            JAXBContext context = JAXBContext.newInstance(PrenotazioneLineItemAddResult.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader reader = new StringReader(response);
            return (PrenotazioneLineItemAddResult) unmarshaller.unmarshal(reader);
        } catch (JAXBException e) {
            e.printStackTrace();
        }

        return null;
    }

    public PrenotazioneFinishResult prenotazioneFinish(PrenotazioneLineItemAddResult prenotazioneLineItemAddResult, String operation) {
        // Ora from the first step is written in Europe/Rome local time with a quoted literal Z
        // after it. For example, an instant at 10:00 UTC in winter is written as 11:00:00Z.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        
        // Returns null without sending anything when there is no first-step result or no
        // operation.
        if (prenotazioneLineItemAddResult == null || operation == null)
            return null;

        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        String xml = null;
        java.util.Date dt = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

        apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        apiRequest.addHeader("Content-Type", "text/xml");
        apiRequest.addHeader("Accept", "*/*");
        apiRequest.addHeader("Connection", "keep-alive");
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        // Posts to the same endpoint as onGetPrenotazioni, with the same text/xml headers.
        apiRequest.setEndPoint(prenotazioniApiURL);

        dt = new Date();
        // Repeats most of the first step's request fields, taken from the values echoed back in
        // its result, but with no Premi block. The caller's operation string is added after the
        // request element.
        xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<s:Envelope xmlns:s=\""
                + "http://schemas.xmlsoap.org/soap/envelope/" + "\">" + "<s:Body>" + "<PrenotazioneFinish xmlns=\""
                + "http://tempuri.org/" + "\"" + " xmlns:i=\""
                + "http://www.w3.org/2001/XMLSchema-instance" + "\">" + "<request>" + "<Id>" + 0 + "</Id>"
                + "<PuntoVendita>" + prenotazioneLineItemAddResult.PuntoVendita + "</PuntoVendita>" + "<NumeroCassa>"
                + prenotazioneLineItemAddResult.NumeroCassa + "</NumeroCassa>" + "<NumeroScontrino>"
                + prenotazioneLineItemAddResult.NumeroScontrino + "</NumeroScontrino>" + "<Ora>"
                + sdf.format(prenotazioneLineItemAddResult.Ora) + "</Ora>" + "<CodiceOperatore>"
                + xmlText(prenotazioneLineItemAddResult.CodiceOperatore) + "</CodiceOperatore>" + "<CodiceTessera>"
                + xmlText(prenotazioneLineItemAddResult.CodiceTessera) + "</CodiceTessera>" + "<Totale>" + 0
                + "</Totale>" + "<NumeroBattute>" + 0 + "</NumeroBattute>" + "<CodiceProvenienza>"
                + 0 + "</CodiceProvenienza>" + "<Fattura>" + false + "</Fattura>" + "<Fidelity>"
                + false + "</Fidelity>" + "<MassMarketing>" + false + "</MassMarketing>" + "<Quadratura>"
                + false + "</Quadratura>" + "<EsenteIVA>" + false + "</EsenteIVA>" + "<Annullato>"
                + false + "</Annullato>" + "<Reso>" + false + "</Reso>" + "<LivelloCertificazione>" + 0
                + "</LivelloCertificazione>" + "<StatoAlimentazione>" + false + "</StatoAlimentazione>"
                + "<TipoDocumento>" + "eSco" + "</TipoDocumento>" + "<ProgressivoScrittura>"
                + 0 + "</ProgressivoScrittura>" + "<FlgScontrinoSelfScanning>" + false + "</FlgScontrinoSelfScanning>"
                + "<TesseraId i:nil=\"true\" />" + "<RequestId>" + xmlText(prenotazioneLineItemAddResult.RequestId) + "</RequestId>"
                + "<PuntoVenditaId i:nil=\"true\" />" + "<FlagScontrinoReso>" + false + "</FlagScontrinoReso>"
                + "<DataScontrinoPerReso>" + "0001-01-01T00:00:00" + "</DataScontrinoPerReso>"
                + "<NumeroCassaReso>" + 0 + "</NumeroCassaReso>" + "<NumeroScontrinoReso>" + 0 + "</NumeroScontrinoReso>"
                + "<IsGoodForQuality>" + false + "</IsGoodForQuality>" + "<IsBloccante>" + false + "</IsBloccante>" + "</request>" + "<operation>"
                + xmlText(operation) + "</operation>" + "</PrenotazioneFinish>" + "</s:Body>" + "</s:Envelope>";

        // As in the first step, the finished envelope is sent as one raw string.
        apiRequest.setRAWBody(xml);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // The reply is unwrapped with the same literal replacements as in onGetPrenotazioni, but
        // for PrenotazioneFinishResponse. The xsi:nil attributes are removed for the same
        // unbound-prefix reason.
        if (response == null) return null;
        MainElvis.logger.info("PrenotazioneFinish response is : " + response);
        response = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
        response = response
                .replace("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">", "");
        response = response.replace("<soap:Body>", "");
        response = response.replace("<PrenotazioneFinishResponse xmlns=\"http://tempuri.org/\">", "");
        response = response.replace("</PrenotazioneFinishResponse>", "");
        response = response.replace("</soap:Body>", "");
        response = response.replace("</soap:Envelope>", "");
        response = response.replaceAll("xsi:nil=\"true\"", "");

        // Stays null when unmarshalling fails. The error is logged through the logger, not thrown
        // to the caller.
        PrenotazioneFinishResult prenotazioneFinishResult = null;

        try {
            JAXBContext context = JAXBContext.newInstance(PrenotazioneFinishResult.class);
            Unmarshaller unmarshaller = context.createUnmarshaller();
            StringReader reader = new StringReader(response);
            prenotazioneFinishResult = (PrenotazioneFinishResult) unmarshaller.unmarshal(reader);
        } catch (JAXBException e) {
            BaseElvis.logger.severe("prenotazioneFinish() ERROR!");
            BaseElvis.logger.logException(e);
        }

        return prenotazioneFinishResult;
    }

    public String onGetImage(String code, String hostDeviceId) {
        // Returns null without sending anything when no code is given. Otherwise it returns the
        // raw reply text as received, without parsing it.
        if (code == null) return null;

        String response = null;

        HttpRequest apiRequest = new HttpRequest();
        setDefaultHeaders(apiRequest);
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseApiURL + DiTechAPIURLs.GET_IMAGE);
        apiRequest.addURLParm("cod", code);
        apiRequest.addURLParm("device", hostDeviceId);

        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }
        return response;
    }

    /**
     * DiTech Fidelity
     * Starts an external session
     */
    public String onStartExtSession(String hostStoreId, String hostScoId, String hostDeviceId, String receiptDate, String fidelityCode) {
        // Sets no headers of its own and returns the raw reply. The store id is added with
        // addToBody, while the receipt number, register, receipt date and card code are sent as
        // URL parameters.
        String response = null;
        HttpRequest apiRequest = new HttpRequest();

        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseApiURL + DiTechAPIURLs.START_EXT_SESSION);
        apiRequest.addToBody("PDV", hostStoreId);
        apiRequest.addURLParm("NUM_SCO", hostScoId);
        apiRequest.addURLParm("NUM_CASSA", hostDeviceId);
        apiRequest.addURLParm("DATA_SCONTRINO", receiptDate);
        apiRequest.addURLParm("TESSERA", fidelityCode);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        return response;
    }

    public DitechMessageNotify onMessagePrinted(String GUID) {
        // Posts the GUID of a printed message and parses the JSON reply. A null or malformed reply
        // gives null, the same way as in onGetCard.
        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        DitechMessageNotify msgAnswer = null;
        setDefaultHeaders(apiRequest);
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseApiURL + DiTechAPIURLs.POST_MESSAGE_NOTIFY);

        apiRequest.addToBody("GUID", GUID);

        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        try {
            msgAnswer = (DitechMessageNotify) BaseElvis.gson.fromJson(response, DitechMessageNotify.class);
        } catch (Exception e) {
            msgAnswer = null;
        }

        return msgAnswer;
    }

    /**
     * DiTech DigitalCoupon
     * Emit Fixed Value Coupon
     */
    public String onEmitFixValueDigitalCoupons(String promoCode, int numOfCoupons, String cardNumber, int storeNum, int termid, int opid, int xnum) {
        // The pattern ends in a literal plus followed by the time zone name of the default zone,
        // so the value ends like .123+CET rather than a numeric offset.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS+z");
        Date date = new Date();

        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        setDefaultHeaders(apiRequest);
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseDCEmitApiURL + DiTechAPIURLs.EMIT_DIGITAL_COUPON_FIX_VALUE);

        // The fields this call does not fill are still added explicitly, as null or false, so
        // every key is present in the body.
        apiRequest.addToBody("ListaCoupons", null);
        apiRequest.addToBody("CodiceTessera", cardNumber);
        // %05d pads the store number with zeros to five digits. For example, 42 becomes 00042,
        // while 123456 stays 123456 because the width is only a minimum.
        apiRequest.addToBody("PuntoVendita", String.format("%05d", storeNum));
        apiRequest.addToBody("NumeroCassa", "" + termid);
        apiRequest.addToBody("NumeroScontrino", "" + xnum);
        apiRequest.addToBody("NumeroCoupons", "" + numOfCoupons);
        apiRequest.addToBody("CodiceOperatore", "" + opid);
        apiRequest.addToBody("Ora", df.format(date));
        apiRequest.addToBody("CodicePromo", promoCode);
        apiRequest.addToBody("RequestId", null);
        apiRequest.addToBody("OperazioneManuale", null);
        apiRequest.addToBody("ForceBurn", false);
        apiRequest.addToBody("CodiceCoupon", null);

        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // The raw reply is returned as is; nothing in this call parses it.
        return response;
    }

    /**
     * DiTech DigitalCoupon
     * Check Fixed Value Coupon
     * 
     * @param couponCode
     * @param cardNumber
     * @param storeId
     * @param receiptNo
     * @param operatorNo
     * @param deviceNo
     */
    public String onCheckFixValueDigitalCoupons(String couponCode, String cardNumber, int storeId, int receiptNo, int operatorNo, int deviceNo) {

        // Builds an XML-RPC style methodCall for dc.couponCheck. The parameters are positional:
        // store, register, operator, receipt number, timestamp, an array holding the card, then a
        // nested array with an empty string and the coupon code. Their order has to stay fixed.
        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        String xml = null;
        // The timestamp uses the default time zone and the compact yyyyMMdd'T'HH:mm:ss form, with
        // no zone or milliseconds.
        DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        apiRequest.addHeader("Content-Type", "application/xml");
        apiRequest.addHeader("Accept", "*/*");
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseDCRedeemApiURL + DiTechAPIURLs.CHECK_DIGITAL_COUPON_FIX_VALUE);

        // The receipt number is the only value typed i4; the store, register and operator numbers
        // are sent as strings.
        xml = "<?xml version=\"1.0\"?>" + "<methodCall>" + "<methodName>dc.couponCheck</methodName>" + "<params>"
                + "<param><value><string>" + String.format("%05d", storeId) + "</string>" + "</value></param>"
                + "<param><value><string>" + deviceNo + "</string></value></param>" + "<param><value><string>"
                + operatorNo + "</string></value></param>" + "<param><value><i4>" + receiptNo + "</i4></value></param>"
                + "<param><value><dateTime.iso8601>" + format.format(new java.util.Date())
                + "</dateTime.iso8601></value></param>" + "<param><value><array><data><value><string>"
                + xmlText(cardNumber) + "</string>" + "</value></data></array></value></param>"
                + "<param><value><array><data><value><array><data><value><string /></value>" + "<value><string>"
                + xmlText(couponCode) + "</string></value></data></array></value></data></array></value></param>"
                + "</params>" + "</methodCall>";

        apiRequest.setRAWBody(xml);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        // Returns the raw reply; processResponse turns it into a DitechDigitalCouponCheckAnswer.
        return response;
    }

    private DitechDigitalCouponCheckAnswer parseXmlResp(String xml, DitechDigitalCouponCheckAnswer dcanswer) {
        Document doc = null;

        // Fills the dcanswer it is given in place and returns it. It returns null instead when the
        // reply is missing or cannot be parsed.
        if (xml == null) {
            MainElvis.logger.severe("Missing response from Ditech Services. Process interrupted!");
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Makes the parser reject any document containing a DOCTYPE. Parsing then throws
            // SAXException, and the method returns null. A parser that lacks this feature throws
            // ParserConfigurationException from setFeature, with the same result.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

        } catch (SAXException | IOException | ParserConfigurationException e) {
            MainElvis.logger.severe("Error parsing xml doc: " + e.getMessage());
            return null;
        }
 
        // The answer fields are read by position, starting from the third <value> node
        NodeList valueNodes = doc.getElementsByTagName("value");
        MainElvis.logger.info("How many valueNodes: " + valueNodes.getLength());
        // getElementsByTagName lists every value element in document order, nested ones included.
        // Indices 0 and 1 are skipped, 2 to 10 fill the fields, and any later nodes are only
        // logged. With fewer nodes, the remaining fields keep whatever values they had.
        for (int i = 2; i < valueNodes.getLength(); i++) {
            Element val = (Element) valueNodes.item(i);
            // getTextContent joins the text of all descendants, so an outer value holds its
            // children's text. Only the platform line separator is removed, for example \n on
            // Linux; any other whitespace at the ends is left for checkEmptyElement to trim.
            String valCleaned = val.getTextContent().replace(System.getProperty("line.separator"), "");
            switch (i) {
                case 2:
                    dcanswer.ReturnCode = checkEmptyElement(valCleaned);
                    break;
                case 3:
                    dcanswer.CouponCode = checkEmptyElement(valCleaned);
                    break;
                case 4:
                    dcanswer.PromoCode = checkEmptyElement(valCleaned);
                    break;
                case 5:
                    dcanswer.PosMessage = checkEmptyElement(valCleaned);
                    break;
                case 6:
                    dcanswer.Valore = checkEmptyElement(valCleaned);
                    break;
                case 7:
                    dcanswer.Percentuale = checkEmptyElement(valCleaned);
                    break;
                case 8:
                    dcanswer.Elemento = checkEmptyElement(valCleaned);
                    break;
                case 9:
                    dcanswer.Passo = checkEmptyElement(valCleaned);
                    break;
                case 10:
                    dcanswer.Punti = checkEmptyElement(valCleaned);
                    break;
            }
            MainElvis.logger.info("loopXML2 " + valCleaned);
        }

        return dcanswer;
    }

    public DitechDigitalCouponBurnAnswer parseXmlRespBurn(String xml) {
        Document doc = null;
        // A new answer object is created here, unlike parseXmlResp, which fills one passed in by
        // its caller.
        DitechDigitalCouponBurnAnswer dcresp = new DitechDigitalCouponBurnAnswer();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (SAXException | IOException | ParserConfigurationException | NullPointerException e) {
            MainElvis.logger.severe("Error parsing xml received: " + e.getMessage());
            return null;
        }

        NodeList valueNodes = doc.getElementsByTagName("value");
        MainElvis.logger.info("How many valueNodes " + valueNodes.getLength());
        // Uses the same positional reading as parseXmlResp, but only indices 2 to 5 are stored;
        // later nodes are only logged.
        for (int i = 2; i < valueNodes.getLength(); i++) {
            Element val = (Element) valueNodes.item(i);
            String valCleaned = val.getTextContent().replace(System.getProperty("line.separator"), "");
            switch (i) {
                case 2:
                    dcresp.ReturnCode = checkEmptyElement(valCleaned);
                    break;
                case 3:
                    dcresp.CouponCode = checkEmptyElement(valCleaned);
                    break;
                case 4:
                    dcresp.PromoCode = checkEmptyElement(valCleaned);
                    break;
                case 5:
                    dcresp.PosMessage = checkEmptyElement(valCleaned);
                    break;
            }
            MainElvis.logger.info("loopXML2 " + valCleaned);
        }
        return dcresp;
    }

    public DitechDigitalCouponCheckAnswer processResponse(String response) {
        // The answer is null whenever parseXmlResp returns null. The raw reply is logged at finest
        // level only after parsing has been tried.
        DitechDigitalCouponCheckAnswer dcanswer = new DitechDigitalCouponCheckAnswer();

        dcanswer = this.parseXmlResp(response, dcanswer);
        MainElvis.logger.finest("Response from Ditech: " + response);
        return dcanswer;
    }

    /**
     * DiTech DigitalCoupon
     * Uncheck Fixed Value Coupon
     * 
     * @param couponCode
     * @param cardNumber
     * @param storeId
     * @param receiptNo
     * @param operatorNo
     * @param deviceNo
     * @param promoCode
     */

    public String onUncheckFixValueDigitalCoupons(String couponCode, String cardNumber, int storeId, int receiptNo, int operatorNo, int deviceNo, String promoCode) {
        // Uses the same positional layout as the check call, except that the inner array carries
        // promoCode where the check call sends an empty string, before the coupon code.
        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        String xml = null;
        DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        apiRequest.addHeader("Content-Type", "application/xml");
        apiRequest.addHeader("Accept", "*/*");
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        // Shares the redeem base URL with the check and burn calls; only the suffix and the
        // methodName differ.
        apiRequest.setEndPoint(baseDCRedeemApiURL + DiTechAPIURLs.UNCHECK_DIGITAL_COUPON_FIX_VALUE);

        xml = "<?xml version=\"1.0\"?>" +
                "<methodCall>" +
                "<methodName>dc.couponUncheck</methodName>" +
                "<params>" +
                "<param><value><string>" + String.format("%05d", storeId) + "</string>" +
                "</value></param>" +
                "<param><value><string>" + deviceNo + "</string></value></param>" +
                "<param><value><string>" + operatorNo + "</string></value></param>" +
                "<param><value><i4>" + receiptNo + "</i4></value></param>" +
                "<param><value><dateTime.iso8601>" + format.format(new Date()) + "</dateTime.iso8601></value></param>" +
                "<param><value><array><data><value><string>" + xmlText(cardNumber) + "</string>" +
                "</value></data></array></value></param>" +
                "<param><value><array><data><value><array><data><value><string>" + xmlText(promoCode) + "</string></value>" +
                "<value><string>" + xmlText(couponCode) + "</string></value></data></array></value></data></array></value></param>"
                +
                "</params>" +
                "</methodCall>";

        // Like the other coupon calls, the raw reply is returned for the caller to read.
        apiRequest.setRAWBody(xml);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        return response;
    }

    public String onBurnFixValueDigitalCoupon(String couponCode, String cardNumber, int storeId, int receiptNo, int operatorNo, int deviceNo) {
        // Builds the same body as the check call under the method name dc.couponBurn. Its reply
        // has the layout that parseXmlRespBurn reads.
        HttpRequest apiRequest = new HttpRequest();
        String response = null;
        String xml = null;
        DateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");

        apiRequest.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        apiRequest.addHeader("Content-Type", "application/xml");
        apiRequest.addHeader("Accept", "*/*");
        apiRequest.setMethod("POST");
        apiRequest.setTimeout(connTimeout);
        apiRequest.setEndPoint(baseDCRedeemApiURL + DiTechAPIURLs.BURN_DIGITAL_COUPON_FIX_VALUE);

        xml = "<?xml version=\"1.0\"?>" + "<methodCall>" + "<methodName>dc.couponBurn</methodName>" + "<params>"
                + "<param><value><string>" + String.format("%05d", storeId) + "</string>" + "</value></param>"
                + "<param><value><string>" + deviceNo + "</string></value></param>" + "<param><value><string>"
                + operatorNo + "</string></value></param>" + "<param><value><i4>" + receiptNo + "</i4></value></param>"
                + "<param><value><dateTime.iso8601>" + format.format(new Date())
                + "</dateTime.iso8601></value></param>" + "<param><value><array><data><value><string>" + xmlText(cardNumber)
                + "</string>" + "</value></data></array></value></param>"
                + "<param><value><array><data><value><array><data><value><string /></value>" + "<value><string>"
                + xmlText(couponCode) + "</string></value></data></array></value></data></array></value></param>" + "</params>"
                + "</methodCall>";

        // Sent and returned like the check call.
        apiRequest.setRAWBody(xml);
        if (viaYB) {
            response = apiRequest.ybExecute();
        } else {
            response = apiRequest.execute();
        }

        return response;
    }

    /************************* PRIVATE PART ******************************************************************************/
    private void setDefaultHeaders(HttpRequest req) {
        // Used by the JSON calls only. The SOAP and XML-RPC calls set their own Content-Type
        // instead, and onStartExtSession sets no headers at all.
        req.addHeader("User-Agent", "ElvisPOS DiTech Fidelity Client");
        req.addHeader("Content-Type", "application/json");
        req.addHeader("Accept", "*/*");
    }

    /**
     * This escapes the five characters XML predefines, so "A&B<1" becomes "A&amp;B&lt;1".
     * String.valueOf turns null into the text "null", so a null field is sent as that word and
     * never as an empty element.
     */
    private static String xmlText(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        // Works one char at a time, so both halves of a surrogate pair fall to the default case
        // and are copied unchanged.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Handles the '-' character inserted by DiTech when a value is empty.
     * 
     * @param val the value from the XML
     * @return null if '-' character is present, the trimmed value otherwise
     */
    private String checkEmptyElement(String val) {
        // The dash test runs on the untrimmed text, so only an exact "-" becomes null. For
        // example, " - " is trimmed and returned as "-", and "  12 " becomes "12".
        if (val.equalsIgnoreCase("-"))
            return null;
        else
            return val.trim();
    }

}
