/*
 * Loads one device's settings from the configuration database into a DeviceOptions object,
 * corrects the POS promotion level and logs every option. exec is the entry point: it calls
 * applyProperties, which builds a single SQL query, runs it through SendYB, rewrites the marker
 * text in the result into JSON quotes and has Gson build a new DeviceOptions from it. If the query
 * result is not accepted, the object already held in the field is kept. applyProperties always
 * ends by logging all options through traceDeviceOptions. exec then forces n0_pos_promo_level into
 * 40, 70 or 100 and returns the object held in the field.
 */
package Sam;

import zenvifen.BaseElvis;
import zenvifen.LoadPropFromDb;
import zenvifen.MainElvis;
import zenvifen.SendYB;

import peldeTra.DeviceOptions;

public class LoadDeviceOptions {
	
	LoadPropFromDb  loadPropFromDb = new LoadPropFromDb();
	
	/**
	 * Starts as a freshly built DeviceOptions, so when the query fails exec returns and corrects
	 * this object. A successful load replaces it with a new instance rather than filling this one.
	 */
	DeviceOptions deviceOptions =  new DeviceOptions();
	/**
	 * Read once when the loader is constructed and turned into text by concatenating an empty
	 * string. It is pasted straight into the SQL as the argument of get_application_config, so
	 * later changes to Parms.deviceId do not reach this instance.
	 */
	String deviceId = Parms.deviceId + "";
	
    /**
     * Returns the same object the field holds, so the caller and this loader share one
     * DeviceOptions. A later applyProperties call on this loader swaps the field but not the
     * caller's reference.
     */
    public DeviceOptions exec( Sam_2 ws ) {
    	
        MainElvis.logger.info("LOADING DEVICE OPTIONS");
        
        // Must run before the check below, because a successful load replaces deviceOptions and
        // the check has to see the loaded value.
        applyProperties(ws);
		
		
		// Only 40, 70 and 100 are accepted. For example, 70 fails the third test and is kept,
		// while 50 passes all three tests and is reset to 100.
		if (deviceOptions.n0_pos_promo_level != 40 &&
			deviceOptions.n0_pos_promo_level != 100 && 
			deviceOptions.n0_pos_promo_level != 70)  {
			MainElvis.logger.warning("WARNING: POS Promotion level is not correct: " + deviceOptions.n0_pos_promo_level 
					+ ", set default PRODUCTION (100)");
			deviceOptions.n0_pos_promo_level = 100;
		}
		
		// Logged after the correction, so it shows the value that is actually returned.
		MainElvis.logger.info("deviceOptions.n0_pos_promo_level:  " + deviceOptions.n0_pos_promo_level);

        return deviceOptions;
        
    }    
    
    /**
     * The query has three branches joined by UNION ALL, one for each sz_type (integer, boolean,
     * string). All three read device.properties of application SAM for this device. Each row
     * becomes one text entry of the form marker, key, marker, colon, value. Integer values are
     * cast with ::int and booleans are left as raw text, so neither is quoted. String values are
     * wrapped in markers and only non-empty ones are taken. Inside each branch, rows are sorted by
     * company, logo, store and device id in descending order. array_agg then collects every entry
     * into one array.
     */
    public void applyProperties( Sam_2 ws ) {

		// property keys and string values are wrapped in ***** markers, turned into JSON quotes below
		String sql = "SELECT  ((array_agg(a.field || '')))"
				
				+"\t\tFROM ("
				
				+ "\t\t\t\tSELECT  (CONCAT('*****',row_to_json(t)->>'sz_property_key' , '*****',':',"
				+ "\t\t\t (row_to_json(t)->>'sz_value')::int "
				+ "\t\t\t) )as field\n"
				+ "\t\t\t FROM (  SELECT *  FROM swdist.get_application_config("+deviceId+") WHERE \t"
				+ "sz_type = 'integer' AND "
				+ "n0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
				+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) t "
				
			+ "\t\t\tUNION ALL"
					
			+ "\t\t\tSELECT  (CONCAT('*****',row_to_json(b)->>'sz_property_key' , '*****',':',"
			+ "\t\t\t (row_to_json(b)->>'sz_value')"
					
			+ "\t\t\t)) as field"
			
			+ "\t\t\t FROM (  SELECT *  FROM swdist.get_application_config("+deviceId+") WHERE \t"
			+ "sz_type = 'boolean' AND "
			+ "n0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) b"
			
			+ "\t\t\tUNION ALL"
			
			+ "\t\t\tSELECT  (CONCAT('*****',row_to_json(s)->>'sz_property_key' ,'*****', ':',"
			+ "\t\t\t '*****',(row_to_json(s)->>'sz_value')::CHARACTER VARYING, '*****'"
			+ "\t\t\t)) as field"
			+ "\t\t\t FROM (  SELECT *  FROM swdist.get_application_config("+deviceId+") WHERE "
			
