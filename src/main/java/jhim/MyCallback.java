/*
 * Relays every payment-terminal callback to the active client as a JSON message from JHIM to SAM.
 * Each handler fetches the client from jLock.getActiveClient() and builds the message with
 * client.jsonFactory.Build (or with a JsonMessage for menus and PAN checks), using a category such
 * as EftResp, UPBRequest or UPBConfirm plus an action name. It then calls sendData; when no client
 * is active the event is dropped. Receipt lines are kept in lastBilling and lastUPBBilling so the
 * reprint methods can resend them, and reprintBillingInProgress keeps resent lines from being
 * stored twice. The meal-voucher handlers decode tag-length-value extra data from the raw terminal
 * buffer before replying.
 */
package jhim;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import eft.BillingLine;
import eft.EftCallbackIF;
import eft.PanData;
import eft.UIRequest;

import zenvifen.BaseElvis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import json.JsonMessage;

import jwebsocket.ParmVal;

// implementation of EFT callback
final class MyCallback implements EftCallbackIF {
    /**
     * Reflects the blockingUser flag only while message(String, boolean) is delegating; at every
     * other time it is false, so direct calls to message(String) send openDialog false.
     */
    private boolean openDialog = false;
    private static final int UPB_HEADER_LENGTH = 21;

    @Override
    public void message(String message, boolean blockingUser) {
        // Set before and cleared after the delegated call so the flag reaches exactly that one
        // outgoing Message and does not carry into later ones.
        openDialog = blockingUser;
        message(message);
        openDialog = false;
    }

