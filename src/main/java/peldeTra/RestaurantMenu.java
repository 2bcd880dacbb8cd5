/*
 * Maps a menu row for Gson, together with its item list, and holds two queries: one loads the
 * menus of a device and the other loads the items of one menu. queryNew returns each menu once per
 * icon and leaves itemsArray NULL. queryItemsArray_new produces rows in the RestaurantItemsData
 * shape for the menu given as :<menu>.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class RestaurantMenu {

    public int n0_id;
    public String sz_descr;
    public String sz_icon;
    public int n0_cnt;
    public RestaurantItemsData[] itemsArray;
    private static DBCheckColumn dbcheckColumn = new DBCheckColumn();
    
    /**
     * Lists only menus that are not deleted and are assigned to a group containing :<deviceId>.
     * Menus are sorted by their highest display order, with a missing order counting as 0, and a
     * missing icon becomes an empty string.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryNew = "SELECT n0_menu_id AS n0_id, (SELECT sz_descr FROM restaurant.menu_descr_new WHERE n0_id = n0_menu_id) AS sz_descr, COALESCE(sz_icon,'') as sz_icon, NULL as itemsArray "
            + " FROM restaurant.assign_menu_to_device_group WHERE dt_deleted_when IS NULL AND n0_device_group_id IN (SELECT n0_group_id FROM system.devices_group_def WHERE n0_device_id = :<deviceId> ) "
            + "GROUP BY n0_menu_id, COALESCE(sz_icon,'') "
            + " ORDER BY COALESCE(MAX(n0_display_order),0)";

    /**
     * DISTINCT ON keeps one row per display order and item code, and the ORDER BY starts with the
     * same columns, as PostgreSQL requires. The price comes from get_article_price with the
     * article code of the barcode. The store filter admits rows of this store or rows with no
     * store, and the ascending sort puts the store-specific row first.
     */
    @Expose(serialize = false, deserialize = false)
//restaurant mode
    public static String queryItemsArray_new = "SELECT DISTINCT ON (n0_display_order, sz_item_code) r.sz_item_code, 0 AS n0_company_id, 0 AS n0_logo_id, 0 AS n0_store_id, n0_display_order AS n0_sequence, "
            + "(SELECT sz_image_path FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code AND ri.dt_deleted_when IS NULL) AS sz_image, "
            + "'0' as sz_background, '0' as sz_color, bl_active, "
            + "(SELECT n0_category FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code AND ri.dt_deleted_when IS NULL) AS n0_category, "
            + "(SELECT sz_short_descr FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code AND ri.dt_deleted_when IS NULL) AS sz_short_descr, "
            + "(SELECT * FROM elvispos.get_article_price(:<company>, "
            + ":<logo>, "
            + ":<store>, "
            + "NULL, NULL, NULL, NULL, NULL, \t"
            + "(SELECT sz_code FROM elvispos.article_barcodes WHERE sz_barcode = r.sz_item_code AND n0_company_id =:<company> AND n0_logo_id = :<logo> AND COALESCE(n0_store_id, -1) IN (-1, :<store>) ORDER BY n0_store_id ASC LIMIT 1)"
            + " )) as n0_price_from_barcode_price, "
            + "(SELECT n0_kitchen_id FROM restaurant.items_new ri WHERE ri.sz_item_code = r.sz_item_code AND ri.dt_deleted_when IS NULL) AS n0_kitchen_id "
            + "FROM restaurant.assign_item_to_menu r WHERE n0_menu_id = :<menu> AND bl_active = true AND dt_deleted IS NULL ORDER BY n0_display_order, sz_item_code ASC ";

}
