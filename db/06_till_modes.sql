-- The till modes beside till 1's ordinary one (type 3 POS): the restaurant till 2 (type 17) and the
-- self-checkout till 3 (type 20) of store 1, with the settings these modes read. Till 1 reads none of them:
-- restaurant.properties is read for the session's device (Sam.RestaurantHandler) and is scoped to till 2;
-- bSCOWithScale is a sam.properties row, global as all of sam.properties (SamMain loads it for device 0),
-- and only a self-checkout session (device type 20) acts on it. Both tills use this machine's JHIM, as till 1
-- (its scale is the bagging scale of the self-checkout).

INSERT INTO system.store_device_types (n0_store_dev_type, sz_device_name) VALUES (17, 'RESTAURANT');
INSERT INTO system.devices (n0_device_id, n0_device_number, n0_store_id, n0_store_dev_type, sz_description,
	sz_serial_number, sz_jhim_ip, n0_jhim_port, n0_xact_number, n0_fiscal_rcpt_num, dt_updated_when)
VALUES (2, 2, 1, 17, 'RESTAURANT 2', 'POS0000002', '127.0.0.1', 2004, 1, 1, now()),
	(3, 3, 1, 20, 'SCO 3', 'POS0000003', '127.0.0.1', 2004, 1, 1, now());
-- the cashier's functions (SET_FUNC) on these tills, as on till type 3
INSERT INTO system.assign_func_to_device (n0_store_dev_type, n0_func_number)
SELECT t, n0_func_number FROM system.assign_fm_to_group, (VALUES (17), (20)) v(t) WHERE n0_group_id = 4;

-- Restaurant till 2: bread is the cover charge sold per seat (szSeatItemCode); its other codes
-- (convention, employee discount, voucher discount, catering tray) stay unset: no seeded item is one.
INSERT INTO swdist.application_file (sz_application_id, sz_file_name) VALUES ('SAM', 'restaurant.properties');
INSERT INTO swdist.application_config
	(n0_company_id, n0_logo_id, n0_store_id, n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 1, 1, 1, 2, 'SAM', n0_id, 'szSeatItemCode', '8000000000026', 'string'
FROM swdist.application_file WHERE sz_application_id = 'SAM' AND sz_file_name = 'restaurant.properties';

-- Self-checkout: each item sells once JHIM's bagging scale has weighed it (Sam.SellItem, Sam.Lock).
INSERT INTO swdist.application_config (sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 'SAM', n0_id, 'bSCOWithScale', 'true', 'boolean'
FROM swdist.application_file WHERE sz_application_id = 'SAM' AND sz_file_name = 'sam.properties';
