/*
 * Builds a Swagger 2.0 JSON description of the REST services found under a requested path and
 * streams it into the servlet response. handleMetadata strips the "/openapi.json" suffix. It then
 * looks for a defined module, first through the metadata loader and then through the MODULE_META
 * query, and otherwise falls back to object-based services whose columns, primary keys and JSON
 * schema are queried separately. Each source's rows are folded into one Module of Templates and
 * Handlers carrying Parameters. writeJSONSwagger then rewrites the URI templates into OpenAPI path
 * form and writes paths, responses, parameters and a definitions section built from collected
 * complex types and deduplicated payloads. The fields tokenURL, authorizationURL and
 * containsSecuredEndpoints are filled while the model is built and are read while it is written,
 * so building must come first.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.URITemplatePattern;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.metadata.ArgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.MetadataUtil;
import oracle.dbtools.raptor.datatypes.metadata.ProgMetadata;
import oracle.dbtools.raptor.datatypes.metadata.SigMetadata;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.metadata.catalog.ServiceResultSet;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.SwaggerURIParameter;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;
import oracle.dbtools.rest.metadata.catalog.swagger.processors.DualityViewsSchemaProcessor;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.metadata.catalog.swagger.types.RawOracleType;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;

/**
 * Abstract base for generators. Subclasses supply the metadata loader, the request test, the
 * response content type and the security definitions, and may override the protected hooks.
 * Because several fields change while one document is generated, each instance carries the state
 * of the generation in progress.
 */
public abstract class SwaggerModelGeneratorBase implements SwaggerModelGenerator {

    /**
     * Set by setOAuthURLs from the current request before any model is built, and empty until
     * then; protected so subclasses writing security definitions can read it.
     */
    protected String authorizationURL = "";
    protected String tokenURL = "";
    /**
     * The shown code only ever sets this to true, when a module or template is judged protected.
     * Once set on an instance it stays true, and writeDefinitions then emits definitions and
     * security definitions even when no types or payloads were collected.
     */
    protected Boolean containsSecuredEndpoints = false;
    /**
     * Filled from the connection metadata by the full constructor. Values of 23 or more switch to
     * the query variant with JSON schema and duality-view key cursors, and make the builders read
     * those extra columns.
     */
    protected Integer dbMajorVersion;
    // Dependencies
    private final Connection conn;
    private final JDBCStatements jdbc;
    private final JSONStreams json;
    private final Statements stmts;
    /**
     * Prepared once per instance from MODULE_META; the request path prefix is bound to :uri_prefix
     * each time it runs.
     */
    private final Statement moduleMeta;
    /**
     * Either AUTOREST_META_PARAM or AUTOREST_META_PARAM23, chosen in the constructor by database
     * major version; the two return differently shaped rows.
     */
    private final Statement autoRestMeta;
    private final ResourceModulePatterns routes;
    /**
     * Finds bind variables used in a handler so that undeclared ones can be added as implicit
     * parameters.
     */
    private final BindExtractor bindExtractor;
    /**
     * Parses parameters out of the source of handlers whose source type starts with "json".
     */
    private final SQLParameters sqlParams;
    /**
     * Classifies parameter types as simple, cursor, excluded or complex, supplies regex patterns
     * for simple types, and writes schemas for complex types.
     */
    protected final ORDSTypes types;
    /**
     * Decides whether a module or template requires authorization, using the current result set
     * row.
     */
    protected final SecurityChecker security;
    private final Log log;

    /**
     * Yields one row per handler, joined with its template and module. Only modules with status
     * PUBLISHED and the bound uri prefix are included, ordered by module and then template id so
     * all rows of one template are adjacent. Each row also carries a nested cursor "params" with
     * the handler's declared parameters, a '0'/'1' flag telling whether the module name appears in
     * the privilege-modules view, and a cursor "patterns" with every privilege mapping pattern.
     */
    private static final String MODULE_META = "select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ m.id module_id, m.name, m.uri_prefix, m.comments, m.status," +
            "t.uri_template, t.priority, t.etag_type, t.etag_query, t.comments template_comments," +
            "h.id handler_id, h.source_type, h.method, h.mimes_allowed, h.comments handler_comments, h.source, " +
            "cursor (select p.name, p.bind_variable_name, p.source_type, p.access_method, p.param_type, p.comments parameter_comments " +
            "from ORDS_METADATA.user_ords_parameters p " +
            "where p.handler_id = h.id) params, "  +
            "CASE WHEN (select pm.module_name from ords_metadata.user_ords_privilege_modules pm where pm.module_name = m.name) IS NULL THEN '0' " +
            "ELSE '1' " +
            "END module_directly_protected," +
            "       "+
            "cursor(select pattern from ORDS_METADATA.user_ords_privilege_mappings) patterns " +
            "from ORDS_METADATA.user_ords_handlers h, ORDS_METADATA.user_ords_modules m, ORDS_METADATA.user_ords_templates t " +
            "where " +
            " h.template_id = t.id and m.id = t.module_id and   m.status = 'PUBLISHED' and m.uri_prefix = :uri_prefix order by m.id, t.id";

    /**
     * One row holding the current user's schema name, used for executable objects where no column
     * metadata is needed.
     */
    private static final String AUTOREST_META_SCHEMA = "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */ sys_context('USERENV', 'CURRENT_USER') PARSING_SCHEMA from dual";

    /**
     * One row per column of the bound table or view in the current user's schema, ordered by
     * column id. The left join gives PK_ORDER as the column's position in the primary-key
     * constraint, or NULL for columns outside it. Before version 23 this is the top-level query;
     * from 23 it is embedded as a nested cursor.
     */
    private static final String AUTOREST_META_PARAM =
            "SELECT /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */\n" +
            "    c.COLUMN_NAME             AS PARSING_MEMBER,\n" +
            "    LOWER(c.COLUMN_NAME)      AS MEMBER_ALIAS,\n" +
            "    c.DATA_TYPE               AS TYPE,\n" +
            "    'ENABLED'                 AS VISIBLE,\n" +
            "    c.COLUMN_ID               AS \"ORDER\",\n" +
            "    pk.PK_ORDER\n" +
            "FROM\n" +
            "    SYS.USER_TAB_COLUMNS c\n" +
            "LEFT JOIN (\n" +
            "    SELECT\n" +
            "        icc.TABLE_NAME,\n" +
            "        icc.COLUMN_NAME,\n" +
            "        icc.POSITION AS PK_ORDER\n" +
            "    FROM\n" +
            "        SYS.USER_CONSTRAINTS iuc\n" +
            "    JOIN\n" +
            "        SYS.USER_CONS_COLUMNS icc\n" +
            "        ON iuc.CONSTRAINT_NAME = icc.CONSTRAINT_NAME\n" +
            "        AND iuc.TABLE_NAME = icc.TABLE_NAME\n" +
            "        AND iuc.OWNER = icc.OWNER\n" +
            "    WHERE\n" +
            "        iuc.CONSTRAINT_TYPE = 'P'\n" +
            ") pk\n" +
            "ON\n" +
            "    pk.TABLE_NAME = c.TABLE_NAME\n" +
            "    AND pk.COLUMN_NAME = c.COLUMN_NAME\n" +
            "WHERE\n" +
            "    c.TABLE_NAME = :table_name\n" +
            "ORDER BY c.COLUMN_ID\n";

    /**
     * Always returns a single row from dual. JSON_SCHEMA is filled from DBMS_JSON_SCHEMA.DESCRIBE
     * only when :type is 'VIEW'. DV_PKS lists the root-table key columns of a duality view with
     * their JSON key names, in key order. PARAMS is the column query above, inserted through %s as
     * a cursor. The boolean passed to ServiceResultSet tells it which of the two shapes it
     * receives.
     */
    private static final String AUTOREST_META_PARAM23 = (
            "    select /*+ opt_param('container_data', 'CURRENT_DICTIONARY') */\n" +
            "      CASE\n" +
            "        WHEN :type = 'VIEW' THEN SYS.DBMS_JSON_SCHEMA.DESCRIBE(:table_name, sys_context('USERENV', 'CURRENT_USER'))\n" +
            "        WHEN :type <> 'VIEW' THEN null END AS JSON_SCHEMA,\n" +
            "      CURSOR(select c.\"PRIMARY_KEY_POS\" POSITION, c.\"COLUMN_NAME\", c.\"DATA_TYPE\", c.\"JSON_KEY_NAME\"\n" +
            "        from USER_JSON_DUALITY_VIEWS v, USER_JSON_DUALITY_VIEW_TAB_COLS c\n" +
            "        where v.\"VIEW_NAME\" = :table_name and v.\"VIEW_NAME\" = c.\"VIEW_NAME\" and v.\"ROOT_TABLE_NAME\" = c.\"TABLE_NAME\" and c.\"PRIMARY_KEY_POS\" <> 0 order by c.\"PRIMARY_KEY_POS\") as DV_PKS,\n" +
            "      CURSOR(%s) params\n" +
            "    FROM DUAL\n").formatted(AUTOREST_META_PARAM);


    /**
     * Source of the preloaded module and service metadata. getModule on it may return null when no
     * module is known for a prefix.
     */
    public abstract MetadataLoader getMetadataLoader();

    /**
     * Keeps only services that have an object type and a base path exactly equal to the requested
     * path. For example "/hr/emp/" keeps a service based at "/hr/emp/" but not one based at
     * "/hr/". NotFoundException is thrown both when the loader knows nothing for the path and when
     * no service passes the filter.
     */
    private MetadataLoader.OrdsModule getAutoRestServices(String path) {
        MetadataLoader loader = getMetadataLoader();
        List<MetadataLoader.Service> services = loader.getServices(path);
        if (services == null) {
            throw new NotFoundException();
        }
        // Only select services that match the full requested path exactly
        List<MetadataLoader.Service> autoRestServices = services.stream()
                .filter(service -> service.objectType() != null)
                .filter(service -> path.equals(service.basePath()))
                .toList();
        if (autoRestServices.isEmpty()) {
            throw new NotFoundException();
        }
        return new MetadataLoader.OrdsModule(autoRestServices,loader.getPrivilegeForPath(path));
    }

    /**
     * A null result means the loader has no module for this prefix, which makes
     * handleServiceMetadata fall back to the database query.
     */
    private MetadataLoader.OrdsModule getModule(String path) {
        MetadataLoader loader = getMetadataLoader();
        return loader.getModule(path);
    }

    /**
     * Entry point: every SQLException from generation becomes an InternalServerException, after a
     * severe log entry for one specific failure pattern.
     */
    @Override
    public void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {
        try {
            handleServiceMetadata(request, response, path);
        } catch (SQLException e) {
            String message = e.getMessage();
            // Only error code 604 whose message also carries one of the two listed codes is
            // logged, because that pattern is tied to the CURSOR expressions used in these
            // queries. Other SQL errors are rethrown without logging.
            if (e.getErrorCode() == 604 &&
                    (message.contains("ORA-01031") || message.contains("ORA-00942"))) {
                log.severe("Generate OpenAPI failed. ORDS executes queries which include a CURSOR expression. An issue has been found executing these queries for some schemas in Oracle 18c and Oracle 19c databases. Refer to RDBMS bug 29049673 for more information and the ORDS release notes for a workaround.");


            }
            throw new InternalServerException(e);

        }
    }

