SET client_min_messages = warning;
-- Tables, views and functions that the SQL in src/main/java names, in their plainest working form.
-- Column types follow the name prefixes the code reads them by: n0_ integer, n2_/n3_ numeric,
-- sz_ text, bl_ boolean, dt_ timestamp, js_ text (JSON). swdist.application_config/_file are in 01_config.sql.
-- The transaction-log tables rdb_log* have the fields of the records SAM logs (Obtevan.Rdb_log*,
-- HandlePromo.Rdb_log_discount) as columns: the YB stand-in moves each record into the table that holds its fields.
CREATE SCHEMA IF NOT EXISTS cashmng;
CREATE SCHEMA IF NOT EXISTS centralassets;
CREATE SCHEMA IF NOT EXISTS customers;
CREATE SCHEMA IF NOT EXISTS elvispos;
CREATE SCHEMA IF NOT EXISTS geo;
CREATE SCHEMA IF NOT EXISTS promodef;
CREATE SCHEMA IF NOT EXISTS restaurant;
CREATE SCHEMA IF NOT EXISTS services;
CREATE SCHEMA IF NOT EXISTS swdist;
CREATE SCHEMA IF NOT EXISTS system;
CREATE SCHEMA IF NOT EXISTS ts;

CREATE TABLE cashmng.rdb_log_cmng (
	sz_cash_count text,
	sz_action text,
	dt_time_stamp timestamp
);

CREATE TABLE centralassets.vouchers (
	bl_locked boolean DEFAULT false,
	sz_code text,
	dt_valid_from timestamp,
	dt_valid_to timestamp,
	jvalues text
);

CREATE TABLE customers.additional_data (
	sz_value text,
	n0_customer_id integer,
	sz_data_type text
);

CREATE TABLE customers.addresses (
	n0_customer_id integer,
	n0_address_type integer,
	sz_area_level_3 text,
	sz_route text,
	sz_street_number text,
	sz_postal_code text,
	sz_locality text,
	sz_area_level_2 text
);

CREATE TABLE customers.comuni_italia (
	sz_provincia text,
	sz_nome text
);

CREATE TABLE customers.contacts (
	n0_customer_id integer,
	n0_contact_type integer,
	sz_contact text,
	bl_courtesy_copy boolean DEFAULT false
);

CREATE TABLE customers.main_customer (
	n0_id serial PRIMARY KEY,
	sz_country_code text,
	n0_custom_vat_id integer,
	n0_payment_term_id integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_customer_type_id integer,
	n0_customer_title_id integer,
	n0_father_id integer,
	sz_company_name text,
	sz_first_name text,
	sz_middle_name text,
	sz_last_name text,
	sz_birth_place text,
	dt_birthday timestamp,
	sz_tax_code text,
	sz_vat_number text,
	sz_sex text,
	sz_notes text,
	bl_active boolean DEFAULT true,
	bl_master boolean DEFAULT false,
	dt_created timestamp,
	dt_updated timestamp,
	sz_sdi_code text,
	bl_is_pa boolean DEFAULT false,
	bl_is_celiac boolean DEFAULT false,
	n0_cash_payment_limit integer,
	sz_vat_chargeability text,
	sz_created_by text,
	sz_updated_by text,
	dt_deleted timestamp,
	bl_is_vat_group boolean DEFAULT false,
	sz_birth_province text,
	sz_birth_city text,
	sz_cuu_code text
);

CREATE TABLE customers.payment_terms (
	n0_id serial PRIMARY KEY,
	sz_desc_payment_mod text,
	sz_ade_payment_code text,
	sz_code text,
	sz_variant text,
	bl_print_iban boolean DEFAULT false
);

CREATE TABLE elvispos.article_barcodes (
	sz_barcode text,
	sz_code text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer
);

CREATE TABLE elvispos.barcode_price_details (
	j_meta_data text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_code text,
	bl_active boolean DEFAULT true
);

CREATE TABLE elvispos.barcode_price_new (
	sz_default_descr text,
	n0_price integer,
	sz_code text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	dt_deleted timestamp,
	sz_barcode text,
	bl_active boolean DEFAULT true,
	dt_available_until timestamp,
	n0_dept_id integer
);

CREATE TABLE elvispos.barcode_price_unit (
	n0_id serial PRIMARY KEY,
	sz_default_descr text,
	sz_unit text,
	n0_decimals_amount integer
);

CREATE TABLE elvispos.departments (
	n0_dept_id integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_host_dept_no text,
	sz_default_descr text,
	n0_level integer,
	n0_parent_dept integer,
	n0_dept_type integer,
	n0_msg_id integer,
	n0_prevalent_vat integer,
	bl_ticket_payable boolean DEFAULT false,
	bl_discountable boolean DEFAULT false,
	sz_external_dept_id text,
	sz_scale_dept_id text,
	bl_active boolean DEFAULT true,
	dt_deleted timestamp
);

CREATE TABLE elvispos.tender_constraints (
	n0_id serial PRIMARY KEY,
	n0_tender_no integer,
	sz_action text,
	sz_item_type text,
	sz_item_code text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	dt_deleted timestamp
);

