/*
 * Loads the paid-in/paid-out accounts for the current company, logo and store, lists them in a GUI
 * search, and turns the operator's choice into a sale line. execute must run before the other
 * methods because it fills paidInOuts and remembers the transaction type. sellItem later applies
 * that type to the transaction manager. sellItem also records the chosen position, which
 * getMiscAccount and getMiscId then read. The list rows and the closing of the amount input go to
 * the GUI as SEARCH_UPDATE and GET_INPUT_CLOSE messages through ws.jsonFactory.
 */
package peldeTra;

import Sam.Payment;
import Sam.Plu;
import Sam.Sam_2;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;
import zenvifen.MsgConstants;
import zenvifen.SendYB;

import java.rmi.RemoteException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class PaidInOut implements MsgConstants {

    private Sam_2 ws;
    private ArrayList<ParmVal> parmArray = new ArrayList<>();

    /**
     * Null until execute parses a query result that passes the check; sellItem and the getters
     * index into it without bounds checks.
     */
    private PaidInOutRecord[] paidInOuts;

    /**
     * Set by execute and handed to the transaction manager by sellItem.
     */
    private int xact_type = 0;
    /**
     * Position of the record last chosen through sellItem; it starts at 0, so the getters read the
     * first record before any choice.
     */
    private int paidInOutIndex = 0;
    
    
    public PaidInOut(Sam_2 ws) {
        this.ws = ws;
        parmArray.clear();
    }

    public void execute(int x_type, String toSearch) {
        // Any x_type other than 12 or 13 keeps the default of 1; for example execute(13, ...)
        // builds a filter on n0_record_type = 2.
        int acc_type = 1;
        xact_type = x_type;
        if (xact_type == 12) acc_type = 1;  //payment
        if (xact_type == 13) acc_type = 2;  //receipt

        StringBuilder query = new StringBuilder("SELECT * FROM system.paid_in_out_acc where n0_record_type = ");
        // A row matches when its store equals the current store or its store is NULL, with both
        // sides of the equality coalesced to 0.
        query.append(acc_type).append(" AND n0_company_id = ").append(ws.Company_id).append(" AND n0_logo_id = ")
                .append(ws.Logo_id).append(" AND (COALESCE(n0_store_id, 0) = COALESCE(").append(ws.Store_id).append(", 0)");
        query.append("  OR n0_store_id is NULL) ORDER BY n0_store_id");

        String szQuery = query.toString();

        MainElvis.logger.info("EXECUTING: " + szQuery);
        String q_result = SendYB.execute(1003, szQuery, ws);
        MainElvis.logger.info("RESULT " + q_result);

        // When the result check fails, the operator sees a dialog and paidInOuts keeps whatever it
        // held before.
        if (!BaseElvis.isQueryResultOk(q_result)) {
            MainElvis.logger.warning("No paid IN OUT Accounts defined!");
            ws.dialogMsg("Paid IN/OUT", "Manca definizione conti", "stop.png");
            return;
        }
        //load json info
        paidInOuts = BaseElvis.gson.fromJson(q_result, PaidInOutRecord[].class);
        if (paidInOuts == null) {
            ws.errorManager.exec("SAM", "0009", ws);
            return;
        }

        //call search
        ws.gS.prompt(2, 0, "paidinout", "SELECT", ws.lh.getMsg(51612, 0), ws.lh.getMsg(51613,0),
                "ADD_RECORD_PAIDINOUT", "PAIDINOUTDETAIL", true, false, null, ws);

        //set header
        parmArray.clear();
        // Row index 0 is the column header and the account rows below start at 1, so GUI row n
        // shows paidInOuts[n - 1].
        parmArray.add(new ParmVal("index", 0));
        parmArray.add(new ParmVal("Title", ws.lh.getMsg(51614,0)));
        parmArray.add(new ParmVal("Label", "Id"));
        parmArray.add(new ParmVal("label1", "|"));
        parmArray.add(new ParmVal("data1", ws.lh.getMsg(51615,0)));
        parmArray.add(new ParmVal("label2", "|"));
        parmArray.add(new ParmVal("data2", ws.lh.getMsg(50267,0)));
        parmArray.add(new ParmVal("label3", "EMPTY|"));
        parmArray.add(new ParmVal("data3", "0"));
        parmArray.add(new ParmVal("label4", "EMPTY"));
        parmArray.add(new ParmVal("data4", "0"));
        parmArray.add(new ParmVal("label5", "EMPTY"));
        parmArray.add(new ParmVal("data5", "0"));

        JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(parmArray.toArray(new ParmVal[parmArray.size()]));
        ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

        //send lines to gui
        int x = 0;
        for (x = 0; x < paidInOuts.length; x++) {

            // Each row shows the account code and description; the last three columns get EMPTY
            // labels and zero data, as in the header.
            parm = ws.jsonFactory.BuildParms(
                    new ParmVal("index", (x + 1)),
                    new ParmVal("label1", "|"),
                    new ParmVal("data1", paidInOuts[x].sz_account),
                    new ParmVal("label2", "|"),
                    new ParmVal("data2", paidInOuts[x].sz_descr),
                    new ParmVal("label3", "EMPTY"),
                    new ParmVal("data3", "0"),
                    new ParmVal("label4", "EMPTY"),
                    new ParmVal("data4", "0"),
                    new ParmVal("label5", "EMPTY"),
                    new ParmVal("data5", "0")
            );
            ws.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, ws);

        }

    }

    /**
     * Returns the account of the record chosen last in sellItem and requires execute to have
     * loaded paidInOuts.
     */
    public String getMiscAccount() {
        return paidInOuts[paidInOutIndex].sz_account;
    }

    public int getMiscId() {
        return paidInOuts[paidInOutIndex].n0_id;
    }

    /**
     * index is used directly as a position in paidInOuts, and inside this method ws means the
     * parameter, not the field.
     */
    public void sellItem(int index, Sam_2 ws) {
        //send the selected item line from paidINOUT account
        int voucher_value = -1;
        String Title = paidInOuts[index].sz_default_item_descr;
        paidInOutIndex = index;

        // special manage for gift vouchers
        if ("654321".equalsIgnoreCase(paidInOuts[index].sz_default_item_code)) {
            Payment payment = new Payment();
            try {
                voucher_value = payment.handleReturnVoucher(0, " ", true, ws);
            } catch (RemoteException e) {
                voucher_value = -1;
                return;
            }
            ws.T_Manager.set_xact_type(xact_type);
            MainElvis.logger.info("Setting xact_type:" + xact_type);
            return;
        }

        Payment pay = new Payment();

        int price = pay.promptForAmount(Title, ws.lh.getMsg(51616, 0), ws);
        //prompt for amount    
        ws.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, ws);

        // -1 from promptForAmount means no amount was given; returning here sells nothing and
        // leaves the transaction type unchanged.
        if (price == -1) {
            return;
        }

        ws.T_Manager.set_xact_type(xact_type);

        // The line is one unit at the entered price with no discount. Department and VAT
        // percentage are passed as strings, with the percentage looked up by the record's VAT id,
        // while vatcode keeps the numeric id.
        Plu plu = new Plu();
        plu.code = paidInOuts[index].sz_default_item_code;
        plu.descr = paidInOuts[index].sz_default_item_descr;
        plu.price = price;
        plu.qty = 1;
        plu.discount = 0;
        plu.dept = paidInOuts[index].n0_dept_id + "";
        plu.vat = ws.T_Manager.getVatPerc(paidInOuts[index].n0_vat_id) + "";
        plu.discountable = false;
        plu.origprice = "0";
        plu.vatcode = paidInOuts[index].n0_vat_id;
        plu.ticket_payable = false;
        plu.bl_celiac = false;
        plu.exclude_bolloni = true;//do not compute stamp
        plu.notFound = 1;
        plu.itemType = 0;
        ws.sellItem.sendItemToGui(plu, plu.qty, false, true, false, ws);
    }

}
