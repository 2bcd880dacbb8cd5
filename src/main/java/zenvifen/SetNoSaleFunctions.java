/*
 * Builds the list of functions and menus that the logged-in operator may use, and sends it to the
 * GUI. The constructor picks one of four SQL queries by operator level and unions it with the menu
 * entries assigned to the operator's group. It runs the query through SendYB command 1003 to get a
 * JSON array, which gson maps into NoSaleFuncRecords. Rows numbered 1001 and 1008 set
 * store-manager and super-user flags on ws, and the other rows are trimmed and filled with
 * defaults. InitFuncArray then drops the 1001 rows and wraps the rest in FuncDataList objects.
 * These are sent in a SAM/GUI SET_FUNC message.
 */
package zenvifen;

import argo.jdom.JsonArrayNodeBuilder;
import argo.jdom.JsonObjectNodeBuilder;

import dbconnpool.DBConnectionPool;

import java.io.IOException;
import java.util.ArrayList;

import jwebsocket.ParmVal;

public class SetNoSaleFunctions implements MsgConstants {

    /**
     * The constructor does all the work and sends the result through ws; the object keeps no state
     * of its own.
     */
    SetNoSaleFunctions(int lang, BaseElvis ws, DBConnectionPool pgPool) {
        String query;
        String query2;
        // The group number is used only in the menu query below.
        int group = ws.operatorLogIn.getGroup();
        // user id escaped for use inside SQL string literals
        String userId = String.valueOf(ws.userId).replace("'", "''");

        // Level 1 gets a fixed set of five function numbers, active and not deleted, with no group
        // check and position always 0.
        if (ws.operatorLogIn.getOperatorLevel() == 1) {
            query = "SELECT 0 AS menu,"
                    + "sz_command AS func,"
                    + "n0_func_number AS fnum,"
                    + "(SELECT sz_message FROM system.msg WHERE n0_language="
                    + lang + " and "
                    + "system.msg.n0_id = n0_descr_id) AS descr,"
                    + "sz_image AS image,"
                    + "0 AS position, "
                    + "sz_description AS defaultdescr "
                    + "FROM system.no_sale_func "
                    + "WHERE (system.no_sale_func.n0_func_number = 2 OR "
                    + "system.no_sale_func.n0_func_number = 30 OR system.no_sale_func.n0_func_number = 47 "
                    + "OR system.no_sale_func.n0_func_number = 48 OR system.no_sale_func.n0_func_number = 1001) "
                    + " AND system.no_sale_func.bl_active = true AND system.no_sale_func.dt_deleted IS NULL ";
        } else if (ws.operatorLogIn.getOperatorLevel() == 2) {
            // Level 2 gets the functions assigned to the user's group. A store-only function is
            // kept only when it is also auth-only.
            query = "SELECT 0 AS menu, n.sz_command AS func, "
                    + "n.n0_func_number AS fnum, "
                    + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + "  AND "
                    + "system.msg.n0_id = n0_descr_id) AS descr,"
                    + " n.sz_image AS image,"
                    + " a.n0_menu_position AS position, "
                    + " n.sz_description AS defaultdescr"
                    + " FROM system.no_sale_func n "
                    + " JOIN system.assign_fm_to_group a "
                    + " ON (n.n0_func_number = a.n0_func_number)"
                    + " WHERE "
                    + " (n.bl_active = true AND n.dt_deleted IS NULL) AND"
                    + " (n.bl_store_only = false or (n.bl_store_only = true and n.bl_auth_only = true )) AND"
                    + " a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users WHERE system.users.sz_user_id = '" + userId + "')";

        } else if (ws.operatorLogIn.getOperatorLevel() == 3) {
            // Level 3 uses the same group join, but a store-only function is kept only when it is
            // not auth-only.
            query = "select 0 AS menu,n.sz_command AS func,"
                    + "n.n0_func_number AS fnum,"
                    + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + " AND "
                    + "system.msg.n0_id = n0_descr_id) AS descr,"
                    + "n.sz_image AS image,"
                    + "a.n0_menu_position AS position, "
                    + "n.sz_description AS defaultdescr "
                    + "FROM system.no_sale_func n "
                    + "JOIN system.assign_fm_to_group a "
                    + "ON (n.n0_func_number = a.n0_func_number) WHERE "
                    + " n.bl_active = true AND n.dt_deleted IS NULL and "
                    + " (n.bl_store_only = false or (n.bl_store_only = true and n.bl_auth_only = false ))and "
                    + "a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users WHERE system.users.sz_user_id = '" + userId + "' LIMIT 1)";

        } else {
            // Every other level, 4 included, has its function filters inside the subquery. A row
            // therefore needs a user row that matches them, belongs to this store or to no store,
            // and yields the group id.
            query = "select 0 AS menu,n.sz_command AS func,"
                    + "n.n0_func_number AS fnum,"
                    + "(SELECT sz_message FROM system.msg WHERE n0_language=" + lang + " AND "
                    + "system.msg.n0_id = n0_descr_id) AS descr,"
                    + "n.sz_image AS image,"
                    + "a.n0_menu_position AS position, "
                    + "n.sz_description AS defaultdescr "
                    + "FROM system.no_sale_func n "
                    + "JOIN system.assign_fm_to_group a "
                    + "ON (n.n0_func_number = a.n0_func_number) WHERE "
                    + "a.n0_group_id = (SELECT system.users.n0_group_id FROM system.users "
                    + "WHERE n.bl_ismaint = false and n.bl_auth_only = false AND "
                    + " n.bl_active = true AND n.dt_deleted IS NULL AND "
                    + " system.users.sz_user_id = '" + userId + "' AND"
                    + " (system.users.n0_store_id = " + ws.Store_id + " OR system.users.n0_store_id IS NULL) LIMIT 1)";
        }
        // Menu rows have func fixed to CMD_MENU, fnum '0' and defaultdescr '_'. They must give the
        // same seven columns in the same order as the function query so that UNION can combine
        // them.
        query2 = " SELECT  m.n0_menu_id as menu, 'CMD_MENU' as func, '0' as fnum, "
                + "(SELECT sz_message FROM system.msg WHERE n0_language = " + lang + "  AND "
                + "system.msg.n0_id = n0_descr_id) as descr,"
                + " m.sz_image as image,"
                + " a.n0_menu_position as position,"
                + " '_'  AS defaultdescr"
                + " FROM system.function_menu m"
                + " JOIN system.assign_fm_to_group a"
                + " ON (m.n0_menu_id = a.n0_menu_id) WHERE"
                + " a.n0_group_id = " + group;
        // Only level 4 is joined to the functions allowed for this device type. Menu rows match
        // through fnum 0, and distinct removes the copies that several matching device rows would
        // produce.
        if (ws.operatorLogIn.getOperatorLevel() != 4) {
            query = query + " UNION " + query2 + " ORDER BY descr";
        } else {
            query = "select distinct n.* FROM  (" + query + " UNION " + query2 + ") n "
                    + "JOIN system.assign_func_to_device a "
                    + " ON (n.fnum = a.n0_func_number OR "
                    + " n.fnum = 0)"
                    + " WHERE  a.n0_store_dev_type = " + ws.device_id.devicetype + " ORDER BY descr";

        }

        MainElvis.logger.info("NOSALE LIST EXECUTING: " + query);
        // Command 1003 returns a JSON array when ws.dbManager and pgPool are both set; otherwise
        // the same query text goes over RMI.
        String q_result = SendYB.execute(1003, query, ws, ws.dbManager, pgPool);
        // On a failed query nothing is sent and the flags on ws stay unchanged.
        if (BaseElvis.isQueryResultOk(q_result)) {
            NoSaleFuncRecords[] fArray = BaseElvis.gson.fromJson(q_result, NoSaleFuncRecords[].class);

            for (int aa = 0; aa < fArray.length; aa++) {
                if (fArray[aa] != null) {
                    // Function 1001 makes the current operator store manager for this store. The
                    // row stays in the array but never reaches the GUI list.
                    if (fArray[aa].fnum.equalsIgnoreCase("1001")) {
                        ws.setStoreManagerID(ws.operator_id);
                        ws.operatorLogIn.theUser.storeMan = true;
                        ws.storeManager = true;
                        ws.setStoreNumber(ws.Store_id);
                    } else if (fArray[aa].fnum.equalsIgnoreCase("1008")) {
                        ws.superUser = true;
                        ws.operatorLogIn.theUser.superUser = true;
                    } else {
                        // Trimming assumes menu, func and position are never null in the result.
                        fArray[aa].menu = fArray[aa].menu.trim();
                        fArray[aa].func = fArray[aa].func.trim();
                        fArray[aa].position = fArray[aa].position.trim();
                        if (fArray[aa].descr != null) {
                            fArray[aa].descr = fArray[aa].descr.trim();
                        } else {
                            // A missing translation falls back to the default text marked with a
                            // star, so a defaultdescr of Close becomes *Close.
                            fArray[aa].descr = "*" + fArray[aa].defaultdescr.trim();
                        }

                        if (fArray[aa].image != null) {
                            fArray[aa].image = fArray[aa].image.trim();
                        } else {
                            // A row with no image gets the placeholder name DummyImg.
                            fArray[aa].image = new String("DummyImg");
                        }
                    }
                }
            }
            // We've got a new array of no sale functions - create a new array of objects
            Object[] oo = InitFuncArray(fArray);
            // The remaining records become the Functions parameter of a SAM to GUI SET_FUNC
            // message.
            JsonArrayNodeBuilder pArray = ws.jsonFactory.BuildParmsArray(oo, MainElvis.logger);
            JsonObjectNodeBuilder parm = ws.jsonFactory.BuildParms(new ParmVal("Functions", pArray));
            String s = ws.jsonFactory.Build("SAM", "GUI", "SET_FUNC", " ", " ", 0, parm);
            try {
                ws.sendMessageJs(s);
            } catch (IOException e) {
                // A send failure is only logged; the list is not sent again.
                MainElvis.logger.logException(e);
            }
        }
    }

    /**
     * Keeps the order of the query result and skips each 1001 row. Every other row becomes one
     * FuncDataList built from its menu, func, fnum, descr, image and position.
     */
    private Object[] InitFuncArray(NoSaleFuncRecords[] fArray) {
        ArrayList<Object> funcs = new ArrayList<>();
        for (int i = 0; i < fArray.length; i++) {
            if (fArray[i].fnum.equalsIgnoreCase("1001") == false) {
                funcs.add(new FuncDataList(fArray[i].menu, fArray[i].func, fArray[i].fnum, fArray[i].descr, 0, fArray[i].image, fArray[i].position));
            }
        }
        return funcs.toArray();
    }
}
