-- The RT configuration of till 1 (not loaded by create.sh; run it on the database of create.sh, see the
-- README): JHIM reports the RT server to SAM (jhim.properties bRTConfigured, device 1), SAM's RT server is
-- of type NCR (sam.properties cyviRelType: NONE, NCR or EPSON; zenvifen.ServerRT) and the receipt gets
-- the RT layout's footer, the server's signature and ECR (restaurant.properties bComandaWithRTLayout,
-- device 1). Without these rows the till works without RT server.

INSERT INTO swdist.application_file (sz_application_id, sz_file_name)
VALUES ('SAM', 'restaurant.properties') ON CONFLICT DO NOTHING;

INSERT INTO swdist.application_config
	(n0_company_id, n0_logo_id, n0_store_id, n0_device_id, sz_application_name, n0_file_path_id, sz_property_key, sz_value, sz_type)
SELECT v.scope, v.scope, v.scope, v.scope, f.sz_application_id, f.n0_id, v.k, v.val, v.t
FROM (VALUES
	('JHIM', 'jhim.properties',       1,    'bRTConfigured',        'true', 'boolean'),
	('SAM',  'sam.properties',        NULL, 'cyviRelType',          'NCR',  'string'),
	('SAM',  'restaurant.properties', 1,    'bComandaWithRTLayout', 'true', 'boolean')
) v(app, file, scope, k, val, t)
JOIN swdist.application_file f ON f.sz_application_id = v.app AND f.sz_file_name = v.file;
