-- Settings of SAM and JHIM (read by zenvifen.LoadPropFromDb, Sam.LoadDeviceOptions, receiptPdf.ReceiptPdf).
-- A "file" is one settings set of one application (e.g. SAM / sam.properties, JHIM / jhim.properties);
-- each setting row belongs to a file and is scoped by company, logo, store and device (NULL = any).
-- The rows themselves are in 04_config_jhim.sql and 05_config_sam.sql.
SET check_function_bodies = off;
CREATE SCHEMA IF NOT EXISTS swdist;

CREATE TABLE swdist.application_file (
	n0_id serial PRIMARY KEY,
	sz_application_id text NOT NULL,
	sz_file_name text NOT NULL,
	UNIQUE (sz_application_id, sz_file_name)
);

CREATE TABLE swdist.application_config (
	n0_id serial PRIMARY KEY,
	sz_application_name text NOT NULL,
	n0_file_path_id integer NOT NULL REFERENCES swdist.application_file (n0_id),
	sz_property_key text NOT NULL,
	sz_value text,
	sz_type text NOT NULL DEFAULT 'string',	-- 'string', 'integer' or 'boolean'
	n0_company_id integer,
	n0_logo_id integer,
	n0_store_id integer,
	n0_device_id integer
);

-- The rows that apply to device p_device_id: every scope column is NULL or matches the device's
-- company, logo, store or id (system.devices -> system.store). A device that does not exist (0)
-- gets the global rows only.
CREATE FUNCTION swdist.get_application_config(p_device_id integer)
RETURNS SETOF swdist.application_config
LANGUAGE sql STABLE AS $$
	SELECT c.*
	FROM swdist.application_config c
	LEFT JOIN (SELECT d.n0_device_id, d.n0_store_id, s.n0_logo_id, s.n0_company_id
	           FROM system.devices d LEFT JOIN system.store s ON s.n0_store_id = d.n0_store_id
	           WHERE d.n0_device_id = p_device_id
	           LIMIT 1) dev ON true
	WHERE (c.n0_device_id IS NULL OR c.n0_device_id = dev.n0_device_id)
	  AND (c.n0_store_id IS NULL OR c.n0_store_id = dev.n0_store_id)
	  AND (c.n0_logo_id IS NULL OR c.n0_logo_id = dev.n0_logo_id)
	  AND (c.n0_company_id IS NULL OR c.n0_company_id = dev.n0_company_id)
$$;
