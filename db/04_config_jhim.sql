-- JHIM's settings (swdist.application_config, schema in 01_config.sql), application JHIM, for till 1
-- (company 1, logo 1, store 1, device 1; JHIM finds its device through ELVIS_DEVICE_ID, which
-- bin/jhim.sh sets to 1).
-- jhim.properties fills jhim.JhimConfig (key = field name): fiscal printer, drawer and customer
-- display through the JavaPOS stand-ins, the EFT terminal stand-in, the scale and the relay board on
-- the stand-ins' pseudo-terminals, web socket on port 2004. It is file 11, the id receiptPdf.ReceiptPdf
-- reads the receipt header lines h1..h8 from. SHEKELSC500.properties is the scale's own file.
-- The relay board has a fixed device path, which bin/jhim.sh links to /tmp/jhim-relay.

INSERT INTO swdist.application_file (n0_id, sz_application_id, sz_file_name)
VALUES (11, 'JHIM', 'jhim.properties') ON CONFLICT DO NOTHING;
DO $$BEGIN PERFORM setval(pg_get_serial_sequence('swdist.application_file', 'n0_id'), (SELECT max(n0_id) FROM swdist.application_file)); END$$;
INSERT INTO swdist.application_file (sz_application_id, sz_file_name)
VALUES ('JHIM', 'SHEKELSC500.properties') ON CONFLICT DO NOTHING;

INSERT INTO swdist.application_config
	(n0_company_id, n0_logo_id, n0_store_id, n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 1, 1, 1, 1, 'JHIM',
	(SELECT n0_id FROM swdist.application_file WHERE sz_file_name = v.f AND sz_application_id = 'JHIM'),
	v.k, v.val, v.t
FROM (VALUES
	('jhim.properties', '_shouldTerminate',          'false',                'boolean'),
	('jhim.properties', 'port',                      '2004',                 'integer'),
	('jhim.properties', 'tcpBridge',                 'false',                'boolean'),
	('jhim.properties', 'writeToFile',               'false',                'boolean'),
	('jhim.properties', 'bFiscalPrinterConfigured',  'true',                 'boolean'),
	('jhim.properties', 'szFiscalPrinterJposName',   'defaultFiscalPrinter', 'string'),
	('jhim.properties', 'bDrawerConfigured',         'true',                 'boolean'),
	('jhim.properties', 'szDrawerJposName',          'defaultDrawer',        'string'),
	('jhim.properties', 'bCuLineDisplayConfigured',  'true',                 'boolean'),
	('jhim.properties', 'szCuDisplayJposName',       'defaultLineDisplay',   'string'),
	('jhim.properties', 'bScannerConfigured',        'true',                 'boolean'),
	('jhim.properties', 'bEFTConfigured',            'true',                 'boolean'),
	('jhim.properties', 'eftType',                   'eft.EftTerm88',        'string'),
	('jhim.properties', 'eftAddress',                '127.0.0.1',            'string'),
	('jhim.properties', 'eftPort',                   '4088',                 'integer'),
	('jhim.properties', 'eftTermid',                 '1',                    'integer'),
	('jhim.properties', 'eftRegid',                  '1',                    'integer'),
	('jhim.properties', 'bScaleConfigured',          'true',                 'boolean'),
	('jhim.properties', 'szScaleName',               'SHEKELSC500',          'string'),
	('jhim.properties', 'bRelayConfigured',          'true',                 'boolean'),
	('jhim.properties', 'szRelayName',               'KMTronic',             'string'),
	('jhim.properties', 'h1',                        'STORE 1',              'string'),
	('jhim.properties', 'h2',                        'VIA ROMA 1',           'string'),
	('SHEKELSC500.properties', 'path',               '/tmp/jhim-scale',      'string')
) v(f, k, val, t);

-- The cash machines of till 1, off until db/cash_machine.sql switches one on: the Glory machine's
-- client layer (stand-in) at this machine, the Gunnebo recycler on JhimConfig's default serial line.
INSERT INTO swdist.application_config
	(n0_company_id, n0_logo_id, n0_store_id, n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT 1, 1, 1, 1, 'JHIM', (SELECT n0_id FROM swdist.application_file WHERE sz_file_name = 'jhim.properties' AND sz_application_id = 'JHIM'),
	v.k, v.val, v.t
FROM (VALUES
	('bGloryConfigured',   'false',     'boolean'),
	('gloryServer',        '127.0.0.1', 'string'),
	('gloryClient',        '127.0.0.1', 'string'),
	('bGunneboConfigured', 'false',     'boolean')
) v(k, val, t);
