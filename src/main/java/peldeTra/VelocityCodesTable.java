/*
 * Holds one row of system.velocity_codes as public fields, plus static SQL templates for reading,
 * ordering, searching and soft-deleting those codes. Callers replace each :<name> placeholder with
 * a value before running the query. Where a placeholder sits inside quotes, the substituted value
 * becomes SQL string text. queryGetVelCodesAsRestItems is chosen once, when the class is
 * initialised, by whether the group definition table has an n0_order column.
 */
package peldeTra;

import com.google.gson.annotations.Expose;

import zenvifen.helpers.DBCheckColumn;

public class VelocityCodesTable
{

  /**
   * Field names match the column names of system.velocity_codes, which queryGetVelCodes reads with
   * SELECT *, so a result row can be mapped onto them by name.
   */
  public int n0_id;
  public int n0_company;
  public int n0_logo;
  /**
   * queryGetVelCodes only returns rows where this is null.
   */
  public int n0_store_group_id;
  /**
   * Matched against both :<store> and :<lkstore> in queryGetVelCodes; a null store id makes the
   * code apply to every store.
   */
  public int n0_store_id;
  public int n0_device_group_id;
  /**
   * queryGetVelCodes accepts the requested device, device 0 or null; queryGetMaxVelCodeId takes
   * the highest display order among one device's codes.
   */
  public int n0_device_id;
  public int n0_display_order;
  /**
   * In queryGetVelCodesAsRestItems, type 2 gets a D prefix on its item code, so code 123 is
   * returned as D123.
   */
  public String n0_code_type;
  public String sz_code;
  public String sz_descr;
  public String sz_callback;
  public boolean bl_quantity_allowed;
  public int n0_border_color;
  public int n0_background_color;
  public String sz_image_path;
  /**
   * queryGetVelCodes treats a null start or end date as a far past or far future date, so a code
   * with no dates counts as current; queryGetVelCodesAsRestItems instead needs a start date
   * earlier than now.
   */
  public String dt_start_date;
  public String dt_end_date;
  public String sz_created_by;
  public String dt_created_when;
  public String sz_updated_by;
  public String dt_update_when;
  /**
   * Soft-delete marker written by queryDelete; both code queries keep only rows where it is null.
   */
  public String dt_deleted_when;


  /**Query Velocity rapid codes*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetVelCodes = "SELECT * FROM system.velocity_codes v WHERE n0_company = :<company> AND n0_logo = :<logo> AND n0_store_group_id IS NULL AND (n0_store_id IN (:<store>, :<lkstore>) OR n0_store_id IS NULL) AND n0_device_group_id IS NULL AND (n0_device_id IN (:<deviceid>, 0) OR n0_device_id IS NULL) AND COALESCE(dt_start_date,'2001-01-01') <= now() AND COALESCE(dt_end_date, '2099-12-12') >= now() AND dt_deleted_when IS NULL ORDER BY n0_display_order";

  /**Query get Velocity code types for language taking data from description table*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetVelCodeTypes="SELECT n0_id AS id, (SELECT sz_message FROM system.msg WHERE system.msg.n0_id = system.descr.n0_msg_id AND n0_language = :<language>) AS descr FROM system.descr WHERE sz_table_name='velocity_codes' AND sz_field_name = 'n0_code_type'";

  /**Query get MAX display order for a device*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetMaxVelCodeId = "SELECT MAX(n0_display_order) FROM system.velocity_codes WHERE n0_device_id = :<deviceId>";

  /**Query get code type from vcode_type_command*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetN0CodeType = "SELECT n0_code_type FROM system.vcode_type_command WHERE sz_code_type = ':<szCodeType>'";

  /**Query get verbose callback from vcode_type_command using sz_code_type*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetCallbackFromCodeType = "SELECT sz_callback FROM system.vcode_type_command WHERE sz_code_type = ':<szCodeType>'";

  /**
   * Lists group descriptions for the company whose logo and store match or are null, keeping only
   * groups that have an entry in velocity_code_group_def, in descending description order.
   */
  @Expose(serialize = false, deserialize = false)
  public static String querySearch = "SELECT n0_id, sz_default_descr as sz_descr,sz_image_path as sz_icon from system.velocity_code_group_descr where  n0_company_id= :<company> and (n0_logo_id = :<logo> or n0_logo_id is null) and (n0_store_id = :<store> or n0_store_id is  null) and dt_deleted IS NULL and n0_id in(select n0_vcode_group_descr_id from  system.velocity_code_group_def) ORDER BY sz_default_descr DESC ";


  /**
   * The row stays in the table with its deletion and update times set to now; the user id
   * placeholder sits inside quotes, the code id does not.
   */
  @Expose(serialize = false, deserialize = false)
  public static String queryDelete = "UPDATE system.velocity_codes  SET dt_deleted_when = now(), dt_updated_when = now(),  sz_updated_by = ':<userId>' WHERE n0_id = :<code>";

  /**Orders by the group's n0_order when that column exists, otherwise by display order only*/
  @Expose(serialize = false, deserialize = false)
  public static String queryGetVelCodesAsRestItems =
      DBCheckColumn.checkColumn("system", "velocity_code_group_def", "n0_order")?
       "SELECT vc.n0_id as n0_item_id, vc.sz_descr as sz_short_descr , vc.sz_image_path as sz_image, "
      +" (CASE WHEN vc.n0_code_type = 2 THEN CONCAT('D',vc.sz_code)"
      +"   ELSE vc.sz_code"
      +" END) as sz_item_code"
      +" from system.velocity_codes as vc"
      +"   inner join system.velocity_code_group_def as gd"
      +" ON vc.n0_id = gd.n0_velocity_code_id"
      +" AND gd.n0_vcode_group_descr_id =:<vCodeGroup> and dt_deleted IS NULL"
      +" where  vc.n0_company = :<company> and  (vc.n0_logo = :<logo> or vc.n0_logo is null) and  (vc.n0_store_id = :<store> or vc.n0_store_id is  null) and vc.dt_deleted_when IS NULL and ((now() between dt_start_date and dt_end_date) OR (now() > dt_start_date and dt_end_date IS NULL))"
      +" ORDER BY gd.n0_order ASC, n0_display_order ASC, sz_short_descr ASC "
      : "SELECT vc.n0_id as n0_item_id, vc.sz_descr as sz_short_descr , vc.sz_image_path as sz_image, "
      +" (CASE WHEN vc.n0_code_type = 2 THEN CONCAT('D',vc.sz_code)"
      +"   ELSE vc.sz_code"
      +" END) as sz_item_code"
      +" from system.velocity_codes as vc"
      +" where  vc.n0_company = :<company> and  (vc.n0_logo = :<logo> or vc.n0_logo is null) and  (vc.n0_store_id = :<store> or vc.n0_store_id is  null) and vc.dt_deleted_when IS NULL and ((now() between dt_start_date and dt_end_date) OR (now() > dt_start_date and dt_end_date IS NULL))"
      + " and   vc.n0_id in (select n0_velocity_code_id from system.velocity_code_group_def where n0_vcode_group_descr_id = :<vCodeGroup> and dt_deleted IS NULL)"
      +" ORDER BY n0_display_order ASC, sz_short_descr ASC ";

}
