/*
 * Sends a numbered command either to a local database manager or to the remote YB service over
 * RMI, and returns its string result. When both a DbManager and a pool are passed, commands 1001,
 * 1002, 1003 and 20000 run locally as queries. Any other command, or a call without both of them,
 * goes to BaseElvis.yb_i.rmicall. Command 20000 with a ws stores the text as a log row for that
 * device through writeObteVan, which wraps the text with dollarQuote. Failures are retried or
 * turned into null as the execute comment describes.
 */
package zenvifen;

import YB_Interface.YBNotReadyException;

import dbconnpool.DBConnectionPool;
import dbconnpool.DbManager;

import java.rmi.RemoteException;

@SuppressWarnings("static-access")
public class SendYB {

    /**
     * Passes no manager and no pool, so every command from this overload goes over RMI.
     */
    public static String execute(int command, Object text, BaseElvis ws) {
        return execute(command, text, ws, null, null);
    }

    /**
     * Loops until a result comes back. Not-ready and remote errors wait one second and retry. Any
     * other error returns null. Those retries stop once ws reports stopped, or when the thread is
     * interrupted (null is returned and the interrupt kept); with a null ws only an interrupt ends
     * them.
     */
    public static String execute(int command, Object text, BaseElvis ws, DbManager dbManager, DBConnectionPool dbPool) {
        while (true) {
            try {
                BaseElvis.logger.finest("SendYB.execute(" + command + ", " + text + ", " + ws + "," + dbManager + ", " + dbPool + ")");
                // Both must be non-null to use the database; a command number not listed in the
                // switch leaves it and falls through to the RMI call below.
                if ((dbManager != null) && (dbPool != null)) {
                    switch (command) {
                        case 1001:
                            BaseElvis.logger.finest("EXECUTE WITH DB MANAGER");
                            return dbManager.freeQuery((String) text, dbPool);
                        case 1002:
                            BaseElvis.logger.finest("EXECUTE WITH DB MANAGER");
                            return dbManager.freeQueryFast((String) text, dbPool);
                        case 1003:
                            BaseElvis.logger.finest("EXECUTE WITH DB MANAGER");
                            return dbManager.freeQueryJsonArray((String) text, dbPool);
                        case 20000:
                            if (ws != null) {
                                BaseElvis.logger.finest("EXECUTE WITH DB MANAGER");
                                // The device id of the session becomes the client id column of the
                                // log row.
                                return writeObteVan(ws.device_id.deviceid, text, dbManager, dbPool);
                            } else {
                                BaseElvis.logger.finest("EXECUTE WITH DB MANAGER");
                                return dbManager.freeQuery((String) text, dbPool);
                            }
                    }
                }
                BaseElvis.logger.finest("EXECUTE WITH YB");
                return BaseElvis.yb_i.rmicall(command, text);
            } catch (YBNotReadyException e) {
                BaseElvis.logger.severe("YB not yet ready");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            } catch (RemoteException e) {
                BaseElvis.logger.severe("RMI Remote error, trying to reconnect: " + e.getCause());
                // The reconnect is requested before the pause, so the next turn of the loop calls
                // rmicall again after one second.
                BaseElvis.connectToYb(ws);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            } catch (Throwable t) {
                // Every other failure pauses one second, logs and returns null without retrying;
                // an interrupt during that pause is only recorded on the thread.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                MainElvis.logger.logThrowable(t);
                BaseElvis.logger.severe("SHIT HAPPENS WHILE EXECUTING RMI: " + t.getMessage());
                return null;
            }
            // Reached only after a not-ready or remote failure; a successful call has already
            // returned.
            if ((ws != null) && (ws.isStopped())) {
                BaseElvis.logger.severe("YB not anymore available");
                return null;
            }
        }
    }

    private static String writeObteVan(int deviceId, Object object, DbManager dbManager, DBConnectionPool pgPool) {
        // The text goes through String.valueOf, so a null object is stored as the text null.
        // Dollar quoting means quotes inside the text need no escaping.
        String query = "INSERT INTO public.db_offlog (n0_client_id, js_log_record) "
                + " VALUES(" + deviceId + ", " + dollarQuote(String.valueOf(object)) + ") ";

        BaseElvis.logger.finer("writeObteVan(" + deviceId + "): " + query);
        dbManager.freeQueryFast(query, pgPool);
        return "done";
    }

    private static String dollarQuote(String value) {
        String tag = "$log$";
        int n = 0;
        // The loop tries $log$, then $log1$, $log2$ and so on until the tag does not occur in the
        // value. Appending the tag and testing whether its first match lies exactly at the end
        // also rejects a tag that starts inside the value and runs past its end. Example: for
        // a$log$b the first tag is found at index 1, so the loop moves to $log1$. That tag's first
        // match is at index 7, the value length, so the result is $log1$a$log$b$log1$.
        while ((value + tag).indexOf(tag) != value.length()) {
            tag = "$log" + (++n) + "$";
        }
        return tag + value + tag;
    }
}