CREATE TABLE elvispos.vat_tax_rates (
	n0_id serial PRIMARY KEY,
	bl_seal boolean DEFAULT false,
	bl_active boolean DEFAULT true,
	dt_deleted timestamp,
	sz_art_law text,
	sz_comma_law text,
	sz_nature text,
	sz_default_descr text,
	n0_vat_percentage integer,
	sz_tax_code text,
	bl_vatrates_exempt boolean DEFAULT false,
	n0_rt_department_id integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_tax_code integer,
	n0_msg_id integer
);

CREATE TABLE geo.country (
	sz_alpha_2 text,
	sz_istat_code text,
	bl_is_eu boolean DEFAULT false
);

CREATE TABLE promodef.action (
	n0_id integer PRIMARY KEY,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_store_group_id integer,
	n0_campaign_id integer,
	n0_initiative_id integer,
	sz_description text,
	n0_priority integer,
	n0_status_id integer,
	sz_host_id text,
	sz_notes text,
	n0_parent_id integer,
	bl_active boolean DEFAULT true,
	n0_reward_id integer,
	n0_reward_value integer,
	sz_trigger_code_type text,
	sz_trigger_code text,
	sz_apply_on text,
	sz_apply_on_code text,
	sz_condition_type text,
	sz_condition_operator text,
	n0_condition_value integer,
	n0_condition_max_value integer,
	n0_condition_qty integer,
	sz_customer_type text,
	sz_customer_code text,
	sz_time_from text,
	sz_time_to text,
	sz_promo_function text,
	dt_date_start timestamp,
	dt_date_end timestamp,
	bl_exclusive boolean,
	bl_cumulative boolean,
	sz_days_of_week text,
	sz_created_by text,
	sz_updated_by text,
	n0_promo_level integer,
	dt_created_when timestamp,
	dt_updated_when timestamp,
	dt_deleted_when timestamp,
	sz_source text,
	sz_deleted_by text,
	sz_receipt_message text -- last: TransactionManager.injectManualTotPromo inserts the columns before it by position
);

CREATE TABLE promodef.action_limits (
	n0_action_id integer,
	dt_deleted_when timestamp,
	sz_promovar_descr text,
	sz_counter_type text
);

CREATE TABLE promodef.assign_initiative_to_collection (
	n0_initiative_id integer,
	n0_collection_id integer
);

CREATE TABLE promodef.campaign (
	n0_id serial PRIMARY KEY,
	sz_host_id text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_description text
);

CREATE TABLE promodef.collections (
	n0_id serial PRIMARY KEY,
	sz_host_id text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	dt_end timestamp
);

CREATE TABLE promodef.gift_bookings (
	sz_gift_item_code text,
	sz_gift_item_descr text,
	n0_dept_id integer,
	n0_vat_id integer,
	n0_points integer,
	n0_contribution integer,
	n0_campaign_id integer,
	n0_initiative_id integer,
	n0_booked_count integer,
	n0_delivered_count integer,
	n0_customer_id integer
);

CREATE TABLE promodef.gift_items (
	sz_barcode text,
	sz_default_descr text,
	n0_collection_id integer,
	n0_full_points integer,
	n0_contribution_points integer,
	n0_contribution_price integer,
	n0_dept_id integer,
	n0_vat_id integer,
	n0_campaign_id integer,
	n0_initiative_id integer,
	dt_deleted timestamp
);

CREATE TABLE promodef.group_def (
	n0_id integer,
	sz_code text
);

CREATE TABLE promodef.group_descr (
	n0_id serial PRIMARY KEY,
	dt_deleted timestamp
);

CREATE TABLE promodef.initiative (
	n0_id serial PRIMARY KEY,
	sz_host_id text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_description text
);

CREATE TABLE promodef.macros (
	n0_id serial PRIMARY KEY,
	sz_macro_type text,
	sz_macro_cmd text,
	dt_deleted_when timestamp
);

CREATE TABLE promodef.mkt_info_cashier (
	n0_id serial PRIMARY KEY,
	sz_title text,
	sz_question text,
	sz_input_type text,
	n0_min_len integer,
	n0_max_len integer,
	sz_tag_to_log text,
	dt_deleted_when timestamp
);

CREATE TABLE promodef.mkt_info_hdr (
	n0_id serial PRIMARY KEY,
	sz_mkt_info_type text,
	n0_action_id integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_store_group_id integer,
	dt_deleted_when timestamp
);

CREATE TABLE promodef.mkt_info_receipt (
	n0_id serial PRIMARY KEY,
	n0_mkt_info_hdr_id integer,
	n0_sequence integer,
	sz_receipt_area text,
	js_msg text,
	dt_created_when timestamp,
	sz_created_by text,
	dt_updated_when timestamp,
	sz_updated_by text,
	dt_deleted_when timestamp
);

CREATE TABLE promodef.promo_statuses (
	n0_id serial PRIMARY KEY,
	dt_deleted_when timestamp,
	n0_msg_id integer
);

