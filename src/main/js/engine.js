/*
 * The GraphQL engine of the GraphQL endpoint, built into the class path resource
 * /graphql-engine.umd.cjs (see build.mjs), which defines the global gqlEngine that
 * oracle.dbtools.graphql.engine.GraphQLEngineContext calls.
 *
 * The schema is made from the metadata of the REST enabled objects the caller may access (JSON:
 * {"objects": [{"name", "columns": [{"name", "type" (java.sql.Types code)}], "primaryKey": [column],
 * "foreignKeys": [{"columns", "references" (object name), "referencedColumns"}]}]}): a field of the
 * Query type for each object, listing its rows (filtered by any of its columns, limit and offset),
 * each row with its columns, its parent row through each foreign key and its child rows through the
 * foreign keys of other objects. The rows are read through the ORDSConnection handed in.
 */
import {
  GraphQLError,
  GraphQLFloat,
  GraphQLInt,
  GraphQLList,
  GraphQLObjectType,
  GraphQLSchema,
  GraphQLString,
  Kind,
  NoSchemaIntrospectionCustomRule,
  execute,
  parse,
  printSchema,
  specifiedRules,
  validate,
} from 'graphql';

const NAME = /^[_A-Za-z][_0-9A-Za-z]*$/;
// java.sql.Types codes: TINYINT, SMALLINT, INTEGER are Int; BIGINT, NUMERIC, DECIMAL, FLOAT, REAL, DOUBLE are Float
const INT_TYPES = [-6, 5, 4];
const FLOAT_TYPES = [-5, 2, 3, 6, 7, 8];

function scalar(type) {
  if (INT_TYPES.indexOf(type) >= 0) {
    return GraphQLInt;
  }
  return FLOAT_TYPES.indexOf(type) >= 0 ? GraphQLFloat : GraphQLString;
}

