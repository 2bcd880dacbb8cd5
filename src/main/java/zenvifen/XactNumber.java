/*
 * Hands out per-device transaction numbers and tracks fiscal receipt numbers kept in
 * system.devices, running every SQL statement through SendYB.execute with a numeric code.
 * getXactNum reads the current transaction number, and setXactNum stores its successor. The
 * successor wraps to 1 past n0MaxXactNum when that limit is positive, so each call returns the
 * value read and leaves the next one in the row. resetXactNum puts every device of a store back to
 * 1. The fiscal methods write a successor under two codes, read under two codes, return the larger
 * result, and decide the yearly restart from dt_updated_when.
 */
package zenvifen;

import java.util.Calendar;

import jwebsocket.ParmVal;

public class XactNumber {
    /**
     * Static, so every instance shares it; getXactNum sets it true before its query and false on
     * both return paths after it.
     */
    public static boolean bInside = false;
    private boolean reset_xact_num_daily = false;
    /**
     * Upper bound for transaction numbers; at 0 or below, setXactNum never wraps.
     */
    private int n0MaxXactNum = 0;
    public XactNumber(){
       n0MaxXactNum = 0;
    }
    public XactNumber(int n0MaxXactNum, boolean reset_xact_num_daily) {
        this.n0MaxXactNum = n0MaxXactNum;
        this.reset_xact_num_daily = reset_xact_num_daily;
    }

    /**
     * Returns -1 when ws, its device_id or a positive device id is missing, or when the read
     * fails; otherwise it returns the number read and stores its successor. With daily reset on, a
     * row last updated on an earlier day reads as 1, so the first call of the day returns 1 and
     * stores 2.
     */
    public int getXactNum(BaseElvis ws) {
        int myval;
        String query, localval = null;
        if(ws == null){
            MainElvis.logger.severe("ERROR!! WS is null");
            return -1;
        }
        if(ws.device_id == null){
            MainElvis.logger.severe("No device initialized yet!");
            return -1;
        }
        if(ws.device_id.deviceid <= 0){
            MainElvis.logger.warning("Device ID is not defined");
            return -1;
        }
        bInside = true;
        if(reset_xact_num_daily) {
            query = "SELECT CASE WHEN date_trunc('day', dt_updated_when) = date_trunc('day', now()) " +
                    "THEN n0_xact_number " +
                    "ELSE 1 END FROM system.devices WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;
        } else {
            query = "SELECT n0_xact_number FROM system.devices WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;
        }

        MainElvis.logger.fine("EXECUTING: " + query);
        localval = SendYB.execute(1002, query, ws);
        MainElvis.logger.fine("XNUM localval IS " + localval);

        if (BaseElvis.isQueryResultOk(localval)) {
            myval = Integer.parseInt(localval);
            // The update runs before the return, so the row already holds the next number when the
            // caller receives this one.
            setXactNum(myval, ws);
        } else {
            MainElvis.logger.severe("ERROR missing XACT number in local DB!!!!!");
            bInside = false;
            return -1;
        }
        bInside = false;
        return  myval;
    }

    /**
     * Writes currval + 1 and stamps dt_updated_when, which both the daily reset in getXactNum and
     * the year check in getFiscalReceiptNum compare against.
     */
    private void setXactNum(int currval, BaseElvis ws ) {
        int newXactNum;
        String queryLocal = "";
        if(ws==null){
            MainElvis.logger.severe("ERROR!! WS is null");
            return;
        }
        if(ws.device_id == null){
            MainElvis.logger.severe("No device initialized yet!");
            return;
        }
        if(ws.device_id.deviceid <= 0){
            MainElvis.logger.warning("Device ID is not defined");
            return;
        }

        newXactNum = (currval + 1);
        
        // Example: with n0MaxXactNum 9999 and currval 9999, 10000 exceeds the limit and 1 is
        // stored; with the limit at 0 the number keeps growing.
        if(n0MaxXactNum > 0  &&  newXactNum > n0MaxXactNum) {
            MainElvis.logger.info("newXactNum " + newXactNum + " > n0MaxXactNum " + n0MaxXactNum + " RESET TO 1");
            newXactNum = 1;
        }


        queryLocal = "UPDATE system.devices SET n0_xact_number = " + newXactNum + ","
                + " dt_updated_when = now()"
                + " WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;
        MainElvis.logger.info("EXECUTING: " + queryLocal);
        String q_result = SendYB.execute(1001, queryLocal, ws);
        MainElvis.logger.info("LOCAL RESULT:" + q_result + "<end>");

        // Only device type 28 is sent this message, and it carries currval, the number just handed
        // out, not the stored successor.
        if ((ws.getDeviceType() == 28)) {
            ws.jsonFactory.sendJson("GUI", "SET_XACT_NUMBER",
                                    ws.jsonFactory.BuildParms(new ParmVal("xactNum", currval)),
                                    null, null, 0, ws);
        }
    }

