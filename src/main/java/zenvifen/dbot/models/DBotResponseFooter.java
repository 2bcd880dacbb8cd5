/*
 * Closing block of a process reply: payments, promotion totals, a finalize flag, the order id and
 * an outcome.
 */
package zenvifen.dbot.models;

import java.util.ArrayList;

public class DBotResponseFooter {
    public String cod_lotteria;
    public ArrayList<DBotPayments> pagamenti;
    public DBotInfoPromo info_promo;
    public boolean finalize;
    public String ecomm_order_id;
    public DBotApiResponse apiResponse;
}
