/*
 * Describes a configured quick-sale button and sells its code. query loads the buttons valid now
 * for this store and device, and sell writes a DEPTSALE alert and then sells one unit of sz_code
 * through the given Sam_2 instance.
 */
package peldeTra;

import Sam.Sam_2;

import com.google.gson.annotations.Expose;

import zenvifen.BaseElvis;

public class VelocityCode {
	public int n0_id;
	public String btn_label;
	public int n0_code_type;
	public String sz_code;
	public String sz_descr;
	public String sz_callback;
	public boolean bl_quantity_allowed;
	public int n0_border_color;
	public int n0_background_color;
	public String sz_image_path;

	/**
	 * btn_label is the same system.msg text for :<msgnum> on every row. A row must have null store
	 * and device groups, a store of :<store>, :<lkstore> or null, a device of :<deviceid>, 0 or
	 * null, and now() between its start and end dates.
	 */
	@Expose(serialize=false,deserialize=false)
	public static String query = 
			"SELECT n0_id,  " +
					"(SELECT sz_message FROM system.msg where " +
					"n0_id = :<msgnum> AND n0_language = :<language>) AS btn_label, " +
					"n0_code_type,  " +
					"sz_code, sz_descr, sz_callback, bl_quantity_allowed, " +
					"n0_border_color, n0_background_color, sz_image_path " +
					"FROM system.velocity_codes WHERE n0_company = :<company> AND " +
					"n0_logo = :<logo> AND n0_store_group_id IS NULL AND " +
					"(n0_store_id IN (:<store>, :<lkstore>) OR n0_store_id IS NULL) AND " +
					"n0_device_group_id IS NULL AND (n0_device_id IN (:<deviceid>, 0) OR " +
					"n0_device_id IS NULL) AND dt_start_date <= now() AND dt_end_date >= now() " +
					"AND dt_deleted_when IS NULL " + 
					"ORDER BY n0_display_order";
	
	/**
	 * Any exception is caught and logged, so callers never see a failure; a null sz_callback
	 * throws after the alert is already written, and then no item is sold.
	 */
	public void sell(Sam_2 sam){
		String supervisor = null;
		try{
			// Only on device type 20 is the supervisor code read and appended to the alert text.
			if (sam.getDeviceType() == 20)
				supervisor = sam.supervisor.getSupervisorCode();
			BaseElvis.logAlert.exec(sam.T_Manager.getTransactionNumber(),
					60,
					"DEPTSALE",
					"REPARTO: " + sz_code + (supervisor != null ? " supervisore " + supervisor : ""), 
					sam.operator_id,
					"SAM",
					sam);
			// DEPT_PLU callbacks and code type 2 are sold with the third flag set
			if(!sz_callback.equalsIgnoreCase("DEPT_PLU")
					&&
					n0_code_type != 2){
				sam.sellItem.execute(
						sz_code,
						1,
						false,
						false,
						false,
						false,
						sam); 
			}else{
				sam.sellItem.execute(
						sz_code,
						1,
						true,
						false,
						false,
						false,
						sam); 
			}
		}catch(Exception e){
			BaseElvis.logger.logException(e); 
		}
	}

	
}
