-- SAM's settings (swdist.application_config, schema in 01_config.sql), application SAM.
-- sam.properties fills Sam.Parms (key = field name). SamMain.loadSamConfig reads it for device 0,
-- i.e. the global rows only, so these rows have no scope (they apply to device 1 as to any).
-- device.properties fills peldeTra.DeviceOptions (LoadDeviceOptions, for Parms.deviceId): its rows
-- are scoped to company 1 / logo 1 / store 1 / device 1.
-- Everything points at this machine; the beacon and e-commerce clients stay off (empty address / URL,
-- useBeacon false). The fidelity and digital-coupon service is its stand-in (stubs/java/ditech, port
-- 34345); scontrinoInChiaro (the receipt grouped by discounts) stays off. JHIM's address (localhost:2004)
-- is not a SAM setting: SAM takes it from the device row (system.devices sz_jhim_ip / n0_jhim_port).

INSERT INTO swdist.application_file (sz_file_name, sz_application_id)
SELECT f, 'SAM' FROM (VALUES ('sam.properties'), ('device.properties')) v(f)
WHERE NOT EXISTS (SELECT 1 FROM swdist.application_file a WHERE a.sz_file_name = v.f AND a.sz_application_id = 'SAM');

INSERT INTO swdist.application_config
	(n0_company_id, n0_logo_id, n0_store_id, n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT s, s, s, s, 'SAM',
	(SELECT n0_id FROM swdist.application_file WHERE sz_file_name = v.f AND sz_application_id = 'SAM'),
	v.k, v.val, v.t
FROM (VALUES
	('sam.properties', '_shouldTerminate',        'false',    'boolean'),
	('sam.properties', 'deviceId',                '1',        'integer'),
	('sam.properties', 'zreadDeviceId',           '1',        'integer'),
	('sam.properties', 'zreadStoreId',            '1',        'integer'),
	('sam.properties', 'web_socket_port',         '8025',     'integer'),
	('sam.properties', 'lockTimeout',             '30000',    'integer'),
	('sam.properties', 'maxItem',                 '500',      'integer'),
	('sam.properties', 'doHouseKeeping',          'true',     'boolean'),
	('sam.properties', 'houseKeepingTime',        '03:00:00', 'string'),
	('sam.properties', 'changerType',             'NONE',     'string'),
	('sam.properties', 'paymentRoundMode',        'none',     'string'),
	('sam.properties', 'paymentRoundVal',         '1',        'integer'),
	('sam.properties', 'monitorAddress',          '127.0.0.1', 'string'), -- both monitors: the stand-in monitor.MonitorStandIn, port 37777
	('sam.properties', 'serverMonitorAddress',    '127.0.0.1', 'string'),
	('sam.properties', 'useBeacon',               'false',    'boolean'),
	('sam.properties', 'slaveAddress',            '',         'string'),
	('sam.properties', 'diTechAPIUrl',            'http://localhost:34345/api', 'string'),
	('sam.properties', 'diTechDCEmitAPIUrl',      'http://localhost:34345/api', 'string'),
	('sam.properties', 'diTechDCRedeemAPIUrl',    'http://localhost:34345/api', 'string'),
	('sam.properties', 'diTechPrenotazioniAPIUrl', 'http://localhost:34345/prenotazioni', 'string'),
	('sam.properties', 'scontrinoInChiaro',       'false',    'boolean'),
	('sam.properties', 'diTechUseYB',             'false',    'boolean'),
	('sam.properties', 'eureCartAPIUrl',          '',         'string'),
	('sam.properties', 'eureCartSMAPIUrl',        '',         'string'),
	('sam.properties', 'eureCartUseYB',           'false',    'boolean'),
	('sam.properties', 'tesiDemoVersion',         'false',    'boolean'),
	('sam.properties', 'networkStatusInterval',   '30000',    'integer'),
	('sam.properties', 'posUpdateAvailableInterval', '600000', 'integer'),
	('device.properties', 'n0_pos_promo_level',   '100',      'integer'),
	('device.properties', 'bl_dept_sale_allowed', 'true',     'boolean'),
	('device.properties', 'sz_default_vat',       '2200',     'string'),
	('device.properties', 'sz_def_itm_descr',     'ITEM',     'string')
) v(f, k, val, t)
CROSS JOIN LATERAL (SELECT CASE WHEN v.f = 'device.properties' THEN 1 END AS s) scope;

-- The Glory machine's cassettes are checked against its inventory when they are put back (Glory.isCassetteEmpty).
-- changerType, useBeacon and slaveAddress above are switched by db/cash_machine.sql.
INSERT INTO swdist.application_config (sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 'SAM', (SELECT n0_id FROM swdist.application_file WHERE sz_file_name = 'sam.properties' AND sz_application_id = 'SAM'), v.k, v.val, 'string'
FROM (VALUES ('gloryCoinCassette', 'NONE'), ('gloryBillCassette', 'NONE')) v(k, val);

-- The e-commerce order service (DBotClient): its stand-in on this machine (stubs/java/ecommerce)
INSERT INTO swdist.application_config (sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 'SAM', n0_id, 'dbotAPIUrl', 'http://127.0.0.1:8018', 'string'
FROM swdist.application_file WHERE sz_file_name = 'sam.properties' AND sz_application_id = 'SAM';
