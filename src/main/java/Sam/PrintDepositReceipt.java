/*
 * Prints a non-fiscal slip that lists the denominations and quantities of the most recent cash
 * count, holding the shared lock while it runs. It has SendYB.execute rebuild two scratch tables
 * and then reads the newest count back as text, which it splits into denomination and quantity
 * pairs.
 */
package Sam;

import zenvifen.SendYB;

public class PrintDepositReceipt {
    PrintDepositReceipt(Sam_2 ws)
    {
        // GetLock must return 1. Otherwise it returns before the try, so release is called only
        // when the lock was taken.
        if (Lock.GetLock(ws) != 1) {
            SamMain.logger.warning("GetLock failed! PrintDepositReceipt method NOT executed");
            return;
        }

        try {
            Receipt printer = new Receipt();
            printer.startNF(ws);
            try {
                printer.printNF("****  CASH DEPOSITED ****", ws);
                printer.printNF("  Denomination   Quantity", ws);
                // Get the value of Denomination and Quantity
                String Cmd ="DO $$ BEGIN DROP TABLE IF EXISTS cashmng.tmp_cm_table; DROP TABLE IF EXISTS cashmng.tmp_cm_table1; " +
                        "CREATE TABLE cashmng.tmp_cm_table as select dt_time_stamp, sz_cash_count from cashmng.rdb_log_cmng where sz_action = 'CMD_CM_D_CASH_COUNT'; " +
                        "CREATE TABLE cashmng.tmp_cm_table1 as select sz_cash_count from cashmng.tmp_cm_table " +
                        "where dt_time_stamp = ( select MAX(dt_time_stamp) from cashmng.tmp_cm_table ); END; $$ LANGUAGE plpgsql;";
                String line=null;
                // The DO block must run before the select below: it copies every cash-count log
                // row into one table, then keeps only the count with the latest timestamp in the
                // second.
                line= SendYB.execute(1001, Cmd, ws);

                SamMain.logger.info("Executing " + Cmd);
                SamMain.logger.info("I got " + line);

                Cmd ="select * from cashmng.tmp_cm_table1 ";
                line= SendYB.execute(1001, Cmd, ws);
                SamMain.logger.info("Cash Count is " + line);
                // Only the text between the first and second "=" is used, split on commas into
                // "denom:qty" pairs. For example, "x=5:2,10:1,1:4" yields three pairs. A null
                // result or one with no "=" prints no lines.
                String[] szTmp = (line == null) ? new String[0] : line.split("=");
                String[] szDeposit = (szTmp.length > 1) ? szTmp[1].split(",") : new String[0];
                for (int e=0; e<szDeposit.length; e++){
                    String szDenom;
                    String szQty;
                    String[] szDenomQty = szDeposit[e].split(":");
                    SamMain.logger.info(" cc trace 2 " + szDenomQty[0] + " " + szDenomQty[1]);
                    if (szDenomQty[0] == null)
                        continue;
                    SamMain.logger.info(" Sono 3");
                    // Only denominations from 5 to 500 inclusive are printed, so the pair 1:4 in
                    // that example is skipped.
                    if (Integer.parseInt(szDenomQty[0].trim()) >= 5 && Integer.parseInt(szDenomQty[0].trim()) <= 500 ) {
                        szDenom = String.format("%15s", szDenomQty[0]);
                        szQty = String.format("%3s", szDenomQty[1]);
                        SamMain.logger.info(" Sono 4");
                        printer.printNF(szDenom+"   "+szQty, ws);
                    }
                }
            } finally {
                // endNF runs even if parsing throws, for example on a denomination that is not a
                // number.
                printer.endNF(ws);
            }
        } finally {
            Lock.release(this.getClass().getCanonicalName(), ws);
        }
    }
}
