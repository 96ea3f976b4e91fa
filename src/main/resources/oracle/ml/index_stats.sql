with
  function getIndexStats(coll_name varchar2, schema_name varchar2 default null) return clob
  is
    tab_owner  varchar2(128);
    tab_name   varchar2(128);
    prefix     varchar2(4000) := '$ora:' || coll_name || '.';
    idx_name   varchar2(4000);
    key_doc    json_object_t;
    spec_doc   json_object_t;
    acc_doc    json_object_t;
    idx_doc    json_object_t;
    stats      json_array_t := new json_array_t;
  begin
    -- the collection's table: from the collection metadata in the user's own schema, else the
    -- table of the same name in the given schema
    if (schema_name is null) then
      select json_value(json_descriptor, '$.schemaName'), json_value(json_descriptor, '$.tableName')
        into tab_owner, tab_name
        from user_soda_collections
       where uri_name = coll_name;
    else
      tab_owner := schema_name;
      tab_name := coll_name;
    end if;
    -- one entry for each index of that table, as $indexStats reports it
    for idx in (select i.index_name, c.constraint_type
                  from all_indexes i
                  left join all_constraints c
                    on c.owner = i.table_owner and c.index_name = i.index_name and c.constraint_type = 'P'
                 where i.table_owner = tab_owner and i.table_name = tab_name
                 order by i.index_name)
    loop
      idx_name := idx.index_name;
      if idx_name like prefix || '%' then
        idx_name := substr(idx_name, length(prefix) + 1);
      end if;
      key_doc := new json_object_t;
      if (idx.constraint_type = 'P') then
        idx_name := '_id_';
        key_doc.put('_id', 1);
      end if;
      spec_doc := new json_object_t;
      spec_doc.put('v', 2);
      spec_doc.put('key', key_doc);
      spec_doc.put('name', idx_name);
      acc_doc := new json_object_t;
      acc_doc.put('ops', 0);
      acc_doc.put('since', systimestamp);
      idx_doc := new json_object_t;
      idx_doc.put('name', idx_name);
      idx_doc.put('key', key_doc);
      idx_doc.put('host', sys_context('USERENV', 'SERVER_HOST'));
      idx_doc.put('accesses', acc_doc);
      idx_doc.put('spec', spec_doc);
      stats.append(idx_doc);
    end loop;
    return stats.to_clob;
  end;
