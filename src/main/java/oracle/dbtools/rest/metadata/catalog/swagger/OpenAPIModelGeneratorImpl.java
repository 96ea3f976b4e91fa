/*
 * Builds an OpenAPI 3.0 JSON description of a REST module by overriding the hooks of
 * SwaggerModelGeneratorBase, each of which writes one section through the shared JSONWriter:
 * version, info and servers, operation parameters and request bodies, response content, components
 * and security requirements. writeRequestBodyParameters fills the caller's definitions set,
 * payload set, payloads list and payload counter as it walks each handler. writeDefinitions later
 * writes those collected types and payloads as components/schemas. Every schema $ref is built from
 * getDefinitionsPrefix, so the names written into components must match the references written
 * into operations. The inherited containsSecuredEndpoints, authorizationURL and tokenURL fields
 * decide whether security schemes are written and what they contain.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Handler;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;
import oracle.dbtools.rest.metadata.catalog.swagger.types.ORDSTypes;
import oracle.dbtools.rest.metadata.catalog.swagger.types.RawOracleType;
import oracle.dbtools.rest.metadata.catalog.swagger.utilities.JSONUtilities;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Exposed to the dependency injection framework as the OpenAPIModelGenerator service.
 */
@Provides(OpenAPIModelGenerator.class)
public class OpenAPIModelGeneratorImpl extends SwaggerModelGeneratorBase
		implements OpenAPIModelGenerator {

	/**
	 * Source of the MetadataLoader returned by getMetadataLoader; it is asked again on every call.
	 */
	final OrdsMetadataLoader ordsMetadataLoader;

	/**
	 * Injected constructor; the connection must be the one bound under the name "ords", and all
	 * other collaborators go straight to the base class.
	 */
	@Inject
	public OpenAPIModelGeneratorImpl(@Named("ords") Connection conn,
			JDBCStatements jdbc,
			Statements stmts,
			JSONStreams json,
            ResourceModulePatterns routes,
            BindExtractor bindExtractor,
			SQLParameters sqlParams,
			ORDSTypes types,
			SecurityChecker security,
            Log log,
			OrdsMetadataLoader metadataLoader){

		super(conn, jdbc, stmts, json, routes, bindExtractor, sqlParams, types, security, log);
		this.ordsMetadataLoader = metadataLoader;
	}
	
	/**
	 * Lighter constructor that takes only routes, JSON streams and a secured flag, with no
	 * database connection or statement helpers.
	 */
	public OpenAPIModelGeneratorImpl(ResourceModulePatterns routes, JSONStreams json, Boolean secured, OrdsMetadataLoader metadataLoader) {
		super(routes, json, secured);
		this.ordsMetadataLoader = metadataLoader;		
	}

	@Override
	public MetadataLoader getMetadataLoader() {
		// Returns whatever the loader's get yields at call time; nothing is cached in this class.
		return ordsMetadataLoader.get();
	}

	@Override
    protected void addStandardVersion(JSONWriter json) {

		// The fixed spec version marks the output as OpenAPI 3 rather than Swagger 2.
		json.property("openapi", "3.0.0");
    }
	
	/**
	 * Write the info and servers sections in the json representation of the module.
	 * 
	 * @param json
	 * @param module
	 * @param req
	 */
	@Override
	protected void addServerInformation(JSONWriter json, Module module, HttpServletRequest req) {
		json.propertyName("info");
		json.startObject();
		json.property("title", "ORDS generated API for " + module.name);
		// Version of the described API, not of the OpenAPI spec; it is always 1.0.0.
		json.property("version", "1.0.0");
		JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(module.comments));
		json.endObject();
		
		json.propertyName("servers");
		json.startArray();
		
		json.startObject();
				
		// retrieve the url and remove any context dependency
		String uri = req.getRequestURL().toString();
		// replace removes every occurrence of the catalog segment, so a request URL ending in
		// "/ords/hr/open-api-catalog/emp/" becomes "/ords/hr/emp/" here.
		String url = uri.replace("/open-api-catalog", "");
		
		// A URL ending "/hr/emp/openapi.json" loses its last 13 characters, leaving "/hr/emp".
		if (url.endsWith("/openapi.json")) {
			url = url.substring(0,url.length()-("/openapi.json".length()));			
		}
		
		// Strips at most one trailing slash, so "/ords/hr/emp/" is written as "/ords/hr/emp".
		url = url.endsWith("/") ? url.substring(0,url.length()-1) : url;
		
		json.property("url", url);
		
		json.endObject();
				
		json.endArray();

    }
	/**
	 * The produces section does not apply to open API v3.
	 */
	@Override
	protected boolean shouldWriteProduces() {
		// OpenAPI 3 puts media types under each requestBody and response content, so the base
		// class is told to skip the Swagger 2 produces list.
		return false;
	}

	/**
	 * Writes the parameters section and, for methods other than GET with
	 * request body parameters, the OpenAPI v3 request body.
	 */
	@Override
	protected void writeRequestBodyParameters(JSONWriter json, Module module, 
			oracle.dbtools.rest.metadata.catalog.swagger.model.Handler handler,
			TreeSet<RawOracleType> definitions, 
			List<Payload> payloads,
			TreeSet<oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter> payload, 
			PayLoadCounter payloadCounter,
			List<String> consumes) {
		
        // A request body is described only for non-GET handlers that have at least one parameter
        // accepted by isOpenAPIRequestBodyParameter.
        boolean shouldWriteRequestBody = !"GET".equalsIgnoreCase(handler.method)
                && hasOpenAPIRequestBodyParameters(handler);
		// Non-duality AutoREST views always route body parameters into a payload schema;
		// autoRESTObjectType must not be null, since equals is called on it.
		boolean shouldWritePayload = (module.autoRESTObjectType.equals("VIEW") && !module.isDuality) 
				|| shouldWriteRequestBody;
				
		// With no parameters, neither a parameters array nor a request body is written, even for
		// an AutoREST PATCH handler.
		if (!handler.parameters.isEmpty()) {

			json.propertyName("parameters");
			json.startArray();
			// Implicit IN parameters are collected here and written after the loop, while explicit
			// IN parameters go into the caller's payload set, which the caller sees afterwards.
			List<oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter> implicit = new ArrayList<oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter>();
			// hasURIParams starts true, so the check that follows the loop passes whenever the
			// handler has parameters.
			Boolean hasImplicitBodyParams= false, hasExplicitBodyParams = false, hasURIParams= true;
			for (oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter param : handler.parameters.values()) {
				// implicit parameters that are not query parameters
                if (param.implicit && (!param.implicit || !param.sourceType.equals("query"))) {
					// Only implicit body and URI parameters are kept on this branch, so an
					// implicit header parameter is dropped; contains("IN") matches both IN and
					// INOUT.
					if (param.implicit && param.accessMethod.contains("IN") && "body".equalsIgnoreCase(param.sourceType)) {
						hasImplicitBodyParams= true;
						implicit.add(param);
					} else if (param.implicit && param.accessMethod.contains("IN") && "URI".equalsIgnoreCase(param.sourceType)) {
						hasURIParams= true;
						implicit.add(param);
					}
				} else if (param.accessMethod.contains("IN")) {
					if (param.implicit) {
						hasImplicitBodyParams = true;
						implicit.add(param);
					} else {
						hasExplicitBodyParams = true;
						payload.add(param);
						// Complex types that are not cursors are recorded so writeDefinitions can
						// emit a schema for them under components/schemas.
						if (!types.isSimpleType(param) && !types.isCursorType(param)) {
							definitions.add(new RawOracleType(param.paramType, param));
						}
					}
				}
			}

			if(hasImplicitBodyParams || hasExplicitBodyParams || hasURIParams) {
				for (Parameter impl : implicit) {
					// Implicit parameters whose source is not body, URI or query are skipped.
					if (!impl.sourceType.equalsIgnoreCase("body") && !impl.sourceType.equalsIgnoreCase("uri")
							&& !impl.sourceType.equalsIgnoreCase("query")) {
						continue;
					} else if (shouldWritePayload && !impl.sourceType.equalsIgnoreCase("uri")) {
						payload.add(impl);
					} else {
						json.startObject();
						// OpenAPI requires path parameters to be marked required, so the flag is
						// written only when the location resolves to "path".
						String in = getOpenAPIIn(impl, handler);
						json.property("name", impl.name);
						json.property("in", in);
						if ("path".equals(in)) {
							json.propertyName("required");
							json.value(Boolean.valueOf(true));
						}
						json.propertyName("schema");
						json.startObject();
						// Implicit parameters are always typed as string, with a pattern only when
						// one is set.
						json.property("type", "string");
						JSONUtilities.includeIfExists(json, "pattern", impl.pattern);
						json.endObject();
						// The description falls back from the parameter's own comments, to a
						// primary key sentence for AutoREST modules that have keys, to the literal
						// "implicit".
						if (impl.comments!=null && impl.comments.length()>0) {
							json.property("description", Text.escapeHtml(impl.comments));
						} else if (module.isAutoREST && module.hasPrimaryKeys()) {
							json.property("description",  buildPrimaryKeysSentence(module));
						} else {
							json.property("description", "implicit");
						}
						json.endObject();
					}
				}
				
				// Iterates the whole payload set, including implicit entries added above and any
				// entries the caller placed there earlier.
				for (oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter expl : payload) {
					
					if (expl.sourceType.equalsIgnoreCase("body") || expl.sourceType.equalsIgnoreCase("uri")) {
						
						if (shouldWritePayload) {
							// written as part of the request body payload
						} else if (expl.accessMethod.equalsIgnoreCase("IN") && (expl.sourceType.equalsIgnoreCase("URI"))){
							json.startObject();
							json.property("name", expl.name);
							JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));				
							json.propertyName("schema");
							writeParameterSchema(json, expl);
							json.propertyName("required");
							json.value(Boolean.valueOf(true));
						} else if (types.isSimpleType(expl)) {
							json.startObject();
							json.property("name", expl.name);
							JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));
							json.propertyName("schema");
							json.startObject();
							JSONUtilities.includeIfExists(json, "type", getOpenAPIType(expl.paramType));
							JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(expl.paramType));
							json.endObject();
						} else {
							json.startObject();
							json.property("name", expl.name);
							String in = getOpenAPIIn(expl, handler);
							JSONUtilities.includeIfExists(json, "in", in);				
							json.propertyName("schema");
							writeParameterSchema(json, expl);
							if ("path".equals(in)) {
								json.propertyName("required");
								json.value(Boolean.valueOf(true));
							}
						}
						// Closes whichever object the preceding branch opened; the payload branch
						// opens none.
						if (!shouldWritePayload) {
							json.endObject();
						}
						
					} else {
						json.startObject();
						json.property("name", expl.name);
						JSONUtilities.includeIfExists(json, "in", getOpenAPIIn(expl, handler));				
						json.propertyName("schema");
						writeParameterSchema(json, expl);
						JSONUtilities.includeIfExists(json, "description", Text.escapeHtmlKeepMarkdown(expl.comments));
						json.endObject();				
					}
				}
			}
		
			json.endArray();

			boolean isPatch = "PATCH".equalsIgnoreCase(handler.method);
			// Identifies a PATCH that filters rows by example; its payload keeps only request body
			// parameters.
			boolean isPatchQBE = "object/action;type=patch_filter".equals(handler.sourceType);

			// A payload is registered in payload mode or for any AutoREST PATCH handler, even one
			// for which no request body is written.
			if ((shouldWritePayload && !handler.parameters.isEmpty()) || (module.isAutoREST && isPatch)) {

				// With prefix "EMP" the name is "EMP_ITEM", or "EMP_BATCHLOAD" for a batch load on
				// a non-duality module; a non-duality module whose counter is 2 gets "EMP_ITEM_2".
				StringBuilder payloadName = new StringBuilder(module.getPayloadPrefix());
				payloadName.append("_");
				boolean isBatchLoad = "object/action;type=batch".contentEquals(handler.sourceType);
				if (isBatchLoad && !module.isDuality) {
					payloadName.append("BATCHLOAD");
				} else {
					payloadName.append("ITEM");
				}
				if(payloadCounter.payloadId.intValue() > 1 && !module.isDuality) {
					payloadName.append("_").append(payloadCounter.payloadId);
				}
				Payload payloadItem;
				// Groups as (isPatch && isPatchQBE) || shouldWritePayload; the filtered set drops
				// members such as header or implicit URI parameters, while the other case keeps
				// the whole payload set.
				if (isPatch && isPatchQBE || shouldWritePayload) {
					TreeSet<oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter> filteredPayload =
							payload.stream()
							.filter(parameter -> isOpenAPIRequestBodyParameter(parameter, handler))
							.collect(Collectors.toCollection(() -> new TreeSet<>()));
					payloadItem = new Payload(handler, filteredPayload, payloadName.toString());
				} else {
					payloadItem = new Payload(handler, payload, payloadName.toString());
				}
				// An equal payload already registered is reused, so the $ref points at the first
				// one's name; batch payloads are never added and never advance the counter.
				if(payloads.contains(payloadItem)) {
					payloadItem = payloads.get(payloads.indexOf(payloadItem));
				} else if (!isBatchLoad) {
					payloads.add(payloadItem);
					payloadCounter.increment();
				}

				// Payloads registered for views still get no requestBody unless
				// shouldWriteRequestBody holds.
				if (shouldWriteRequestBody) {
					json.propertyName("requestBody");
					json.startObject();
					json.propertyName("content");
					json.startObject();

					if (!isBatchLoad) {
						if(isPatch) {
							// PATCH keys its content by the handler's allowed MIME types; every
							// other method uses application/json.
							json.propertyName(handler.mimesAllowed);
						} else {
							json.propertyName("application/json");
						}
						json.startObject();
						json.propertyName("schema");
						json.startObject();
						json.property("$ref", getDefinitionsPrefix() + payloadItem.name);
						json.endObject();
						json.endObject();
					} else {
						// A batch load lists one content entry per consumed MIME type; only
						// duality modules get an array of item references for JSON or a
						// description for other types, and non-duality modules get an empty
						// schema.
						for(String mime : consumes) {
							json.propertyName(mime);
							json.startObject();
							json.propertyName("schema");
							json.startObject();
							boolean isItemArrayType = "application/json".equals(mime);
							if (module.isDuality && isItemArrayType) {
								json.property("type", "array");
								json.propertyName("items");
								json.startObject();
								json.property("$ref", getDefinitionsPrefix() + payloadItem.name);
								json.endObject();
							} else if(module.isDuality && !isItemArrayType) {
								json.property("description", "JSON items separated by new lines.");
							}
							json.endObject();
							json.endObject();
						}
					}

					json.endObject();
					json.endObject();
				}
			}
		}	
	}

	/**
	 * A null handler or one with no parameters never needs a request body.
	 */
	private boolean hasOpenAPIRequestBodyParameters(Handler handler) {
		if (handler == null || handler.parameters.isEmpty()) {
			return false;
		}
		return handler.parameters.values().stream()
				.anyMatch(parameter -> isOpenAPIRequestBodyParameter(parameter, handler));
	}

	/**
	 * A parameter belongs in the body only with IN access; body sources always qualify, and URI
	 * sources qualify only when explicit and used by a non-GET handler.
	 */
	private boolean isOpenAPIRequestBodyParameter(Parameter parameter, Handler handler) {
		if (parameter == null || parameter.accessMethod == null || !parameter.accessMethod.contains("IN")) {
			return false;
		}
        if ("BODY".equalsIgnoreCase(parameter.sourceType)) {
			return true;
		}
		return "URI".equalsIgnoreCase(parameter.sourceType)
				&& !parameter.implicit
				&& handler != null
				&& !"GET".equalsIgnoreCase(handler.method);
	}

	/**
	 * Writes an inline typed schema for simple types, delegates vector types to ORDSTypes, and
	 * otherwise refers to the named schema for the parameter type.
	 */
	private void writeParameterSchema(JSONWriter json, Parameter parameter) {
		if (types.isSimpleType(parameter)) {
			json.startObject();
			JSONUtilities.includeIfExists(json, "type", getOpenAPIType(parameter.paramType));
			JSONUtilities.includeIfExists(json, "pattern", types.getSimpleTypePattern(parameter.paramType));
			json.endObject();
		} else if (types.isVectorType(parameter)) {
			types.handleComplexOutType(json, types.normalizeComplexType(parameter.paramType), parameter);
		} else {
			json.startObject();
			json.property("$ref", getDefinitionsPrefix() + parameter.paramType);
			json.endObject();
		}
	}

	/**
	 * Write the definitions or components section.
	 * definitions in case of swagger
	 * components in case of OpenAPI v3
	 */
	@Override
	protected void writeDefinitions(JSONWriter json, Set<RawOracleType> rawOracleTypes, List<Payload> payloads,
			List<String> consumes, String payloadSchema, List<Parameter> primaryKeys, String payloadSchemaName) {

		// Even when base rules say there is nothing to define, components are still written for
		// secured documents so the security schemes exist.
		if (skipDefinitions(rawOracleTypes, payloads)) {
			if(!containsSecuredEndpoints) {
				return;
			}
		}
		
		json.propertyName("components");
		json.startObject();
		
		// Security schemes come first, then schemas, then the request bodies from writeBodies, all
		// inside the same components object.
		writeSecurityDefinitions(json);

		json.propertyName("schemas");
		json.startObject();
		writeDefinitionsAndPayloads(json, rawOracleTypes, payloads, payloadSchema, primaryKeys, payloadSchemaName);
		json.endObject();
		
		writeBodies(json, payloads, consumes);
		
		json.endObject(); // components
	}
	
	@Override
	protected void writeSecurityDefinitions(JSONWriter json) {
		// Without secured endpoints no schemes are written, matching writeDefinitions returning
		// early in the same case.
		if(!containsSecuredEndpoints) {
			return;
		}
		
		json.propertyName("securitySchemes");
		json.startObject();
		
		// Three schemes are offered: HTTP basic, HTTP bearer and OAuth2.
		json.propertyName("BasicAuth");
		json.startObject();
		json.property("type", "http");
		json.property("scheme", "basic");
		json.endObject();
		
		json.propertyName("BearerAuth");
		json.startObject();
		json.property("type", "http");
		json.property("scheme", "bearer");
		json.endObject();
		
		json.propertyName("OAuth2");
		json.startObject();
		json.property("type", "oauth2");
		
		json.propertyName("flows");
		json.startObject();
		
		json.propertyName("implicit");
		json.startObject();
		// The OAuth2 flows use the inherited authorization and token URLs, and each declares an
		// empty scopes object.
		json.property("authorizationUrl", authorizationURL);
		json.propertyName("scopes");
		json.startObject();
		json.endObject();
		json.endObject();
		
		json.propertyName("authorizationCode");
		json.startObject();
		json.property("authorizationUrl", authorizationURL);
		json.property("tokenUrl", tokenURL);
		json.propertyName("scopes");
		json.startObject();
		json.endObject();
		json.endObject();
		
		json.propertyName("clientCredentials");
		json.startObject();
		json.property("tokenUrl", tokenURL);
		json.propertyName("scopes");
		json.startObject();
		json.endObject();
		json.endObject();
		
		json.endObject();
		json.endObject();
		
		json.endObject();
	}
	
	@Override
	protected String getDefinitionsPrefix() {
		// Every $ref written by this class starts with this prefix, so schema names under
		// components/schemas must match exactly.
		return "#/components/schemas/";
	}

	/**
	 * Consumed media types appear inside each requestBody's content, so nothing is written at
	 * operation level.
	 */
	@Override
	protected void writeConsumes(JSONWriter json, List<String> consumes) {
		// no consumes in the OpenApi v3
	}

	@Override
	public void writeStatusContent(JSONWriter json, Handler handler, TreeSet<RawOracleType> definitions, Module module) {
		if (shouldWriteAutoRESTCollectionGetSchema(handler, module)) {
			writeStatusContentStart(json);
			json.propertyName("schema");
			json.startObject();
			writeAutoRESTCollectionResponseSchema(json, module, false, module.hasPrimaryKeys());
			json.endObject();
			writeStatusContentEnd(json);
			return;
		}
		if (shouldWriteAutoRESTVectorSearchSchema(handler, module)) {
			writeStatusContentStart(json);
			json.propertyName("schema");
			json.startObject();
			writeAutoRESTCollectionResponseSchema(json, module, true, module.hasPrimaryKeys());
			json.endObject();
			writeStatusContentEnd(json);
			return;
		}
		if (shouldWriteAutoRESTItemGetSchema(handler, module)) {
			writeStatusContentStart(json);
			json.propertyName("schema");
			json.startObject();
			writeAutoRESTItemResponseSchema(json, module, false, module.hasPrimaryKeys());
			json.endObject();
			writeStatusContentEnd(json);
			return;
		}
		super.writeStatusContent(json, handler, definitions, module);
	}

	// openAPI3 has different media-type json.
	@Override
	protected void setResponseContentType(HttpServletResponse response) {
		// Replies use the OpenAPI 3 JSON media type instead of the base class's Swagger type.
		response.setContentType(ContentTypes.OPEN_API_V3_JSON.mediaType());
	}

	@Override
	public boolean canTransformRequest(HttpServletRequest req) {
		// Either the OpenAPI 3 JSON type or the generic OpenAPI JSON type in the request selects
		// this generator.
		return (super.isAccepted(req, ContentTypes.OPEN_API_V3_JSON.toString())
				|| super.isAccepted(req, ContentTypes.OPEN_API_JSON.toString()));
	}

	@Override
	protected void writeStatusContentEnd(JSONWriter json) {
		
		json.endObject();
		json.endObject();
		
	}

	@Override
	protected void writeStatusContentStart(JSONWriter json) {
		
		json.propertyName("content");
		json.startObject();
		
		json.propertyName("application/json");
		json.startObject();
				
	}

    private boolean shouldWriteAutoRESTCollectionGetSchema(Handler handler, Module module) {
        // A collection GET has no URI parameter and a source type ending in "collection".
        return module.isAutoREST &&
                "GET".equalsIgnoreCase(handler.method) &&
                handler.sourceType != null &&
                !hasAutoRESTUriParameter(handler) &&
                handler.sourceType.endsWith("collection");
    }

    private boolean shouldWriteAutoRESTItemGetSchema(Handler handler, Module module) {
        // Any URI parameter, implicit or explicit, makes an AutoREST GET an item request.
        return module.isAutoREST &&
                "GET".equalsIgnoreCase(handler.method) &&
                hasAutoRESTUriParameter(handler);
    }

    private boolean shouldWriteAutoRESTVectorSearchSchema(Handler handler, Module module) {
        // Matches by source type alone, whatever the HTTP method.
        return module.isAutoREST &&
                "object/action;type=vectorSearch".equals(handler.sourceType);
    }

    private boolean hasAutoRESTUriParameter(Handler handler) {
        return handler.parameters.values().stream()
                .anyMatch(parameter -> "URI".equalsIgnoreCase(parameter.sourceType));
    }

	/**
	 * Produces an object with an items array of item schemas plus hasMore, count and links,
	 * mirroring the AutoREST collection response.
	 */
	private void writeAutoRESTCollectionResponseSchema(JSONWriter json, Module module, boolean includeVectorSearchDistance,
			boolean includeItemLinks) {
		json.property("type", "object");

		json.propertyName("properties");
		json.startObject();

		json.propertyName("items");
		json.startObject();
		json.property("type", "array");

		json.propertyName("items");
		json.startObject();
		writeAutoRESTItemResponseSchema(json, module, includeVectorSearchDistance, includeItemLinks);
		json.endObject();

		json.endObject();

		writeSchemaProperty(json, "hasMore", "boolean");
		writeSchemaProperty(json, "count", "number");
		writeLinksSchemaProperty(json, "links");

		json.endObject();
	}

	private void writeAutoRESTItemResponseSchema(JSONWriter json, Module module, boolean includeVectorSearchDistance,
			boolean includeLinks) {
		// With no extra fields the item schema is a plain $ref; otherwise allOf combines the ref
		// with an object adding vectorsearchdistance and/or links.
		if (!includeVectorSearchDistance && !includeLinks) {
			json.property("$ref", getAutoRESTItemSchemaRef(module));
			return;
		}

		json.propertyName("allOf");
		json.startArray();

		json.startObject();
		json.property("$ref", getAutoRESTItemSchemaRef(module));
		json.endObject();

		json.startObject();
		json.property("type", "object");
		json.propertyName("properties");
		json.startObject();
		if (includeVectorSearchDistance) {
			writeSchemaProperty(json, "vectorsearchdistance", "number");
		}
		if (includeLinks) {
			writeLinksSchemaProperty(json, "links");
		}
		json.endObject();
		json.endObject();

		json.endArray();
	}

	private String getAutoRESTItemSchemaRef(Module module) {
		// For prefix "EMP" this yields "#/components/schemas/EMP_ITEM", the same name an item
		// payload gets while the counter has not passed 1.
		return getDefinitionsPrefix() + module.getPayloadPrefix() + "_ITEM";
	}

	/**
	 * Each link is typed as an object with string rel and href properties.
	 */
	private void writeLinksSchemaProperty(JSONWriter json, String propertyName) {
		json.propertyName(propertyName);
		json.startObject();
		json.property("type", "array");
		json.propertyName("items");
		json.startObject();
		json.property("type", "object");
		json.propertyName("properties");
		json.startObject();
		writeSchemaProperty(json, "rel", "string");
		writeSchemaProperty(json, "href", "string");
		json.endObject();
		json.endObject();
		json.endObject();
	}

	private void writeSchemaProperty(JSONWriter json, String propertyName, String type) {
		json.propertyName(propertyName);
		json.startObject();
		json.property("type", type);
		json.endObject();
	}
	
	@Override
	protected void writeSecurityReferences(JSONWriter json) {

		json.propertyName("security");
		json.startArray();
		
		json.startObject();
		json.propertyName("BasicAuth");
		json.startArray();
		json.endArray();
		json.endObject();
		
		json.startObject();
		json.propertyName("BearerAuth");
		json.startArray();
		json.endArray();
		json.endObject();
		
		json.startObject();
		json.propertyName("OAuth2");
		json.startArray();
		json.endArray();
		json.endObject();
		
		json.endArray();
		
	}
}