CREATE TABLE promodef.voucher_definition (
	n0_id serial PRIMARY KEY,
	bl_for_refund boolean DEFAULT false,
	bl_active boolean DEFAULT true,
	dt_deleted_when timestamp,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer
);

CREATE TABLE public.currency (
	n0_id serial PRIMARY KEY,
	sz_currency text,
	sz_currency_symbol text,
	sz_default_descr text,
	n0_decimals_amout integer,
	n0_buy_rate integer,
	n0_min_amount integer
);

CREATE TABLE public.db_offlog (
	n0_client_id integer,
	js_log_record text
);

CREATE TABLE public.elvis_barcode (
	sz_barcode_type text,
	n0_store_id integer,
	sz_pattern text,
	sz_meaning1 text,
	n0_offset1 integer,
	n0_len1 integer,
	sz_meaning2 text,
	n0_offset2 integer,
	n0_len2 integer,
	sz_meaning3 text,
	n0_offset3 integer,
	n0_len3 integer,
	sz_meaning4 text,
	n0_offset4 integer,
	n0_len4 integer,
	sz_default_itemref text,
	sz_default_descr text,
	n0_default_dept integer
);

CREATE TABLE public.invoice_info (
	n0_id serial PRIMARY KEY,
	sz_heading text,
	sz_vat text
);

CREATE TABLE public.rdb_log (
	n0_fiscal_xact_no integer,
	n0_terminal_no integer,
	n0_unique_str_no integer,
	n0_xact_no integer,
	dt_time_stamp_st timestamp,
	n0_fiscal_close_no integer,
	n0_operator_no integer,
	dt_period_no timestamp,
	bl_suspended integer DEFAULT 0,
	bl_voided integer DEFAULT 0,
	bl_void_prev integer DEFAULT 0,
	bl_refund integer DEFAULT 0,
	n0_trans_type integer,
	n2_amount_price numeric,
	sz_cpn_ord_no text,
	n0_original_xact integer,
	bl_loyalty boolean DEFAULT false,
	sz_fisc_serial_no text,
	master_sequence serial,
	dt_time_stamp_end timestamp,
	n0_lkup_data_set integer,
	n0_logon_oper_no integer,
	n2_tot_disc_amt numeric,
	n0_tot_sold_item integer,
	bl_training integer DEFAULT 0,
	bl_resumed integer DEFAULT 0,
	n0_original_tid integer,
	n0_table integer,
	n0_sales_centre integer,
	n2_tot_ppaid_amt numeric,
	bl_prepaid_card boolean DEFAULT false,
	bl_voucher boolean DEFAULT false,
	n0_invoice_status integer,
	n0_log_store_number integer,
	sz_misc_account text,
	n0_long_reason_cod integer,
	n0_red_tax_code integer,
	sz_employee_no text,
	n0_reason_code integer
);

CREATE TABLE public.rdb_log_authorization (
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_sequence_no integer,
	n0_unique_str_no integer,
	dt_period_no timestamp,
	n0_item_id integer,
	n0_auth_operator_no integer,
	n0_function_id integer,
	n0_auth_group_id integer
);

CREATE TABLE public.rdb_log_cust_account (
	sz_customer_no text,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	dt_time_stamp timestamp,
	n0_sequence_no integer,
	n0_unique_str_no integer,
	dt_period_no timestamp,
	sz_action text,
	sz_entity text,
	sz_entity_descr text,
	n0_entity_value integer,
	sz_reason text,
	n0_campaign_id integer,
	n0_initiative_id integer,
	j_delivery_info text
);

CREATE TABLE public.rdb_log_discount (
	n0_reward_type integer,
	n2_perc_off_amount numeric,
	n2_allowance numeric,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	dt_time_stamp timestamp,
	n0_item_id_from integer,
	n0_operator_no integer,
	n0_prom_id integer,
	sz_description text,
	sz_apply_on text,
	n0_sequence_no integer,
	dt_period_no timestamp
);

CREATE TABLE public.rdb_log_email (
	n0_id serial PRIMARY KEY,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	sz_email text,
	bl_send boolean DEFAULT false,
	dt_sent timestamp,
	master_sequence integer,
	bl_receipt_sent boolean DEFAULT false,
	sz_email_to_send text,
	dt_time_sent timestamp
);

CREATE TABLE public.rdb_log_eot (
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	n0_lkup_data_set integer,
	n0_sequence_no integer
);

CREATE TABLE public.rdb_log_fisc (
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_device_id integer,
	dt_fiscal_close timestamp,
	dt_period_no timestamp,
	n2_fiscal_total numeric,
	n2_system_total numeric,
	n0_fiscal_close_no integer,
	n2_fiscal_gran_tot numeric,
	n0_fiscal_receipts integer,
	n0_non_fiscal_receipts integer,
	sz_serial_number text
);