    /**
     * Lookup order: a loader module; if the loader has none, the MODULE_META query; if the loader
     * module has services, those services. In every other case, including a loader module with no
     * services or a query with no rows, control falls through to the object-based services below.
     */
    private void handleServiceMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException, SQLException {
        String modulePrefix = extractModulePrefix(path);
        MetadataLoader.OrdsModule module = getModule(modulePrefix);
        if (module == null) {
            // The query and its result set are closed by try-with-resources, even when writing the
            // document fails.
            try (BindableQuery query = jdbc.query(conn, moduleMeta)) {
                    query.bind(Map.of("uri_prefix", modulePrefix));
                    try (ResultSet rs = query.executeQuery()) {
                        // generateOpenAPI reads the current row before advancing (do/while), so
                        // the cursor must already sit on the first row; with no rows nothing is
                        // generated and the method falls through.
                        if (rs.next()) {
                            generateOpenAPI(request, response, rs);
                            return;
                        }
                    }
            }
        } else if (!module.services().isEmpty()) {
            // SwaggerModuleResultSet presents the loader module as rows; next() positions it on
            // its first row for the same do/while reason.
            ResultSet rs = new SwaggerModuleResultSet(module);
            rs.next();
            generateOpenAPI(request, response, rs);
            return;
        }
        // See if its a service
        MetadataLoader.OrdsModule metadata = getAutoRestServices(modulePrefix);
        // Only the first service decides which object is described and which names are bound; all
        // services still go into ServiceResultSet.
        MetadataLoader.Service service = metadata.services().get(0);
        if (isTabularObject(service)) {
            try (BindableQuery autoRestQuery = jdbc.query(conn, autoRestMeta)) {
                // The pre-23 statement binds only :table_name. The 23 statement also needs :type,
                // taken from the object type enum's name, and its JSON schema is only described
                // when that name is "VIEW".
                if (dbMajorVersion < 23) {
                    autoRestQuery.bind(Map.of("table_name",service.source()));
                } else {
                    autoRestQuery.bind(Map.of("table_name",service.source(), "type",service.objectType().name()));
                }
                try (ResultSet autoRestRS = autoRestQuery.executeQuery()) {
                    generateAutoRESTOpenAPI(request, response, new ServiceResultSet(metadata,autoRestRS,dbMajorVersion >= 23));
                }
            }
        } else {
            // Executable objects need no column metadata, only the schema name used later to look
            // up program arguments.
            Statement autoRestSchema = stmts.query().append(AUTOREST_META_SCHEMA).build();
            try (ResultSet autoRestRS = jdbc.query(conn, autoRestSchema).executeQuery()) {
                generateAutoRESTOpenAPI(request, response, new ServiceResultSet(metadata, autoRestRS, false));
            }
        }
    }

    /**
     * True for source types starting with "object" except "object/execute": "object/collection"
     * gives true, "object/execute" false and "plsql/block" false.
     */
    boolean isTabularObject(MetadataLoader.Service service) {
        return service.sourceType().startsWith("object") && !service.sourceType().equals("object/execute");
    }

    @Override
    public abstract boolean canTransformRequest(HttpServletRequest request);

    /**
     * A null accepted type means no restriction. Otherwise each Accept header value is compared as
     * a whole, case-insensitively and with spaces removed. For example "application/json" matches
     * "Application/JSON" but not "application/json,text/html", because values are not split on
     * commas. With no matching value the result is false.
     */
    protected boolean isAccepted(HttpServletRequest request, String accepted){
        if (accepted == null) {
            return true;
        }
        boolean isAcceptedByClient = false;
        Enumeration<String> accepts = request.getHeaders("Accept");
        if (accepts != null) {
            String acceptedType = accepted.replace(" ", "");
            String currentAcceptCandidate;
            while (accepts.hasMoreElements()) {
                currentAcceptCandidate = accepts.nextElement();
                currentAcceptCandidate = currentAcceptCandidate.replace(" ", "");
                if (acceptedType.equalsIgnoreCase(currentAcceptCandidate)) {
                    isAcceptedByClient = true;
                    break;
                }
            }
        }
        return isAcceptedByClient;
    }

    private void setOAuthURLs(HttpServletRequest request) {
        String uri = request.getRequestURL().toString();
        String externalRequestBase = uri.replace(request.getPathInfo(), "");
        this.tokenURL = externalRequestBase + "/oauth/token";
        this.authorizationURL = externalRequestBase + "/oauth/auth";
    }

