-- Seed data: one company, logo, store and till (id 1 each, device/pos 1), operators of every level,
-- items with barcodes, departments, VAT rates, tenders, no-sale functions and function groups.
-- Language 44 is the language of the store and the operators (LanguageHandler's default code).

-- Company, logo, store, till --------------------------------------------------------------------
INSERT INTO system.companies (n0_company_id, sz_description) VALUES (1, 'Company 1');
-- n0_cust_query_nick: the Customer.customerLookup statement of system.db_operations
INSERT INTO system.logos (n0_logo_id, sz_description, n0_company_id, n0_cust_query_nick) VALUES (1, 'Logo 1', 1, 4);
-- n0_plu_query_nick: the Plu.NewPriceLookup statement of system.db_operations
INSERT INTO system.store (n0_store_id, sz_description, n0_company_id, n0_logo_id, n0_language,
	n0_lookup_store_number, n0_log_store_number, n0_plu_query_nick)
VALUES (1, 'Store 1', 1, 1, 44, 1, 1, 1);
INSERT INTO system.store_device_types (n0_store_dev_type, sz_device_name) VALUES
	(3, 'POS'), (20, 'SCO'), (28, 'API');
-- JHIM of till 1 runs on this machine; n0_xact_number and n0_fiscal_rcpt_num are the next numbers to hand out
INSERT INTO system.devices (n0_device_id, n0_device_number, n0_store_id, n0_store_dev_type, sz_description,
	sz_serial_number, sz_jhim_ip, n0_jhim_port, n0_xact_number, n0_fiscal_rcpt_num, dt_updated_when)
VALUES (1, 1, 1, 3, 'POS 1', 'POS0000001', '127.0.0.1', 2004, 1, 1, now());

-- Function groups (operator profiles) and operators ----------------------------------------------
-- The level of an operator follows from company/logo/store (OperatorLogIn.getOperatorLevel):
-- none = 1 system, company = 2, company+logo = 3, company+logo+store = 4 (cashier).
INSERT INTO system.function_groups (n0_func_group_id, sz_description, n0_logo_id) VALUES
	(1, 'Profilo Sistema', NULL), (2, 'Profilo Company', NULL), (3, 'Profilo Logo', 1), (4, 'Profilo Cassiere', 1);
-- OperatorLogIn compares sz_password with the password typed at login as it is.
INSERT INTO system.users (sz_user_id, sz_password, sz_name, sz_fname, n0_operator_no, n0_group_id, n0_language,
	n0_company_id, n0_logo_id, n0_store_id, bl_allow_multi_login) VALUES
	('admin',   'admin1',   'System',  'Admin',   1, 1, 44, NULL, NULL, NULL, true),
	('company', 'company1', 'Company', 'Admin',   2, 2, 44, 1,    NULL, NULL, false),
	('manager', 'manager1', 'Logo',    'Manager', 3, 3, 44, 1,    1,    NULL, false),
	('cassa1',  '1234',     'Anna',    'Cashier', 4, 4, 44, 1,    1,    1,    false);

-- No-sale functions --------------------------------------------------------------------------------
-- sz_command is the bare command the GUI gets in SET_FUNC (the session wraps it as $command$).
-- Level 1 operators get the fixed set 2, 30, 47, 48, 1001 (SetNoSaleFunctions); 1001 marks a store
-- manager and is not a button.
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, bl_ismaint, bl_allwd_x_in_progr) VALUES
	(1,  'SEARCH_ITEM',           'Search item',          70001, false, true),
	(2,  'MNT_COMPANIES',         'Companies',            70002, true,  false),
	(3,  'SEARCH_CUSTOMER',       'Customer',             70003, false, true),
	(4,  'DISCOUNT',              'Discount',             70004, false, true),
	(5,  'PRICE',                 'Price change',         70005, false, true),
	(6,  'VOID_PLU',              'Void item',            70006, false, true),
	(7,  'VOID_ALL',              'Void transaction',     70007, false, true),
	(8,  'PRE_BILL',              'Pre-bill',             70008, false, true),
	(9,  'CMD_SC_PARLANTE',       'Tax code on receipt',  70009, false, true),
	(10, 'CMD_LOTTERY',           'Lottery code',         70010, false, true),
	(11, 'RETURN_ITEM',           'Return item',          70011, false, true),
	(12, 'INIT_DECL',             'Initial declaration',  70012, false, false),
	(13, 'CASH_CLOSING_D',        'Closing declaration',  70013, false, false),
	(14, 'CASH_COUNT',            'Cash count',           70014, false, false),
	(15, 'CASH_LOAN',             'Loan',                 70015, false, false),
	(16, 'CASH_PICKUP',           'Pickup',               70016, false, false),
	(17, 'PAID_IN',               'Paid in',              70017, false, false),
	(18, 'PAID_OUT',              'Paid out',             70018, false, false),
	(19, 'CMD_CASH_FUND',         'Cash fund',            70019, false, false),
	(20, 'TRANSF_TENDER',         'Transfer tender',      70020, false, false),
	(21, 'CMD_SALES_TOTAL',       'Sales total',          70021, false, false),
	(22, 'CMD_BALANCE_REPORT',    'Balance report',       70022, false, false),
	(23, 'CMD_EJ_REPORT',         'Electronic journal',   70023, false, false),
	(24, 'MNT_ITEM',              'Items',                70024, true,  false),
	(25, 'MNT_DEVICES',           'Devices',              70025, true,  false),
	(26, 'CMD_SET_ACC_PARM',      'Accountability',       70026, true,  false),
	(27, 'CMD_TND_CONSTR',        'Tender constraints',   70027, true,  false),
	(28, 'CMD_FUNC_GROUP',        'Function groups',      70028, true,  false),
	(29, 'CMD_BARCODE_MAINT',     'Barcodes',             70029, true,  false),
	(30, 'CMD_LOGIN_MANAGER',     'Operators',            70030, true,  false),
	(31, 'MNT_STORE_GROUP',       'Store groups',         70031, true,  false),
	(32, 'CMD_VOID_INVOICE',      'No invoice',           70032, false, true),
	(33, 'CMD_GIFT_BOOKING',      'Gift booking',         70033, false, false),
	(34, 'CMD_GIFT_WITHDRAWAL',   'Gift withdrawal',      70034, false, false),
	(35, 'CMD_GIFT_DIRECT_DELIVERY', 'Gift delivery',     70035, false, false),
	(36, 'CMD_VOID_BOOKING',      'Void booking',         70036, false, false),
	(37, 'CMD_DOWN_PAYMENT',      'Down payment',         70037, false, false),
	(38, 'CMD_SALES_BY_HOUR',     'Sales by hour',        70038, false, false),
	(39, 'CMD_STORE_BALANCE',     'Store balance',        70039, false, false),
	(40, 'CMD_EJ_BALANCE_REPORT', 'Journal balance',      70040, false, false),
	(41, 'CMD_SALES_PERFORMANCE', 'Sales performance',    70041, false, false),
	(42, 'CMD_CM_CASH_OUT',       'Cash out',             70042, false, false),
	(43, 'CMD_PPINIT',            'PIN pad init',         70043, false, false),
	(44, 'TOTAL',                 'Total',                70044, false, true),
	(45, 'OPEN_DRAWER',           'Open drawer',          70045, false, false),
	(46, 'RESUME',                'Resume',               70046, false, false),
	(49, 'VOID_PREV_XACT',        'Void previous sale',   70049, false, false),
	(50, 'EFT_TOTALS',            'EFT totals',           70050, false, false),
	(51, 'ZREAD',                 'Daily closure',        70051, false, false),
	(52, 'VK_DISCOUNT_AMT',       'Discount amount',      70052, false, true),
	(47, 'MNT_LOGOS',             'Logos',                70047, true,  false),
	(48, 'MNT_STORES',            'Stores',               70048, true,  false),
	(54, 'HOT_PRICE_UPDATE',      'Hot price update',     70054, true,  false),
	(1001, 'STORE_MANAGER',       'Store manager',        NULL,  false, false);
