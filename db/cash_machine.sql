-- Switches till 1 to its cash machine and back (README, "Cash machines"); not loaded by create.sh.
-- psql variable machine: GLORY, GUNNEBO or NONE; peer (optional): the address of the other till that
-- shares the Glory machine, whose beacon SAM then exchanges. SAM and JHIM read these at start.
UPDATE swdist.application_config SET sz_value = :'machine'
WHERE sz_application_name = 'SAM' AND sz_property_key = 'changerType';
UPDATE swdist.application_config SET sz_value = CASE sz_property_key WHEN 'bGloryConfigured' THEN :'machine' = 'GLORY'
	ELSE :'machine' = 'GUNNEBO' END
WHERE sz_application_name = 'JHIM' AND sz_property_key IN ('bGloryConfigured', 'bGunneboConfigured');
UPDATE public.tender SET bl_active = n0_tender_type IS NOT DISTINCT FROM CASE :'machine' WHEN 'GLORY' THEN 1900 WHEN 'GUNNEBO' THEN 1901 END
WHERE n0_id IN (5, 6);
\if :{?peer}
\else
\set peer ''
\endif
UPDATE swdist.application_config SET sz_value = CASE sz_property_key WHEN 'useBeacon' THEN (:'peer' <> '')::text ELSE :'peer' END
WHERE sz_application_name = 'SAM' AND sz_property_key IN ('useBeacon', 'slaveAddress');
