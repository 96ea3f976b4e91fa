-- Fusabase tables that the server reads directly: application keys, the compiled security rules,
-- the rule texts of the console and the login state of the sign-in flows. Run by "fusabase install" as the administrator user.
CREATE SCHEMA IF NOT EXISTS BAASSYS;

CREATE TABLE IF NOT EXISTS baas_application_metadata (
  project_id VARCHAR2(60) NOT NULL,
  app_id     VARCHAR2(64) NOT NULL,
  app_type   VARCHAR2(30) DEFAULT 'web' NOT NULL,
  version    NUMBER DEFAULT 2 NOT NULL,
  active     NUMBER(1) DEFAULT 1 NOT NULL,
  PRIMARY KEY (project_id, app_id)
);

CREATE TABLE IF NOT EXISTS BAASSYS.USER_BAAS_SECURITYRULES (
  SERVICE NUMBER NOT NULL,
  PATH    VARCHAR2(5000) NOT NULL,
  RLIST   CLOB
);

CREATE TABLE IF NOT EXISTS BAAS_CEL_METADATA (
  STYPE   NUMBER NOT NULL,
  RULE    CLOB NOT NULL,
  PUBLISH NUMBER(1) DEFAULT 0 NOT NULL,
  CTIME   TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS baas_social_states (
  session_id VARCHAR2(64) NOT NULL PRIMARY KEY,
  created    TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
  data       CLOB NOT NULL
);