-- Authorization only (CheckOperatorAuth): a cashier needs a manager's sign-on for it. The list of
-- such functions must not be empty (CheckOperatorAuth reads it as an array).
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, bl_auth_only)
VALUES (53, 'SALE_MANAGER', 'Sale manager', 70053, true);

-- Which group sees which function, and at which button position
INSERT INTO system.assign_fm_to_group (n0_group_id, n0_func_number, n0_menu_position)
SELECT g, f, p FROM (VALUES
	(2, ARRAY[2, 26, 28, 30, 47, 48]),
	(3, ARRAY[21, 22, 23, 24, 25, 26, 27, 29, 30, 31, 38, 39, 40, 41, 48, 53, 54]),
	(4, ARRAY[1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 32, 33, 34, 35, 36, 37,
		42, 43, 44, 45, 46, 49, 50, 51, 52])
) AS v(g, a), unnest(a) WITH ORDINALITY AS u(f, p);
-- Cashier functions on till type 3 (POS)
INSERT INTO system.assign_func_to_device (n0_store_dev_type, n0_func_number)
SELECT 3, n0_func_number FROM system.assign_fm_to_group WHERE n0_group_id = 4;

-- Texts of the function buttons
INSERT INTO system.msg (n0_id, n0_language, sz_message)
SELECT n0_descr_id, 44, sz_description FROM system.no_sale_func WHERE n0_descr_id IS NOT NULL;
INSERT INTO system.msg (n0_id, n0_language, sz_message) VALUES (51501, 44, 'Hot price update'); -- the mask's title

