/*
 * Builds non-fiscal slips that record cash handed over or taken. The first constructor prints a
 * single declared amount. The second prints one line per tender from a count map, with the header
 * and detail text chosen by transaction type. Both follow the same order on a Receipt: clear it,
 * startNF, print the lines, printBottomLines, endNF, then printReceipt. Message text comes from
 * ws.lh.getMsg by numeric id.
 */
package Sam;

import zenvifen.MsgConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import peldeTra.TenderRecord;

public class PrintDeclaration implements MsgConstants {

    /**
     * isPickup picks which message ids are used for the header and the amount label.
     * declaredAmount is appended exactly as passed, without currency formatting.
     */
    public PrintDeclaration (Sam_2 ws, boolean isPickup, String declaredAmount, String cashier,
                             String datetimeDeposit, String praedium) {

        // isPickup: <true> is pick-up, <false> is deposit ;

        Receipt printer = new Receipt();

        printer.cleanReceiptDetails(ws);
        printer.startNF(ws);
        // Print Header
        String header = "";
        if (isPickup)
            header = ws.lh.getMsg(50289, 0);
        else
            header = ws.lh.getMsg(50290, 0);
        printer.printNFSpecial(header, 1, 1, ws);
        // Print Detail of the transaction
        String msgAmount = "";
        if (isPickup)
            msgAmount = ws.lh.getMsg(50291, 0) + declaredAmount;
        else
            msgAmount = ws.lh.getMsg(50292, 0) + declaredAmount;

        printer.printNF(msgAmount, ws);
        String msgCashier = ws.lh.getMsg(50293, 0);
        printer.printNF(msgCashier + cashier, ws);
        String msgDatetime = ws.lh.getMsg(50294, 0);
        printer.printNF(msgDatetime + datetimeDeposit, ws);
        String msgPraedium = ws.lh.getMsg(50295, 0);
        printer.printNF(msgPraedium + praedium, ws);
        printer.printNF(ws.lh.getMsg(50296, 0), ws);
        printer.printNF(" ", ws);
        printer.printNF("__________________________", ws);

        printer.printNF(" ", ws);

        printBottomLines(printer, ws);

        printer.endNF(ws);

        // Two identical calls, so this slip is always printed twice.
        printer.printReceipt(false,true, true, ws);
        printer.printReceipt(false,true, true, ws);

    }

    /**
     * cashCount keys carry the tender id after their last underscore; values are amounts passed to
     * formatCurrency.
     */
    public PrintDeclaration (Sam_2 ws, HashMap<String,Integer> cashCount, String cashier,
                             String datetimeDeposit, String praedium, int transactiontype) {

        Receipt printer = new Receipt();
        String xactDetail = "";
        String header = "";
        boolean atLeastOne = false;
        TenderRecord tenderRec = null;
        boolean cashCounted = false;

        // Types 1, 3 and 14 share their detail text and differ only in the header. Any type not
        // listed uses the fixed Italian literals instead of message ids.
        switch (transactiontype){
            case 1:
                xactDetail = ws.lh.getMsg(51621, 0);
                header = ws.lh.getMsg(51624, 0);
                break;
            case 2:
                xactDetail = ws.lh.getMsg(51622, 0);
                header = ws.lh.getMsg(50290, 0);
                break;
            case 3:
                xactDetail = ws.lh.getMsg(51621, 0);
                header = ws.lh.getMsg(51623, 0);
                break;
            case 4:
                xactDetail = ws.lh.getMsg(51622, 0);
                header = ws.lh.getMsg(50289, 0);
                break;
            case 10:
                xactDetail = ws.lh.getMsg(51866, 0);
                header = ws.lh.getMsg(51867, 0);
                break;
            case 14:
                xactDetail = ws.lh.getMsg(51621, 0);
                header = ws.lh.getMsg(51625, 0);
                break;
            default:
                xactDetail = " prelevato-versato: € ";
                header = "PRELEVATO-VERSATO";
        }

        printer.cleanReceiptDetails(ws);
        printer.startNF(ws);
         // Print Header
        printer.printNFSpecial(header, 1, 1, ws);

        // Print Detail of the transaction
        if (cashCount != null) {
            // A HashMap has no defined iteration order, so the tender lines may come out in any
            // order.
            Iterator it = cashCount.entrySet().iterator();
            while (it.hasNext()) {
                String tender_id = "";
                Map.Entry<String, Integer> ccEntry = (Map.Entry) it.next();
                String tmp_tender_id = ccEntry.getKey();
                // For example, "CC_3" gives "3"; a key with no underscore is used whole.
                String tmp1[] = tmp_tender_id.split("_");
                int elemPos=tmp1.length-1;
                // parse the tender_id
                tender_id = tmp1[elemPos];

                tenderRec = ws.accountability.getTender(ws,tender_id );
                SamMain.logger.info("bl_is_cash: " + tenderRec.bl_is_cash + " tender_id: " + tender_id + " Descr: " + tenderRec.sz_default_descr);
                // Zero amounts print nothing. A cash-type tender with a nonzero amount sets the
                // flag that triggers the second copy.
                if ( ccEntry.getValue() != 0) {
                    if("CASH".equalsIgnoreCase(tenderRec.tender_type)){
                        cashCounted = true;
                    }
                    atLeastOne = true;
                    String currencyValue = ws.formatCurrency.getFormatted(ccEntry.getValue());
                    // Fixed columns: the description is padded or cut to 20 characters, the detail
                    // text to 12 and the value to 9, for 41 in all.
                    String msgAmount = String.format("%-20.20s%12.12s%9.9s", tenderRec.sz_default_descr, xactDetail, currencyValue );
                    printer.printNF(msgAmount, ws);
                }
            }

            // An empty map, or one with only zero amounts, still prints a single zero line.
            if (atLeastOne == false) {
                String currencyValue = ws.formatCurrency.getFormatted(0);
                String msgAmount = String.format("%-20.20s%12.12s%9.9s", "Dichiarato", xactDetail, currencyValue );
                printer.printNF(msgAmount, ws);
            }

        } else {
            // A null map prints a message line in place of the tender list.
            printer.printNF("   " + ws.lh.getMsg(51792, 0), ws);
        }

        // detail foot lines
        printer.printNF(" ", ws);
        printer.printNF(ws.lh.getMsg(50293, 0) + " " + cashier, ws);
        printer.printNF(ws.lh.getMsg(50294, 0) + " " + datetimeDeposit, ws);
        printer.printNF(ws.lh.getMsg(50295, 0) + " " + praedium, ws);
        printer.printNF(" ", ws);
        printer.printNF(ws.lh.getMsg(50296, 0), ws);
        printer.printNF(" ", ws);
        printer.printNF("__________________________", ws);
        printer.printNF(" ", ws);

        printBottomLines(printer, ws);

        printer.endNF(ws);

        printer.printReceipt(false,true, true, ws);
        // second copy only when cash was counted
        if(cashCounted){
            printer.printReceipt(false, true, true, ws);
        }

    }

    /**
     * Example: storeid 12, Pos_id 3, userId "101" and transaction number 57 give "00012-00003-
     * 101-0057", lined up under the caption printed first. A number above 9999 widens its field.
     */
    private void printBottomLines(Receipt printer, Sam_2 ws){

        String bottomLine = String.format("%05d-%05d-%8s-%04d", ws.device_id.storeid, ws.Pos_id, ws.userId, ws.T_Manager.getTransactionNumber());
        printer.printNF(" Neg -Term -Cassiere-Num.", ws);
        printer.printNF(bottomLine, ws);
    }
}