CREATE TABLE public.rdb_log_gift_item (
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_sequence_no integer,
	n0_unique_str_no integer,
	dt_period_no timestamp,
	n0_points integer,
	n0_contribution integer,
	sz_customer_no text,
	sz_gift_item_code text,
	sz_gift_item_descr text,
	sz_action text,
	n0_dept_id integer,
	n0_vat_id integer,
	n0_campaign_id integer,
	sz_host_campaign_id text,
	n0_initiative_id integer
);

CREATE TABLE public.rdb_log_info (
	sz_info_data text,
	dt_time_stamp timestamp,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	n0_info_data_type integer,
	n0_operator_no integer,
	n0_sequence_no integer,
	dt_period_no timestamp,
	n0_item_id integer
);

CREATE TABLE public.rdb_log_invoice (
	sz_invoice_number text,
	dt_time_stamp timestamp,
	n0_invoice integer,
	n0_terminal_no integer,
	n0_store_id integer,
	n0_xact_no integer,
	sz_filename text,
	bl_toprint boolean DEFAULT false,
	sz_cf text,
	n0_operator_no integer,
	n0_company_id integer,
	n0_logo_id integer,
	bl_scontrino_parlante boolean DEFAULT false,
	master_sequence serial,
	n0_year integer,
	sz_piva text,
	sz_cust_id text,
	n0_customer_id integer,
	dt_created_when timestamp,
	n0_document_type integer,
	sz_cig text,
	sz_cup text,
	sz_td text,
	n0_reason integer,
	bl_hide_amounts boolean DEFAULT false
);

CREATE TABLE public.rdb_log_invoice_attributes (
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_operator_no integer,
	dt_time_stamp timestamp,
	sz_payment_condition text,
	dt_start_shipment timestamp,
	sz_carrier text,
	sz_vector text,
	sz_port text,
	sz_goods text,
	sz_reason text,
	sz_comment text,
	n0_packages integer,
	sz_dy_state text,
	sz_dy_postal_code text,
	sz_dy_province text,
	sz_dy_locality text,
	sz_dy_house_number text,
	sz_dy_address text,
	n0_rif_count integer,
	dt_invoice_date timestamp,
	dt_credit_note timestamp,
	bl_export_to_ts boolean DEFAULT false
);

CREATE TABLE public.rdb_log_item (
	sz_item_ref_no text,
	sz_description text,
	n0_quantity integer,
	n2_ext_price numeric,
	n0_tax_rate integer,
	n0_unique_str_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	bl_voided integer DEFAULT 0,
	n0_item_id integer,
	dt_time_stamp timestamp,
	sz_item_label text,
	n2_amount_price numeric,
	n0_department_no integer,
	n0_tax_code integer,
	n0_weight integer,
	bl_return integer DEFAULT 0,
	n0_operator_no integer,
	n0_sequence_no integer,
	dt_period_no timestamp,
	n0_lkup_data_set integer,
	n2_orig_price numeric,
	n2_disc_price numeric,
	bl_allow_tot_prom integer,
	bl_voidable integer,
	bl_scanned_item integer,
	bl_department integer,
	n0_uom_code integer,
	n0_reason_code integer,
	n3_orig_weight numeric,
	n3_tare numeric,
	bl_no_ticket_pay integer,
	bl_ef_sup_cpn_disc integer,
	bl_en_auto_prom integer,
	n0_label_type integer,
	sz_multipack_barcode text,
	bl_label_not_found integer,
	n0_booked_points integer,
	bl_not_refundable integer
);

CREATE TABLE public.rdb_log_receipt (
	j_receipt_lines text,
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	dt_period_no timestamp
);

CREATE TABLE public.rdb_log_ref_item (
	sz_description text,
	n2_amount_price numeric,
	sz_item_ref_no text,
	n0_quantity integer,
	refby_n0_terminal_no integer,
	refby_n0_xact_no integer,
	refby_n0_unique_str_no integer,
	refby_dt_time_stamp timestamp,
	n0_xact_no integer,
	n0_unique_str_no integer,
	dt_time_stamp timestamp,
	n0_terminal_no integer,
	n0_reason_code integer,
	refby_n0_operator_no integer,
	refby_n0_sequence_no integer
);

CREATE TABLE public.rdb_log_resumed (
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	n2_amount_price numeric,
	ori_dt_time_stamp timestamp,
	ori_n0_operator_no integer,
	ori_n0_terminal_no integer,
	ori_n0_xact_no integer,
	ori_n0_unique_str_no integer
);

CREATE TABLE public.rdb_log_tender (
	n2_amount numeric,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_unique_str_no integer,
	n0_operator_no integer,
	sz_tender_type text,
	dt_time_stamp timestamp,
	sz_description text,
	n0_tender_no integer,
	sz_ade_payment_code text,
	n0_sequence_no integer,
	dt_period_no timestamp,
	n0_lkup_data_set integer,
	sz_auth_number text,
	sz_track_data text,
	n0_tender_qty integer,
	n0_response_code integer,
	bl_voided integer DEFAULT 0,
	bl_is_change integer DEFAULT 0,
	bl_credit_card integer,
	bl_in_neg_file integer,
	sz_customer_name text,
	sz_acct_number text,
	dt_time_start_pay timestamp
);