-- Statements run by nickname (YB commands 10001/10002, zenvifen.DbAccessByNick) --------------------
-- :name takes the value of that name from DbAccessByNick.paramValuesMap; the rows go back as a JSON array.
INSERT INTO system.db_operations (n0_op_id, sz_entity_name, sz_op_name, sz_statement) VALUES
(1, 'Plu', 'NewPriceLookup',
 'SELECT code, internalcode, descr, price, origprice, dept, vat, vatcode, discountable, ticket_payable
  FROM elvispos.article_plu
  WHERE code = :sz_item_ref_no AND n0_logo_id = :n0_logo_id AND n0_store_id IN (0, :n0_store_number)
    AND (dt_available_until IS NULL OR dt_available_until >= CAST(:dt_date_from AS timestamp))
  ORDER BY n0_store_id DESC LIMIT 1'),
(2, 'Plu', 'IntCodePrcLkup',
 'SELECT code, internalcode, descr, price, origprice, dept, vat, vatcode, discountable, ticket_payable
  FROM elvispos.article_plu
  WHERE internalcode = :sz_internal_code AND n0_logo_id = :n0_logo_id AND n0_store_id IN (0, :n0_store_number)
    AND (dt_available_until IS NULL OR dt_available_until >= CAST(:dt_date_from AS timestamp))
  ORDER BY n0_store_id DESC LIMIT 1'),
(3, 'Dept', 'departmentLookup',
 'SELECT d.n0_dept_id::text AS code, d.sz_default_descr AS descr, 0 AS price, d.n0_dept_id::text AS dept,
    v.n0_vat_percentage::text AS vat, v.n0_id AS vatcode, true AS pricereq, true AS bl_department,
    d.bl_discountable AS discountable, d.bl_ticket_payable AS ticket_payable
  FROM elvispos.departments d LEFT JOIN elvispos.vat_tax_rates v ON v.n0_id = d.n0_prevalent_vat
  WHERE d.n0_dept_id = :n0_department_no AND d.n0_company_id = :company_id
    AND (d.n0_logo_id = :logo_id OR d.n0_logo_id IS NULL) AND (d.n0_store_id = :store_id OR d.n0_store_id IS NULL)
    AND d.bl_active AND d.dt_deleted IS NULL'),
(4, 'Customer', 'customerLookup',
 'SELECT cu.*,
    (SELECT array_to_json(array_agg(row_to_json(t))) FROM (SELECT * FROM customers.contacts WHERE n0_customer_id = cu.n0_id) t) AS contacts,
    (SELECT array_to_json(array_agg(row_to_json(t))) FROM (SELECT * FROM customers.addresses WHERE n0_customer_id = cu.n0_id) t) AS addresses,
    (SELECT array_to_json(array_agg(row_to_json(t))) FROM (SELECT * FROM services.loyalty WHERE n0_customer_id = cu.n0_id) t) AS loyalty,
    (SELECT array_to_json(array_agg(row_to_json(t))) FROM (SELECT lc.*, i.n0_id AS n0_initiative_id,
        i.n0_id IN (SELECT n0_initiative_id FROM promodef.assign_initiative_to_collection) AS useforpayments
      FROM services.loyalty_counters lc LEFT JOIN promodef.initiative i ON i.sz_host_id = lc.sz_host_id
      WHERE lc.sz_code IN (SELECT sz_code FROM services.loyalty WHERE n0_customer_id = cu.n0_id)) t) AS counters
  FROM customers.main_customer cu
  WHERE cu.n0_company_id = :company_id AND cu.dt_deleted IS NULL
    AND (cu.n0_id = :sz_customer_id OR cu.n0_id IN (SELECT n0_customer_id FROM services.loyalty
      WHERE bl_active AND sz_code IN (:sz_id, :sz_id_1, :sz_id_2, :sz_id_3)))'),
(5, 'Invoice', 'items',
 'SELECT sz_item_ref_no AS code, sz_description AS description, n0_quantity AS quantity, n2_ext_price AS price,
    n0_tax_rate AS vat
  FROM rdb_log_item
  WHERE n0_unique_str_no = :n0_unique_str_no AND n0_terminal_no = :n0_terminal_no AND n0_xact_no = :n0_xact_no
    AND bl_voided = 0
  ORDER BY n0_item_id');

-- VAT, departments, items --------------------------------------------------------------------------
-- n0_vat_percentage in hundredths (2200 = 22 %)
INSERT INTO elvispos.vat_tax_rates (n0_id, n0_company_id, n0_logo_id, sz_tax_code, n0_tax_code, sz_default_descr,
	n0_vat_percentage, n0_rt_department_id, bl_vatrates_exempt, sz_nature) VALUES
	(1, 1, NULL, '22', 1, 'VAT 22%', 2200, 1, false, NULL),
	(2, 1, NULL, '10', 2, 'VAT 10%', 1000, 2, false, NULL),
	(3, 1, NULL, '4',  3, 'VAT 4%',   400, 3, false, NULL),
	(4, 1, NULL, 'N4', 4, 'VAT exempt', 0, 4, true,  'N4');
INSERT INTO elvispos.departments (n0_dept_id, n0_company_id, n0_logo_id, sz_host_dept_no, sz_default_descr,
	n0_level, n0_dept_type, n0_prevalent_vat, bl_discountable, bl_ticket_payable, sz_scale_dept_id) VALUES
	(1, 1, 1, '1', 'Grocery',  1, 0, 2, true, true,  '1'),
	(2, 1, 1, '2', 'Non-food', 1, 0, 1, true, false, '2');
-- barcode -> article code (store 1 = lookup store number 1)
INSERT INTO elvispos.article_barcodes (sz_barcode, sz_code, n0_company_id, n0_logo_id, n0_store_id) VALUES
	('8000000000019', '1001', 1, 1, 1),
	('8000000000026', '1002', 1, 1, 1),
	('8000000000033', '1003', 1, 1, 1),
	('8000000000040', '2001', 1, 1, 1),
	('9999999999001', 'D1',   1, 1, 1),
	('9999999999002', 'D2',   1, 1, 1);
-- the unit of items that name none (n0_unit_type 0): pieces, no decimals
INSERT INTO elvispos.barcode_price_unit (n0_id, sz_default_descr, sz_unit, n0_decimals_amount) VALUES (0, 'Piece', 'pz', 0);
-- prices in cents
INSERT INTO elvispos.barcode_price_new (sz_code, sz_barcode, sz_default_descr, n0_price, n0_dept_id,
	n0_company_id, n0_logo_id, n0_store_id) VALUES
	('1001', '8000000000019', 'Mineral water 1.5l', 50,  1, 1, 1, 1),
	('1002', '8000000000026', 'Bread 500g',        120, 1, 1, 1, 1),
	('1003', '8000000000033', 'Pasta 1kg',          99, 1, 1, 1, 1),
	('2001', '8000000000040', 'Batteries AA x4',   350, 2, 1, 1, 1),
	('D1',   '9999999999001', 'Grocery',             0, 1, 1, 1, 1),
	('D2',   '9999999999002', 'Non-food',            0, 2, 1, 1, 1);

-- Tenders --------------------------------------------------------------------------------------------
INSERT INTO public.currency (n0_id, sz_currency, sz_currency_symbol, sz_default_descr, n0_decimals_amout)
VALUES (1, 'EUR', '€', 'Euro', 2);
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES
	(1, 'CASH', 'MP01'), (2, 'CCARD', 'MP08'), (3, 'E_PAYMENT', 'MP08'), (4, 'RETURN_VOUCHER', 'MP05');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, n0_logo_id, n0_store_id,
	sz_default_descr, n0_tender_order, n2_max_amount, n2_max_change, bl_is_cash, bl_change_allowed, bl_open_drawer,
	bl_view_for_declaration, bl_loan_allowed, bl_apply_rounding, n0_rt_payment_id) VALUES
	(1, 1, 1, 1, 1, NULL, NULL, 'Cash',          1, 999999, 999999, true,  true,  true,  true,  true,  true,  1),
	(2, 2, 2, 1, 1, NULL, NULL, 'Card',          2, 999999, 0,      false, false, false, true,  false, false, 2),
	(3, 3, 4, 1, 1, NULL, NULL, 'Return voucher', 3, 999999, 0,     false, false, false, false, false, false, 3);
-- the card tender books the payments of acquirer 1, that of the EFT terminal stand-in's card
UPDATE public.tender SET sz_eft_card_id = '1' WHERE n0_id = 2;
-- meal vouchers paid on the EFT terminal (UPB electronic meal service)
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES (5, 'UPB_ELECT_MEAL_SERVICE', 'MP05');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, sz_default_descr, n0_tender_order,
	n2_max_amount, n2_max_change, n0_rt_payment_id) VALUES (4, 4, 5, 1, 1, 'Meal voucher', 4, 999999, 0, 4);
-- cash mobile: paid from the customer's prepaid account on the prepaid server (its nick is the customer's middle name)
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES (2100, 'CASHMOBILE', 'MP08');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, sz_default_descr, n0_tender_order,
	n2_max_amount, n2_max_change, n0_rt_payment_id) VALUES (7, 7, 2100, 1, 1, 'Cash mobile', 7, 999999, 0, 2);

-- Cash office ----------------------------------------------------------------------------------------
-- mode 1: accountability by terminal
INSERT INTO system.accountability_parms (n0_company_id, n0_logo_id, n0_store_id, n0_mode_id, bl_24h, n0_hour,
	n0_minutes, bl_auto_id, bl_auto_cd, n2_auto_id_value) VALUES (1, 1, 1, 1, false, 23, 59, false, false, 30000);
-- the open store period
INSERT INTO system.periods (n0_store_id, n0_terminal_id, n0_operator_no, dt_period, sz_status)
VALUES (1, NULL, NULL, current_date, 'O');
-- record type 1 = paid in (payment), 2 = paid out (receipt)
INSERT INTO system.paid_in_out_acc (n0_record_type, sz_descr, sz_account, n0_company_id, n0_logo_id, n0_store_id,
	sz_default_item_descr, sz_default_item_code, n0_vat_id, n0_dept_id) VALUES
	(1, 'Suppliers', '100', 1, 1, NULL, 'Paid in',  'PAIDIN',  4, 2),
	(2, 'Expenses',  '200', 1, 1, NULL, 'Paid out', 'PAIDOUT', 4, 2);

-- Input masks (system.maint_def) ---------------------------------------------------------------------
-- cash_manager: the denominations of a cash declaration; tender_val_1 becomes the CASH tender's id,
-- n0_hidden_value is the face value in cents. Ids 28-35 are coins, 36-42 notes (TmpFieldList drops
-- them by id for the cash changers).
INSERT INTO system.maint_def (maint_name, id, dbfieldname, n0_label_id, val, type, mask, maxlen, minlen, required,
	n0_read_only, n0_hidden_value, n0_hidden_field, n0_linked_field, n0_field_order) VALUES
	('cash_manager', 28, 'tender_val_1', '--0.01', '0', 'NUMERIC', '0', 5, 0, 0, 0,     1, 0, 0, 1),
	('cash_manager', 29, 'tender_val_1', '--0.02', '0', 'NUMERIC', '0', 5, 0, 0, 0,     2, 0, 0, 2),
	('cash_manager', 30, 'tender_val_1', '--0.05', '0', 'NUMERIC', '0', 5, 0, 0, 0,     5, 0, 0, 3),
	('cash_manager', 31, 'tender_val_1', '--0.10', '0', 'NUMERIC', '0', 5, 0, 0, 0,    10, 0, 0, 4),
	('cash_manager', 32, 'tender_val_1', '--0.20', '0', 'NUMERIC', '0', 5, 0, 0, 0,    20, 0, 0, 5),
	('cash_manager', 33, 'tender_val_1', '--0.50', '0', 'NUMERIC', '0', 5, 0, 0, 0,    50, 0, 0, 6),
	('cash_manager', 34, 'tender_val_1', '--1.00', '0', 'NUMERIC', '0', 5, 0, 0, 0,   100, 0, 0, 7),
	('cash_manager', 35, 'tender_val_1', '--2.00', '0', 'NUMERIC', '0', 5, 0, 0, 0,   200, 0, 0, 8),
	('cash_manager', 36, 'tender_val_1', '--5.00', '0', 'NUMERIC', '0', 5, 0, 0, 0,   500, 0, 0, 9),
	('cash_manager', 37, 'tender_val_1', '--10.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 1000, 0, 0, 10),
	('cash_manager', 38, 'tender_val_1', '--20.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 2000, 0, 0, 11),
	('cash_manager', 39, 'tender_val_1', '--50.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 5000, 0, 0, 12),
	('cash_manager', 40, 'tender_val_1', '--100.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 10000, 0, 0, 13),
	('cash_manager', 41, 'tender_val_1', '--200.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 20000, 0, 0, 14),
	('cash_manager', 42, 'tender_val_1', '--500.00', '0', 'NUMERIC', '0', 5, 0, 0, 0, 50000, 0, 0, 15);
-- account_parm: the fields of system.accountability_parms (AccountParmMnt)
INSERT INTO system.maint_def (maint_name, id, dbfieldname, n0_label_id, val, type, mask, maxlen, minlen, required,
	n0_read_only, n0_hidden_field, n0_linked_field, n0_field_order) VALUES
	('account_parm', 1,  'n0_company_id',    '--Company',        '', 'NUMERIC',   '0', 5,  1, 1, 1, 0, 0, 1),
	('account_parm', 2,  'n0_logo_id',       '--Logo',           '', 'NUMERIC',   '0', 5,  1, 1, 1, 0, 0, 2),
	('account_parm', 3,  'n0_store_id',      '--Store',          '', 'NUMERIC',   '0', 5,  1, 1, 1, 0, 0, 3),
	('account_parm', 4,  'n0_mode_id',       '--Mode',           '', 'NUMERIC',   '0', 1,  1, 1, 0, 0, 0, 4),
	('account_parm', 5,  'bl_24h',           '--24 hours',       '', 'BOOLEAN',   '0', 1,  1, 0, 0, 0, 0, 5),
	('account_parm', 6,  'n0_hour',          '--Closing hour',   '', 'NUMERIC',   '0', 2,  1, 1, 0, 0, 0, 6),
	('account_parm', 7,  'n0_minutes',       '--Closing minute', '', 'NUMERIC',   '0', 2,  1, 1, 0, 0, 0, 7),
	('account_parm', 8,  'bl_auto_id',       '--Automatic initial declaration', '', 'BOOLEAN', '0', 1, 1, 0, 0, 0, 0, 8),
	('account_parm', 9,  'bl_auto_cd',       '--Automatic closing declaration', '', 'BOOLEAN', '0', 1, 1, 0, 0, 0, 0, 9),
	('account_parm', 10, 'n2_auto_id_value', '--Initial amount', '', 'NUMERIC',   '0', 9,  1, 0, 0, 0, 0, 10);
-- hotprice: the price change of an item (HotPriceUpdate)
INSERT INTO system.maint_def (maint_name, id, dbfieldname, n0_label_id, val, type, mask, maxlen, minlen, required,
	datalistquery, n0_read_only, n0_hidden_field, n0_linked_field, n0_field_order) VALUES
	('hotprice', 1, 'n0_store_id',  '--Store', '', 'SELECTFIELD', '0', 5, 0, 0,
	 'SELECT n0_store_id::text AS id, sz_description AS descr FROM system.store WHERE n0_logo_id = :<logo>', 0, 0, 0, 1),
	('hotprice', 2, 'sz_item_code', '--Barcode', '', 'TEXTFIELD', '0', 20, 1, 1, NULL, 0, 0, 0, 2),
	('hotprice', 3, 'sz_price',     '--Price',   '', 'NUMERIC',   '0', 9, 1, 1, NULL, 0, 0, 0, 3);

-- The masks of the maintenance helpers (Sam.MaintBase): one field per column of the table it edits.
-- (mask, field order, column, label, type, max length, required)
INSERT INTO system.maint_def (maint_name, id, n0_field_order, dbfieldname, n0_label_id, type, maxlen, required, val, mask,
	minlen, n0_read_only, n0_hidden_field, n0_linked_field)
SELECT m, n, n, f, '--' || l, t, len, req, '', '0', 0, 0, 0, 0 FROM (VALUES
	('companies', 1, 'n0_company_id', 'Company', 'NUMERIC', 5, 1),
	('companies', 2, 'sz_description', 'Description', 'TEXTFIELD', 40, 1),
	('logos', 1, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 1),
	('logos', 2, 'n0_company_id', 'Company', 'NUMERIC', 5, 1),
	('logos', 3, 'sz_description', 'Description', 'TEXTFIELD', 40, 1),
	('stores', 1, 'n0_store_id', 'Store', 'NUMERIC', 5, 1),
	('stores', 2, 'n0_company_id', 'Company', 'NUMERIC', 5, 1),
	('stores', 3, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 1),
	('stores', 4, 'sz_description', 'Description', 'TEXTFIELD', 40, 1),
	('stores', 5, 'n0_language', 'Language', 'NUMERIC', 3, 0),
	('stores', 6, 'n0_lookup_store_number', 'Lookup store number', 'NUMERIC', 5, 0),
	('stores', 7, 'n0_log_store_number', 'Log store number', 'NUMERIC', 5, 0),
	('devices', 1, 'n0_device_id', 'Device', 'NUMERIC', 5, 1),
	('devices', 2, 'n0_device_number', 'Number', 'NUMERIC', 5, 1),
	('devices', 3, 'n0_store_id', 'Store', 'NUMERIC', 5, 1),
	('devices', 4, 'n0_store_dev_type', 'Device type', 'NUMERIC', 3, 1),
	('devices', 5, 'sz_description', 'Description', 'TEXTFIELD', 40, 0),
	('devices', 6, 'sz_serial_number', 'Serial number', 'TEXTFIELD', 20, 0),
	('devices', 7, 'sz_jhim_ip', 'JHIM address', 'TEXTFIELD', 40, 0),
	('devices', 8, 'n0_jhim_port', 'JHIM port', 'NUMERIC', 5, 0),
	('users', 1, 'n0_operator_no', 'Operator number', 'NUMERIC', 5, 1),
	('users', 2, 'sz_user_id', 'User', 'TEXTFIELD', 20, 1),
	('users', 3, 'sz_password', 'Password', 'PASSWORD', 20, 1),
	('users', 4, 'sz_name', 'Name', 'TEXTFIELD', 40, 0),
	('users', 5, 'sz_fname', 'Surname', 'TEXTFIELD', 40, 0),
	('users', 6, 'n0_group_id', 'Profile', 'NUMERIC', 5, 1),
	('users', 7, 'n0_language', 'Language', 'NUMERIC', 3, 0),
	('users', 8, 'n0_company_id', 'Company', 'NUMERIC', 5, 0),
	('users', 9, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 0),
	('users', 10, 'n0_store_id', 'Store', 'NUMERIC', 5, 0),
	('function_groups', 1, 'n0_func_group_id', 'Profile', 'NUMERIC', 5, 1),
	('function_groups', 2, 'sz_description', 'Description', 'TEXTFIELD', 40, 1),
	('function_groups', 3, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 0),
	('store_groups', 1, 'n0_id', 'Store group', 'NUMERIC', 5, 1),
	('store_groups', 2, 'n0_store_group_descr_id', 'Group description', 'NUMERIC', 5, 0),
	('store_groups', 3, 'n0_store_id', 'Store', 'NUMERIC', 5, 1),
	('item', 1, 'sz_barcode', 'Barcode', 'TEXTFIELD', 20, 1),
	('item', 2, 'sz_code', 'Article code', 'TEXTFIELD', 20, 1),
	('item', 3, 'sz_default_descr', 'Description', 'TEXTFIELD', 40, 1),
	('item', 4, 'n0_price', 'Price (cents)', 'NUMERIC', 9, 1),
	('item', 5, 'n0_dept_id', 'Department', 'NUMERIC', 5, 1),
	('item', 6, 'n0_company_id', 'Company', 'NUMERIC', 5, 1),
	('item', 7, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 1),
	('item', 8, 'n0_store_id', 'Store', 'NUMERIC', 5, 0),
	('tender_constraints', 1, 'sz_item_type', 'Item or department', 'TEXTFIELD', 10, 1),
	('tender_constraints', 2, 'sz_item_code', 'Code', 'TEXTFIELD', 20, 1),
	('tender_constraints', 3, 'n0_tender_no', 'Tender', 'NUMERIC', 5, 1),
	('tender_constraints', 4, 'sz_action', 'Action', 'TEXTFIELD', 20, 0),
	('tender_constraints', 5, 'n0_company_id', 'Company', 'NUMERIC', 5, 1),
	('tender_constraints', 6, 'n0_logo_id', 'Logo', 'NUMERIC', 5, 0),
	('tender_constraints', 7, 'n0_store_id', 'Store', 'NUMERIC', 5, 0)
) AS f(m, n, f, l, t, len, req);

-- Barcode definitions (elvis_barcode): prefix and the parts of the code (0-based offset, length)
INSERT INTO public.elvis_barcode (sz_barcode_type, sz_pattern, sz_meaning1, n0_offset1, n0_len1, sz_meaning2, n0_offset2,
	n0_len2, sz_meaning3, n0_offset3, n0_len3, sz_default_itemref, sz_default_descr, n0_default_dept) VALUES
	('$CUSTOMER$',       '20', 'CODE', 0, 13, NULL,    NULL, NULL, NULL,          NULL, NULL, NULL,      NULL,             0),
	('$PRICE_LABEL$',    '22', 'CODE', 2, 5,  'PRICE',  7,   5,    'CHECK DIGIT', 12,   1,    NULL,      NULL,             1),
	('$WEIGHT_LABEL$',   '21', 'CODE', 2, 5,  'WEIGHT', 7,   5,    'CHECK DIGIT', 12,   1,    NULL,      NULL,             1),
	('$REFUND_VOUCHER$', '98', 'CODE', 2, 6,  'PRICE',  8,   4,    'CHECK DIGIT', 12,   1,    '9800000', 'Return voucher', 2),
	-- the discount card (function CARTOLINASCONTI) is sold as this item, at no price
	('$CARTOLINASCONTI$', NULL, NULL, NULL, NULL, NULL,  NULL, NULL, NULL,         NULL, NULL, '9900000000017', 'Discount card', 1);

-- Invoices -------------------------------------------------------------------------------------------
INSERT INTO system.document_types (n0_id, sz_xml, sz_invoice_prefix, sz_invoice_suffix) VALUES
	(1, 'DDT', 'DDT', ''), (3, 'TD01', 'FT', ''), (10, 'TD04', 'NC', '');
INSERT INTO system.invoice_layout (n0_company_id, n0_logo_id, sz_logo_to_print, sz_retail_name)
VALUES (1, 1, NULL, 'Store 1');

-- Customers ------------------------------------------------------------------------------------------
INSERT INTO geo.country (sz_istat_code, sz_alpha_2, bl_is_eu) VALUES ('ITA', 'IT', true);
INSERT INTO customers.payment_terms (n0_id, sz_code, sz_ade_payment_code, sz_desc_payment_mod, sz_variant, bl_print_iban)
VALUES (1, 'CASH', 'MP01', 'Cash', NULL, false);
INSERT INTO customers.main_customer (n0_id, n0_company_id, n0_logo_id, n0_customer_type_id, sz_first_name, sz_last_name,
	sz_tax_code, sz_country_code, n0_payment_term_id, bl_active, bl_master, dt_created)
VALUES (1, 1, 1, 1, 'Mario', 'Rossi', 'RSSMRA80A01H501U', 'ITA', 1, true, true, now());
INSERT INTO customers.addresses (n0_customer_id, n0_address_type, sz_route, sz_street_number, sz_postal_code,
	sz_locality, sz_area_level_2, sz_area_level_3) VALUES (1, 1, 'Via Roma', '1', '00100', 'Roma', 'Roma', 'RM');
INSERT INTO customers.contacts (n0_customer_id, n0_contact_type, sz_contact) VALUES (1, 4, 'mario.rossi@example.com');
INSERT INTO services.loyalty (n0_customer_id, sz_code, sz_status, n0_status, bl_active) VALUES (1, '2000000000015', 'A', 1, true);
-- the customer's nick on the prepaid (cash mobile) server
UPDATE customers.main_customer SET sz_middle_name = 'mario.rossi' WHERE n0_id = 1;

-- Cash machines -------------------------------------------------------------------------------------
-- Tender 5 pays through the Glory cash machine (type CASHMANAGEMENT), tender 6 through the Gunnebo
-- recycler (GUNNEBO_SAFEPAY); both stay off until db/cash_machine.sql switches till 1 to its machine.
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES
	(1900, 'CASHMANAGEMENT', 'MP01'), (1901, 'GUNNEBO_SAFEPAY', 'MP01');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, sz_default_descr, n0_tender_order,
	n2_max_amount, n2_max_change, bl_is_cash, bl_change_allowed, n0_rt_payment_id, bl_active) VALUES
	(5, 5, 1900, 1, 1, 'Cash (Glory)',   5, 999999, 999999, true, true, 1, false),
	(6, 6, 1901, 1, 1, 'Cash (Gunnebo)', 6, 999999, 999999, true, true, 1, false);
-- the cashier's key that opens the machine's keypad (Sam.CashManagmentExtraSales / CashManagmentExtraGunnebo)
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, bl_ismaint, bl_allwd_x_in_progr)
VALUES (1900, 'CMD_CM_EXTRA_SALES', 'Cash machine', 1900, false, false);
INSERT INTO system.assign_fm_to_group (n0_group_id, n0_func_number, n0_menu_position) VALUES (4, 1900, 1900);
INSERT INTO system.assign_func_to_device (n0_store_dev_type, n0_func_number) VALUES (3, 1900);
INSERT INTO system.msg (n0_id, n0_language, sz_message) VALUES (1900, 44, 'Cash machine'), (51445, 44, 'GLORY occupato');

-- Scanned codes and the invoice key (ids 1800-1899) ----------------------------------------------------
-- the invoice of a customer: the customer search of the invoice, for the current sale or a receipt
INSERT INTO system.no_sale_func (n0_func_number, sz_command, sz_description, n0_descr_id, bl_ismaint, bl_allwd_x_in_progr)
VALUES (1800, 'CMD_INVOICE', 'Invoice', 1800, false, true);
INSERT INTO system.msg (n0_id, n0_language, sz_message) VALUES (1800, 44, 'Invoice');
INSERT INTO system.assign_fm_to_group (n0_group_id, n0_func_number, n0_menu_position) VALUES (4, 1800, 1800);
INSERT INTO system.assign_func_to_device (n0_store_dev_type, n0_func_number) VALUES (3, 1800);
-- a cashier's badge (CODE: operator number; 2300000000047 is cassa1's), an e-commerce order (the
-- order number at 3-9: 2400001800001 is order 0001800), the new form (the code is the number:
-- EC1801), a sales-bridge order (NUMBER: 2500000018008 is order 0000001800), a fixed menu (M1800)
INSERT INTO public.elvis_barcode (sz_barcode_type, sz_pattern, sz_meaning1, n0_offset1, n0_len1, sz_meaning2, n0_offset2, n0_len2) VALUES
	('$V1_CASHIER$',          '23', 'CODE',   2, 10, 'CHECK DIGIT', 12, 1),
	('$ECOMMERCE_ORDER$',     '24', 'CODE',   3, 7,  'CHECK DIGIT', 12, 1),
	('$ECOMMERCE_ORDER_NEW$', 'EC', 'CODE',   2, 4,  NULL, NULL, NULL),
	('$V1_ORDER$',            '25', 'NUMBER', 2, 10, 'CHECK DIGIT', 12, 1),
	('$FIXED_MENU_ITEM$',     'M',  'CODE',   1, 4,  NULL, NULL, NULL);
-- the sales-bridge order 0000001800, as the sales bridge writes it for store 1: bread and pasta
INSERT INTO services.sales_bridge (n0_id, sz_order_id, sz_description, n0_company_id, n0_logo_id, n0_store_id)
VALUES (1800, '0000001800', 'Order 0000001800', 1, 1, 1);
INSERT INTO services.sales_bridge_details (n0_vat_tax_rate_id, sz_code, n0_bridge_type_id, n0_sequence, n0_department_id,
	sz_description, n0_amount, n0_sales_bridge_id) VALUES
	(2, '8000000000026', 1, 1, 1, 'Bread 500g', 120, 1800),
	(2, '8000000000033', 1, 2, 1, 'Pasta 1kg',   99, 1800);
-- the fixed menu M1800 of till 1: a first course (pasta, 6.00) and a drink (water, 1.50), sold at no price of its own
INSERT INTO elvispos.article_barcodes (sz_barcode, sz_code, n0_company_id, n0_logo_id, n0_store_id) VALUES ('M1800', 'M1800', 1, 1, 1);
INSERT INTO elvispos.barcode_price_new (sz_code, sz_barcode, sz_default_descr, n0_price, n0_dept_id, n0_company_id, n0_logo_id, n0_store_id)
VALUES ('M1800', 'M1800', 'Menu 1800', 0, 1, 1, 1, 1);
INSERT INTO restaurant.fixed_menu (n0_id, sz_menu_item_code) VALUES (1800, 'M1800');
INSERT INTO restaurant.menu_descr_new (n0_id, sz_descr) VALUES (1800, 'Menu 1800');
INSERT INTO restaurant.menu_category (n0_category_id, sz_category_descr) VALUES (1800, 'First course'), (1801, 'Drink');
INSERT INTO restaurant.assign_category_to_menu (n0_category, n0_menu, n0_category_price) VALUES (1800, 1800, 600), (1801, 1800, 150);
INSERT INTO restaurant.items_new (sz_item_code, sz_short_descr, n0_category) VALUES
	('8000000000033', 'Pasta', 1800), ('8000000000019', 'Water', 1801);
INSERT INTO restaurant.assign_item_to_menu (sz_item_code, n0_display_order, n0_menu_id) VALUES
	('8000000000033', 1, 1800), ('8000000000019', 2, 1800);
INSERT INTO system.devices_group_def (n0_group_id, n0_device_id) VALUES (1800, 1);
INSERT INTO restaurant.assign_menu_to_device_group (n0_menu_id, n0_device_group_id, n0_display_order) VALUES (1800, 1800, 1);

-- Promotions (promodef.action) ------------------------------------------------------------------------
-- the discount card's promotion: 5 % off the total (reward 309) of a sale of 1,00 or more with the card
-- 9900000000017 (CARTOLINASCONTI), evaluated by the promotion engine
INSERT INTO promodef.action (n0_id, n0_company_id, n0_logo_id, n0_store_id, sz_description, n0_priority, n0_status_id,
	sz_host_id, bl_active, n0_reward_id, n0_reward_value, sz_trigger_code_type, sz_trigger_code, sz_apply_on,
	sz_condition_type, sz_condition_operator, n0_condition_value, sz_customer_type, dt_date_start, dt_date_end,
	bl_exclusive, bl_cumulative, sz_source, sz_receipt_message)
VALUES (1701, 1, 1, 1, 'Discount card 5 %', 1000, 100, '1701', true, 309, 5, 'VOUCHER', '9900000000017', 'TOTAL',
	'TRG_XACT_AMT', '>=', 100, 'ALL', '2020-01-01', '2099-12-31', false, true, 'SEED', 'SCONTO CARTOLINA 5%');

-- Fidelity and digital-coupon service (zenvifen.ditech.DiTechFidelityClient; stand-in stubs/java/ditech) ----
-- The customer query 2200 sends card lookups to the service (CustomerLookup runs no statement for it);
-- a logo whose n0_cust_query_nick is 2200 looks its cards up there (README: switching logo 1 to it).
INSERT INTO system.db_operations (n0_op_id, sz_entity_name, sz_op_name, sz_statement) VALUES (2200, 'DiTech', 'customerLookup', NULL);
-- digital coupons paid as a tender (Payment.handleDigitalCoupon)
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES (2200, 'DIGITALCOUPON', 'MP05');
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, sz_default_descr, n0_tender_order,
	n2_max_amount, n2_max_change, n0_rt_payment_id) VALUES (8, 8, 2200, 1, 1, 'Digital coupon', 8, 999999, 0, 3);
-- the points collection PT2200 (campaign, collection, initiative; its points action, reward 311) and the
-- points of the seed's loyalty card on it; the service shows the holder's birth date at a gift withdrawal
INSERT INTO promodef.campaign (n0_id, sz_host_id, n0_company_id, n0_logo_id, sz_description) VALUES (2200, 'PT2200', 1, 1, 'Points');
INSERT INTO promodef.collections (n0_id, sz_host_id, n0_company_id, n0_logo_id, dt_end) VALUES (2200, 'PT2200', 1, 1, '2099-12-31');
INSERT INTO promodef.initiative (n0_id, sz_host_id, n0_company_id, n0_logo_id, sz_description) VALUES (2200, 'PT2200', 1, 1, 'Points');
INSERT INTO promodef.assign_initiative_to_collection (n0_initiative_id, n0_collection_id) VALUES (2200, 2200);
INSERT INTO services.loyalty_counters (sz_code, sz_host_id, n0_points) VALUES ('2000000000015', 'PT2200', 1500);
UPDATE customers.main_customer SET dt_birthday = '1980-01-01' WHERE n0_id = 1;
-- a gift of the collection, for 1000 points
INSERT INTO promodef.gift_items (sz_barcode, sz_default_descr, n0_collection_id, n0_full_points, n0_contribution_points,
	n0_contribution_price, n0_dept_id, n0_vat_id, n0_campaign_id, n0_initiative_id)
VALUES ('8000000022001', 'Travel mug', 2200, 1000, 0, 0, 2, 1, 2200, 2200);
-- Promotions (status 100 = the till's n0_pos_promo_level): a point a euro (311); digital coupons DC2201 asked
-- for when pasta is sold (319) and paid with the digital-coupon tender, 1 euro each (322, redeemed, triggered
-- by the coupon's promotion code); digital coupons DC2203 asked for with pasta and taken at the return-voucher
-- tender, 50 cents on pasta (322 on the item, triggered by the code: SellItem.checkCouponValidity's row)
INSERT INTO promodef.action (n0_id, n0_company_id, n0_logo_id, n0_store_id, n0_campaign_id, n0_initiative_id, sz_description,
	n0_status_id, sz_host_id, bl_active, n0_reward_id, n0_reward_value, sz_trigger_code_type, sz_trigger_code, sz_apply_on,
	sz_apply_on_code, sz_customer_type, dt_date_start, dt_date_end) VALUES
	(2200, 1, 1, 1, 2200, 2200, 'PT2200-points', 100, 'PT2200', true, 311, 1, 'TOTAL', NULL, 'TOTAL', NULL, 'LOYALTY', '2020-01-01', '2099-12-31'),
	(2201, 1, 1, 1, 2200, NULL, 'Coupon 1 euro', 100, 'DC2201', true, 319, 1, 'ITEM', '8000000000033', 'ITEM', '8000000000033', 'LOYALTY', '2020-01-01', '2099-12-31'),
	(2202, 1, 1, 1, 2200, NULL, 'Coupon 1 euro paid', 100, 'DC2201', true, 322, 100, 'VOUCHER', 'DC2201', 'TOTAL', NULL, 'LOYALTY', '2020-01-01', '2099-12-31'),
	(2203, 1, 1, 1, 2200, NULL, 'Coupon pasta 50 cents', 100, 'DC2203', true, 319, 1, 'ITEM', '8000000000033', 'ITEM', '8000000000033', 'LOYALTY', '2020-01-01', '2099-12-31'),
	(2204, 1, 1, 1, 2200, NULL, 'Coupon pasta 50 cents off', 100, 'DC2203', true, 322, 50, 'VOUCHER', 'DC2203', 'ITEM', '8000000000033', 'LOYALTY', '2020-01-01', '2099-12-31');

-- The payment kinds of TenderHandling: gift card, points, credit, paper meal vouchers (ids 2300-2399) ----------
INSERT INTO public.tender_type (n0_id, sz_type, sz_ade_payment_code) VALUES
	(2300, 'GIFTCARD', 'MP05'), (2301, 'FIDELITY_POINT', 'MP05'), (2302, 'CREDIT', 'MP05'), (2303, 'UPB_PAPER_MEAL_SERVICE', 'MP05');
-- the points currency (TenderHandling.checkPointPaymentAllowed): n0_min_amount points make a unit, n0_buy_rate
-- units a cent, so the seed card's 1500 points pay 0,15
INSERT INTO public.currency (n0_id, sz_currency, sz_currency_symbol, sz_default_descr, n0_decimals_amout, n0_buy_rate, n0_min_amount)
VALUES (2300, 'PTS', 'pt', 'Points', 0, 1, 100);
INSERT INTO public.tender (n0_id, n0_tender_no, n0_tender_type, n0_currency_id, n0_company_id, sz_default_descr, n0_tender_order,
	n2_max_amount, n2_max_change, n0_rt_payment_id) VALUES
	(9, 9, 2300, 1, 1, 'Gift card', 9, 999999, 0, 3),
	(10, 10, 2301, 2300, 1, 'Points', 10, 999999, 0, 3),
	(11, 11, 2302, 1, 1, 'Credit', 11, 999999, 0, 2),
	(12, 12, 2303, 1, 1, 'Paper meal voucher', 12, 999999, 0, 4);
-- a gift card loaded with 10,00 (GiftCard: the balance in cents)
INSERT INTO services.gift_cards (sz_code, n2_balance) VALUES ('9500000000016', 1000);
-- the seed card's credit: limit 50,00, of which 45,00 used (Customer's credit of the counters)
UPDATE services.loyalty_counters SET n0_credit_limit = 5000, n0_credit_balance = 4500 WHERE sz_code = '2000000000015';
-- the texts of the points and credit questions and refusals (TenderHandling)
INSERT INTO system.msg (n0_id, n0_language, sz_message) VALUES
	(51322, 44, 'Payment with points'), (51590, 44, 'Points worth:'), (51591, 44, '; to pay:'),
	(51323, 44, 'Payment on credit'), (51324, 44, 'Pay on credit:'), (51347, 44, '; credit left:'),
	(51348, 44, 'Payment refused'), (51349, 44, 'No customer in the sale'), (51350, 44, 'The tender has no currency'),
	(51351, 44, 'Not enough points'), (51352, 44, 'Over the credit left');

-- Serial columns continue after the ids given above
DO $$
DECLARE c record;
BEGIN
	FOR c IN SELECT table_schema, table_name, column_name FROM information_schema.columns
		WHERE column_default LIKE 'nextval(%' AND table_schema NOT IN ('pg_catalog', 'information_schema') LOOP
		EXECUTE format('SELECT setval(pg_get_serial_sequence(%L, %L), COALESCE((SELECT max(%I) FROM %I.%I), 0) + 1, false)',
			c.table_schema || '.' || c.table_name, c.column_name, c.column_name, c.table_schema, c.table_name);
	END LOOP;
END $$;
