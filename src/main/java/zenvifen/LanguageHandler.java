/*
 * Loads message texts from system.msg into per-language maps keyed by message id and resolves ids
 * with fallbacks: the operator map if loaded, otherwise the store map, then the built-in default
 * map given to DefaultLang. The store, operator and customer maps start as null, meaning not
 * loaded, and are filled by the set*Language methods through loadMsg and SendYB. Until one of them
 * has run, getMsg can only return default texts. Helpers also read a store's language code,
 * resolve description and promo-status messages, and look up a store's cash currency.
 */
package zenvifen;

import YB_Interface.YB_Interface_2;

import dbconnpool.DBConnectionPool;

import zenvifen.locale.CurrencyInfo;
import zenvifen.locale.DefaultLang;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageHandler implements MsgConstants {

    /**
     * These initial maps are discarded by both constructors, which set them to null so that null
     * marks a table that has not been loaded.
     */
    private HashMap<Integer, String> storeLang = new HashMap<Integer, String>();
    private HashMap<Integer, String> operatorLang = new HashMap<Integer, String>();
    private HashMap<Integer, String> customerLang = new HashMap<Integer, String>();
    private HashMap<Integer, String> defaultLang = null;
    /**
     * Starts at 44, the same code getStoreLangFromDb returns when its query fails; -2 switches
     * getMsg to offline texts.
     */
    private int operatorLangCode = 44;
    private int storeLangCode;
    private BaseElvis bE;
    YB_Interface_2 yb_i;

    /**
     * Without a BaseElvis, loadMsg passes null to SendYB and setStoreLanguage skips its
     * device-type check.
     */
    public LanguageHandler() {
        storeLang = null;
        operatorLang = null;
        customerLang = null;
        defaultLang = new HashMap<Integer, String>();
        this.setDefaultLanguage();

    }

    public LanguageHandler(BaseElvis ws, YB_Interface_2 yb) {
        storeLang = null;
        operatorLang = null;
        customerLang = null;
        defaultLang = new HashMap<Integer, String>();
        this.bE = ws;
        this.yb_i = yb;
        this.setDefaultLanguage();

    }

    public int getOperatorLangCode() {
        return operatorLangCode;
    }

    public int getStoreLangFromDb(int storeid) {
        return getStoreLangFromDb(storeid, null, null);
    }

    /**
     * The query result must be a plain integer, because it is parsed directly with
     * Integer.parseInt; a failed query yields 44. With a null ws the call goes to SendYB without a
     * database manager.
     */
    public int getStoreLangFromDb(int storeid, BaseElvis ws, DBConnectionPool pgPool) {
        String sz_query = "SELECT n0_language from system.store where n0_store_id =" + storeid;
        BaseElvis.logger.info("QRY:" + sz_query);

        String result;
        if (ws == null) {
            result = SendYB.execute(1002, sz_query, null, null, pgPool);
        } else {
            result = SendYB.execute(1002, sz_query, ws, ws.dbManager, pgPool);
        }

        BaseElvis.logger.info("RES:" + result);

        if (BaseElvis.isQueryResultOk(result)) {
            return Integer.parseInt(result);
        } else {
            return 44;
        }
    }

    /**
     * Loads the store table once and keeps it until force is true; it always returns true, even
     * when loadMsg found no messages.
     */
    public boolean setStoreLanguage(int langCode, boolean force) {
        // Device type 28 skips loading. bE is null when built without a workstation.
        if (bE != null && bE.getDeviceType() == 28) {
            return true;
        }
        if (storeLang != null && !force) {
            return true;
        }
        MainElvis.logger.info("Load Messages for Store language: " + langCode + " force: " + force);
        storeLang = loadMsg(langCode);
        return true;

    }

    /**
     * Unlike the store and customer setters this ignores force and reloads on every call. Code -2
     * is recorded but loads nothing, so the previous operator map stays while getMsg returns
     * offline texts.
     */
    public boolean setOperatorLanguage(int langCode, boolean force) {
        if (bE != null && bE.getDeviceType() == 28) {
            return true;
        }

        operatorLangCode = langCode;

        if (operatorLangCode != -2) { // caso offline
            MainElvis.logger.info("Load Messages for Operator language: " + langCode + " force: " + force);
            operatorLang = loadMsg(langCode);
        }

        return true;

    }

    /**
     * No device-type check here, so the customer table loads even on device type 28; the map is
     * filled but getMsg does not read it.
     */
    public boolean setCustomerLanguage(int langCode, boolean force) {

        if (customerLang != null && !force) {
            return true;
        } else {
            MainElvis.logger.info("Load Messages for Customer language: " + langCode + " force: " + force);
            customerLang = loadMsg(langCode);
            return true;
        }

    }

    public void setDefaultLanguage() {
        DefaultLang.set(defaultLang);
    }

    /**
     * langCategory is not used. Once an operator map exists the store map is no longer consulted,
     * even for ids missing from it. Example: id 500 absent from the operator map but present in
     * defaultLang returns the default text after a warning; absent from both, it returns "Missing
     * MSG 500".
     */
    public String getMsg(int msgId, int langCategory) {

        String msg = null;
        if (operatorLangCode == -2) {
            MainElvis.logger.warning("ATTENTION oflline MSG " + msgId + " operatorLangCode = " + operatorLangCode);
            // caso offline
            return new String("Offline Msg id " + msgId);
        } else if (operatorLang == null) {
            msg = storeLang == null ? null : storeLang.get(msgId);
        } else {
            msg = operatorLang.get(msgId);
        }

        if (msg == null) {
            MainElvis.logger.warning("ATTENTION missing MSG " + msgId);
            msg = defaultLang.get(msgId);
            if (msg == null) {
                return new String("Missing MSG " + msgId);
            }

        }

        return msg;

    }

    /**
     * Example: message "Hello %name%" with {name: "Ann"} becomes "Hello Ann". Fallback texts such
     * as "Missing MSG 7" contain no %...% markers and pass through unchanged.
     */
    public String getMsg(int msgId, HashMap<String, String> replaceValues) {
        String msg;
        msg = getMsg(msgId, 0);
        for (String key : replaceValues.keySet()) {
            // The parentheses form a regex group, so key "name" matches "%name%", not "%(name)%".
            // Keys are matched and values are inserted literally.
            msg = msg.replaceAll("%(" + Pattern.quote(key) + ")%", Matcher.quoteReplacement(replaceValues.get(key)));
        }

        return msg;
    }

    /**
     * Always returns a new map, which is empty when the query fails, so the target table becomes
     * non-null and getMsg falls back to defaults. Texts are trimmed, and a duplicate id keeps the
     * last row read.
     */
    public HashMap<Integer, String> loadMsg(int language) {
        HashMap<Integer, String> lang = new HashMap<Integer, String>();

        BaseElvis.logger.finest("LoadMsg start");

        String query = new String("select n0_id, sz_message from system.msg where n0_language = " + language);

        String q_result = SendYB.execute(1003, query, bE);

        BaseElvis.logger.finest("LoadMsg after query");

        if (BaseElvis.isQueryResultOk(q_result)) {
            MsgRec[] msgs = (MsgRec[]) BaseElvis.gson.fromJson(q_result, MsgRec[].class);
            BaseElvis.logger.finest("LoadMsg after fromJson");
            for (MsgRec mr : msgs) {
                lang.put(mr.id, mr.msg.trim());
            }
            BaseElvis.logger.finest("LoadMsg after building hash map");
        } else {
            BaseElvis.logger.severe("SEVERE ERROR: MISSING DEFINITION OF MESSAGES!!!");
        }

        return lang;
    }

    /**
     * Expects a result of the form name=value and parses the part after the first '=' as a message
     * id, e.g. "n0_msg_id=120" gives getMsg(120, 0). On failure it reports SAM 0013 through
     * bE.errorManager and returns an empty string.
     */
    public String getMsgFromDescription(int id) {

        String query = "select n0_msg_id from system.descr where n0_id = " + id;
        MainElvis.logger.info("Executing: " + query);
        String q_result = SendYB.execute(1001, query, bE);
        MainElvis.logger.info("Result: " + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            String tmp[] = q_result.split("=");
            return getMsg(Integer.parseInt(tmp[1]), 0);
        } else {
            String szErrDescr = new String(" select on system.descr with parameter '" + id + "' has no record");
            bE.errorManager.exec("SAM", "0013", szErrDescr, bE);
        }
        return "";
    }

    public String getMsgFromPromoStatus(int id) {

        String query = "select sz_message from system.msg where n0_id = (" + "select n0_msg_id from promodef.promo_statuses "
                + "where promo_statuses.dt_deleted_when is null and n0_id = IIII)  and n0_language = LLLL";
        query = query.replaceFirst("IIII", "" + id);
        query = query.replaceFirst("LLLL", "" + operatorLangCode);

        MainElvis.logger.info("Executing: " + query);
        String q_result = SendYB.execute(1001, query, bE);
        MainElvis.logger.info("Result: " + q_result);

        if (BaseElvis.isQueryResultOk(q_result)) {
            // Returns everything after the first '=' of the result.
            String tmp[] = q_result.split("=", 2);
            // Example: "sz_message=Open = yes" returns "Open = yes", because the split limit of 2
            // keeps any later '=' signs.
            return tmp[1];
        } else {
            String szErrDescr = new String(" select on system.msg or promodef.promo_statuses with parameter '" + id + "' has no record");
            bE.errorManager.exec("SAM", "0013", szErrDescr, bE);
        }

        return "";
    }

    public CurrencyInfo getCurrencyForStore(int storeId) {
        // Picks the currency of one CASH tender matching the store at store, logo, company or
        // global scope, narrowed to a single row by ORDER BY and LIMIT. The column aliases match
        // the CurrencyInfo field names, which Gson relies on.
        String query = "SELECT sz_currency as \"name\", sz_currency_symbol as \"symbol\", sz_default_descr as \"description\", n0_decimals_amout as \"decimalsAmount\" from public.currency " + " WHERE "
                + "n0_id = (SELECT n0_currency_id from public.tender " + " WHERE (( " + " n0_company_id = (SELECT n0_company_id FROM system.store WHERE n0_store_id = " + storeId + ") AND "
                + " n0_logo_id = (SELECT n0_logo_id FROM system.store WHERE n0_store_id = " + storeId + ") AND " + " n0_store_id = " + storeId + " ) OR ( " + " n0_company_id = (SELECT n0_company_id FROM system.store WHERE n0_store_id = " + storeId
                + ") AND " + " n0_logo_id = (SELECT n0_logo_id FROM system.store WHERE n0_store_id = " + storeId + ") AND " + " n0_store_id IS NULL" + " ) OR ( "
                + " n0_company_id = (SELECT n0_company_id FROM system.store WHERE n0_store_id = " + storeId + ") AND " + " n0_logo_id IS NULL AND " + " n0_store_id IS NULL" + " ) OR ( "
                + " n0_company_id IS NULL AND " + " n0_logo_id IS NULL AND " + " n0_store_id IS NULL " + " )) AND "
                + " n0_tender_type = (SELECT n0_id FROM public.tender_type WHERE sz_type = 'CASH') AND " + " bl_is_cash = true" + " ORDER BY n0_company_id DESC LIMIT 1" + ") LIMIT 1";
        BaseElvis.logger.info("getCurrencyForStore(" + storeId + ") QUERY: \n" + query);

        String result = SendYB.execute(1003, query, null);
        BaseElvis.logger.info("getCurrencyForStore(" + storeId + ") RESULT: \n" + result);
        if (BaseElvis.isQueryResultOk(result)) {
            // An empty result array makes ci[0] throw, which this catch turns into null, the same
            // value returned for a failed query or a null first element.
            try {
                CurrencyInfo[] ci = (CurrencyInfo[]) BaseElvis.gson.fromJson(result, CurrencyInfo[].class);
                if (ci[0] != null) {
                    return ci[0];
                }

            } catch (Exception e) {
                return null;
            }

        }
        return null;
    }

}