function quote(identifier) {
  return '"' + identifier.replace(/"/g, '""') + '"';
}

/** The rows of a query, each an object of its columns' values as text */
function rows(connection, sql, binds) {
  const resultSet = connection.executeQuery(sql, binds);
  const metaData = resultSet.getMetaData();
  const names = [];
  const types = [];
  for (let i = 1; i <= metaData.getColumnCount(); i++) {
    names.push(metaData.getColumnName(i));
    types.push(metaData.getColumnType(i));
  }
  const result = [];
  while (resultSet.next()) {
    const row = {};
    for (let i = 0; i < names.length; i++) {
      row[names[i]] = resultSet.getColumnAsString(i + 1, types[i]);
    }
    result.push(row);
  }
  return result;
}

/** The rows of an object whose columns equal the filters, paged by the limit and offset arguments */
function select(connection, object, filters, args) {
  const binds = [];
  let sql = 'SELECT ' + object.columns.map((column) => quote(column.name)).join(', ') + ' FROM ' + quote(object.name);
  const conditions = Object.keys(filters).map((column) => {
    binds.push(filters[column]);
    return quote(column) + ' = ?';
  });
  if (conditions.length > 0) {
    sql += ' WHERE ' + conditions.join(' AND ');
  }
  if (object.primaryKey.length > 0) {
    sql += ' ORDER BY ' + object.primaryKey.map(quote).join(', ');
  }
  if (args.offset != null) {
    sql += ' OFFSET ? ROWS';
    binds.push(args.offset);
  }
  if (args.limit != null) {
    sql += ' FETCH FIRST ? ROWS ONLY';
    binds.push(args.limit);
  }
  return rows(connection, sql, binds);
}

function buildSchema(metadata) {
  // an object with no columns a field can be named after (e.g. its table was dropped) has no type
  const objects = metadata.objects.filter((object) => {
    object.columns = object.columns.filter((column) => NAME.test(column.name));
    return NAME.test(object.name) && object.columns.length > 0;
  });
  const byName = {};
  const types = {};
  objects.forEach((object) => {
    byName[object.name] = object;
    types[object.name] = new GraphQLObjectType({ name: object.name, fields: () => fieldsOf(object) });
  });

  function argsOf(object) {
    const args = { limit: { type: GraphQLInt }, offset: { type: GraphQLInt } };
    object.columns.forEach((column) => {
      args[column.name] = args[column.name] || { type: scalar(column.type) };
    });
    return args;
  }

  function filtersOf(object, args) {
    const filters = {};
    object.columns.forEach((column) => {
      if (args[column.name] != null) {
        filters[column.name] = args[column.name];
      }
    });
    return filters;
  }

  function fieldsOf(object) {
    const fields = {};
    object.columns.forEach((column) => {
      fields[column.name] = { type: scalar(column.type) };
    });
    object.foreignKeys.forEach((key) => {
      const parent = byName[key.references];
      if (!parent || fields[parent.name]) {
        return;
      }
      fields[parent.name] = {
        type: types[parent.name],
        resolve: (row, args, connection) => {
          const filters = {};
          for (let i = 0; i < key.columns.length; i++) {
            if (row[key.columns[i]] == null) {
              return null;
            }
            filters[key.referencedColumns[i]] = row[key.columns[i]];
          }
          return select(connection, parent, filters, {})[0] || null;
        },
      };
    });
    objects.forEach((child) => {
      child.foreignKeys.forEach((key) => {
        if (key.references !== object.name || fields[child.name]) {
          return;
        }
        fields[child.name] = {
          type: new GraphQLList(types[child.name]),
          args: argsOf(child),
          resolve: (row, args, connection) => {
            const filters = filtersOf(child, args);
            for (let i = 0; i < key.columns.length; i++) {
              if (row[key.referencedColumns[i]] == null) {
                return [];
              }
              filters[key.columns[i]] = row[key.referencedColumns[i]];
            }
            return select(connection, child, filters, args);
          },
        };
      });
    });
    return fields;
  }

  const query = {};
  objects.forEach((object) => {
    query[object.name] = {
      type: new GraphQLList(types[object.name]),
      args: argsOf(object),
      resolve: (root, args, connection) => select(connection, object, filtersOf(object, args), args),
    };
  });
  return new GraphQLSchema({ query: new GraphQLObjectType({ name: 'Query', fields: query }) });
}

/** The fields a query asks of the Query type that the schema does not have */
function missingObjects(schema, document) {
  const fields = schema.getQueryType().getFields();
  const missing = [];
  function collect(selectionSet) {
    selectionSet.selections.forEach((selection) => {
      if (selection.kind === Kind.FIELD) {
        const name = selection.name.value;
        if (name.indexOf('__') !== 0 && !fields[name] && missing.indexOf(name) < 0) {
          missing.push(name);
        }
      } else if (selection.kind === Kind.INLINE_FRAGMENT) {
        collect(selection.selectionSet);
      }
    });
  }
  document.definitions.forEach((definition) => {
    if (definition.kind === Kind.OPERATION_DEFINITION && definition.operation === 'query') {
      collect(definition.selectionSet);
    } else if (definition.kind === Kind.FRAGMENT_DEFINITION && definition.typeCondition.name.value === 'Query') {
      collect(definition.selectionSet);
    }
  });
  return missing;
}

/** The deepest nesting of fields under a selection set; introspection fields are not counted */
function depthOf(context, selectionSet, visited) {
  let depth = 0;
  selectionSet.selections.forEach((selection) => {
    let nested = 0;
    if (selection.kind === Kind.FIELD) {
      if (selection.name.value.indexOf('__') === 0) {
        return;
      }
      nested = 1 + (selection.selectionSet ? depthOf(context, selection.selectionSet, visited) : 0);
    } else if (selection.kind === Kind.INLINE_FRAGMENT) {
      nested = depthOf(context, selection.selectionSet, visited);
    } else {
      const fragment = context.getFragment(selection.name.value);
      if (!fragment || visited.indexOf(fragment) >= 0) {
        return;
      }
      nested = depthOf(context, fragment.selectionSet, visited.concat([fragment]));
    }
    depth = Math.max(depth, nested);
  });
  return depth;
}

function maxDepthRule(maxDepth) {
  return (context) => ({
    OperationDefinition: (operation) => {
      const depth = depthOf(context, operation.selectionSet, []);
      if (depth > maxDepth) {
        context.reportError(new GraphQLError('The query nests fields ' + depth + ' deep, more than the ' + maxDepth + ' allowed', [operation]));
      }
    },
  });
}

function errors(error) {
  return JSON.stringify({ errors: [error instanceof GraphQLError ? error : { message: String(error && error.message || error) }] });
}

/**
 * Runs a GraphQL request.
 * @param body the request body: JSON {"query", "variables", "operationName"}, or the query itself
 * @param connection the ORDSConnection the rows are read through
 * @param metadata the JSON metadata of the REST enabled objects
 * @param ignoreValidation false to reject the run when the query names objects the schema does not
 *        have, after adding them to the validator; true to answer with GraphQL errors for them
 * @param validator the oracle.dbtools.validator.Validator
 * @param maxDepth the deepest nesting of fields allowed
 * @param introspection whether introspection fields are allowed
 * @return a promise of the response, JSON text
 */
export function executeQuery(body, connection, metadata, ignoreValidation, validator, maxDepth, introspection) {
  return new Promise((resolve, reject) => {
    let request;
    try {
      request = JSON.parse(body);
    } catch (e) {
      request = { query: body };
    }
    let schema;
    let document;
    try {
      schema = buildSchema(JSON.parse(metadata));
      document = parse(String(request.query));
    } catch (e) {
      resolve(errors(e));
      return;
    }
    if (!ignoreValidation) {
      const missing = missingObjects(schema, document);
      if (missing.length > 0) {
        missing.forEach((name) => validator.addMissingEnabledObject(name));
        reject(new Error('The query names objects the schema does not have: ' + missing.join(', ')));
        return;
      }
    }
    const rules = specifiedRules.concat([maxDepthRule(maxDepth)]);
    if (!introspection) {
      rules.push(NoSchemaIntrospectionCustomRule);
    }
    let result;
    try {
      const validationErrors = validate(schema, document, rules);
      result = validationErrors.length > 0 ? { errors: validationErrors } : execute({
        schema: schema,
        document: document,
        contextValue: connection,
        variableValues: request.variables,
        operationName: request.operationName,
      });
    } catch (e) {
      resolve(errors(e));
      return;
    }
    resolve(Promise.resolve(result).then((response) => JSON.stringify(response)));
  });
}

/**
 * @param metadata the JSON metadata of the REST enabled objects
 * @return the schema definition (SDL) of the schema made from them
 */
export function getSchemaDefinition(metadata) {
  return printSchema(buildSchema(JSON.parse(metadata)));
}