CREATE TABLE public.rdb_log_vat (
	n0_terminal_no integer,
	n0_unique_str_no integer,
	n0_xact_no integer,
	n0_operator_no integer,
	dt_time_stamp timestamp,
	n0_tax_code integer,
	n3_vat_percentage numeric,
	n0_sequence_no integer,
	dt_period_no timestamp,
	n0_company_logo_id integer,
	n2_sold_amount numeric,
	n2_vat_amount numeric
);

CREATE TABLE public.rdb_log_voucher (
	dt_time_stamp timestamp,
	n0_operator_no integer,
	n0_terminal_no integer,
	n0_xact_no integer,
	n0_sequence_no integer,
	n0_unique_str_no integer,
	dt_period_no timestamp,
	n0_lkup_data_set integer,
	sz_voucher_id text,
	dt_valid_from timestamp,
	dt_valid_to timestamp,
	sz_customer_no text,
	sz_email text,
	sz_status text,
	n2_voucher_amount numeric,
	n0_voucher_layout_id integer
);

CREATE TABLE public.rdb_scale_hdr (
	n0_xact_no integer,
	n0_counter_no integer,
	n2_sold_amount numeric,
	n0_unique_str_no integer,
	n0_lkup_data_set integer,
	n0_sold_items integer,
	bl_record_exploded boolean DEFAULT false,
	bl_record_exported boolean DEFAULT false,
	dt_time_stamp timestamp
);

CREATE TABLE public.rdb_scale_item (
	n0_xact_no integer,
	dt_time_stamp timestamp,
	sz_item_ref_no text,
	sz_description text,
	n0_quantity integer,
	n2_item_price numeric,
	n2_sold_amount numeric,
	n0_weight_grams integer
);

CREATE TABLE public.tender (
	n0_id serial PRIMARY KEY,
	n0_currency_id integer,
	n0_tender_no integer,
	n0_denom_type integer,
	n0_msg_id integer,
	n2_max_amount numeric,
	n2_max_change numeric,
	n0_tender_id_to_log integer,
	bl_apply_rounding boolean DEFAULT false,
	bl_auto_invoice boolean DEFAULT false,
	bl_change_allowed boolean DEFAULT false,
	bl_check_drawer boolean DEFAULT false,
	bl_force_amount_entry boolean DEFAULT false,
	bl_input_not_allowed boolean DEFAULT false,
	bl_is_cash boolean DEFAULT false,
	bl_loan_allowed boolean DEFAULT false,
	bl_non_mixable boolean DEFAULT false,
	bl_open_drawer boolean DEFAULT false,
	bl_view_for_declaration boolean DEFAULT false,
	sz_eft_card_id text,
	sz_default_descr text,
	sz_image text,
	n0_tender_type integer,
	bl_active boolean DEFAULT true,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_tender_order integer,
	dt_deleted timestamp,
	n0_rt_payment_id integer,
	n0_rt_notpaid_subtype_id integer,
	n0_rt_kind_of_sale_id integer,
	dt_created timestamp,
	dt_updated timestamp,
	dt_start_pay timestamp,
	n0_tender_qty integer
);

CREATE TABLE public.tender_type (
	n0_id serial PRIMARY KEY,
	sz_ade_payment_code text,
	sz_type text
);

CREATE TABLE restaurant.assign_category_to_menu (
	n0_category integer,
	n0_menu integer,
	n0_category_price integer
);

CREATE TABLE restaurant.assign_item_to_menu (
	sz_item_code text,
	n0_display_order integer,
	bl_active boolean DEFAULT true,
	n0_menu_id integer,
	dt_deleted timestamp
);

CREATE TABLE restaurant.assign_menu_to_device_group (
	n0_menu_id integer,
	sz_icon text,
	dt_deleted_when timestamp,
	n0_device_group_id integer,
	n0_display_order integer
);

CREATE TABLE restaurant.fixed_menu (
	n0_id integer,
	sz_menu_item_code text
);

CREATE TABLE restaurant.items (
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_sequence integer,
	sz_item_code text,
	sz_image text,
	sz_background text,
	sz_color text,
	bl_active boolean DEFAULT true,
	sz_short_descr text,
	n0_kitchen_id integer,
	n0_item_id integer
);

CREATE TABLE restaurant.items_new (
	sz_item_code text,
	dt_deleted_when timestamp,
	n0_kitchen_id integer,
	sz_short_descr text,
	n0_category integer,
	sz_image_path text
);

CREATE TABLE restaurant.menu_category (
	n0_category_id integer,
	sz_category_descr text,
	n0_alternative_code integer
);

CREATE TABLE restaurant.menu_def (
	n0_id integer,
	n0_item_id integer,
	n0_surr_key integer
);

CREATE TABLE restaurant.menu_descr (
	n0_id serial PRIMARY KEY,
	sz_descr text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer
);

CREATE TABLE restaurant.menu_descr_new (
	n0_id serial PRIMARY KEY,
	sz_descr text
);