    /**
     * Folds handler rows into one Module and writes it. The result set must already be on its
     * first row. Each row is one handler, and rows sharing uri_template share one Template. SQL,
     * JSON and I/O failures are all rethrown as InternalServerException.
     */
    public void generateOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) {
        oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;

        // Must run before writing, because the URLs it sets are instance state that subclasses
        // read while writing.
        setOAuthURLs(request);

        try {
        	do {
        		// Module-level columns are read only from the first row; later rows are assumed to
        		// belong to the same module.
        		if (module == null) {
        			// Create module from the first row, even if templates or handlers are empty
        			module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
        			module.name = rs.getString("name");
        			module.prefix = rs.getString("uri_prefix");
        			module.comments = rs.getString("comments");
        			module.status = rs.getString("status");
        			// The security checker receives the live row so it can read the protection
        			// flag and privilege patterns selected with it.
        			module.isProtected = security.isModuleProtected(module, rs);
        			module.setPayloadPrefix(module.prefix);
        			if (module.isProtected) {
        				containsSecuredEndpoints = true;
        			}
        		}
	        	
        		String tentativeTemplatePath = rs.getString("uri_template");
        		 
        		// The first row for a template path creates the Template; later rows for the same
        		// path only add handlers. Rows with a null template path add nothing beyond the
        		// module itself.
        		if (tentativeTemplatePath != null && module.getTemplates().get(tentativeTemplatePath) == null) {
        			Template template = new Template();
        			template.uriTemplate = tentativeTemplatePath; 

        			template.priority = rs.getInt("priority");
        			template.etagType = rs.getString("etag_type");
        			template.etagQuery = rs.getString("etag_query");
        			template.comments = rs.getString("template_comments");
        			
        			// A protected module makes every one of its templates protected without
        			// consulting the security checker.
        			if (module.isProtected) {
        				template.isProtected = true;
        			} else {
        				template.isProtected = security.isTemplateProtected(template, module, rs);
        				if (template.isProtected) {
        					containsSecuredEndpoints = true;
        				}
        			}

        			module.getTemplates().put(tentativeTemplatePath, template);
        		}

        		if (tentativeTemplatePath != null) {
        			final Template template = module.getTemplates().get(tentativeTemplatePath);
        			final Handler handler = new Handler();
        			handler.id = rs.getBigDecimal("handler_id");
        			handler.method = rs.getString("method");
        			handler.mimesAllowed = rs.getString("mimes_allowed");
        			handler.comments = rs.getString("handler_comments");
        			handler.sourceType = rs.getString("source_type");
        			// get dependencies for the Handler

        			Clob clob = null;
        			// The handler source may be a CLOB; it is read fully into a string, and the
        			// finally block frees it whether reading succeeds or fails.
        			try {
        				clob = rs.getClob("source");
        				
        				if (clob != null) {
        					try (Reader stream = clob.getCharacterStream()) {
        						StringBuilder ce = new StringBuilder();
        						StreamCopy.drain(stream,ce);
        						handler.source = ce.toString();
        					}
        				} else {
        					// When no Clob is returned, the source is read as a plain string
        					// instead.
        					handler.source = rs.getString("source");
        				}

        				// For JSON-producing sources, parameters are parsed from the source text
        				// and keyed by bind name. Declared parameters read from the cursor below
        				// replace any with the same bind name.
        				if (handler.sourceType.startsWith("json")) {
        					List<Parameter> parametersFromQuery = sqlParams.getSQLParameters(handler.source);
        					for (Parameter param : parametersFromQuery) {
        						// Treat all the same
        						handler.parameters.put(param.bindName, param);
        					}
        				} 

        			} catch (SQLException e) {
        				throw e;
        			} finally {
        				if (clob != null) {
        					clob.free();
        				}
        			}

        			// The handler is attached before its parameters are filled; it is the same
        			// object, so later additions still appear in the template.
        			template.handlers.add(handler);

        			// Each handler's declared parameters come from the row's nested "params"
        			// cursor, which is closed after reading.
        			try(ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
        				while (paramsRs.next()) {
        					Parameter param = new Parameter();
        					param.name = paramsRs.getString("name");
        					param.bindName = paramsRs.getString("bind_variable_name");
        					param.sourceType = paramsRs.getString("source_type");
        					param.paramType = paramsRs.getString("param_type");
        					param.accessMethod = paramsRs.getString("access_method");
        					param.comments = paramsRs.getString("parameter_comments");
        					// Order is the map size before insertion, so the first parameter gets
        					// 0 and the second 1; a replaced bind name takes the size at the time
        					// it is replaced.
        					param.order = handler.parameters.size();
        					handler.parameters.put(param.bindName, param);
        				}
        			}

        			// add any non-declared binds 
        			List<Bind> binds = bindExtractor.getBinds(handler);
        			// Binds already present, whether declared or parsed from JSON, are skipped;
        			// every other bind becomes an implicit string parameter with the bind's mode
        			// as its access method.
        			for (Bind bind : binds) {

        				String bindCandidate = bind.getName();
        				boolean exists = handler.parameters.containsKey(bindCandidate) ? true : false;
        				if (!exists) {
        					Parameter param = new Parameter();
        					param.bindName = bindCandidate;
        					param.name = bindCandidate;
        					param.comments = "Implicit parameter";
        					param.paramType = "string";
        					// For example a GET handler using an undeclared :id gets parameter
        					// "id" as a query parameter, while a POST using it gets a body
        					// parameter.
        					if (handler.method.equalsIgnoreCase("GET")) {
        						param.sourceType = "query";
        					} else {
        						param.sourceType = "body";
        					}
        					param.accessMethod = bind.getMode().name();
        					param.implicit = true;
        					param.order = handler.parameters.size();
        					handler.parameters.put(param.bindName, param);
        				}
        			}
        		}

        	} while (rs.next());
            
            // Written only after all rows are consumed, so every template and handler is present.
            writeJSONSwagger(request, response, module);

        } catch (JSONIOException | SQLException | IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Dispatches on the first row's source_type and type: packages, procedures and functions go to
     * the execute builders, any other object goes to the object builder. An empty result set and
     * any unknown executable type give NotFoundException, and nothing is written when no module
     * was built.
     */
    private void generateAutoRESTOpenAPI(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws JSONIOException, IOException {
        oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;

        try {
            if (!rs.next()) {
                throw new NotFoundException();
            }

            setOAuthURLs(request);

            String sourceType = rs.getString("source_type");
            String type = rs.getString("type");
            if ("object/execute".equalsIgnoreCase(sourceType)) {
                if ("PACKAGE".equalsIgnoreCase(type)) {
                    module = getModuleForAutoRESTPackage(request, response, rs);
                } else if ("PROCEDURE".equalsIgnoreCase(type) || "FUNCTION".equalsIgnoreCase(type)) {
                    module = getModuleForAutoRESTFunctionProcedure(request, response, rs);
                } else {
                    throw new NotFoundException();
                }
            } else {
                module = getModuleForAutoRESTObject(request, response, rs);
            }
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }

        if (module != null) {
            writeJSONSwagger(request,response,module);
        }
    }

    /**
     * Exact match on the item patch source type; used both for the merge-patch MIME type and for
     * choosing the response schema.
     */
    private boolean isPatchItem(Handler handler) {
        return "object/action;type=patch".equals(handler.sourceType);
    }

    /**
     * Exact match on the filter patch source type, which gets a "q" parameter and a rowsUpdated
     * response property.
     */
    private boolean isPatchQBE(Handler handler) {
        return "object/action;type=patch_filter".equals(handler.sourceType);
    }

    /**
     * Builds a module for a table or view, one service row at a time. A pattern of "." stands for
     * the collection root "". Column parameters and primary keys are loaded once, from the first
     * row whose template is kept. Templates left without handlers are removed at the end.
     */
    private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTObject(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
        oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;
        Map<String, Parameter> autoRESTParameters = null;

        try {
            do {
                if (module == null) {
                    module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
                    module.name = rs.getString("name");
                    module.prefix = rs.getString("base_path");
                    module.status = "PUBLISHED";
                    module.autoRESTObjectType = rs.getString("type");
                    module.isAutoREST = true;
                    module.isProtected = security.isModuleProtected(module, rs);

                    module.jsonSchema = fetchDBJSONSchema(rs);
                    // Duality is inferred from the schema: fetchDBJSONSchema returns a non-empty
                    // string only on version 23 or later and only for a schema marked as a duality
                    // view.
                    module.isDuality = (module.jsonSchema.equals("")) ? false : true;
                    module.setPayloadPrefix(module.prefix);
                    if (module.isProtected) {
                        containsSecuredEndpoints = true;
                    }
                }

                String tentativeTemplatePath = rs.getString("pattern");
                if (".".equals(tentativeTemplatePath)) {
                    tentativeTemplatePath = "";
                }
                // The ":id" template is kept only when the module has primary keys, and
                // "vectorSearch" only when a vector column exists; every other path is kept.
                // hasVectorColumn returns false while autoRESTParameters is still null, and
                // primary keys are added only at the same loading step further down. A row
                // reaching this point before that load therefore leaves such a template unstored
                // and adds no handler; later rows for the same path evaluate it again.
                if (tentativeTemplatePath != null && module.getTemplates().get(tentativeTemplatePath) == null) {
                    final Template template = new Template();
                    template.uriTemplate = tentativeTemplatePath;

                    if (module.isProtected) {
                        template.isProtected = true;
                    } else {
                        template.isProtected = security.isTemplateProtected(template, module, rs);
                        if (template.isProtected) {
                            containsSecuredEndpoints = true;
                        }
                    }
                    Boolean isIdTemplate = tentativeTemplatePath.equals(":id");
                    boolean isVectorSearchTemplate = tentativeTemplatePath.equals("vectorSearch");

                    if (isIdTemplate && module.hasPrimaryKeys()) {
                        module.getTemplates().put(tentativeTemplatePath, template);
                    } else if (isVectorSearchTemplate && hasVectorColumn(autoRESTParameters)){
                        module.getTemplates().put(tentativeTemplatePath, template);
                    } else if (!isVectorSearchTemplate && !isIdTemplate) { // collection
                        module.getTemplates().put(tentativeTemplatePath, template);
                    }
                }

                // Handlers are only built for templates that were actually stored above.
                if (tentativeTemplatePath != null && module.getTemplates().containsKey(tentativeTemplatePath)) {
                    final Template template = module.getTemplates().get(tentativeTemplatePath);
                    final Handler handler = new Handler();
                    handler.method = rs.getString("method");
                    handler.sourceType = rs.getString("source_type");

                    // Flags derived from exact source types; they decide MIME types, extra
                    // parameters and which handlers read-only views keep.
                    boolean isBatchLoad = "object/action;type=batch".equals(handler.sourceType);
                    boolean isCollection = "object/collection".equals(handler.sourceType);
                    boolean isDeleteFilter = "object/action;type=delete_filter".equals(handler.sourceType);
                    boolean isPatchItem = isPatchItem(handler);
                    boolean isPatchQBE = isPatchQBE(handler);
                    boolean isVectorSearch = "object/action;type=vectorSearch".equals(handler.sourceType);

                    // Batch loads take CSV, except duality views, which take JSON or
                    // newline-delimited JSON instead.
                    if (isBatchLoad) {
                        handler.mimesAllowed = "text/csv";
                        // Duality views take newline-delimited JSON
                        if (module.isDuality) {
                            handler.mimesAllowed = "application/json,application/json; boundary=NL";
                        }
                    }

                    // Patches use a JSON Merge Patch
                    if (isPatchItem || isPatchQBE) {
                        handler.mimesAllowed = "application/merge-patch+json; charset=utf-8";
                    }

                    // Loaded only once, from the current row's nested cursors, and reused for
                    // every later handler; the duality-view keys are appended to the same
                    // primary-key list.
                    if (autoRESTParameters == null) {
                        autoRESTParameters = getAutoRESTParameters(rs, module);
                        getPrimaryKeysForDV(rs, module); // populate the primary keys for Duality Views
                    }

                    // Plain views are read-only, so only GET and vector-search handlers are
                    // attached. Tables and duality views get every handler; templates left empty
                    // are removed at the end.
                    if (VIEW_TYPE.equals(module.autoRESTObjectType) && !module.isDuality) { // Add only GET for read-only views
                        if (handler.method.equals("GET") || isVectorSearch) template.handlers.add(handler);
                    } else { // tables and duality views get every handler
                        template.handlers.add(handler);
                    }

                    // a batch load POST only gets the batch payload parameter below
                    if (("POST".equals(handler.method) && !isBatchLoad) || "PUT".equals(handler.method) || "PATCH".equals(handler.method)) {
                        // Column parameters go to writing methods; a batch-load POST is excluded
                        // because it gets the batch_payload body parameter instead.
                        handler.parameters.putAll(autoRESTParameters);
                    }

                    // Set Parameters for READ-ONLY View
                    if (!module.isDuality && VIEW_TYPE.equals(module.autoRESTObjectType) && handler.method.equals("GET")) {
                        // Read-only view GET handlers also carry the columns, so
                        // writeRequestBodyParameters can build a payload reference for them.
                        handler.parameters.putAll(autoRESTParameters);
                    }

                    // Batch POST receives the loader query options and one string body parameter
                    // named batch_payload.
                    if ("POST".equals(handler.method) && isBatchLoad) {
                        addBatchLoadQueryParameters(handler);
                        Parameter param = new Parameter();
                        param.name = "batch_payload";
                        param.bindName = "batch_payload";
                        param.sourceType = "BODY";
                        param.paramType = "string";
                        param.accessMethod = "IN";
                        handler.parameters.put(param.bindName, param);
                    }

                    // The JSON query-by-example parameter "q" is added to collection GETs,
                    // filtered DELETEs and filtered PATCHes.
                    boolean createQBEParamDefinintion = ("GET".equals(handler.method) && isCollection) || ("DELETE".equals(handler.method) && isDeleteFilter) || ("PATCH".equals(handler.method) && isPatchQBE);
                    if (createQBEParamDefinintion) {
                        Parameter param = new Parameter();
                        param.name = "q";
                        param.bindName = "q";
                        param.sourceType = "query";
                        param.comments = "JSON QBE parameter.";
                        param.paramType = "string";
                        param.accessMethod = "IN";
                        handler.parameters.put(param.bindName, param);
                    }

                    // Runs last because addVectorSearchParameters replaces the whole parameter
                    // map, dropping any column parameters added above.
                    if (isVectorSearch) {
                        addVectorSearchParameters(handler);
                    }

                }
            } while (rs.next());

            // Drops templates that received no handler, such as non-GET templates of read-only
            // views.
            module.getTemplates().entrySet().removeIf(entry -> entry.getValue().handlers.isEmpty());

        } catch (JSONIOException | SQLException e) {
            throw new InternalServerException(e);
        }
        return module;
    }

    /**
     * Adds the sixteen batch-load query options in a fixed order; their order values follow the
     * map size, so they are numbered after any existing parameters. The "INT" type maps to
     * "integer" in getOpenAPIType.
     */
    private void addBatchLoadQueryParameters(Handler handler) {
        addBatchLoadQueryParameter(handler, "truncate", "string", "Controls whether existing rows are removed before the load. Value true performs transactional DELETE. Value truncate performs TRUNCATE TABLE (DDL), which auto-commits and does not fire DELETE triggers.");
        addBatchLoadQueryParameter(handler, "batchRows", "INT", "Number of rows to include in each batch before sending to the database.");
        addBatchLoadQueryParameter(handler, "batchesPerCommit", "INT", "Number of processed batches before issuing a commit.");
        addBatchLoadQueryParameter(handler, "errors", "string", "Number of row errors to allow before aborting the load. Supports UNLIMITED.");
        addBatchLoadQueryParameter(handler, "responseFormat", "string", "Response format for loader diagnostics. Supported values include RAW and SQL.");
        addBatchLoadQueryParameter(handler, "responseEncoding", "string", "Character encoding used for the batchload response body.");
        addBatchLoadQueryParameter(handler, "dateFormat", "string", "Date format used when parsing incoming values.");
        addBatchLoadQueryParameter(handler, "timestampFormat", "string", "Timestamp format used when parsing incoming values.");
        addBatchLoadQueryParameter(handler, "timestampTZFormat", "string", "Timestamp with time zone format used when parsing incoming values.");
        addBatchLoadQueryParameter(handler, "locale", "string", "Locale used when parsing localized date and number values.");
        addBatchLoadQueryParameter(handler, "encoding", "string", "Character encoding used to read the incoming payload.");
        addBatchLoadQueryParameter(handler, "delimiter", "string", "Field delimiter used for delimited batchload payloads.");
        addBatchLoadQueryParameter(handler, "lineEnd", "string", "Line terminator used for delimited batchload payloads.");
        addBatchLoadQueryParameter(handler, "lineMax", "string", "Maximum allowed line length. Supports UNLIMITED for no explicit limit.");
        addBatchLoadQueryParameter(handler, "enclosures", "string", "One or two characters used as left and right value enclosures.");
        addBatchLoadQueryParameter(handler, "embeddedRightDouble", "boolean", "Whether doubled right enclosures are treated as escaped enclosure characters.");
    }

    private void addBatchLoadQueryParameter(Handler handler, String name, String type, String description) {
        Parameter param = new Parameter();
        param.name = name;
        param.bindName = name;
        param.sourceType = "query";
        param.comments = description;
        param.paramType = type;
        param.accessMethod = "IN";
        // Order is the size before insertion, so consecutive calls number parameters 0, 1, 2 and
        // so on from the current count.
        param.order = handler.parameters.size();
        handler.parameters.put(param.bindName, param);
    }

    private void addVectorSearchParameters(Handler vectorSearchHandler) {
        // A new TreeMap replaces any existing map, so the seven body parameters below are the only
        // ones and iterate in bind-name order; their order field is left at its default.
        vectorSearchHandler.parameters = new TreeMap<>();

        Parameter vectorColumnParam = new Parameter();
        vectorColumnParam.name = "vector";
        vectorColumnParam.bindName = "vector";
        vectorColumnParam.sourceType = "body";
        vectorColumnParam.comments = "Vector to compare against";
        vectorColumnParam.paramType = "VECTOR";
        vectorColumnParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(vectorColumnParam.bindName, vectorColumnParam);

        Parameter distanceMetricParam = new Parameter();
        distanceMetricParam.name = "distanceMetric";
        distanceMetricParam.bindName = "distanceMetric";
        distanceMetricParam.sourceType = "body";
        distanceMetricParam.comments = "The distance metric to meause the vectors";
        distanceMetricParam.paramType = "string";
        distanceMetricParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(distanceMetricParam.bindName, distanceMetricParam);

        Parameter includeVectorsParam = new Parameter();
        includeVectorsParam.name = "includeVectors";
        includeVectorsParam.bindName = "includeVectors";
        includeVectorsParam.sourceType = "body";
        includeVectorsParam.comments = "Whether vector columns should be included in the response";
        includeVectorsParam.paramType = "boolean";
        includeVectorsParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(includeVectorsParam.bindName, includeVectorsParam);

        Parameter filtersParam = new Parameter();
        filtersParam.name = "filters";
        filtersParam.bindName = "filters";
        filtersParam.sourceType = "body";
        filtersParam.comments = "Filter expresion to apply to the vector search query";
        filtersParam.paramType = "json";
        filtersParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(filtersParam.bindName, filtersParam);

        Parameter limitParam = new Parameter();
        limitParam.name = "limit";
        limitParam.bindName = "limit";
        limitParam.sourceType = "body";
        limitParam.comments = "Number of results that should be returned";
        limitParam.paramType = "number";
        limitParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(limitParam.bindName, limitParam);

        Parameter ascendingParam = new Parameter();
        ascendingParam.name = "ascending";
        ascendingParam.bindName = "ascending";
        ascendingParam.sourceType = "body";
        ascendingParam.comments = "Whether results should be sorted by ascending or descending order.";
        ascendingParam.paramType = "boolean";
        ascendingParam.accessMethod = "IN";
        vectorSearchHandler.parameters.put(ascendingParam.bindName, ascendingParam);

        Parameter columns = new Parameter();
        columns.name = "columns";
        columns.bindName = "columns";
        columns.sourceType = "body";
        columns.comments = "The columns that should be included in the body of the response. ";
        columns.paramType = "ARRAY";
        columns.accessMethod = "IN";
        vectorSearchHandler.parameters.put(columns.bindName, columns);
    }

    /**
     * A null map means the columns are not loaded yet and gives false. Otherwise the result is
     * true when any type equals "VECTOR" or starts with "VECTOR_", ignoring case, while "VARCHAR2"
     * does not match.
     */
    private boolean hasVectorColumn(Map<String, Parameter> autoRESTParameters) {
        if (autoRESTParameters == null) return false;
        return autoRESTParameters.values().stream().map(p -> p == null ? null : p.paramType)
                .filter(t -> t != null).anyMatch(t -> t.equalsIgnoreCase("VECTOR") || t.toUpperCase().startsWith("VECTOR_"));
    }

    /**
     * Reads the nested "params" cursor of column rows into body parameters keyed by lowercased
     * alias. Columns with a positive key position are also appended to the module's primary keys,
     * in column order rather than key order.
     */
    private Map<String, Parameter> getAutoRESTParameters(ResultSet rs, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) throws SQLException {
        Map<String, Parameter> autoRESTParameters = new HashMap<>();
        try (ResultSet paramsRs = (ResultSet) rs.getObject("params")) {
            while (paramsRs.next()) {
                Parameter param = new Parameter();
                // Parameter names are the lowercased column names; the SQL already lowercases the
                // alias, and it is lowercased again here.
                param.name = paramsRs.getString("parsing_member").toLowerCase();
                param.bindName = paramsRs.getString("member_alias").toLowerCase();
                param.sourceType = "BODY";
                param.paramType = paramsRs.getString("type");
                param.order = paramsRs.getInt("order");
                param.accessMethod = "IN";
                // getInt returns 0 for a SQL NULL, so columns outside the primary key fail the
                // greater-than-zero test.
                Integer primaryKeyOrder = paramsRs.getInt("pk_order");
                if (primaryKeyOrder != null && primaryKeyOrder > 0) {
                    param.primaryKeyOrder = primaryKeyOrder;
                    module.getPrimaryKeys().add(param);
                }
                autoRESTParameters.put(param.bindName, param);
            }
        }
        return autoRESTParameters;
    }

    /**
     * Only on version 23 and later, where the row has a "dv_pks" cursor. Each duality-view
     * root-table key is added to the module's primary keys under its JSON key name. For tables the
     * cursor is empty because it is filtered by view name.
     */
    private void getPrimaryKeysForDV(ResultSet rs, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) throws SQLException {
        if (dbMajorVersion >= 23) {
            try (ResultSet paramsRs = (ResultSet) rs.getObject("dv_pks")) {
                while (paramsRs.next()) {
                    Parameter param = new Parameter();
                    String jsonKeyName = paramsRs.getString("json_key_name");
                    param.name = jsonKeyName;
                    param.bindName = jsonKeyName;
                    param.sourceType = "BODY";
                    param.paramType = paramsRs.getString("data_type");
                    param.accessMethod = "IN";
                    Integer primaryKeyOrder = paramsRs.getInt("position");
                    if (primaryKeyOrder != null && primaryKeyOrder > 0) {
                        param.primaryKeyOrder = primaryKeyOrder;
                        module.getPrimaryKeys().add(param);
                    }
                }
            }
        }
    }

    /**
     * Builds a module for a package: each row is one exposed subprogram, whose name is the source
     * with the "PACKAGE." prefix removed. For example name "PKG", source "PKG.RUN", pattern "RUN"
     * gives template "RUN" with no overload, while pattern "RUN/2" leaves "/2", giving overload 2;
     * overloaded rows get no template.
     */
    private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTPackage(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
        oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;

        String objectType = "";
        String objectSchema = "";
        String packageName = "";
        String procedureName = "";
        String pattern = "";
        Integer overload = null;
        try {
            do {
                objectType = rs.getString("type");
                objectSchema = rs.getString("parsing_schema");
                packageName = rs.getString("name");
                pattern = rs.getString("pattern");
                // Defaults to the pattern; rows that pass the package test below recompute it from
                // the source.
                procedureName = pattern;
                if (module == null) {
                    // Create module from the first row, even if templates or handlers are empty
                    module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
                    module.name = packageName;
                    module.prefix = rs.getString("base_path");
                    module.isAutoREST = true;
                    module.isExecute = true;
                    module.isProtected = security.isModuleProtected(module, rs);

                    module.jsonSchema = fetchDBJSONSchema(rs);
                    module.setPayloadPrefix(module.prefix);
                    if (module.isProtected) {
                        containsSecuredEndpoints = true;
                    }
                }

                if ("object/execute".equalsIgnoreCase(rs.getString("source_type")) && "PACKAGE".equalsIgnoreCase(objectType)) {
                    procedureName = rs.getString("source").replace((packageName + "."), "");
                    // The replacement is case-sensitive and removes every occurrence, so the
                    // leftover is "" when the pattern equals the subprogram name; anything besides
                    // digits after removing "/" makes Integer.valueOf throw.
                    String overloadString = pattern.replace(procedureName, "");
                    overload = overloadString.contains("/") ? Integer.valueOf(overloadString.replace("/", "")) : null;

                    // Only rows without an overload produce a template, so when parameters are
                    // fetched below the overload passed is always null.
                    String tentativeTemplatePath = overload != null ? null : pattern;
                    if (".".equals(tentativeTemplatePath)) {
                        tentativeTemplatePath = "";
                    }
                    if (tentativeTemplatePath != null && module.getTemplates().get(tentativeTemplatePath) == null) {
                        final Template template = new Template();
                        template.uriTemplate = tentativeTemplatePath;

                        if (module.isProtected) {
                            template.isProtected = true;
                        } else {
                            template.isProtected = security.isTemplateProtected(template, module, rs);
                            if (template.isProtected) {
                                containsSecuredEndpoints = true;
                            }
                        }
                        module.getTemplates().put(tentativeTemplatePath, template);
                    }

                    if (tentativeTemplatePath != null) {
                        final Template template = module.getTemplates().get(tentativeTemplatePath);
                        final Handler handler = new Handler();
                        handler.method = rs.getString("method");
                        handler.sourceType = rs.getString("source_type");
                        boolean isExecute = "object/execute".equals(handler.sourceType);

                        if (isExecute) {
                            handler.mimesAllowed = "application/json";
                        }

                        // Each row triggers a metadata lookup for its subprogram; order follows
                        // the position in which the arguments are added.
                        List<Parameter> parameters = getParametersForFunction(packageName, objectSchema, procedureName, overload);
                        for (Parameter parameter : parameters) {
                            parameter.order = handler.parameters.size();
                            handler.parameters.put(parameter.bindName, parameter);
                        }
                        template.handlers.add(handler);
                    }
                }
            } while (rs.next());
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        return module;
    }

    /**
     * Builds a module for a standalone procedure or function from the first row only, with one
     * template whose path is the pattern exactly as stored; the "." mapping used elsewhere is not
     * applied.
     */
    private oracle.dbtools.rest.metadata.catalog.swagger.model.Module getModuleForAutoRESTFunctionProcedure(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
        oracle.dbtools.rest.metadata.catalog.swagger.model.Module module = null;

        String objectSchema = "";
        String procedureName = "";
        String pattern = "";
        Integer overload = null;
        try {
            objectSchema = rs.getString("parsing_schema");
            procedureName = rs.getString("name");
            pattern = rs.getString("pattern");
            // Always true here because module was just set to null; the block runs exactly once.
            if (module == null) {
                module = new oracle.dbtools.rest.metadata.catalog.swagger.model.Module();
                module.name = procedureName;
                module.prefix = rs.getString("base_path");
                module.isAutoREST = true;
                module.isExecute = true;
                module.isProtected = security.isModuleProtected(module, rs);

                module.jsonSchema = fetchDBJSONSchema(rs);
                module.setPayloadPrefix(module.prefix);
                if (module.isProtected) {
                    containsSecuredEndpoints = true;
                }
            }
            final Template template = new Template();
            template.uriTemplate = pattern;

            if (module.isProtected) {
                template.isProtected = true;
            } else {
                template.isProtected = security.isTemplateProtected(template, module, rs);
                if (template.isProtected) {
                    containsSecuredEndpoints = true;
                }
            }
            final Handler handler = new Handler();
            handler.method = rs.getString("method");
            handler.sourceType = rs.getString("source_type");
            boolean isExecute = "object/execute".equals(handler.sourceType);

            if (isExecute) {
                handler.mimesAllowed = "application/json";
            }

            // Passes the object name as the package argument, no subprogram name and a null
            // overload.
            List<Parameter> parameters = getParametersForFunction(procedureName, objectSchema,null,overload);
            for (Parameter parameter : parameters) {
                parameter.order = handler.parameters.size();
                handler.parameters.put(parameter.bindName,parameter);
            }

            template.handlers.add(handler);

            // The template path, taken unchanged from the pattern, is the only key in the module's
            // template map.
            module.getTemplates().put(template.uriTemplate, template);
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        return module;
    }

    /**
     * Returns parameters for one program's signature, in argument-position order. Results are
     * produced only when the metadata lookup finds exactly one program; otherwise the list is
     * empty. SQL errors are converted by JDBCServletResponseExceptions and thrown.
     */
    private List<Parameter> getParametersForFunction(String packageName, String schemaName, String procedureName, Integer overload) {
        List<Parameter> parameters = new ArrayList<>();

        try {
            Map<ProgMetadata.ProgIdentifier, ProgMetadata> programMap = MetadataUtil.getProgMetadata(conn, packageName, schemaName, procedureName, null);
            if (programMap != null && programMap.size() == 1) {
                JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
                for (Map.Entry<ProgMetadata.ProgIdentifier, ProgMetadata> programEntry : programMap.entrySet()) {
                    ProgMetadata programMetatdata = programEntry.getValue();
                    // The overload selects the signature; the callers in this class always pass
                    // null.
                    SigMetadata sigMetadata = programMetatdata.getSignature(overload);
                    // A signature with no argument positions, such as a procedure without
                    // arguments, contributes nothing.
                    if (sigMetadata.getMinArgPosition() == null || sigMetadata.getMaxArgPosition() == null) {
                        continue;
                    }
                    for (int paramPos = sigMetadata.getMinArgPosition(); paramPos <= sigMetadata.getMaxArgPosition(); paramPos++) {
                        ArgMetadata argMetadata = sigMetadata.getArgument(paramPos);

                        NamedValue<TypeMetadata> namedMetadata = factory.extractTypeMetadata(argMetadata);
                        TypeMetadata typeMetadata = namedMetadata.getValue();
                        String datatype = typeMetadata.get_data_type();
                        BindingMode bindingMode = argMetadata.getMode();

                        String argumentName = namedMetadata.getName();

                        // An unnamed RETURN argument, such as a function's result, is named
                        // "~RET", which becomes "~ret" after lowercasing.
                        if (argumentName == null && bindingMode == BindingMode.RETURN) {
                            argumentName = "~RET";
                        }

                        Parameter param = new Parameter();
                        final String paramName = argumentName.toLowerCase();
                        param.name = paramName;
                        param.bindName = paramName;
                        param.paramType = datatype;
                        param.isAutoREST = true;
                        param.implicit = false;
                        // The binding mode's enum name, such as RETURN, is stored as the access
                        // method; writeResponses and hasBodyParameters test it as text.
                        param.accessMethod = bindingMode.name();
                        
                        param.sourceType = "BODY";
    
                        parameters.add(param);
                    }
                }
            }
        } catch (SQLException e) {
            // The SQLException is converted by the shared helper and thrown, not returned.
            throw JDBCServletResponseExceptions.handle(e);
        }

        return parameters;
    }

    /**
     * Returns "" unless the database is version 23 or later and the row's json_schema passes
     * isValidJSONSchema; an empty result marks the module as not a duality view.
     */
    private String fetchDBJSONSchema(ResultSet rs) throws SQLException{
        String JSONSchema = "";
        if(dbMajorVersion >= 23) {
            String candidateJSONSchema = rs.getString("json_schema");
            if (isValidJSONSchema(candidateJSONSchema)) {
                JSONSchema = candidateJSONSchema;
            }
        }
        return JSONSchema;
    }

    public boolean isValidJSONSchema(String rawSchema) {
        boolean isValidJSONSchema = false;
        if(!NullOrEmpty.nullOrEmpty(rawSchema)) {
            // A plain substring test on the exact compact text "dbObjectType":"dualityView"; a
            // schema with a space after the colon would not match.
            isValidJSONSchema = rawSchema.contains("\"dbObjectType\":\"dualityView\"");
        }
        return isValidJSONSchema;
    }

    /**
     * True when any parameter is sourced from the body, ignoring case, and its access method
     * contains "IN"; null handlers and empty maps give false.
     */
    protected boolean hasBodyParameters(Handler handler) {
        if (handler != null && !handler.parameters.isEmpty()) {
            for (String key : handler.parameters.keySet()) {
                Parameter p = handler.parameters.get(key);
                if (p.sourceType.equalsIgnoreCase("body") && p.accessMethod.contains("IN")) {
                    return true;
                }
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Protected so subclasses can write a different version marker.
     */
    protected void addStandardVersion(JSONWriter json) {
        json.property("swagger", "2.0");
    }

    /**
     * Writes the info object, host, basePath, schemes and produces. Module comments keep Markdown
     * but are HTML-escaped, and the description is omitted when it is absent.
     */
    protected void addServerInformation(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module, HttpServletRequest request) {
        json.propertyName("info");
            json.startObject();
                json.property("title", "ORDS generated API for " + module.name);
                JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
                json.property("version", "1.0.0");
            json.endObject();
        // Base path and host
        String uri = request.getRequestURL().toString();
        String contextPath = request.getContextPath();
        String scheme = request.getScheme();
        String host = uri.substring(0,uri.indexOf(contextPath)).replaceFirst(scheme+"://", "");
        String ct = request.getContextPath();
        json.property("host", host);
        // API Path
        String basePath = ct;

        // basePath is the context path plus the module prefix without its trailing slash: "/ctx"
        // and "/hr/emp/" give "/ctx/hr/emp".
        if (module.prefix.endsWith("/")) {
            basePath += module.prefix.substring(0, module.prefix.length() - 1);
        } else {
            basePath += module.prefix;
        }
        json.property("basePath", basePath);
        // Protocol
        
        json.propertyName("schemes");
            json.startArray();
            json.value(request.getScheme());
            json.endArray();
            
        json.propertyName("produces");
            json.startArray();
            json.value("application/json");
            json.endArray();
    }

    /**
     * Streams the whole document. The order is content type, writer, version, info, then paths:
     * each template is a path, each handler an operation with description, security, produces,
     * responses, consumes and parameters. Definitions come last. The definitions, payloads and
     * counter objects are shared across all handlers, so identical payloads collapse into one
     * definition.
     */
    @Override
    public void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) throws JSONIOException, IOException {
        TreeSet<RawOracleType> definitions = new TreeSet<>();
        List<Payload> payloads = new ArrayList<>();
        PayLoadCounter payloadCounter = new PayLoadCounter();

        // The content type must be set before getWriter is called, or the servlet container can no
        // longer apply it.
        setResponseContentType(response);
        JSONWriter json = this.json.jsonWriter(response.getWriter());
        json.startObject();
        
        addStandardVersion(json);
        addServerInformation(json, module, request);
        json.propertyName("paths");
        json.startObject();
        
        // Must run before the template loop: it replaces the template map with converted OpenAPI
        // paths and their path parameters.
        appendSwaggerInformationToModule(module);
        List<String> consumesOpenAPI3 = new ArrayList<>(); // for definitions/bodies section - OpenAPI 3
        // Templates come from the TreeMap built above, so paths are written in sorted order.
        for (Template template : module.getTemplates().values()) {
            String pattern = "";
            // Paths are given a leading slash: "emp/{id}" is written as "/emp/{id}", and "" as
            // "/".
            if (template.uriTemplate != null && template.uriTemplate.startsWith("/")) {
                pattern = template.uriTemplate;
            } else {
                pattern = "/" + template.uriTemplate;
            }

            json.propertyName(pattern);
            json.startObject();
            for (Handler handler : template.handlers) {
                // use a sorted set to condense duplicates like URI for {emp_id}
                TreeSet<Parameter> payload = new TreeSet<>();

                // The operation key is the lowercased HTTP method; two handlers with the same
                // method on one template produce the same key twice.
                json.propertyName(handler.method.toLowerCase());
                json.startObject();
                String handlerDescription = getMethodDescription(handler, module);
                json.property("description", handlerDescription);

                //this writes all authentication methods
                if (template.isProtected) {
                    // Protected templates list every authentication scheme on each operation.
                    writeSecurityReferences(json);
                }

                // getOpenAPIMime may run the handler's source query for resource/lob handlers; a
                // null result omits produces.
                if (shouldWriteProduces()) {
                    String produces = getOpenAPIMime(handler.sourceType, handler.source);
                    if (produces != null) {
                        json.propertyName("produces");
                        json.startArray();
                        json.value(produces);
                        json.endArray();
                    }
                }

                json.propertyName("responses");
                writeResponses(json, handler, definitions, module);

                // GET operations get no consumes list; the types of every other operation are also
                // gathered for the definitions section.
                List<String> consumes = getOpenAPIConsumes(handler.mimesAllowed);
                if (!"GET".equalsIgnoreCase(handler.method)) {
                    consumesOpenAPI3.addAll(consumes);
                    writeConsumes(json, consumes);
                }
                // The per-handler payload set is filled here and, when it is referenced, kept in
                // the shared payload list.
                writeRequestBodyParameters(json, module, handler, definitions, payloads, payload, payloadCounter, consumes);
                json.endObject();
            }

            json.endObject();
        }
        json.endObject(); /* /paths map */

        // Only AutoREST modules pass a JSON schema; a non-empty one makes the definitions come
        // from the duality-view processor.
        String payloadSchema = getAutoRESTJSONSchema(module);
        writeDefinitions(json, definitions, payloads, consumesOpenAPI3,payloadSchema, module.getPrimaryKeys(), module.getPayloadPrefix() + "_ITEM");

        json.endObject(); /* /object */
        json.flush();
    }

    /**
     * Non-AutoREST modules always return "", so their definitions come from collected types and
     * payloads.
     */
    protected String getAutoRESTJSONSchema(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        String jsonSchema = "";
        if (module.isAutoREST) {
            jsonSchema = module.jsonSchema;
        }
        return jsonSchema;
    }

    /**
     * Writes four requirement objects with empty scope arrays. Under Swagger 2.0 each name must
     * match an entry in securityDefinitions, which subclasses write.
     */
    protected void writeSecurityReferences(JSONWriter json) {
        //security array
        json.propertyName("security");
            json.startArray();

            //Basic Authentication
            json.startObject();
            json.propertyName("BasicAuth");
                json.startArray();
                json.endArray();
            json.endObject();

            //OAuth2 Implicit
            json.startObject();
            json.propertyName("OAuth2Implicit");
                json.startArray();
                json.endArray();
            json.endObject();

            //OAuth2 Authorization Code
            json.startObject();
            json.propertyName("OAuth2Code");
                json.startArray();
                json.endArray();
            json.endObject();

                //OAuth2 Client Credentials
            json.startObject();
            json.propertyName("OAuth2ClientCredentials");
                json.startArray();
                json.endArray();
            json.endObject();
            json.endArray();
    }

    /**
     * Must set the response media type; it is called before the writer is obtained.
     */
    protected abstract void setResponseContentType(HttpServletResponse response);

    /**
     * Hook letting subclasses omit per-operation produces arrays.
     */
    protected boolean shouldWriteProduces() {
        return true;
    }

    /**
     * Writes the parameters array for one handler. Parameters are first sorted into implicit ones,
     * listed one by one, and explicit IN ones, gathered into the payload set while their complex
     * types are recorded for definitions. Body data is then listed one by one or replaced by a
     * single "payload" reference. Nothing is written when the handler has no parameters.
     */
    protected void writeRequestBodyParameters(JSONWriter json, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module,
                                            Handler handler, TreeSet<RawOracleType> definitions, List<Payload> payloads,
                                            TreeSet<Parameter> payload, PayLoadCounter payloadCounter, List<String> consumes) {
        // Add all parameters at the top level (URI, query, header)
        // and group the body presentation.
        if (!handler.parameters.isEmpty()) {
            // The array stays open until the end of this method, so every branch below must write
            // complete objects into it.
            json.propertyName("parameters");
            json.startArray();
            List<Parameter> implicit = new ArrayList<>();

            // Generate uri , query, path
            // generate the payload
            Boolean hasImplicitBodyParams = false, hasExplicitBodyParams = false, hasURIParams = true;

            // Computed for the payload choice below; inside that block shouldWritePayloadReference
            // is true, so only BODY parameters ever reach a payload.
            boolean isPatch = "PATCH".equalsIgnoreCase(handler.method);
            boolean isPatchQBE = "object/action;type=patch_filter".equals(handler.sourceType);

            for (Parameter param : handler.parameters.values()) {

                // Explicit parameters and implicit query parameters take this branch; implicit
                // body and URI parameters take the else branch.
                if (!param.implicit || (param.implicit && param.sourceType.equals("query"))) {
                    // Parameters without "IN" in their access method, such as pure OUT ones, are
                    // not request parameters and are skipped.
                    if (param.accessMethod.contains("IN")) {
                        if (param.implicit) {
                            hasImplicitBodyParams = true;
                            implicit.add(param);
                        } else {
                            hasExplicitBodyParams = true;
                            payload.add(param);
                            // log complex type definitions to add into the swagger definitions section
                            if (!types.isSimpleType(param) && !types.isCursorType(param)) {
                                // Complex explicit types, other than cursors, are recorded here so
                                // the definitions section contains a schema for each one.
                                definitions.add(new RawOracleType(param.paramType, param));
                            }
                        }
                    }
                } else {
                    // Implicit body parameters and implicit path parameters, for example those
                    // added by appendSwaggerParametersToModel, are listed separately.
                    if (param.implicit && param.accessMethod.contains("IN") && "body".equalsIgnoreCase(param.sourceType)) {
                        hasImplicitBodyParams = true;
                        implicit.add(param);
                    } else if (param.implicit && param.accessMethod.contains("IN") && "URI".equalsIgnoreCase(param.sourceType)) {
                        hasURIParams = true;
                        implicit.add(param);
                    }
                }
            }

            // write out the bulk of it
            if (hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {
                    // A body payload is written only for non-GET handlers with at least one IN
                    // body parameter. hasURIParams starts true, so this block runs whenever any
                    // parameter exists.
                    boolean shouldWritePayload = !"GET".equalsIgnoreCase(handler.method) && hasBodyParameters(handler);
                    // Read-only AutoREST views always build a payload reference, so their GET
                    // column list ends up in definitions even though no body parameter is written.
                    boolean shouldWritePayloadReference = module.autoRESTObjectType.equals(VIEW_TYPE) && !module.isDuality ? true : shouldWritePayload;
                    // write Query params
                    for (Parameter impl : implicit) {
                        // Implicit parameters from other sources, such as header, are not written.
                        if (impl.sourceType.equalsIgnoreCase("body") || impl.sourceType.equalsIgnoreCase("uri") || impl.sourceType.equalsIgnoreCase("query")) {
                            // When a body payload is written, implicit body and query parameters
                            // are folded into it instead, and only path parameters stay listed.
                            if (!shouldWritePayload || (shouldWritePayload && impl.sourceType.equalsIgnoreCase("uri"))) { //payload schemas don't support query parameters
                                json.startObject();

                                String in = getOpenAPIIn(impl, handler);

                                json.property("name", impl.name);
                                json.property("in", in);
                                // Swagger 2.0 requires path parameters to be marked required.
                                if ("path".equals(in)) {
                                    json.propertyName("required");
                                    json.value(true);
                                }

                                // Implicit parameters are always typed as plain strings, whatever
                                // their declared type.
                                json.property("type", "string");
                                if (impl.comments != null && impl.comments.length() > 0) {
                                    json.property("description", Text.escapeHtml(impl.comments));
                                } else {
                                    // If no description is available for implicit params then default to something reasonable that tells the user it should exist and warn if not.
                                    if (module.isAutoREST && module.getPrimaryKeys().size() > 0) {
                                        // For example primary keys "id" and "dept" give "Primary
                                        // key(s):  id,dept"; this is guarded by the size check
                                        // because the sentence builder needs at least one key.
                                        json.property("description", buildPrimaryKeysSentence(module));
                                    } else {
                                        json.property("description", "implicit");
                                    }
                                }

                                // Only written when the URI transformation supplied a pattern.
                                JSONUtilities.includeIfExists(json, "pattern", impl.pattern);

                                json.endObject();
                            } else
                                payload.add(impl);
                        }
                    }

                    // write explicit Query params and Complex Types
                    for (Parameter expl : payload) {
                        // Body and URI parameters are listed one by one only when no payload
                        // reference replaces them.
                        if (expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri")) {
                            // With a payload reference, these parameters appear only inside the
                            // referenced definition.
                            if (!shouldWritePayloadReference) {// body parameters are listed one by one when there is no payload reference
                                // IN path parameters are always written as required.
                                if (expl.accessMethod.equalsIgnoreCase("IN") && expl.sourceType.equalsIgnoreCase("URI")) {
                                    json.startObject();
                                    json.property("name", expl.name);
                                    JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                                    JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                                    JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
                                    json.propertyName("required");
                                    json.value(true);
                                    json.endObject();
                                } else {
                                    // Simple types are written inline; complex ones become an
                                    // object whose single property holds a $ref into definitions.
                                    if (types.isSimpleType(expl)) {
                                        json.startObject();
                                        json.property("name", expl.name);
                                        JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                                        JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                                        JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
                                    } else {
                                        // This object is closed by the shared endObject after the
                                        // if/else.
                                        json.startObject();
                                        json.propertyName(expl.name);
                                        json.startObject();
                                        json.property("$ref", getDefinitionsPrefix() + expl.paramType);
                                        json.endObject();
                                    }
                                    json.endObject();
                                }
                            }
                        } else if (types.isSimpleType(expl)) {
                            // Non-body, non-path parameters, such as query or header ones, with
                            // simple types are written inline with their escaped description.
                            json.startObject();
                            json.property("name", expl.name);

                            JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
                            JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
                            JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
                            JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(expl.comments));

                            json.endObject();
                        } else {
                            // Complex non-body parameters get a $ref object, the same shape as in
                            // the body branch.
                            json.startObject();
                            json.propertyName(expl.name);
                            json.startObject();
                            json.property("$ref", getDefinitionsPrefix() + expl.paramType);
                            json.endObject();
                            json.endObject();
                        }
                    }

                    // Add payload for anything to the body as a reference that isnt simple
                    if (shouldWritePayloadReference && !handler.parameters.isEmpty()) {
                        // The name is the module's payload prefix plus "_ITEM", or "_BATCHLOAD"
                        // for batch loads, with "_N" appended once the counter passes 1. For
                        // example with prefix "EMP" the first distinct payload is "EMP_ITEM" and
                        // the second "EMP_ITEM_2".
                        StringBuilder payloadName = new StringBuilder(module.getPayloadPrefix());
                        payloadName.append("_");
                        // BATCHLOAD differs from ITEM
                        boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
                        // Batch payloads get their own name and are never added to the shared
                        // list, so they produce no definition and do not advance the counter.
                        if (isBatchLoad) {
                            payloadName.append("BATCHLOAD");
                        } else {
                            payloadName.append("ITEM");
                        }

                        // The counter starts at 1, so the first payload has no numeric suffix.
                        if (payloadCounter.payloadId > 1) {
                            payloadName.append("_");
                            payloadName.append(payloadCounter.payloadId);
                        }
                        Payload candidate = null;
                        // Only BODY parameters go into the payload schema; path and query
                        // parameters already appear in the parameters array.
                        if ((isPatch && isPatchQBE) || shouldWritePayloadReference) {
                            // select all BODY type parameters to create the payload schema
                            TreeSet<Parameter> filteredPayload = payload.stream()
                                    .filter(parameter -> parameter.sourceType.equalsIgnoreCase("BODY"))
                                    .collect(Collectors.toCollection(TreeSet::new));
                            candidate = new Payload(handler, filteredPayload, payloadName.toString());
                        } else {
                            candidate = new Payload(handler, payload, payloadName.toString());
                        }

                        // Payload equality compares only parameter sets, so a handler with the
                        // same body parameters reuses the earlier payload and its name instead of
                        // adding a new definition.
                        if (payloads.contains(candidate)) {
                            // use the payload we already have for the purposes of the write
                            candidate = payloads.get(payloads.indexOf(candidate));
                        } else {
                            // The list and counter change only for new non-batch payloads, which
                            // keeps the suffix numbering in step with the definitions written
                            // later.
                            if (!isBatchLoad) {
                                payloads.add(candidate); // add it to the payload list so it can be written out later in definitions
                                payloadCounter.increment();
                            }
                        }

                        // Read-only view GETs reach this block with shouldWritePayload false, so
                        // they add a definition but write no body parameter.
                        if (shouldWritePayload) {
                            json.startObject();
                            json.property("name", "payload");
                            json.property("in", "body");
                            json.propertyName("required");
                            json.value(true);
                            json.propertyName("schema");
                            json.startObject();
                            // A batch body gets an empty schema object, because no batch
                            // definition exists to reference.
                            if (!isBatchLoad) {
                                json.property("$ref", getDefinitionsPrefix() + candidate.name);
                            }
                            json.endObject();
                            json.endObject();
                        }

                    }
            }
            json.endArray();
        }
    }

    /**
     * The caller must pass a module with at least one primary key; the final delete removes the
     * trailing comma, and with no keys it would cut the last space of the prefix instead.
     */
    protected String buildPrimaryKeysSentence(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        StringBuilder pkSentence = new StringBuilder("Primary key(s):  ");
        for (Parameter pkParam : module.getPrimaryKeys()) {
            pkSentence.append(pkParam.name);
            pkSentence.append(",");
        }
        pkSentence.delete(pkSentence.length() - 1, pkSentence.length()); // remove extra ","
        return pkSentence.toString();
    }

    /**
     * Maps method and source type to documented status codes. POST gives 200 for batch and vector
     * search and 201 otherwise, PUT gives both 201 and 200, DELETE gives 204, PATCH gives 200, and
     * any other method, GET included, gives 200.
     */
    public List<Pair<Integer, String>> getResponseStati(Handler handler) {
        List<Pair<Integer, String>> stati = new ArrayList<>();

        if ("POST".equalsIgnoreCase(handler.method)) {
            if (handler.sourceType.equals("object/action;type=batch")) {
                stati.add(Pair.pair(200, "The status of the processed records."));
            } else if (handler.sourceType.equals("object/action;type=vectorSearch")) {
                stati.add(Pair.pair(200, "The results of the vector search."));
            } else {
                stati.add(Pair.pair(201, "The successfully created record."));
            }
        } else if ("DELETE".equalsIgnoreCase(handler.method)) {
            stati.add(Pair.pair(204, "Deleted result."));
        } else if ("PUT".equalsIgnoreCase(handler.method)) {
            stati.add(Pair.pair(201, "The successfully created record."));
            stati.add(Pair.pair(200, "The successfully updated record."));
        } else if ("PATCH".equalsIgnoreCase(handler.method)) {
            stati.add(Pair.pair(200, "Patched successfully."));
        }

            else {
            stati.add(Pair.pair(200, "The queried record."));
        }

        return stati;
    }

    /**
     * A non-empty handler comment is used as is. Otherwise a sentence is built from the method and
     * source type, followed by the module name; a PATCH handler gets the module name alone.
     */
    private String getMethodDescription(Handler handler, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        // First check to see if the handler comment has been set and use that.
        if (!NullOrEmpty.nullOrEmpty(handler.comments)) {
            return Text.escapeHtmlKeepMarkdown(handler.comments);
        }
        StringBuilder desc = new StringBuilder("");
        // GET is tested first, so a GET whose source type ends in "vectorSearch" is still
        // described as a retrieval.
        if ("GET".equalsIgnoreCase(handler.method)) {
            if (handler.sourceType.endsWith("collection")) {
                desc.append("Retrieve records from ");
            } else {
                desc.append("Retrieve a record from ");
            }
        } else if (handler.sourceType.endsWith("vectorSearch")) {
            desc.append("Perform vector searches on ");
        }else if ("POST".equalsIgnoreCase(handler.method)) {
            if (handler.sourceType.equals("object/action;type=batch")) {
                desc.append("Create new records on ");
            } else {
                desc.append("Create a new record on ");
            }
        } else if ("PUT".equalsIgnoreCase(handler.method)) {
            desc.append("Create or update a record on ");
        } else if ("DELETE".equalsIgnoreCase(handler.method)) {
            desc.append("Remove a record from ");
        }

        desc.append(module.name);
        return Text.escapeHtmlKeepMarkdown(desc.toString());
    }

    /**
     * Writes one status entry keyed by its code as text. A 204 entry carries only its description,
     * because a deleted resource has no body.
     */
    public void writeStatus(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, Pair<Integer, String> status, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        json.propertyName(status.first().toString());
            json.startObject();
                json.property("description", status.second());
                // For 204 delete we simply return no description
                if (status.first() != 204) {

                    writeStatusContent(json, handler, definitions, module);
                }

            json.endObject();
    }

    /**
     * Chooses one of three schema shapes. The first is a $ref to the module's "_ITEM" definition,
     * for AutoREST writes and items. The second is an object whose "items" array references
     * "_ITEM", for AutoREST collection GETs. The third lists properties built from rowsUpdated,
     * vector-search items and explicit RESPONSE OUT parameters. The start and end hooks surround
     * whichever shape is written.
     */
    public void writeStatusContent(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        writeStatusContentStart(json);
        json.propertyName("schema");
        json.startObject();

        boolean isBatch = "object/action;type=batch".equals(handler.sourceType);
        boolean isVectorSearch = "object/action;type=vectorSearch".equals(handler.sourceType);
        // One parameter is treated as the baseline for AutoREST handlers; for example a table's
        // collection GET carries only "q", so it does not count as having more parameters.
        Integer autoRESTMinParamSize = 1;
        boolean isItem = handler.sourceType.endsWith("/item");
        boolean isCollection = handler.sourceType.endsWith("/collection");
        long bodyParamCount = handler.parameters.values().stream().filter(p -> "BODY".equalsIgnoreCase(p.sourceType)).count();
        // Batch handlers count only BODY parameters, since their many query options say nothing
        // about the record shape.
        boolean hasMoreParams = isBatch ? bodyParamCount > autoRESTMinParamSize : handler.parameters.size() > autoRESTMinParamSize;
        boolean isPatchItem = isPatchItem(handler);
        boolean isPatchQBE = isPatchQBE(handler);
        // Plain views are excluded from the first shape, so their responses fall to the GET
        // collection or property forms.
        boolean isAutoRESTView = VIEW_TYPE.equals(module.autoRESTObjectType) && !module.isDuality; // patchQBE is not present for Views/Read-Only Schema-Object.
        // Vector search is excluded so that its results appear as an "items" array in the third
        // shape instead of a single item reference.
        if (module.isAutoREST && !isAutoRESTView && !isVectorSearch && (hasMoreParams && !isPatchQBE || isItem || isPatchItem)) {
            if (isBatch) {
                json.property("type", "string");
            } else {
                json.property("$ref", getDefinitionsPrefix() + module.getPayloadPrefix() + "_ITEM");
            }
        } else if (module.isAutoREST && (handler.parameters.size() == autoRESTMinParamSize || isCollection) && "GET".equals(handler.method)) {
            // GET autoRest
            json.property("type", "object");
            json.propertyName("properties");
                json.startObject();
                json.propertyName("items");
                    json.startObject();
                    json.property("type", "array");
                    json.propertyName("items");
                        json.startObject();
                        json.property("$ref", getDefinitionsPrefix()+module.getPayloadPrefix()+"_ITEM");
                    json.endObject();
                json.endObject();
            json.endObject();
        } else {
            // non autoRESTObjectType
            json.property("type", "object");
            json.propertyName("properties");
                json.startObject();

            // A collection GET outside the AutoREST forms wraps its properties in items → array →
            // object; the three objects opened here are closed at the matching check below.
            boolean isGetJSONCollection = "GET".equals(handler.method) && isCollection;
            if (isGetJSONCollection) {
                json.propertyName("items");
                    json.startObject();
                    json.property("type", "array");
                    json.propertyName("items");
                    json.startObject();
                        json.property("type", "object");
                    json.propertyName("properties");
                    json.startObject();
            }

            // Patch by filter reports how many rows changed, so a numeric rowsUpdated property is
            // added.
            if (module.isAutoREST && isPatchQBE(handler)) {
                    // add an additional property "rowsUpdated" if patching since that data is relevant
                    json.propertyName("rowsUpdated");
                        json.startObject();
                        json.property("type", "number");
                    json.endObject();
            }

            // Vector search results are an array of the module's item definition.
            if (module.isAutoREST && isVectorSearch) {
                json.propertyName("items");
                json.startObject();
                json.property("type", "array");
                json.propertyName("items");
                    json.startObject();
                    json.property("$ref", getDefinitionsPrefix()+module.getPayloadPrefix()+"_ITEM");
                    json.endObject();
                json.endObject();

            }

            for (Parameter param : handler.parameters.values()) {
                    // Only explicit RESPONSE parameters with access method exactly "OUT" become
                    // response properties; cursor types write their own schema, and other complex
                    // types are referenced and recorded for definitions.
                    if (types.isExcludedComplexType(param)) {
                        continue;
                    } else if (!param.implicit && param.sourceType.equalsIgnoreCase("RESPONSE") && param.accessMethod.equals("OUT")) {
                        json.propertyName(param.name);
                        if (types.isCursorType(param)) {
                            types.handleComplexOutType(json, param.paramType, param);
                        } else {
                            if (!types.isSimpleType(param)) {
                                json.startObject();
                                json.property("$ref", getDefinitionsPrefix() + param.paramType);
                                json.endObject();
                                definitions.add(new RawOracleType(param.paramType, param));
                            } else {
                                json.startObject();
                                json.property("type", getOpenAPIType(param.paramType));
                                json.endObject();
                            }
                        }
                    }
                }

            // Closes the three objects opened for the collection wrapper; this must stay paired
            // with the opening block.
            if (isGetJSONCollection) {
                json.endObject();
                json.endObject();
                json.endObject();
            }

            json.endObject();
        }

        json.endObject();
        writeStatusContentEnd(json);
    }
    
    /**
     * Empty hook; subclasses can close any wrapper opened by writeStatusContentStart.
     */
    protected void writeStatusContentEnd(JSONWriter json) {
    	//do nothing, hook method
    }
    
    /**
     * Empty hook; subclasses can open a wrapper around the schema written by writeStatusContent.
     */
    protected void writeStatusContentStart(JSONWriter json) {
    	//do nothing, hook method
    }

    /**
     * Writes the responses object. Non-execute modules get one entry per status from
     * getResponseStati. Executable modules get a single 200 entry whose schema lists each RETURN
     * or OUT parameter.
     */
    public void writeResponses(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        // write the stati
        json.startObject();

        // Distinguish execute so we can handle basic type/complex type according to the
        // handler PL/SQL

        if (!module.isExecute) {
            List<Pair<Integer, String>> stati = getResponseStati(handler);
            for (Pair<Integer, String> status : stati) {
                writeStatus(json, handler, definitions, status, module);
            }

        } else { // executes have lots of responses - for now return 200 which has all the
                    // OUT parameters in it
            json.propertyName("200");
                // Nested under "200"; when no OUT or RETURN parameters exist the entry has only
                // its description.
                json.startObject();
                    json.property("description", "Result of execution.");
                    // write parameters from the handler
                    Boolean wrapCreated = false;
                    // Parameters come in the handler map's key order, which depends on the map
                    // type, so property order follows it.
                    for (String key : handler.parameters.keySet()) {
                        Parameter param = handler.parameters.get(key);
                        if ("RETURN".equalsIgnoreCase(param.accessMethod) || param.accessMethod.contains("OUT")) {
                            // The content wrapper is opened only once, before the first qualifying
                            // parameter.
                            if (!wrapCreated) {
                                writeStatusPrefixResponse(json);
                            }
                            json.propertyName(param.name.toLowerCase());

                            // Any access method containing "OUT" goes through the type handler; a
                            // pure RETURN gets an empty schema. For example a function's "~ret" is
                            // written as "~ret": {}.
                            if (param.accessMethod.contains("OUT")) {
                                types.handleComplexOutType(json, param.paramType, param);
                            } else {
                                json.startObject();
                                json.endObject();
                            }

                            wrapCreated = true;
                        }
                    }
                    // Closes the wrapper only when it was opened, keeping the JSON balanced.
                    if (wrapCreated) {
                        writeStatusPosfixResponse(json);
                    }

                json.endObject();
        }

        json.endObject();
    }

    /**
     * Opens four nested objects (content, media type, schema, properties) that
     * writeStatusPosfixResponse must close.
     */
    private void writeStatusPrefixResponse(JSONWriter json) {
        json.propertyName("content");
        json.startObject();
        json.propertyName("application/json");
        json.startObject();
        json.propertyName("schema");
        json.startObject();
        json.property("type", "object");
        json.propertyName("properties");
        json.startObject();

    }

    /**
     * Closes exactly the four objects opened by writeStatusPrefixResponse.
     */
    private void writeStatusPosfixResponse(JSONWriter json) {
        json.endObject();
        json.endObject();
        json.endObject();
        json.endObject();

    }

    /**
     * Converts every template path into its OpenAPI form. A path with optional parameters expands
     * to several paths; extra paths become deep copies of the template, and each gets path
     * parameters for the placeholders it contains. The new map is keyed by converted path, so
     * templates are sorted, and two templates converting to the same path keep only the last one
     * stored.
     */
    private void appendSwaggerInformationToModule(oracle.dbtools.rest.metadata.catalog.swagger.model.Module module) {
        Map<String, Template> newTemplates = new TreeMap<>();
        for (Template template : module.getTemplates().values()) {
            TransformedURIEntity entity = transformToOpenAPIUri(template.uriTemplate);
            List<SwaggerURIParameter> uriParams = entity.getParameters();
            List<String> uris = entity.getURIs();
            int uriIndex = 0;
            // The first converted URI replaces the template's own path; the original string is no
            // longer kept.
            template.uriTemplate = uris.get(0);
            newTemplates.put(template.uriTemplate, template);
            // Copies are taken before the original gets its parameters, and each copy receives
            // only the parameters whose placeholders appear in its own path.
            for (int i = 1; i < uris.size(); i++) {
                Template copy = template.deepCopy();
                copy.uriTemplate = uris.get(i);
                appendSwaggerParametersToModel(uriParams, copy);
                newTemplates.put(copy.uriTemplate, copy);
            }
            appendSwaggerParametersToModel(uriParams, template);
        }
        // The module's template map is replaced wholesale, so later reads see only converted
        // paths.
        module.setTemplates(newTemplates);
    }

    /**
     * For each converted parameter whose "{name}" appears in the template path, every handler
     * loses the member bind names of that parameter and gains one required STRING URI parameter
     * with the route pattern. A parameter absent from the path, as in the shorter form of an
     * optional one, adds nothing.
     */
    private void appendSwaggerParametersToModel(List<SwaggerURIParameter> uriParams, Template template) {
        for (SwaggerURIParameter param : uriParams) {
            if (template.uriTemplate.contains("{" + param.getName() + "}")) {
                for (Handler handler : template.handlers) {
                    // For compound parameters the member names are the original binds, so they are
                    // removed and replaced by the single compound parameter.
                    if (param.names != null) {
                        for (String item : param.names) {
                            handler.parameters.remove(item);
                        }

                    }

                    // Add the transformed parameter
                    Parameter p = new Parameter();
                    p.name = param.getName();
                    p.bindName = param.getName();
                    p.accessMethod = "IN";
                    p.implicit = true;
                    p.paramType = "STRING";
                    p.sourceType = "URI";
                    p.pattern = param.getPattern();
                    // Order follows the map size after the removals above.
                    p.order = handler.parameters.size();

                    // compound parameters list their member names
                    p.comments = "";
                    // The description lists compound members joined by commas: members "a" and "b"
                    // give "a,b".
                    if (param.names != null) {
                        for (String compoundEntry : param.names) {
                            p.comments += compoundEntry + ",";
                        }
                        // Drops the trailing comma; with no members the text stays empty.
                        if (p.comments != null && p.comments.length() > 1) {
                            p.comments = p.comments.substring(0, p.comments.length() - 1);
                        } // remove trailing comma
                    }

                    // put replaces any existing parameter with the same name, so a simple path
                    // parameter overwrites the declared bind of that name.
                    handler.parameters.put(param.getName(), p);

                }
            }
        }
    }

    /**
     * Skips everything only when there are no collected types, no payloads and no secured
     * endpoints. Otherwise definitions, the bodies hook and the security definitions are written,
     * in that order.
     */
    protected void writeDefinitions(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads, List<String> consumes, String payloadSchema, List<Parameter> primaryKeys, String payloadSchemaName) {
        if (skipDefinitions(rawOracleTypes, payloads) && !containsSecuredEndpoints) {
            return;
        }
        json.propertyName("definitions");
            json.startObject();
            writeDefinitionsAndPayloads(json, rawOracleTypes, payloads,payloadSchema, primaryKeys, payloadSchemaName );
            writeBodies(json, payloads, consumes);
            json.endObject(); /* ends definitions */
         // write securityDefinitions
        writeSecurityDefinitions(json);

    }

    /**
     * Subclasses write the authentication schemes; the names used in writeSecurityReferences must
     * match them.
     */
    protected abstract void writeSecurityDefinitions(JSONWriter json);
    
    /**
     * True when both collections are null or empty.
     */
    protected boolean skipDefinitions(Set<RawOracleType> rawOracleTypes, List<Payload> payloads) {
        if ((rawOracleTypes != null && rawOracleTypes.size() > 0) || (payloads != null && payloads.size() > 0)) {
            return false;
        }
        return true;
    }

    /**
     * A non-empty duality-view schema is written as the only definition, under the given name and
     * with the primary-key names. Otherwise payload parameter types are added to the caller's type
     * set, each type is written once by normalized name, and then each payload's definition
     * follows.
     */
    protected void writeDefinitionsAndPayloads(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads,String payloadSchema, List<Parameter> primaryKeys, String payloadSchemaName) {
        // a duality view schema replaces all other definitions
        if (!NullOrEmpty.nullOrEmpty(payloadSchema)) {
            // The processor receives the key names so the schema can mark primary keys; no other
            // definitions are written in this case.
            DualityViewsSchemaProcessor dv = new DualityViewsSchemaProcessor();
            List<String> keyNames = new ArrayList<>();
            if (primaryKeys != null) {
                for (Parameter p : primaryKeys) {
                    keyNames.add(p.name);
                }
            }
            dv.append(payloadSchemaName, payloadSchema, json, true, keyNames);
            return;
        }

        // add payload parameter types to the definitions set
        for (Payload payload : payloads) {
            // This adds to the set passed in, so the caller's definitions set grows with the
            // payload types.
            for (Parameter param : payload.parameters) {
                rawOracleTypes.add(new RawOracleType(types.normalizeComplexType(param.paramType.toUpperCase()), param));
            }
        }
        // Dedupe types before writing definitions
        Set<String> addedTypes = new TreeSet<>();
        // Different raw types can normalize to the same name; addedTypes makes sure each
        // definition key is written once, and excluded types are skipped.
        for (RawOracleType rawType : rawOracleTypes) {
            String type = rawType.getType();
            String normalizedType = types.normalizeComplexType(type);
            if (!types.isExcludedComplexType(normalizedType) && !addedTypes.contains(normalizedType)) {
                json.propertyName(normalizedType);
                types.handleComplexOutType(json, normalizedType, rawType.getParameter());
                addedTypes.add(normalizedType);
            }
        }

        // Payload definitions follow the type definitions, one per distinct payload name.
        for (Payload payload : payloads) {
            writePayloadDefinition(json, payload);
        }
    }

    protected void writeBodies(JSONWriter json, List<Payload> payloads, List<String> consumes) {
    	//does nothing, hook method
    }

    /**
     * Writes one payload as an object of properties. A null or empty payload writes nothing. Only
     * parameters whose access method contains "IN" are included, and excluded complex types are
     * skipped.
     */
    private void writePayloadDefinition(JSONWriter json, Payload payload) {
        if (payload == null) {
            return;
        }
        TreeSet<Parameter> params = payload.parameters;
        // The braces are indented as if nested, but the property loop and the closing calls below
        // run only when the payload has parameters, because the else branch returns.
        if (params != null && params.size() > 0) {
            json.propertyName(payload.name);
            json.startObject();
                json.propertyName("properties");
                json.startObject();
            } else {
                return;
            }

            for (Parameter param : params) {
                if (types.isExcludedComplexType(param)) {
                    continue;
                } else if (!param.accessMethod.contains("IN")) {
                    continue;
                }

                json.propertyName(param.name);
                json.startObject();
                // Primary-key columns get the extension property with the string value "true".
                if (param.primaryKeyOrder > 0) {
                    json.property(X_ORDS_PRIMARY_KEY, "true");
                }
                // Simple types are written inline with an optional pattern; complex ones reference
                // their definition under the uppercased normalized type name.
                if (types.isSimpleType(param)) {
                    JSONUtilities.includeIfExists(json, "type", getOpenAPIType(param.paramType));
                    JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(param.paramType));
                } else {
                    json.property("$ref", getDefinitionsPrefix() + types.normalizeComplexType(param.paramType.toUpperCase()));
                }
                json.endObject();
            }
            json.endObject(); /* ends properties */
            json.endObject(); /* ends OracleType */

    }

    /**
     * Overridable so subclasses can point $ref values elsewhere.
     */
    protected String getDefinitionsPrefix() {
        return "#/definitions/";
    }

    /**
     * Splits the allowed MIME list on commas and trims each entry. For example
     * "application/json,application/json; boundary=NL" gives two entries, and null or "" gives an
     * empty list.
     */
    private List<String> getOpenAPIConsumes(String mimesAllowed) {
        List<String> consumes = new ArrayList<>();

        if (mimesAllowed != null && mimesAllowed.length() != 0) {
            String mimes[] = mimesAllowed.split(",");
            for (int i = 0; i<mimes.length; i++) {
                consumes.add(mimes[i].trim());
            }
        }
        return consumes;
    }

    /**
     * An empty or null list writes nothing, so GET-like handlers without allowed types get no
     * consumes.
     */
    protected void writeConsumes(JSONWriter json, List<String> consumes) {
        if (consumes != null && consumes.size() > 0) {
            json.propertyName("consumes");
            json.startArray();
            for (String mime : consumes) {
                json.value(mime);
            }
            json.endArray();
        }
    }

    /**
     * Chooses the produced media type: JSON for a null or unknown source type, none for PL/SQL
     * blocks, CSV for CSV queries, plain text for batch loads, and for LOB resources the first
     * column of the first row returned by the handler's own source query.
     */
    private String getOpenAPIMime(String sourceType, String source) {
        String type = ContentTypes.JSON.mediaType();

        if (sourceType == null) {
            return type;
        }

        if ("plsql/block".equalsIgnoreCase(sourceType)) {
            return null;
        } else if ("csv/query".equalsIgnoreCase(sourceType)) {
            return ContentTypes.CSV.mediaType();
        } else if ("resource/lob".equalsIgnoreCase(sourceType)) {
            // The handler source is run as a query on the shared connection only to read its media
            // type column.
            Statement st = stmts.query().append(source).build();
            // this is fragile - it will only succeed if the source ultimately returns a
            // single row and a single mime type which aint going to happen in many cases.

            try (BindableQuery query = jdbc.query(conn, st); ResultSet rs = query.executeQuery()) {
                // The return value of next() is not checked; any SQLException, including one from
                // reading without a current row, returns the unknown media type.
                rs.next();
                return rs.getString(1);
            } catch (SQLException e) {
                return ContentTypes.UNKNOWN.mediaType();
            }
        } else if ("object/action;type=batch".equalsIgnoreCase(sourceType)) {
            return "text/plain";
        }

        return type;
    }

    /**
     * Turns a route template into OpenAPI paths and the list of path parameters. The list starts
     * with "/" (or "" for empty input), and each token extends every entry. Optional parameters
     * double the list: without and with the placeholder. Compound parameters are named compound_1,
     * compound_2 in order of appearance.
     */
    @Override
    public TransformedURIEntity transformToOpenAPIUri(String inputURI) {
        String transformed = "";
        Integer compoundCounter = 1;
        String COMPOUND_PREFIX = "compound_";
        TransformedURIEntity uriEntity = new TransformedURIEntity();
        List<SwaggerURIParameter> uriParameters = uriEntity.getParameters();
        List<String> uris = uriEntity.getURIs();
        RoutePattern compiledPattern = this.routes.servicePattern("", inputURI, 1);
        // Empty input stays the empty root path.
        if (inputURI.length() > 0) transformed = "/";
        uris.add(transformed);

        // Template URI patterns are currently not supported
        if (compiledPattern instanceof URITemplatePattern) {
            // A URI-template style pattern is not split: the list holds the root entry followed by
            // the raw input, and no parameters are reported.
            uris.add(inputURI);
            return uriEntity;
        }

        // split the template into tokens
        for (PathToken token : compiledPattern.tokens()) {
            PathToken.Type type = token.type();

            // A plain parameter becomes "{name}"; when optional, every existing path is kept and a
            // copy with the placeholder is added.
            if (PathToken.Type.PARAMETER.equals(type)) {
                // the parameter name
                String name = token.name();
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, token.modifier());
                RoutePattern.ParameterModifier modifier = token.modifier();

                if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
                    //fork the URIs and add url with parameter and url without in case the parameter is null in the request
                    appendToURIs(uris, "{" + name + "}", true);
                } else {
                    appendToURIs(uris, "{" + name + "}");
                }

                uriParameters.add(tempParameter);
            } else if (PathToken.Type.GLOB.equals(type)) {
                String name = "glob";
                // the parameter name
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(name, type, null);
                // Removing the trailing "/" lets "{glob}" follow the previous segment directly;
                // for example "/files/" becomes "/files{glob}".
                if (SwaggerURIParameter.URI_PARAMETER_TYPE.GLOB.equals(tempParameter.getType())) {
                    // In this case remove the transformed trailing "/" . A glob captures this and allows recursive calls
                    // down.
                    removeFromURIs(uris, "/");

                    name = "glob";
                }
                appendToURIs(uris, "{" + name + "}");
                uriParameters.add(tempParameter);
            } else if (PathToken.Type.COMPOUND_PARAMETER.equals(type)) {
                Iterable<String> names = token.names();
                RoutePattern.ParameterModifier modifier = token.modifier();
                // The counter increments after use, so the first compound parameter is compound_1.
                SwaggerURIParameter tempParameter = new SwaggerURIParameter(COMPOUND_PREFIX + (compoundCounter++), names, type, token.modifier());

                String name = tempParameter.getName();

                if (RoutePattern.ParameterModifier.OPTIONAL.equals(modifier)) {
                    appendToURIs(uris, "{" + name + "}", true);
                } else {
                    appendToURIs(uris, "{" + name + "}");
                }

                uriParameters.add(tempParameter);
            } else {
                // Literal tokens are appended by their text form.
                String name = token.toString();
                appendToURIs(uris, name);
            }
        }

        return uriEntity;
    }

    /**
     * Without fork, every entry is extended in place. With fork, extended copies are added after
     * the originals, so ["/a/"] with "{id}" becomes ["/a/", "/a/{id}"]. An empty or null list is
     * left unchanged.
     */
    private void appendToURIs(List<String> uris, String toAppend, Boolean fork) {
        if (uris == null || uris.size() < 1)
            return;

        List<String> pendingAdd = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            String currentPattern = uris.get(i);
            String modifiedPattern = currentPattern + toAppend;

            if (!fork) {
                uris.set(i, modifiedPattern);
            } else {
                pendingAdd.add(modifiedPattern);
            }
        }
        // Copies are added only after the loop, so the loop never visits the paths it creates.
        uris.addAll(pendingAdd);
    }

    private void appendToURIs(List<String> uris, String toAppend) {
        appendToURIs(uris, toAppend, false);
    }

    /**
     * Drops one trailing character from entries longer than one character that end with toRemove:
     * "/files/" becomes "/files" while a lone "/" stays. It is only called with "/".
     */
    private void removeFromURIs(List<String> uris, String toRemove) {
        if (uris == null || uris.size() < 1)
            return;

        for (int i = 0; i < uris.size(); i++) {
            String currentPattern = uris.get(i);
            if (currentPattern.length() > 1 && currentPattern.endsWith(toRemove)) {
                currentPattern = currentPattern.substring(0, currentPattern.length() - 1);
                uris.set(i, currentPattern);
            }
        }
    }

    /**
     * URI becomes "path" and HEADER "header"; any other source is simply lowercased, so "BODY"
     * becomes "body" and "query" stays "query".
     */
    public String getOpenAPIIn(Parameter param, Handler handler) {
        String source = param.sourceType;
        String converted = source;

        if ("URI".equalsIgnoreCase(source)) {
            converted = "path";
        }

        if ("HEADER".equalsIgnoreCase(source)) {
            converted = "header";
        }

        return converted.toLowerCase();
    }

    /**
     * Maps type names case-insensitively: timestamp and string to "string", double to "number",
     * int to "integer", boolean to "boolean", and every other name, such as "NUMBER" or "VECTOR",
     * to "object". A null type returns null, which includeIfExists callers use to omit the
     * property.
     */
    public String getOpenAPIType(String ordsType) {
        if (ordsType == null) {
            return null;
        }

        String converted = ordsType.toLowerCase();

        if ("timestamp".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("double".equalsIgnoreCase(ordsType)) {
            converted = "number";
        } else if ("int".equalsIgnoreCase(ordsType)) {
            converted = "integer";
        } else if ("string".equalsIgnoreCase(ordsType)) {
            converted = "string";
        } else if ("boolean".equalsIgnoreCase(ordsType)) {
            converted = "boolean";
        } else {
            converted = "object";
        }

        return converted;
    }

    /**
     * Extract the module prefix from the path to the "openapi.json" file at the
     * end. A path without that suffix is returned unchanged.
     *
     * @param path - to extract prefix from
     * @return extracted prefix, or null for a null path
     */
    public String extractModulePrefix(final String path) {
        if (path == null) {
            return null;
        }

        final String suffix = "/openapi.json";
        // For example "/hr/emp/openapi.json" gives "/hr/emp/", with the trailing slash kept so it
        // matches stored module prefixes.
        if (path.endsWith(suffix)) {
            final String withoutSuffix = path.substring(0, path.length() - suffix.length());
            return withoutSuffix + "/";
        } else {
            return path;
        }
    }

    /**
     * A named body schema for one handler. Equality and hash use only the parameter set, so
     * handlers with identical body parameters share one definition in the payload list.
     */
    class Payload {
        /**
         * Parameters of the payload
         */
        TreeSet<Parameter> parameters;
        /**
         * Handler
         */
        Handler handler;
        /**
         * Name generated
         */
        String name;

        /**
         * Keeps the caller's set itself, so later changes to that set show in the payload.
         */
        public Payload(Handler handler, TreeSet<Parameter> parameters, String name) {
            this.handler = handler;
            this.parameters = parameters;
            this.name = name;
        }

        /**
         * Compared through List.contains and indexOf in writeRequestBodyParameters; the handler
         * and name do not take part.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            Payload o = (Payload) other;
            // compare equality of parameters only since we want to condense payloads for the
            // purpose of showing it in one place.
            return this.parameters.equals(o.parameters);

        }

        /**
         * Consistent with equals, since it hashes the same parameter set.
         */
        @Override
        public int hashCode() {
            return parameters.hashCode();
        }

        /**
         * Lists each parameter on its own line inside brackets; a null set gives "".
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            if (parameters != null) {

                b.append("[\n");
                for (Parameter p : parameters) {
                    b.append("  {");
                    b.append(p.toString());
                    b.append("}\n");
                }
                b.append(']');
            }
            return b.toString();

        }
    }

    /**
     * Numbers the payload definitions
     */
    class PayLoadCounter {
        /**
         * Shared by every handler of one writeJSONSwagger call; starts at 1 and counts distinct
         * non-batch payloads to number their names.
         */
        Integer payloadId = 1;

        public void increment() {
            payloadId++;
        }
    }

    /**
     * The only use in this class is the method field of ObjectEndpoint.
     */
    private enum Methods {
        GET, POST, PUT, DELETE
    }

    /**
     * Plain holder for one object endpoint's settings; numeric fields default to 0 and the rest to
     * null.
     */
    public class ObjectEndpoint {
        Methods   method;
        String    basePath;
        String    pattern;
        Integer   priority = 0;
        String    status;
        String    privilegeName;
        Integer   itemsPerPage = 0;
        String    preHook;
        Integer   templateId = 0;
        String    sourceType;
        String    source;
    }

    /**
     * Extension property written on primary-key columns in payload definitions; public so other
     * code can read the same key.
     */
    public static final String X_ORDS_PRIMARY_KEY = "x-ords-primary-key";
    /**
     * Compared with the module's object type; views that are not duality views are treated as
     * read-only.
     */
    private static final String VIEW_TYPE = "VIEW";

    /**
     * Full constructor. It prepares the module query, reads the database major version from the
     * connection, and picks the column query variant for that version. A failure to read
     * connection metadata aborts construction with InternalServerException.
     */
    public SwaggerModelGeneratorBase(Connection conn, JDBCStatements jdbc, Statements stmts, JSONStreams json,
                                     ResourceModulePatterns routes, BindExtractor bindExtractor, SQLParameters sqlParams,
                                     ORDSTypes types, SecurityChecker security, Log log) {

        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        // Prepared once and reused for every request handled by this instance.
        this.moduleMeta = stmts.query().append(MODULE_META).parameter("name", String.class).build();
        // A placeholder that the next statement either replaces or abandons by throwing.
        this.dbMajorVersion = 9;
        try {
            this.dbMajorVersion = this.conn.getMetaData().getDatabaseMajorVersion();
        } catch (SQLException e) {
            throw new InternalServerException(e);
        }
        // Versions 23 and later get the single-row query with JSON schema and duality-view key
        // cursors.
        if (this.dbMajorVersion >= 23) {
            this.autoRestMeta = stmts.query().append(AUTOREST_META_PARAM23).build();
        } else {
            this.autoRestMeta = stmts.query().append(AUTOREST_META_PARAM).build();
        }
        this.json = json;
        this.routes = routes;
        this.bindExtractor = bindExtractor;
        this.sqlParams = sqlParams;
        this.types = types;
        this.security = security;
        this.log = log;
    }

    /**
     * Constructor without a database: the connection, statements, security checker, SQL parameter
     * parser and log stay null. It keeps the route patterns and JSON streams, with a default bind
     * extractor and type helper.
     */
    public SwaggerModelGeneratorBase(ResourceModulePatterns routes,  JSONStreams json, Boolean secured) {
        // Dependencies
        conn = null;
        jdbc = null;
        stmts = null;
        moduleMeta = null;
        autoRestMeta = null;
        this.json = json;
        this.routes = routes;
        this.bindExtractor = new BindExtractorImpl();
        this.sqlParams = null;
        this.types = new ORDSTypes();
        this.security = null;
        this.log = null;
        // The given flag is copied into containsSecuredEndpoints, so definitions and security
        // definitions are written even when no types or payloads are collected.
        this.containsSecuredEndpoints = secured;
    }
}
