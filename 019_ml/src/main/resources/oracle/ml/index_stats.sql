WITH
  FUNCTION getIndexStats(coll VARCHAR2, schema VARCHAR2 DEFAULT NULL) RETURN CLOB IS
    owner_name VARCHAR2(128) := NVL(schema, SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA'));
    stats      JSON_ARRAY_T  := JSON_ARRAY_T();
    entry      JSON_OBJECT_T;
    accesses   JSON_OBJECT_T;
  BEGIN
    -- One entry for each index of the collection's table, as $indexStats reports it.
    FOR ix IN (SELECT index_name, last_analyzed
                 FROM all_indexes
                WHERE table_owner = owner_name
                  AND table_name = coll
                ORDER BY index_name) LOOP
      entry := JSON_OBJECT_T();
      entry.put('name', ix.index_name);
      entry.put('key', JSON_OBJECT_T());
      entry.put('host', SYS_CONTEXT('USERENV', 'SERVER_HOST'));
      accesses := JSON_OBJECT_T();
      accesses.put('ops', 0);
      accesses.put('since', NVL(ix.last_analyzed, SYSDATE));
      entry.put('accesses', accesses);
      stats.append(entry);
    END LOOP;
    RETURN stats.to_clob();
  END;