			+ "sz_type = 'string' AND length(sz_value) > 0 AND"
			
			  + "\tn0_file_path_id = (SELECT n0_id FROM swdist.application_file WHERE  sz_file_name = 'device.properties' AND sz_application_id = 'SAM')  \t"
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\t  ORDER BY n0_company_id DESC, n0_logo_id DESC, n0_store_id DESC, n0_device_id DESC\t) s"
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\t\t"
			+ "\t"
			+ "\t\t\t\t\t\t\t\t\t\t\t\t\t ) as a ";
		
		// Logs the whole query text at info level, including the embedded device id.
		BaseElvis.logger.info("DEVICE OPTIONS QUERY :" + sql);
		
		// The result comes back as a String and is only parsed after isQueryResultOk accepts it.
		String sqlResult = SendYB.execute(1002, sql, ws, ws.dbManager, SamMain.pgPool);
		
		// On a rejected result nothing is parsed, so the field keeps the object it already held:
		// the initial default object, or whatever an earlier successful call loaded.
		if (BaseElvis.isQueryResultOk(sqlResult)) {
			
			// These replacements must run in this order. The first two strip a marker that sits
			// next to an existing double quote, so it collapses into a single quote instead of
			// two.
			sqlResult = sqlResult.replace("\"*****", "\"");
			sqlResult = sqlResult.replace("*****\"", "\"");
			// Every remaining marker becomes a double quote. For example, *****x*****:*****y*****
			// becomes "x":"y", and *****n*****:5 becomes "n":5, which are JSON key/value pairs.
			sqlResult = sqlResult.replace("*****", "\"");
			
			// Gson builds a brand-new DeviceOptions and matches each JSON key to a field of the
			// same name. For a setting to load, its property key in the table must match the field
			// name exactly.
			deviceOptions = (DeviceOptions) BaseElvis.gson.fromJson(sqlResult, DeviceOptions.class);

		}else {
			MainElvis.logger.info("DEFAULT DEVICE OPTIONS LOADED");
		}
		
		// Runs on both the success and the default path, so the options are logged either way. On
		// both paths the log is written before exec corrects the promotion level.
		traceDeviceOptions();
		
	}
    
 /**
  * Only reads deviceOptions and writes each value at CONFIG level, so these lines appear only when
  * the logger is set to show CONFIG messages. Values are printed as Java string concatenation
  * renders them.
  */
 private void  traceDeviceOptions() {
	 
	 BaseElvis.logger.config(" ========== DEVICE OPTIONS ==========\t");

	 BaseElvis.logger.config("  sz_salutation_msg         " + deviceOptions.sz_salutation_msg);
	 BaseElvis.logger.config("  sz_default_vat            " + deviceOptions.sz_default_vat);
	 BaseElvis.logger.config("  sz_def_itm_descr          " + deviceOptions.sz_def_itm_descr);
	 BaseElvis.logger.config("  bl_show_device_number     " + deviceOptions.bl_show_device_number);
	 BaseElvis.logger.config("  bl_switch2021             " + deviceOptions.bl_switch2021);
	 BaseElvis.logger.config("  bl_ean2_label_is_weight   " + deviceOptions.bl_ean2_label_is_weight);
	 BaseElvis.logger.config("  bl_show_pts_total         " + deviceOptions.bl_show_pts_total);
	 BaseElvis.logger.config("  bl_last_card_win          " + deviceOptions.bl_last_card_win);
	 BaseElvis.logger.config("  bl_cust_card_first        " + deviceOptions.bl_cust_card_first);
	 BaseElvis.logger.config("  bl_ask_card_before_tender " + deviceOptions.bl_ask_card_before_tender);
	 BaseElvis.logger.config("  bl_multiple_cards_allwd   " + deviceOptions.bl_multiple_cards_allwd);
	 BaseElvis.logger.config("  bl_prompt_for_price       " + deviceOptions.bl_prompt_for_price);
	 BaseElvis.logger.config("  bl_use_unit_measure       " + deviceOptions.bl_use_unit_measure);
	 BaseElvis.logger.config("  bl_allow_linked_item      " + deviceOptions.bl_allow_linked_item);
	 BaseElvis.logger.config("  bl_dept_sale_allowed      " + deviceOptions.bl_dept_sale_allowed);
	 BaseElvis.logger.config("  bl_sales_drawer_open      " + deviceOptions.bl_sales_drawer_open);
	 BaseElvis.logger.config("  bl_void_last_allowed      " + deviceOptions.bl_void_last_allowed);
	 BaseElvis.logger.config("  bl_void_last_if_first_item    " + deviceOptions.bl_void_last_if_first_item);
	 BaseElvis.logger.config("  bl_void_previous_same_day     " + deviceOptions.bl_void_previous_same_day);
	 BaseElvis.logger.config("  bl_cut_leading_zeroes         " + deviceOptions.bl_cut_leading_zeroes);
	 BaseElvis.logger.config("  bl_leading_zero_for_ean12     " + deviceOptions.bl_leading_zero_for_ean12);
	 BaseElvis.logger.config("  bl_zero_filled_price_label    " + deviceOptions.bl_zero_filled_price_label);
	 BaseElvis.logger.config("  bl_check_enough_points        " + deviceOptions.bl_check_enough_points);
	 BaseElvis.logger.config("  bl_prompt_dept_number         " + deviceOptions.bl_prompt_dept_number);
	 BaseElvis.logger.config("  bl_prompt_internal_code       " + deviceOptions.bl_prompt_internal_code);
	 BaseElvis.logger.config("  bl_ask_for_gift_card_or_item  " + deviceOptions.bl_ask_for_gift_card_or_item);
	 BaseElvis.logger.config("  bl_perform_round_total        " + deviceOptions.bl_perform_round_total);
	 BaseElvis.logger.config("  bl_perform_round_total_down   " + deviceOptions.bl_perform_round_total_down);
	 BaseElvis.logger.config("  bl_tot_rounding_is_discount   " + deviceOptions.bl_tot_rounding_is_discount);
	 BaseElvis.logger.config("  bl_print_billing_twice        " + deviceOptions.bl_print_billing_twice);
	 BaseElvis.logger.config("  bl_billing_inside_receipt     " + deviceOptions.bl_billing_inside_receipt);
	 BaseElvis.logger.config("  bl_print_suspend_details      " + deviceOptions.bl_print_suspend_details);
	 BaseElvis.logger.config("  bl_allow_refund_in_offline_mode " + deviceOptions.bl_allow_refund_in_offline_mode);
	 BaseElvis.logger.config("  bl_print_refund_rcpt_copy       " + deviceOptions.bl_print_refund_rcpt_copy);
	 BaseElvis.logger.config("  bl_refund_voucher_is_payment    " + deviceOptions.bl_refund_voucher_is_payment);
	 BaseElvis.logger.config("  bl_ask_for_cust_for_return   " + deviceOptions.bl_ask_for_cust_for_return);
	 BaseElvis.logger.config("  bl_get_cust_from_3rd_party   " + deviceOptions.bl_get_cust_from_3rd_party);
	 BaseElvis.logger.config("  bl_always_ask_for_rt_number  " + deviceOptions.bl_always_ask_for_rt_number);
	 BaseElvis.logger.config("  bl_dialog_for_paym_in_progr  " + deviceOptions.bl_dialog_for_paym_in_progr);
	 BaseElvis.logger.config("  bl_autologoff_on_close_decl  " + deviceOptions.bl_autologoff_on_close_decl);
	 BaseElvis.logger.config("  bl_print_accountability_rcpt " + deviceOptions.bl_print_accountability_rcpt);
	 BaseElvis.logger.config("  bl_log_theoretic_amounts     " + deviceOptions.bl_log_theoretic_amounts);
	 BaseElvis.logger.config("  bl_send_email_receipt        " + deviceOptions.bl_send_email_receipt);
	 BaseElvis.logger.config("  bl_xact_number_centralized   " + deviceOptions.bl_xact_number_centralized);
	 BaseElvis.logger.config("  bl_reset_xact_num_daily      " + deviceOptions.bl_reset_xact_num_daily);
	 BaseElvis.logger.config("  n0_max_xact_num              " + deviceOptions.n0_max_xact_num);
	 // This line logs the promotion level before exec corrects it, so it can differ from the value
	 // exec logs and returns.
	 BaseElvis.logger.config("  n0_pos_promo_level           " + deviceOptions.n0_pos_promo_level);
	 BaseElvis.logger.config("  n0_def_dept          " + deviceOptions.n0_def_dept);
	 BaseElvis.logger.config("  n0_idle_timeout      " + deviceOptions.n0_idle_timeout);
	 BaseElvis.logger.config("  n0_pickup_alert      " + deviceOptions.n0_pickup_alert);
	 BaseElvis.logger.config("  n0_max_allowance     " + deviceOptions.n0_max_allowance);
	 BaseElvis.logger.config("  n0_max_percentage    " + deviceOptions.n0_max_percentage);
	 BaseElvis.logger.config("  n0_perc_disc_mode    " + deviceOptions.n0_perc_disc_mode);
	 BaseElvis.logger.config("  n0_max_item_price    " + deviceOptions.n0_max_item_price);
	 BaseElvis.logger.config("  n0_id_for_eft_not_defined    " + deviceOptions.n0_id_for_eft_not_defined);
	 
	 BaseElvis.logger.config("  n0_timeout_before_help                 " + deviceOptions.n0_timeout_before_help);
	 BaseElvis.logger.config("  n0_scale_single_item_timeout           " + deviceOptions.n0_scale_single_item_timeout);
	 BaseElvis.logger.config("  n0_scale_put_more_items_OnPlateTimeout " + deviceOptions.n0_scale_put_more_items_OnPlateTimeout);
	 BaseElvis.logger.config("  n0_scale_def_tolerance                 " + deviceOptions.n0_scale_def_tolerance);
	 BaseElvis.logger.config("  n0_scale_heavy_items_threshold         " + deviceOptions.n0_scale_heavy_items_threshold);
	 BaseElvis.logger.config("  n0_scale_heavy_items_tolerance         " + deviceOptions.n0_scale_heavy_items_tolerance);
	 BaseElvis.logger.config("  n0_scale_light_items_threshold         " + deviceOptions.n0_scale_light_items_threshold);
	 BaseElvis.logger.config("  n0_scale_light_items_tolerance         " + deviceOptions.n0_scale_light_items_tolerance);
	 BaseElvis.logger.config("  n0_weight_limit_for_zeroscale          " + deviceOptions.n0_weight_limit_for_zeroscale);
	 BaseElvis.logger.config("  n0_sleep_after_zero_scale              " + deviceOptions.n0_sleep_after_zero_scale);
	 BaseElvis.logger.config("  sz_sco_welcome_msg                     " + deviceOptions.sz_sco_welcome_msg);
	 BaseElvis.logger.config("  sz_sco_speech_welcome_msg              " + deviceOptions.sz_sco_speech_welcome_msg);

	 BaseElvis.logger.config("  bl_eurecart_order_edit           " + deviceOptions.bl_eurecart_order_edit);
	 BaseElvis.logger.config("  bl_show_earned_bollini           " + deviceOptions.bl_show_earned_bollini);
	 BaseElvis.logger.config("  bl_print_clos_decl_report        " + deviceOptions.bl_print_clos_decl_report);

	 // These camelCase fields are filled by Gson only if the property keys in the table use
	 // exactly these spellings.
	 BaseElvis.logger.config("  scaleCheckoutLightTolerance      " + deviceOptions.scaleCheckoutLightTolerance);
	 BaseElvis.logger.config("  scaleCheckoutHeavyTolerance      " + deviceOptions.scaleCheckoutHeavyTolerance);
	 BaseElvis.logger.config("  scaleCheckoutHeavyWeight         " + deviceOptions.scaleCheckoutHeavyWeight);


	 BaseElvis.logger.config("  bl_log_round_with_abs_value      " + deviceOptions.bl_log_round_with_abs_value);

	 // The ticket options are logged as loaded. No limit or range check is applied to them
	 // anywhere in this loader.
	 BaseElvis.logger.config("  ticketExceedTotalAmount          " + deviceOptions.ticketExceedTotalAmount);
	 BaseElvis.logger.config("  ticketPayableOnly                " + deviceOptions.ticketPayableOnly);
	 BaseElvis.logger.config("  excludeDiscountedItemFromTicket  " + deviceOptions.excludeDiscountedItemFromTicket);
	 BaseElvis.logger.config("  maxPercPayableWithTicket         " + deviceOptions.maxPercPayableWithTicket);
	 BaseElvis.logger.config("  upbBpMaxTicketsAllowed           " + deviceOptions.upbBpMaxTicketsAllowed);

	 BaseElvis.logger.config("  bl_print_upb_billing_error       " + deviceOptions.bl_print_upb_billing_error);

	 BaseElvis.logger.config("  conadCardDiscLimit               " + deviceOptions.conadCardDiscLimit);

	 BaseElvis.logger.config("  bl_print_hard_totals             " + deviceOptions.bl_print_hard_totals);

	 //DRAWER
	 BaseElvis.logger.config("  bl_open_drawer_log_in            " + deviceOptions.bl_open_drawer_log_in);
	 // Drawer options, like every other option except the promotion level, are passed through as
	 // loaded without validation.
	 BaseElvis.logger.config("  bl_open_drawer_eod               " + deviceOptions.bl_open_drawer_eod);

	 // This is the last option logged. A new DeviceOptions field appears in this trace only if a
	 // line for it is added here.
	 BaseElvis.logger.config("  bl_use_plu_price_on_free_refund  " + deviceOptions.bl_use_plu_price_on_free_refund);
	
 }

}