CREATE TABLE services.cluster (
	n0_id serial PRIMARY KEY,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_description text,
	bl_active boolean DEFAULT true,
	n0_parent_id integer,
	dt_created_when timestamp,
	sz_created_by text,
	dt_updated_when timestamp,
	sz_updated_by text,
	dt_deleted_when timestamp,
	sz_deleted_by text,
	n0_sequence integer,
	sz_host_rs text,
	sz_host_code text
);

CREATE TABLE services.gift_cards (
	n2_balance numeric,
	bl_active boolean DEFAULT true,
	sz_code text
);

CREATE TABLE services.loyalty (
	n0_customer_id integer,
	sz_code text,
	sz_status text,
	bl_active boolean DEFAULT true,
	n0_loyalty_category_id integer,
	n0_status integer
);

-- The points of a loyalty card per initiative (sz_host_id, the initiative's host id), the columns of
-- zenvifen.LoyaltyCounters; read by the fidelity-service stand-in (stubs/java/ditech).
CREATE TABLE services.loyalty_counters (
	sz_code text,
	sz_host_id text,
	n0_points integer DEFAULT 0,
	n0_credit_limit integer DEFAULT 0,
	n0_credit_balance integer DEFAULT 0
);

CREATE TABLE services.loyalty_promovars (
	n0_campaign_id integer,
	n0_initiative_id integer,
	n0_action_id integer,
	sz_code text,
	sz_variable text,
	n0_value integer,
	dt_updated timestamp
);

CREATE TABLE services.sales_bridge (
	n0_id serial PRIMARY KEY,
	sz_order_id text,
	sz_description text,
	sz_fidelity_card text,
	bl_ignore_promo_engine boolean DEFAULT false,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_store_group_id integer,
	sz_combo_item_id text
);

CREATE TABLE services.sales_bridge_details (
	n0_vat_tax_rate_id integer,
	sz_code text,
	n0_bridge_type_id integer,
	n0_sequence integer,
	n0_department_id integer,
	sz_description text,
	n0_amount integer,
	n0_sales_bridge_id integer
);

CREATE TABLE swdist.device_release (
	n0_device_id integer,
	bl_update_trigger boolean DEFAULT false
);

CREATE TABLE system.accountability_parms (
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_mode_id integer,
	bl_24h boolean DEFAULT false,
	n0_hour integer,
	n0_minutes integer,
	bl_auto_id boolean DEFAULT false,
	bl_auto_cd boolean DEFAULT false,
	n2_auto_id_value numeric
);

CREATE TABLE system.assign_fm_to_group (
	n0_menu_position integer,
	n0_func_number integer,
	n0_group_id integer,
	n0_menu_id integer
);

CREATE TABLE system.assign_func_to_device (
	n0_func_number integer,
	n0_store_dev_type integer
);

CREATE TABLE system.assign_funcs_users_groups (
	n0_no_sale_func_id integer,
	n0_operator_authorization_groups_descr_id integer,
	n0_users_id integer
);

CREATE TABLE system.companies (
	n0_company_id integer,
	sz_description text
);

CREATE TABLE system.db_operations (
	sz_entity_name text,
	sz_op_name text,
	n0_op_id integer,
	sz_statement text
);

CREATE TABLE system.descr (
	n0_id serial PRIMARY KEY,
	n0_msg_id integer,
	sz_table_name text,
	sz_field_name text,
	n0_code_type integer
);

CREATE TABLE system.devices (
	n0_device_number integer,
	n0_device_id integer,
	n0_store_id integer,
	n0_store_dev_type integer,
	sz_serial_number text,
	sz_jhim_ip text,
	n0_jhim_port integer,
	n0_xact_number integer,
	sz_image text,
	sz_description text,
	dt_updated_when timestamp,
	n0_fiscal_rcpt_num integer
);

CREATE TABLE system.devices_group_def (
	n0_group_id integer,
	n0_device_id integer
);

CREATE TABLE system.document_types (
	n0_id serial PRIMARY KEY,
	sz_xml text,
	sz_invoice_prefix text,
	sz_invoice_suffix text
);

CREATE TABLE system.function_groups (
	n0_func_group_id integer,
	sz_description text,
	n0_logo_id integer
);

CREATE TABLE system.function_menu (
	n0_menu_id integer,
	sz_image text,
	n0_descr_id integer
);

CREATE TABLE system.invoice_layout (
	sz_logo_to_print text,
	n0_company_id integer,
	n0_logo_id integer,
	sz_retail_name text
);

CREATE TABLE system.logos (
	n0_logo_id integer,
	sz_description text,
	n0_company_id integer,
	n0_cust_query_nick integer
);

CREATE TABLE system.maint_def (
	maint_name text,
	id integer,
	dbfieldname text,
	n0_label_id text,
	val text,
	type text,
	mask text,
	maxlen integer,
	minlen integer,
	required integer,
	datalistquery text,
	n0_read_only integer,
	n0_label_id_after text,
	n0_hidden_value integer,
	n0_hidden_field integer,
	n0_linked_field integer,
	n0_field_order integer
);

CREATE TABLE system.msg (
	n0_id integer,
	sz_message text,
	n0_language integer
);

CREATE TABLE system.no_sale_func (
	sz_command text,
	bl_store_only boolean DEFAULT false,
	bl_auth_only boolean DEFAULT false,
	bl_allwd_x_in_progr boolean DEFAULT false,
	n0_func_number integer,
	bl_active boolean DEFAULT true,
	dt_deleted timestamp,
	sz_image text,
	sz_description text,
	bl_ismaint boolean DEFAULT false,
	n0_descr_id integer
);

CREATE TABLE system.operator_authorization_groups_def (
	n0_system_user_id integer,
	n0_operator_authorization_groups_descr_id integer
);

CREATE TABLE system.operator_authorization_groups_descr (
	n0_id serial PRIMARY KEY,
	sz_description text,
	dt_deleted timestamp
);

CREATE TABLE system.paid_in_out_acc (
	n0_id serial PRIMARY KEY,
	n0_record_type integer,
	sz_descr text,
	sz_account text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	sz_default_item_descr text,
	sz_default_item_code text,
	n0_vat_id integer,
	n0_dept_id integer
);

CREATE TABLE system.periods (
	sz_status text,
	dt_period timestamp,
	n0_store_id integer,
	n0_operator_no integer,
	n0_terminal_id integer
);

CREATE TABLE system.reason_codes (
	sz_reason_code text,
	sz_description text,
	sz_reason_type text,
	n0_language integer
);

CREATE TABLE system.scheduler (
	n0_id serial PRIMARY KEY,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_device_id integer,
	sz_description text,
	sz_class_name text,
	sz_method_name text,
	sz_parameters text,
	dt_next_run timestamp,
	n0_repeat_count integer,
	n0_run_count integer,
	sz_interval text,
	dt_last_run timestamp,
	sz_last_result text,
	sz_task_owner text,
	bl_processed integer DEFAULT 0,
	n0_retries integer
);

CREATE TABLE system.store (
	n0_store_id integer,
	sz_iban text,
	n0_logo_id integer,
	n0_invoice_info integer,
	n0_lookup_store_number integer,
	sz_description text,
	n0_language integer,
	n0_company_id integer,
	n0_log_store_number integer,
	n0_plu_query_nick integer,
	sz_image text
);

CREATE TABLE system.store_device_types (
	sz_device_name text,
	n0_store_dev_type integer
);

CREATE TABLE system.store_group_def (
	n0_id integer,
	n0_store_group_descr_id integer,
	n0_store_id integer
);

CREATE TABLE system.users (
	sz_name text,
	sz_fname text,
	n0_operator_no integer,
	n0_store_id integer,
	sz_user_id text,
	n0_group_id integer,
	sz_password text,
	n0_language integer,
	n0_company_id integer,
	n0_logo_id integer,
	n0_device_id integer,
	bl_allow_multi_login boolean DEFAULT false
);

CREATE TABLE system.vcode_type_command (
	n0_code_type integer,
	sz_code_type text,
	sz_callback text
);

CREATE TABLE system.velocity_code_group_def (
	n0_vcode_group_descr_id integer,
	n0_velocity_code_id integer,
	dt_deleted timestamp,
	n0_order integer
);

CREATE TABLE system.velocity_code_group_descr (
	n0_id serial PRIMARY KEY,
	sz_default_descr text,
	sz_image_path text,
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	dt_deleted timestamp
);

CREATE TABLE system.velocity_codes (
	n0_id serial PRIMARY KEY,
	n0_code_type integer,
	sz_code text,
	sz_descr text,
	sz_callback text,
	bl_quantity_allowed boolean DEFAULT false,
	n0_border_color integer,
	n0_background_color integer,
	sz_image_path text,
	n0_company integer,
	n0_logo integer,
	n0_store_group_id integer,
	n0_store_id integer,
	n0_device_group_id integer,
	n0_device_id integer,
	dt_start_date timestamp,
	dt_end_date timestamp,
	dt_deleted_when timestamp,
	n0_display_order integer,
	dt_updated_when timestamp,
	sz_updated_by text
);

CREATE TABLE ts.piede_fattura (
	n0_id serial PRIMARY KEY,
	n0_store_id integer,
	dt_time_stamp timestamp,
	n0_document_type integer,
	sz_inv_number text,
	j_record_01 text,
	j_record_02 text,
	j_record_03 text,
	j_record_06 text,
	sz_cust_id text
);
CREATE SCHEMA tesi_invoice;

-- Item macros of the invoice layouts; a NULL key column matches any value.
CREATE TABLE tesi_invoice.invoice_macros (
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_document_type integer,
	n0_reason integer,
	sz_macro text,
	sz_value text
);

-- Sale line data of an article as Sam.Plu reads it (gson field names), one row per barcode and store
-- (n0_store_id 0 or NULL: every store). The VAT is the department's prevalent VAT.
CREATE VIEW elvispos.article_plu AS
SELECT bp.n0_company_id, bp.n0_logo_id, COALESCE(bp.n0_store_id, 0) AS n0_store_id, bp.dt_available_until,
	bp.sz_barcode AS code, bp.sz_code AS internalcode, bp.sz_default_descr AS descr,
	bp.n0_price AS price, bp.n0_price::text AS origprice, bp.n0_dept_id::text AS dept,
	v.n0_vat_percentage::text AS vat, v.n0_id AS vatcode,
	COALESCE(d.bl_discountable, false) AS discountable, COALESCE(d.bl_ticket_payable, false) AS ticket_payable
FROM elvispos.barcode_price_new bp
LEFT JOIN elvispos.departments d ON d.n0_dept_id = bp.n0_dept_id AND d.n0_company_id = bp.n0_company_id
	AND d.dt_deleted IS NULL
LEFT JOIN elvispos.vat_tax_rates v ON v.n0_id = d.n0_prevalent_vat
WHERE bp.bl_active AND bp.dt_deleted IS NULL;

-- The articles sold under a barcode in a store, as a JSON array of Plu (NULL when there is none).
CREATE FUNCTION elvispos.get_article_by_barcode(p_company integer, p_logo integer, p_store integer, p_barcode text)
RETURNS json LANGUAGE sql STABLE AS $$
	SELECT array_to_json(array_agg(row_to_json(p))) FROM (
		SELECT code, internalcode, descr, price, origprice, dept, vat, vatcode, discountable, ticket_payable
		FROM elvispos.article_plu
		WHERE code = p_barcode AND n0_company_id = p_company AND n0_logo_id = p_logo AND n0_store_id IN (0, p_store)
		ORDER BY n0_store_id DESC) p
$$;

-- The price (cents) of an article code in a store; the store's own price before the all-stores one.
-- Arguments 4 to 8 are passed as NULL by the only caller and are not used.
CREATE FUNCTION elvispos.get_article_price(p_company integer, p_logo integer, p_store integer,
	p4 text, p5 text, p6 text, p7 text, p8 text, p_code text)
RETURNS integer LANGUAGE sql STABLE AS $$
	SELECT n0_price FROM elvispos.barcode_price_new
	WHERE sz_code = p_code AND n0_company_id = p_company AND n0_logo_id = p_logo
		AND COALESCE(n0_store_id, 0) IN (0, p_store) AND bl_active AND dt_deleted IS NULL
	ORDER BY COALESCE(n0_store_id, 0) DESC LIMIT 1
$$;

-- The active promotions (promodef.action ids) triggered by an item code in a store.
CREATE FUNCTION promodef.get_contingent_promo_id(p_code text, p_company integer, p_logo integer, p_store integer)
RETURNS SETOF integer LANGUAGE sql STABLE AS $$
	SELECT n0_id FROM promodef.action
	WHERE sz_apply_on = 'ITEM' AND sz_apply_on_code = p_code AND n0_company_id = p_company
		AND n0_logo_id = p_logo AND COALESCE(n0_store_id, 0) IN (0, p_store)
		AND bl_active AND dt_deleted_when IS NULL
$$;

-- The macros of an invoice layout for company/logo/store/document type/reason; for each macro the
-- most specific row wins.
CREATE FUNCTION tesi_invoice.get_invoice_macros(p_company integer, p_logo integer, p_store integer,
	p_document_type integer, p_reason integer)
RETURNS TABLE (sz_macro text, sz_value text) LANGUAGE sql STABLE AS $$
	SELECT DISTINCT ON (m.sz_macro) m.sz_macro, m.sz_value FROM tesi_invoice.invoice_macros m
	WHERE (m.n0_company_id IS NULL OR m.n0_company_id = p_company)
		AND (m.n0_logo_id IS NULL OR m.n0_logo_id = p_logo)
		AND (m.n0_store_id IS NULL OR m.n0_store_id = p_store)
		AND (m.n0_document_type IS NULL OR m.n0_document_type = p_document_type)
		AND (m.n0_reason IS NULL OR m.n0_reason = p_reason)
	ORDER BY m.sz_macro, m.n0_store_id NULLS LAST, m.n0_logo_id NULLS LAST, m.n0_document_type NULLS LAST,
		m.n0_reason NULLS LAST
$$;


-- The receipt-row work table that PrintScontrinoChiaro creates when it first prints; SAM cleans it at
-- every new transaction, before any print may have created it.
CREATE UNLOGGED TABLE public.tmp_itemrows (
	xdate timestamp without time zone, xactNum integer, guiIndex integer, itemrow integer,
	itemDescr character varying, itemCode character varying, itemPrice integer, weight integer,
	vat character varying, taxIdentifier character varying, rtDeptId integer,
	bFidelityDiscount boolean, bMassMarketDiscount boolean, bManualDiscount boolean, bTenderDiscount boolean,
	tenderDiscount integer, fidPromoDescr character varying, fidDiscAmt integer, mmPromoDescr character varying,
	mmDiscAmt integer, manPromoDescr character varying, manDiscAmt integer, points integer, item_type integer,
	multipack_barcode character varying
);
