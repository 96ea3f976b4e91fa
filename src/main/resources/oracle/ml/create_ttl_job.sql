DECLARE
  ttl_seconds  NUMBER         := ?;
  ttl_path     VARCHAR2(4000) := ?;
  index_name   VARCHAR2(128)  := ?;
  schema_name  VARCHAR2(128)  := ?;
  table_name   VARCHAR2(128)  := ?;
  column_name  VARCHAR2(128)  := ?;
  job_name     VARCHAR2(261);
BEGIN
  -- One job per index: every minute it deletes the documents whose date at the indexed path is
  -- older than the time to live.
  job_name := DBMS_ASSERT.ENQUOTE_NAME(schema_name, FALSE) || '.' ||
              DBMS_ASSERT.ENQUOTE_NAME(SUBSTR('TTL$' || ORA_HASH(table_name || '.' || index_name), 1, 128), FALSE);
  DBMS_SCHEDULER.CREATE_JOB(
    job_name        => job_name,
    job_type        => 'PLSQL_BLOCK',
    job_action      => 'BEGIN DELETE FROM ' || DBMS_ASSERT.ENQUOTE_NAME(schema_name, FALSE) || '.' ||
                       DBMS_ASSERT.ENQUOTE_NAME(table_name, FALSE) || ' t WHERE JSON_VALUE(t.' ||
                       DBMS_ASSERT.ENQUOTE_NAME(column_name, FALSE) || ', ''$.' || REPLACE(ttl_path, '''', '''''') ||
                       ''' RETURNING TIMESTAMP) < SYS_EXTRACT_UTC(SYSTIMESTAMP) - NUMTODSINTERVAL(' ||
                       TO_CHAR(ttl_seconds) || ', ''SECOND''); COMMIT; END;',
    repeat_interval => 'FREQ=MINUTELY',
    enabled         => TRUE,
    comments        => 'TTL index ' || index_name);
END;
