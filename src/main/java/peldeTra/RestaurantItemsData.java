/*
 * Maps one row of restaurant.items for Gson and holds the SQL templates used to read, search,
 * deactivate and reorder items and to build menus. The templates carry :<name> tokens that callers
 * replace before running them. Some tokens stand for column names, table suffixes or whole
 * comparisons, not only values. Gson skips static fields by default, and the @Expose settings also
 * mark them as excluded both ways, so the templates never enter item JSON.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class RestaurantItemsData {

    public int n0_item_id;
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_id;
    public int n0_sequence;
    public String sz_item_code;
    public String sz_image;
    public String sz_background;
    public String sz_color;
    public boolean bl_active;
    public String sz_short_descr;
    /**
     * Filled by the price subqueries below, which take the first row of barcode_price_new whose
     * barcode equals the item code.
     */
    public int n0_price_from_barcode_price;
    public int n0_kitchen_id;
    public int n0_category;
    public AdditionalItemInfo j_add_info;

    private static DBCheckColumn dbcheckColumn = new DBCheckColumn();

    /**
     * Evaluated once when the class loads: it holds the column name with separators if
     * restaurant.items has n0_category, and an empty string otherwise.
     */
    static String category = DBCheckColumn.checkColumn("restaurant", "items", "n0_category") ? " n0_category, " : "";

    /**
     * The :<n0ItemCode> token sits directly after SELECT, so its replacement opens the select
     * list. Items of the company match when their logo and store equal the given ones or are NULL.
     */
    @Expose(serialize = false, deserialize = false)
    public static String query = "SELECT:<n0ItemCode> n0_company_id, "
            + " n0_logo_id, n0_store_id, n0_sequence, "
            + "sz_item_code, "
            + "sz_image, "
            + "sz_background, sz_color, bl_active, sz_short_descr, "
            + "(SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price, "
            + "n0_kitchen_id "
            + "FROM restaurant.items "
            + "WHERE n0_company_id = :<company> "
            + "AND (n0_logo_id = :<logo> OR n0_logo_id IS NULL) "
            + "AND (n0_store_id = :<store> OR n0_store_id IS NULL) "
            + "ORDER BY sz_short_descr";

    /**
     * :<code> sits inside quotes, so it must be replaced with bare text; only active detail rows
     * are read.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryAddInfo = "SELECT j_meta_data FROM elvispos.barcode_price_details WHERE n0_company_id = :<company> AND "
            + "(n0_logo_id = :<logo> OR n0_logo_id IS NULL) "
            + "AND (n0_store_id = :<store> OR n0_store_id IS NULL) "
            + "AND sz_code = ':<code>' "
            + "AND bl_active = TRUE"
            ;

    /**
     * :<store> has no operator in front of it, so its replacement must carry the whole comparison.
     * :<newSuffix> picks the table variant and :<menuCode> the column that links menu_def to
     * menu_descr for the count in n0_cnt. ILIKE keeps descriptions that start with :<code>,
     * ignoring case.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryMenu
            = "SELECT sz_descr, "
            + " (select count(*) from restaurant.menu_def:<newSuffix> where restaurant.menu_def:<newSuffix>.:<menuCode> = restaurant.menu_descr:<newSuffix>.n0_id) as n0_cnt, "
            + " n0_id "
            + " FROM restaurant.menu_descr:<newSuffix> WHERE n0_company_id = :<company> AND n0_logo_id = :<logo> AND (n0_store_id :<store> ) "
            + " AND (sz_descr ILIKE ':<code>%' ) order by sz_descr";

    /**
     * Lists the items of one menu whose short description starts with :<code>, ordered by their
     * sequence.
     */
    @Expose(serialize = false, deserialize = false)
    public static String querySearch
            = "SELECT n0_item_id, "
            + " n0_company_id, "
            + " n0_logo_id, n0_store_id, n0_sequence, sz_item_code,"
            + " sz_image, sz_background, sz_color, bl_active, sz_short_descr, "
            + "(SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price"
            + " FROM restaurant.items WHERE n0_company_id = :<company> AND n0_logo_id = :<logo>"
            + " AND n0_item_id IN (select n0_item_id from restaurant.menu_def where n0_id = :<menu>)"
            + " AND (sz_short_descr ILIKE ':<code>%' )" 
            + " ORDER BY n0_sequence";

    /**
     * Deactivates the item by clearing bl_active; the row itself stays in the table.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryDelete = "UPDATE restaurant.items  SET bl_active = false  WHERE n0_item_id = :<itemid>";

    /**
     * Ends after the company and logo filter so that searchByDescr or searchByCode, each starting
     * with AND, can be appended. For example, appending searchByDescr with :<datum> set to pi
     * matches descriptions starting with pi in any case.
     */
    @Expose(serialize = false, deserialize = false)
    public static String querySearchForAdd = "SELECT n0_item_id, "
            + " n0_company_id, "
            + " n0_logo_id, n0_store_id, n0_sequence,"
            + " sz_item_code,"
            + " sz_image, sz_background, sz_color, bl_active, sz_short_descr,"
            + " (SELECT n0_price FROM elvispos.barcode_price_new WHERE  sz_barcode = sz_item_code LIMIT 1) AS n0_price_from_barcode_price"
            + " FROM restaurant.items WHERE n0_company_id = :<company> AND n0_logo_id = :<logo>"
            ;

    @Expose(serialize = false, deserialize = false)
    public static String searchByDescr = ""
            + " AND (sz_short_descr ILIKE ':<datum>%' )";

    @Expose(serialize = false, deserialize = false)
    public static String searchByCode = ""
            + " AND (sz_item_code ILIKE ':<datum>%' )";

    /**
     * :<item> and :<menuCode> stand for column names, so one template serves whichever menu_def
     * table :<newSuffix> selects.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryItemPresentInsideMenu = "SELECT n0_surr_key FROM restaurant.menu_def:<newSuffix> "
            + "WHERE :<item> = :<itemId> "
            + "AND :<menuCode> = :<menuId>";

    @Expose(serialize = false, deserialize = false)
    public static String queryHowManyInsideMenu = "SELECT COUNT(*) FROM restaurant.menu_def:<newSuffix> "
            + "WHERE n0_id = :<menuId>";

    @Expose(serialize = false, deserialize = false)
    public static String queryInsertIntoMenu = "INSERT INTO restaurant.menu_def:<newSuffix> "
            + "(:<menuCode>,:<item>) "
            + "VALUES (:<menuId>, :<itemId>)";

    /**
     * :<item> names the key column compared with :<itemId>; n0_sequence is the order that
     * querySearch sorts by.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryUpdateItemPosition = "UPDATE restaurant.items  "
            + "SET n0_sequence = :<newSeq> "
            + "WHERE :<item> = :<itemId>";
}
