/*
 * Holds terminal configuration as public mutable fields whose initializers are the defaults. A new
 * instance carries these values until a caller or a deserializer overwrites them. The class has no
 * methods and does no validation or cross-checks between fields. Field names mix a prefixed
 * snake_case style (bl_ booleans, n0_ ints, sz_ strings) with plain camelCase names.
 */
package peldeTra;

public class DeviceOptions
{
	/**
	 * The default message keeps its trailing spaces. Any padding or cutting to a display width is
	 * left to the code that prints it.
	 */
	public String sz_salutation_msg = " *** BENVENUTI ***                      ";
	public String sz_default_vat = "2200";
	public String sz_def_itm_descr = "ITEM";

	public boolean bl_show_device_number = false;
	public boolean bl_switch2021 = false;
	public boolean bl_ean2_label_is_weight = false;
	public boolean bl_show_pts_total = true;
	public boolean bl_last_card_win = false;
	public boolean bl_cust_card_first = false;
	public boolean bl_ask_card_before_tender = false;
	public boolean bl_multiple_cards_allwd = false;
	public boolean bl_prompt_for_price = false;
	public boolean bl_use_unit_measure = false;
	public boolean bl_allow_linked_item = false;
	public boolean bl_dept_sale_allowed = true;
	public boolean bl_sales_drawer_open = false;
	public boolean bl_void_last_allowed = false;
	public boolean bl_void_last_if_first_item = false;
	public boolean bl_void_previous_same_day = true;
	public boolean bl_cut_leading_zeroes = false;
	public boolean bl_leading_zero_for_ean12 = false;
	public boolean bl_zero_filled_price_label = false;
	public boolean bl_check_enough_points = false;
	public boolean bl_prompt_dept_number = false;
	public boolean bl_prompt_internal_code = false;
	public boolean bl_ask_for_gift_card_or_item = false;
	/**
	 * The round-total, round-down and rounding-as-discount options are independent booleans.
	 * Nothing here stops several of them being true at once, so the reading code decides which
	 * combination applies.
	 */
	public boolean bl_perform_round_total = false;
	public boolean bl_perform_round_total_down = false;
	public boolean bl_tot_rounding_is_discount = false;
	public boolean bl_print_billing_twice = false;
	public boolean bl_billing_inside_receipt = false;
	public boolean bl_print_suspend_details = false;
	public boolean bl_allow_refund_in_offline_mode = false;
	public boolean bl_print_refund_rcpt_copy = false;
	public boolean bl_refund_voucher_is_payment = true;
	public boolean bl_ask_for_cust_for_return = false;
	public boolean bl_get_cust_from_3rd_party = false;
	public boolean bl_always_ask_for_rt_number = false;
	public boolean bl_dialog_for_paym_in_progr = false;
	public boolean bl_autologoff_on_close_decl = true;
	public boolean bl_print_accountability_rcpt = true;
	public boolean bl_log_theoretic_amounts = false;
	public boolean bl_send_email_receipt = false;
	public boolean bl_xact_number_centralized = false;
	public boolean bl_reset_xact_num_daily = false;
	/**
	 * Numeric defaults carry no unit or range checks in this class, so a caller can store zero or
	 * negative values.
	 */
	public int n0_max_xact_num = 9999;
	public int n0_pos_promo_level = 100;
	public int n0_def_dept = 0;
	public int n0_idle_timeout = 60000;
	public int n0_pickup_alert = 0;
	public int n0_max_allowance = 2000;
	public int n0_max_percentage = 50;
	public int n0_perc_disc_mode = 0;
	public int n0_max_item_price = 5000;
	public int n0_id_for_eft_not_defined = 0;
	public int n0_timeout_before_help = 5000;
	public int n0_scale_single_item_timeout = 10000;
	/**
	 * The scale settings come in threshold and tolerance pairs (heavy 10000 with 100, light 50
	 * with 5), plus a default tolerance of 20. No relation between a threshold and its tolerance
	 * is enforced.
	 */
	public int n0_scale_put_more_items_OnPlateTimeout = 15000;
	public int n0_scale_def_tolerance = 20;
	public int n0_scale_heavy_items_threshold = 10000;
	public int n0_scale_heavy_items_tolerance = 100;
	public int n0_scale_light_items_threshold = 50;
	public int n0_scale_light_items_tolerance = 5;
	public int n0_weight_limit_for_zeroscale = 20;
	public int n0_sleep_after_zero_scale = 3000;
	public String sz_sco_welcome_msg = "Benvenuti";
	public String sz_sco_speech_welcome_msg = "Benvenuti";
	public boolean bl_eurecart_order_edit = false;
	public boolean bl_show_earned_bollini = true;
	public boolean bl_print_clos_decl_report = false;

	/**
	 * A second set of scale limits, separate from the n0_scale_ fields above. The two sets are not
	 * linked, so changing one leaves the other unchanged.
	 */
	public int scaleCheckoutLightTolerance = 20;
	public int scaleCheckoutHeavyTolerance = 100;
	public int scaleCheckoutHeavyWeight = 1000;
	public boolean bl_log_round_with_abs_value = false;
	public boolean ticketExceedTotalAmount = false;
	public boolean ticketPayableOnly = true;
	public boolean excludeDiscountedItemFromTicket = false;
	/**
	 * Starts at -1, while every other limit here starts at zero or above.
	 */
	public int maxPercPayableWithTicket = -1;
	public int upbBpMaxTicketsAllowed = 8;
	public boolean bl_print_upb_billing_error = true;

	public int conadCardDiscLimit = 1000;
	public boolean bl_print_hard_totals = true;
	public boolean bl_open_drawer_log_in = false;
	public boolean bl_open_drawer_eod = false;
	public boolean bl_use_plu_price_on_free_refund = false;
	public int n0_scanner_scale_item_timeout = 3000;
}
