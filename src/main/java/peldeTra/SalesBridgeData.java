/*
 * Maps one detail line of a sales bridge order, joined with its header and VAT rate, and holds two
 * queries that load those lines. The two queries differ only in their last filter: queryByOrder
 * matches the order id and queryByBarcode the combo item id, each placed inside quotes. Fields
 * outside the select list, such as n0_sequence, get no value from these queries.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

public class SalesBridgeData {

    public String sz_order_id;
    public int n0_company_id;
    public int n0_logo_id;
    public int n0_store_group_id;
    public int n0_store_id;
    public int n0_sequence;
    public int n0_bridge_type_id;
    public String sz_code;
    public String sz_description;
    public String sz_item_description;
    public int n0_amount;
    public int n0_department_id;
    public int n0_vat_tax_rate_id;
    public String sz_fidelity_card;
    public boolean bl_ignore_promo_engine;
    public String dt_created_when;
    public String sz_combo_item_id;

    // used for accessory infos
    public String sz_bridge_type;
    /**
     * Comes from the joined VAT rate row, not from the detail line.
     */
    public int n0_vat_percentage;
    public String sz_host_dept_no;

    /**
     * The inner joins drop detail lines that have no matching VAT rate. A header applies when its
     * logo and store match or are NULL, and when its store group is NULL or a group that contains
     * the store.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryByOrder
            = "SELECT s.sz_order_id, d.sz_code , s.sz_description,  s.sz_fidelity_card , s.bl_ignore_promo_engine, "
            + "v.n0_vat_percentage, "
            + "d.n0_department_id,  "
            + "d.sz_description as sz_item_description, "
            + "d.n0_amount, " 
            + "d.sz_code, "
            + "d.n0_vat_tax_rate_id, "
            + "d.n0_bridge_type_id "
            + " FROM  services.sales_bridge s "
            + " INNER JOIN services.sales_bridge_details d "
            + " ON d.n0_sales_bridge_id = s.n0_id "
            + " INNER JOIN elvispos.vat_tax_rates v "
            + " ON v.n0_id = d.n0_vat_tax_rate_id "
            + " WHERE "
            + " s.n0_company_id = :<company> "
            + " AND (s.n0_logo_id = :<logo> OR s.n0_logo_id IS NULL) "
            + " AND (s.n0_store_id = :<store> OR s.n0_store_id IS NULL) "
            + " AND (s.n0_store_group_id IN (SELECT n0_store_group_descr_id FROM system.store_group_def WHERE n0_store_id = :<store>) OR s.n0_store_group_id IS NULL) "
            + " AND (s.sz_order_id = ':<order>') "
            + " ORDER BY n0_sequence ";

    /**
     * Looks up lines by a code equal to sz_combo_item_id; for example, :<sz_code> set to 123 adds
     * s.sz_combo_item_id = '123'.
     */
    @Expose(serialize = false, deserialize = false)
    public static String queryByBarcode
            = "SELECT s.sz_order_id, d.sz_code , s.sz_description,  s.sz_fidelity_card , s.bl_ignore_promo_engine, "
            + "v.n0_vat_percentage, "
            + "d.n0_department_id,  "
            + "d.sz_description as sz_item_description, "
            + "d.n0_amount, "
            + "d.sz_code, "
            + "d.n0_vat_tax_rate_id, "
            + "d.n0_bridge_type_id "
            + " FROM  services.sales_bridge s "
            + " INNER JOIN services.sales_bridge_details d "
            + " ON d.n0_sales_bridge_id = s.n0_id "
            + " INNER JOIN elvispos.vat_tax_rates v "
            + " ON v.n0_id = d.n0_vat_tax_rate_id "
            + " WHERE "
            + " s.n0_company_id = :<company> "
            + " AND (s.n0_logo_id = :<logo> OR s.n0_logo_id IS NULL) "
            + " AND (s.n0_store_id = :<store> OR s.n0_store_id IS NULL) "
            + " AND (s.n0_store_group_id IN (SELECT n0_store_group_descr_id FROM system.store_group_def WHERE n0_store_id = :<store>) OR s.n0_store_group_id IS NULL) "
            + " AND (s.sz_combo_item_id = ':<sz_code>') "
            + " ORDER BY n0_sequence ";

}
