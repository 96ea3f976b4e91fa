-- Removes the Fusabase tables and their metadata. Run by "fusabase uninstall" when the metadata
-- is not kept.
DROP TABLE IF EXISTS baas_social_states;
DROP TABLE IF EXISTS BAAS_CEL_METADATA;
DROP TABLE IF EXISTS BAASSYS.USER_BAAS_SECURITYRULES;
DROP TABLE IF EXISTS baas_application_metadata;
