/*
 * Describes one input field of a maintenance form as a row of system.maint_def. Each
 * @SerializedName ties a Java field to a key spelled like a column selected below, so a row whose
 * keys carry those names fills the matching fields. Every query string returns the same sixteen
 * columns, and the maint_def queries order them by n0_field_order. Those queries differ at most in
 * which ids they leave out. query_non_cash_tenders builds rows of the same shape from the tender
 * table instead.
 */
package zenvifen;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TmpFieldList {
    @SerializedName("maint_name")
    public String MntName;

    @SerializedName("id")
    public int Id;

    @SerializedName("dbfieldname")
    public String Dbfieldname;

    @SerializedName("n0_label_id")
    public String Label;

    @SerializedName("val")
    public String Val;

    @SerializedName("type")
    public String Type;

    @SerializedName("mask")
    public String Mask;

    @SerializedName("maxlen")
    public int Maxlen;

    @SerializedName("minlen")
    public int Minlen;

    @SerializedName("required")
    public int Required;

    @SerializedName("datalistquery")
    public String DataListQuery;

    @SerializedName("n0_read_only")
    public int ReadOnly;

    @SerializedName("n0_label_id_after")
    public String LabelAfter;

    @SerializedName("n0_hidden_value")
    public String HiddenVal;

    @SerializedName("n0_hidden_field")
    public int HiddenField;

    @SerializedName("n0_linked_field")
    public int LinkedField;

    public int denomCounter;

    /**
     * Gives Gson or callers an empty instance: numeric fields start at 0 and strings at null.
     */
    public TmpFieldList(){

    }

    /**
     * Builds a field entry in code rather than from a maint_def row. The caller supplies the
     * names, type, hidden value and both labels, while mask, length limits and Required get fixed
     * values. Id, Val, DataListQuery, ReadOnly, HiddenField and LinkedField keep their defaults of
     * 0 or null.
     */
    public TmpFieldList(
            String _mntName,
            String _dbFieldName,
            String _type,
            String _hiddenVal,
            String _label,
            String _labelAfter){


        this.MntName = _mntName;
        this.Dbfieldname = _dbFieldName;
        this.Type = _type;
        this.HiddenVal = _hiddenVal;
        this.Mask = "0";
        this.Minlen = 1;
        this.Maxlen = 3;
        this.Required = 0;
        this.Label = _label;
        this.LabelAfter = _labelAfter;

    }


    @Expose(serialize = false,deserialize = false)
    public static String query = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' ORDER BY n0_field_order";


    /**
     * Same as query except that ids 39 to 42 are left out.
     */
    @Expose(serialize = false,deserialize = false)
    public static String glory_query = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' AND id NOT IN (39,40,41,42) ORDER BY n0_field_order";


    /**
     * Text identical to query.
     */
    @Expose(serialize = false,deserialize = false)
    public static String gunnebo_query = ""+
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' ORDER BY n0_field_order";


    /**
     * Differs from glory_query only by keeping id 39.
     */
    @Expose(serialize = false,deserialize = false)
    public static String glory_query_C10X = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' AND id NOT IN (40,41,42) ORDER BY n0_field_order";

    /**
     * Leaves out ids 36 to 42.
     */
    @Expose(serialize = false,deserialize = false)
    public static String glory_query_only_coin  = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' " +
            "AND id NOT IN (36,37,38,39,40,41,42)ORDER BY n0_field_order";


    /**
     * Leaves out ids 28 to 35 as well as 39 to 42, so ids 36 to 38 stay.
     */
    @Expose(serialize = false,deserialize = false)
    public static String glory_query_only_bill = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' " +
            "AND id NOT IN (28,29,30,31,32,33,34,35,39,40,41,42)ORDER BY n0_field_order";



    /**
     * Like glory_query_only_bill but keeps id 39, the same difference as between glory_query and
     * glory_query_C10X.
     */
    @Expose(serialize = false,deserialize = false)
    public static String glory_query_only_bill_C10X = "" +
            "SELECT maint_name,id,dbfieldname,n0_label_id,val,type,mask,maxlen,minlen,required,datalistquery,n0_read_only," +
            "n0_label_id_after,n0_hidden_value,n0_hidden_field, n0_linked_field FROM system.maint_def WHERE maint_name = 'NNNN' " +
            "AND id NOT IN (28,29,30,31,32,33,34,35,40,41,42)ORDER BY n0_field_order";


    /**
     * Produces one field row per tender that is active and has bl_view_for_declaration set, for
     * the given company, with a logo and store that match or are null. Ids run from 1 in tender id
     * order, and each Dbfieldname embeds the tender id: tenders 5 and 9 yield Id 1 with
     * tender_val_5 and Id 2 with tender_val_9. Aliases such as Id and Dbfieldname meet the
     * lower-case keys only where the database folds unquoted names to lower case.
     */
    @Expose(serialize = false,deserialize = false)
    public static String query_non_cash_tenders = "" +
            "SELECT 'cash_manager' AS maint_name," +
            "row_number() OVER (ORDER BY tender.n0_id) AS Id," +
            "CONCAT('tender_val_',tender.n0_id) AS Dbfieldname," +
            "tender.sz_default_descr AS n0_label_id," +
            " 0 AS Val," +
            "'NUMERIC' AS Type," +
            "0 AS Mask," +
            "0 AS Maxlen," +
            "0 AS Minlen," +
            "1 AS Required," +
            "null AS DataListQuery," +
            "0 AS n0_read_only," +
            "'--Totale' AS n0_label_id_after," +
            "'1' AS n0_hidden_value," +
            "0 AS n0_hidden_field, " +
            "null AS LinkedField " +
            "FROM tender " +
            "WHERE tender.bl_view_for_declaration = true AND tender.bl_active = true " +
            " AND n0_company_id = :<company> AND (n0_logo_id = :<logo> or n0_logo_id is null) AND (n0_store_id = :<store> or n0_store_id is null)";

}