    @Override
    public void message(String s) {
        // The abort button is offered by default and hidden only when the configured EFT type is
        // eft.EftTerm88, compared case-insensitively.
        boolean showAbortButton = true;
        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            if ("eft.EftTerm88".equalsIgnoreCase(Jhim.jhimCfg.getEftType()))
                showAbortButton = false;
            // Sends the trimmed text with the abort and dialog flags as an EftResp/Message; if no
            // client is active nothing is sent and only an error is logged.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Message", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("text", s.trim()),
                            new ParmVal("abortButton", showAbortButton),
                            new ParmVal("openDialog", openDialog)
                    )
            );
            Jhim.logger.info("Sending Message to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send Message!");
        }
    }
    /**
     * True only while reprintBilling is replaying stored lines through billing, so those lines are
     * sent again without being appended to lastBilling a second time.
     */
    private boolean reprintBillingInProgress = false;
    /**
     * Collects the lines of every billing call that reached a client, across calls, until
     * resetLastBilling swaps in a new empty list; reprintBilling replays it.
     */
    ArrayList<BillingLine> lastBilling         = new ArrayList<>();

    @Override
    public void resetLastBilling() {
        lastBilling = new ArrayList<>(); //Reset the last billing
    }

    /**
     * Replays the recorded lines as a new StartBilling/BillingLine/EndBilling sequence; with an
     * empty list, for example right after resetLastBilling, SAM receives only the start and end
     * markers.
     */
    public void reprintBilling() {
        // Copy the stored lines to an array
        if (lastBilling != null) {
            // billing takes an array, so the list is copied in order; three stored lines give a
            // three-element array filled at indexes 0 to 2.
            int i = 0; BillingLine[] toReprint = new BillingLine[lastBilling.size()];
            for (BillingLine b : lastBilling) {
                toReprint[i++] = b;
            }
            // The flag brackets the billing call so the replayed lines are not recorded again, and
            // recording resumes for the next real receipt.
            reprintBillingInProgress = true;
            billing(toReprint);
            reprintBillingInProgress = false;
        }
    }

    /**
     * Resends the last UPB receipt; UPBBilling stores the same array back in lastUPBBilling, so
     * repeated reprints keep resending it. Nothing happens before the first UPBBilling call.
     */
    public void reprintUPBBilling() {
        if (lastUPBBilling != null)
            UPBBilling(lastUPBBilling);
    }

    @Override
    public void billing(BillingLine[] billLines) {
        String rawJMsg;
        JhimRunner client = jLock.getActiveClient();

        if(client != null) {

            BaseElvis.logger.info("Notify SAM that Billing is ready!");
            // SAM gets a StartBilling marker with no parameters, then one BillingLine per receipt
            // line, then EndBilling, so it can tell where a receipt begins and ends.
            rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "StartBilling", 1,(JsonObjectNodeBuilder) null);
            client.sendData(rawJMsg);

            for (BillingLine b : billLines) {
                BaseElvis.logger.info("Sending billing line: " + b.getText());
                // Each formatting flag is sent as 1 or 0 rather than a boolean; a bold line
                // without a barcode gives bold 1 and barcode 0.
                rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "BillingLine", 1,
                        client.jsonFactory.BuildParms(
                                new ParmVal("text", b.getText()),
                                new ParmVal("bold", b.isBold() ? 1 : 0),
                                new ParmVal("compressed", b.isCompressed() ? 1 : 0),
                                new ParmVal("doubleheight", b.isDoubleHeight() ? 1 : 0),
                                new ParmVal("doublewidth", b.isDoubleWidth() ? 1 : 0),
                                new ParmVal("barcode", b.isBarcode() ? 1 : 0)
                        )
                );
              client.sendData(rawJMsg);
              // Lines are recorded only when a client is active, since this loop runs only in that
              // branch.
              if (!reprintBillingInProgress)    // If true, we are reprinting the old one and don't want to record it again
                lastBilling.add(b);
            }
            rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "EndBilling", 1,(JsonObjectNodeBuilder) null);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send billing!");
        }
    }

    @Override
    public void response(int returnCode,
                         String result,
                         String PAN,
                         String xactType,
                         String authCode,
                         String time,
                         int cardType,
                         String acquirerId,
                         String sTAN,
                         int opNo,
                         int amtPaid) {

        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            // Null strings are sent as empty strings so every field is present in the
            // EftResp/Response message; the int fields are sent as given.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Response", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("Result", result == null ? "" : result),
                            new ParmVal("PAN", PAN == null ? "" : PAN),
                            new ParmVal("XactType", xactType == null ? "" : xactType),
                            new ParmVal("AuthCode", authCode == null ? "" : authCode),
                            new ParmVal("Time", time == null ? "" : time),
                            new ParmVal("CardType", cardType),
                            new ParmVal("AcquirerId", acquirerId == null ? "" : acquirerId),
                            new ParmVal("STAN", sTAN == null ? "" : sTAN),
                            new ParmVal("OpNo", opNo),
                            new ParmVal("AmtPaid", amtPaid)
                    )
            );
            Jhim.logger.info("Sending Response to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send back Response");
        }
    }

    @Override
    public void totalResponse(long amount) {
        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            // The long amount is narrowed to int for the message, so only values within the int
            // range arrive unchanged; 1500 is sent as 1500.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Totals", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("Amount", (int) amount)
                    )
            );
            Jhim.logger.info("Sending Total Response to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send back totalResponse!");
        }
    }

    @Override
    public void statusResponse(String time, int returnCode, String release) {
        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            // The status reply goes out under the action name Refund, with time, return code and
            // release passed as given.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Refund", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("Time", time),
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("Release", release)
                    )
            );
            Jhim.logger.info("Sending Refund Response to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send refund response!");
        }
    }

    @Override
    public void showMenu(UIRequest[] menu) {
        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            Jhim.logger.info("Sending Show Menu Response to SAM...");
            // Unlike most handlers, the menu array is handed to JsonMessage together with the
            // client instead of being built through jsonFactory.
            new JsonMessage("SAM", null, null, null, "EftResp", "Menu", 0, menu, client); // Will send message to client
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send Show Menu response!");
        }
    }

    @Override
    public void checkPAN(byte acquirerID, String PAN, byte[] xdata) {

        // The three values are packed into a PanData for JsonMessage; when no client is active the
        // check is dropped without any log entry.
        PanData d = new PanData();
        d.acquirerID = acquirerID;
        d.PAN = PAN;
        d.xdata = xdata;
        JhimRunner client = jLock.getActiveClient();
        if(client != null) {
            new JsonMessage("SAM", null, null, null, "EftResp", "CheckPAN", 0, d, client); // Will send message to client
        }
    }

    /* UPB Callbacks */
    private String[] lastUPBBilling;

    @Override
    public void UPBBilling(String[] billingLines) {
        String rawJMsg;
        JhimRunner client = jLock.getActiveClient();
        // Stored before the client check, so reprintUPBBilling can resend the receipt even when
        // this first send found no client.
        lastUPBBilling = billingLines;
        if(client != null) {
            // Same start, one message per line, end sequence as billing, but under the UPBConfirm
            // category and with plain text lines only.
            rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", "StartBilling", 1,(JsonObjectNodeBuilder) null);
            Jhim.logger.info("Sending UPB Billing to SAM...");
            client.sendData(rawJMsg);
            for (String line : billingLines) {
                Jhim.logger.info("Sending UPB Billing line to SAM: " + line);
                rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", "BillingLine", 1,
                        client.jsonFactory.BuildParms(new ParmVal("text", line))
                );
                client.sendData(rawJMsg);
            }

            rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBConfirm", "EndBilling", 1,(JsonObjectNodeBuilder) null);
            Jhim.logger.info("Sending UPB Billing completed to SAM!");
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBbilling!");
        }
    }

    //
    // Extra data length is in bytes 46-47, the extra data starts at byte 48.
    // 1F 81 06 is Voucher Amount
    // 1F 81 1B is Voucher Expiration Date
    // 1F 81 20 is Voucher Issuer data

    @Override
    public void UPBresponsePMV(int returnCode, String operationID, byte[] data) {

        // The reply is sent in all cases, with the voucher fields left at these defaults when the
        // extra data is absent, short or lacks a tag.
        JhimRunner client = jLock.getActiveClient();
        String szAmount = "0", szExpiryDate = "", szIssuerData = "", szErrorMsg = "";
        int xDataLen = 0, amountLen = 0, expiryDateLen = 0, issuerLen = 0;

        // Extra data is parsed only for a return code other than 1 with at least 48 bytes, enough
        // to hold the length field at bytes 46-47; return code 1 with at least 90 bytes yields the
        // error text in bytes 50-89. Any other combination, such as code 1 with 60 bytes, sends
        // the defaults only.
        if(returnCode != 1 && data.length >= 48) {
            // The two length bytes go into the low half of a zeroed four-byte buffer so they read
            // as an unsigned 16-bit value: bytes 0x01 and 0x2C give 0x0000012C, that is 300.
            ByteBuffer wrapped = ByteBuffer.allocate(Integer.SIZE/8);
            wrapped.put(0, (byte) 0);
            wrapped.put(1, (byte) 0);
            wrapped.put(2, data[46]);
            wrapped.put(3, data[47]);

            xDataLen = bigEndianfromArray(wrapped.array());
            BaseElvis.logger.info("extra data len received = " + xDataLen + " (0x"+data[46]+") + (" + data[47] +")");
            // The scan stops at the declared end of the extra data or the array end, whichever
            // comes first; a declared 300 bytes in a 200-byte buffer gives limit 200.
            int loopLimit = Math.min(48 + xDataLen, data.length);
            // Walks one byte at a time past unknown bytes. Tag bytes are compared as signed Java
            // bytes, so -127 matches 0x81. After a match i jumps to the last value byte and the
            // loop increment lands on the next tag: a tag at 48 with length 5 has its value at
            // 52-56, i becomes 56, then 57.
            for(int i = 48; i < loopLimit && i + 2 < loopLimit; i++) {
                if(isTag(data, i, loopLimit, -127, 0x06))  {
                    // isTag has already checked that the length is non-negative and that the value
                    // ends before loopLimit, so this read stays inside the array; the bytes are
                    // decoded with the platform default charset.
                    amountLen = data[i + 3];
                    szAmount = new String(data, (i + 4), amountLen);
                    BaseElvis.logger.info("Paper Voucher Value is " + szAmount);
                    i = i + amountLen + 3;
                }
                if(isTag(data, i, loopLimit, -127, 0x1B))  {
                    expiryDateLen = data[i + 3];
                    szExpiryDate = new String(data, (i + 4), expiryDateLen);
                    BaseElvis.logger.info("Paper Voucher Expiration date is " + szExpiryDate);
                    i = i + expiryDateLen + 3;
                }
                if(isTag(data, i, loopLimit, -127, 0x20))  {
                    issuerLen = data[i + 3];
                    szIssuerData = new String(data, (i + 4), issuerLen);
                    BaseElvis.logger.info("Paper Voucher Issuer data are " + szIssuerData);
                    i = i + issuerLen + 3;
                }
            }
            BaseElvis.logger.info("---- End processing extra data info.");
        } else if(returnCode == 1 && data.length >= 90) {
            // The 40-byte error text at offset 50 is trimmed of surrounding padding before it is
            // logged and sent.
            szErrorMsg = new String(data,50,40);
            szErrorMsg = szErrorMsg.trim();
            BaseElvis.logger.warning("PAPER Meal Voucher. Received error from Winepts: "+szErrorMsg);
        }
        if(client != null) {
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", "ResponsePMV", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("OperationID", operationID),
                            new ParmVal("ErrorMsg", szErrorMsg),
                            new ParmVal("VoucherAmount", szAmount),
                            new ParmVal("VoucherIssuer", szIssuerData),
                            new ParmVal("VoucherExpiry", szExpiryDate)
                    )
            );

            BaseElvis.logger.info("Sending PAPER Meal Voucher Response to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse for PAPER Meal Voucher!");
        }
    }

    //
    // Extra data tags:
    // 1F 81 06 is Amount Paid
    // 1F 81 20 is Voucher Issuer data
    // 1F 84 01 is a carnet, containing:
    //      1F 81 40 voucher qty
    //      1F 81 41 amount of this carnet
    //      1F 81 42 expiry date
    // 1F 83 47 is the immediate confirm flag: 1 for confirm

    @Override
    public void UPBresponseEMV(int returnCode, String operationID, byte[] data) {

        JhimRunner client = jLock.getActiveClient();
        List<UPBCarnet> usedVoucher = new ArrayList<UPBCarnet>();
        // Immediate confirmation starts true and only a 1F 83 47 tag whose value byte is not 1
        // turns it false; tagForConfirmPresent records whether that tag was seen.
        boolean immediateConfirm = true, tagForConfirmPresent = false;
        String szAmountPaid = "", szIssuerData = "", szErrorMsg = "";
        int xDataLen = 0, amountLen = 0, issuerLen = 0, carnetLen = 0, tagLen = 0;

        // Same header rules as UPBresponsePMV: extra data needs a return code other than 1 and 48
        // bytes, the error text needs code 1 and 90 bytes.
        if(returnCode != 1 && data.length >= 48) {
            ByteBuffer wrapped = ByteBuffer.allocate(Integer.SIZE/8);
            wrapped.put(0, (byte) 0);
            wrapped.put(1, (byte) 0);
            wrapped.put(2, data[46]);
            wrapped.put(3, data[47]);

            xDataLen = bigEndianfromArray(wrapped.array());
            BaseElvis.logger.info("extra data len received = " + xDataLen + " (0x"+data[46]+") + (" + data[47] +")");

            int loopLimit = Math.min(48 + xDataLen, data.length);
            for(int i = 48; i < loopLimit && i + 2 < loopLimit; i++) {
                if(isTag(data, i, loopLimit, -127, 0x06)) {
                    amountLen = data[i + 3];
                    szAmountPaid = new String(data, (i + 4), amountLen);
                    BaseElvis.logger.info("electronic Voucher Value is " + szAmountPaid);
                    i = i + amountLen + 3;
                }
                if(isTag(data, i, loopLimit, -127, 0x20))  {
                    issuerLen = data[i + 3];
                    szIssuerData = new String(data, (i + 4), issuerLen);
                    BaseElvis.logger.info("Electronic Voucher Issuer data are " + szIssuerData);
                    i = i + issuerLen + 3;
                }
                // A carnet is a container tag whose value holds its own quantity, amount and
                // expiry tags, scanned by the inner loop with the same byte-stepping rule but
                // bounded by the carnet's end.
                if(isTag(data, i, loopLimit, -124, 0x01))  {
                    String voucherExp = null, voucherAmt = null, voucherQty = null;
                    carnetLen = data[i + 3];
                    BaseElvis.logger.info("Carnet len " + carnetLen);
                    // isTag already ensured i + 4 + carnetLen does not exceed loopLimit, so the
                    // inner scan cannot leave the outer extra data; a carnet at 60 with length 20
                    // is scanned from 64 up to 83.
                    int innerLoopLim = i + 4 + carnetLen;
                    for(int j = i + 4; j < innerLoopLim; j++) {
                        if(isTag(data, j, innerLoopLim, -127, 0x40))  {
                            tagLen = data[j + 3];
                            voucherQty = new String(data, (j + 4), tagLen);
                            BaseElvis.logger.info("Carnet voucher qty " + voucherQty);
                            j = j + tagLen + 3;
                        }
                        if(isTag(data, j, innerLoopLim, -127, 0x41))  {
                            tagLen = data[j + 3];
                            voucherAmt = new String(data, (j + 4), tagLen);
                            BaseElvis.logger.info("Carnet amount " + voucherAmt);
                            j = j + tagLen + 3;
                        }
                        if(isTag(data, j, innerLoopLim, -127, 0x42))  {
                            tagLen = data[j + 3];
                            voucherExp = new String(data, (j + 4), tagLen);
                            BaseElvis.logger.info("Carnet exp " + voucherExp);
                            j = j + tagLen + 3;
                        }
                    }
                    // A carnet is kept only when both quantity and amount were found; its expiry
                    // may stay null.
                    if(voucherQty != null && voucherAmt != null) {
                        UPBCarnet tmp = new UPBCarnet();
                        tmp.amount = voucherAmt;
                        tmp.quantity = voucherQty;
                        tmp.expDate = voucherExp;
                        usedVoucher.add(tmp);
                        BaseElvis.logger.info("Carnet added voucher  " + usedVoucher.size() );

                    }
                    // Moves i to the carnet's last byte so the outer loop resumes after the whole
                    // container instead of rereading its nested tags.
                    i = i + carnetLen + 3;
                }
                // isTag accepts a zero length, so the extra bound check makes sure the value byte
                // at i + 4 exists before it is read. i is not advanced here, so the scan continues
                // byte by byte through this tag.
                if(isTag(data, i, loopLimit, -125, 0x47) && i + 4 < loopLimit)  {
                    if (data[i + 4] == 1) {
                        immediateConfirm = true;
                    } else {
                        immediateConfirm = false;
                    }
                    tagForConfirmPresent = true;
                    BaseElvis.logger.info("Immediate Confirm? " + immediateConfirm  );
                }

            }
        } else if(returnCode == 1 && data.length >= 90) {
            szErrorMsg = new String(data,50,40);
            szErrorMsg = szErrorMsg.trim();
            BaseElvis.logger.warning("ELECTRONIC Meal Voucher. Received error from Winepts: "+szErrorMsg);
        }
        if(!tagForConfirmPresent) {
            immediateConfirm = true; //as default if the tag with C is not present
        }
        if(client != null) {

            JsonArrayNodeBuilder array = null;
            // Carnets are copied into an array for BuildParmsArray; with none found, array stays
            // null and the message below leaves out the Carnet parameter entirely instead of
            // sending an empty list.
            if(usedVoucher.size() != 0) {
                UPBCarnet[] o = new UPBCarnet[usedVoucher.size()];
                int i = 0;
                for(UPBCarnet u : usedVoucher) {
                    o[i] = new UPBCarnet();
                    o[i].amount = u.amount;
                    o[i].quantity = u.quantity;
                    o[i].expDate = u.expDate;
                    BaseElvis.logger.info("oo amount " +  o[i].amount + " qty " +  o[i].quantity + " expDt " +  o[i].expDate);
                    i++;
                }
                BaseElvis.logger.info("oo length " +  o.length);
                array = client.jsonFactory.BuildParmsArray(o, BaseElvis.logger);
            }

            String rawJMsg;
            if(array != null) {
                rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", "ResponseEMV", 1,
                        client.jsonFactory.BuildParms(
                                new ParmVal("ReturnCode", returnCode),
                                new ParmVal("OperationID", operationID),
                                new ParmVal("ErrorMsg", szErrorMsg),
                                new ParmVal("AmountPaid", szAmountPaid),
                                new ParmVal("VoucherIssuer", szIssuerData),
                                new ParmVal("Carnet", array),
                                new ParmVal("ImmediateConfirm", immediateConfirm)
                        )
                );
            } else {
                rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", "ResponseEMV", 1,
                        client.jsonFactory.BuildParms(
                                new ParmVal("ReturnCode", returnCode),
                                new ParmVal("OperationID", operationID),
                                new ParmVal("ErrorMsg", szErrorMsg),
                                new ParmVal("AmountPaid", szAmountPaid),
                                new ParmVal("VoucherIssuer", szIssuerData),
                                new ParmVal("ImmediateConfirm", immediateConfirm)
                        )
                );
            }
            BaseElvis.logger.info("Sending ELECTRONIC Meal Voucher Response to SAM: " + rawJMsg);
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse for ELECTRONIC Meal Voucher!");
        }

    }

    @Override
    public void UPBresponse(int returnCode, String result, String operationID) {
        JhimRunner client = jLock.getActiveClient();
        BaseElvis.logger.info("Sending UPBresponse("+returnCode+","+result+","+operationID+") to SAM");
        if(client != null) {
            // A null result becomes an empty string, while OperationID is passed as given.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "UPBRequest", "Response", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("Result", result == null ? "" : result),
                            new ParmVal("OperationID", operationID)
                    )
            );
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send UPBresponse!");
        }
    }

    @Override
    public void OnlineItemConfirmResponse(int returnCode, String result) {
        JhimRunner client = jLock.getActiveClient();
        BaseElvis.logger.info("Sending OnlineItemConfirmResponse("+returnCode+","+result+") to SAM");
        if(client != null) {
            // Uses the OnlineItemConfirm category with the same Response action name as the other
            // replies.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "OnlineItemConfirm", "Response", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("Result", result == null ? "" : result)
                    )
            );
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send OnlineItemConfirmResponse!");
        }
    }

    @Override
    public void paymentResponse(int returnCode,
                                String PAN,
                                String xactType,
                                String authCode,
                                String time,
                                String result,
                                int cardType,
                                String acquirerId,
                                String sTAN,
                                int opNo,
                                int amtPaid) {


        JhimRunner client = jLock.getActiveClient();
        BaseElvis.logger.info("Sending paymentResponse("+returnCode+","+result+") to SAM!");
        if(client != null) {
            // Shares the EftResp/Response message with response() but carries only return code,
            // result, card type, time, acquirer and amount paid; the PAN, transaction type,
            // authorisation code, STAN and operation number arguments are accepted but not sent.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "Response", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("ReturnCode", returnCode),
                            new ParmVal("Result", result == null ? "" : result),
                            new ParmVal("CardType", cardType),
                            new ParmVal("Time", time == null ? "" : time),
                            new ParmVal("AcquirerId", acquirerId == null ? "" : acquirerId),
                            new ParmVal("AmtPaid", amtPaid)
                    )
            );
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send payment response!");
        }
    }

    /**
     * Reads the first four bytes as a big-endian int; callers pass a four-byte buffer whose top
     * two bytes are zero, so the result ranges from 0 to 65535.
     */
    private int bigEndianfromArray(byte[] bArray) {
        ByteBuffer bb = ByteBuffer.wrap(bArray);
        bb.order(ByteOrder.BIG_ENDIAN);
        return bb.getInt();
    }

    // Tag 1F b1 b2 at pos, with its length byte and value lying entirely before limit
    private static boolean isTag(byte[] data, int pos, int limit, int b1, int b2) {
        // Fails when the length byte at pos + 3 would be at or past limit, or when any of the
        // three tag bytes differs; b1 and b2 are compared against signed bytes.
        if (pos + 3 >= limit || data[pos] != 0x1F || data[pos + 1] != b1 || data[pos + 2] != b2)
            return false;
        int len = data[pos + 3];
        // A length byte of 0x80 or above reads negative and is rejected, so values are limited to
        // 127 bytes; with pos 48, length 5 and limit 57, the value ends exactly at 57 and is
        // accepted.
        return len >= 0 && pos + 4 + len <= limit;
    }

    @Override
    public void gccDiscountApplied(String discountAmt) {
        JhimRunner client = jLock.getActiveClient();
        BaseElvis.logger.info("Sending gccDiscountApplied("+ discountAmt +") to SAM!");
        if(client != null) {
            // The discount amount is forwarded as the given string under the GCCDiscount action.
            String rawJMsg = client.jsonFactory.Build("JHIM", "SAM", "NONE", "EftResp", "GCCDiscount", 1,
                    client.jsonFactory.BuildParms(
                            new ParmVal("Amount", discountAmt)
                    )
            );
            client.sendData(rawJMsg);
        } else {
            BaseElvis.logger.severe("ERROR! Client has been RESET to NULL. Impossible to send gccDiscountApplied response!");
        }
    }
}