    /**
     * Sets n0_xact_number to 1 for all devices of the store without touching dt_updated_when, and,
     * unlike the other methods, it does not check ws. Code 999 with "5" runs before the update
     * under code 1000, the same sequence the fiscal methods use.
     */
    public void resetXactNum(int store, BaseElvis ws) {
        String query = "";
        int newXactNum;

        newXactNum = 1;
        query = "UPDATE system.devices SET n0_xact_number = " + newXactNum
                + " WHERE system.devices.n0_store_id = " + store;
        MainElvis.logger.info("EXECUTING: " + query);
        SendYB.execute(999, "5", ws);
        String q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("SERVER RESULT:" + q_result + "<end>");
    }

    /**
     * Stores currval + 1 as the fiscal receipt number for every device of ws.Store_id whose
     * n0_store_dev_type is 17, so passing "41" writes 42. A null currval returns without writing,
     * and a non-numeric one throws from Integer.parseInt.
     */
    public void setFiscalReceiptNum(String currval , BaseElvis ws  ) {
        String query = "";
        if(ws==null){
            MainElvis.logger.severe("ERROR!! WS is null");
            return;
        }
        if(ws.device_id == null){
            MainElvis.logger.severe("No device initialized yet!");
            return;
        }
        if(ws.device_id.deviceid <= 0){
            MainElvis.logger.warning("Device ID is not defined");
            return;
        }

        if(currval == null){
            MainElvis.logger.severe("Fiscal receipt number is not defined");
            return;
        }

        int newFiscRcptNum = Integer.parseInt(currval) + 1;

        query = "UPDATE system.devices" +
                " SET n0_fiscal_rcpt_num = " + newFiscRcptNum +
                " WHERE system.devices.n0_store_id = " + ws.Store_id +
                " AND system.devices.n0_store_dev_type = " + 17;
        MainElvis.logger.info("EXECUTING: " + query);

        // The same update runs under code 1001 and then, after the 999 "5" call, under code 1000;
        // each result is only logged.
        String q_result = SendYB.execute(1001, query, ws);
        MainElvis.logger.info("LOCAL RESULT:" + q_result + "<end>");

        SendYB.execute(999, "5", ws);
        q_result = SendYB.execute(1000, query, ws);
        MainElvis.logger.info("SERVER RESULT:" + q_result + "<end>");
    }

    /**
     * Reads by this device's id, unlike the store-wide write, and returns null when a guard fails
     * or the first read fails.
     */
    public String getFiscalReceiptNum(BaseElvis ws) {
        String query, localval = null, serverval = null;
        if(ws == null){
            MainElvis.logger.severe("ERROR!! WS is null");
            return null;
        }
        if(ws.device_id == null){
            MainElvis.logger.severe("No device initialized yet!");
            return null;
        }
        if(ws.device_id.deviceid <= 0){
            MainElvis.logger.warning("Device ID is not defined");
            return null;
        }

        // The year comes from the JVM default time zone; four-digit years sort the same as text
        // and as numbers, so the string comparisons in the CASE pick the right branch.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        // the receipt number restarts at 1 when the last update was in an earlier year
        query = "SELECT CASE"
                + " WHEN to_char(dt_updated_when, 'YYYY') >= '" + year + "'"
                + " THEN n0_fiscal_rcpt_num"
                + " WHEN to_char(dt_updated_when, 'YYYY') <  '" + year + "'"
                + " THEN 1"
                + " END"
                + " FROM system.devices"
                + " WHERE system.devices.n0_device_id = " + ws.device_id.deviceid;

        MainElvis.logger.info("EXECUTING: " + query);
        localval = SendYB.execute(1002, query, null);
        MainElvis.logger.info("localval IS " + localval);

        if (!BaseElvis.isQueryResultOk(localval)) {
            MainElvis.logger.severe("ERROR missing fiscal receipt number in local DB!!!!!");
            return null;
        }

        SendYB.execute(999, "5", ws);

        // The same SELECT runs again under code 1009; if that result fails the check, the first
        // result is returned unchanged.
        serverval = SendYB.execute(1009, query, null);

        MainElvis.logger.info("serverval IS " + serverval);

        if (!BaseElvis.isQueryResultOk(serverval)) {
            MainElvis.logger.severe("ERROR missing REMOTE fiscal receipt number return LOCAL number!");
            return localval;
        }

        int remoteval = Integer.parseInt(serverval);
        int myval = Integer.parseInt(localval);

        // The larger value wins, and a tie returns localval: a first result of 57 and a second of
        // 60 returns "60", while 60 and 60 returns the first.
        if(remoteval > myval) {
            return serverval;
        } else {
            return localval;
        }
    }

}
