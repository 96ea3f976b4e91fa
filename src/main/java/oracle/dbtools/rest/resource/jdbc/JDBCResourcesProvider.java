/*
 * Builds JDBC calls and queries for generated REST resources and binds them with values taken from
 * the HTTP request. parameters() configures a RequestParametersParser from the metadata and
 * returns a map from parameter name to value. The call() and query() methods take a statement from
 * JDBCResourceStatements, open it on the one connection obtained at construction, and bind that
 * map; a vector bind failure becomes a 400 response. queryStatement() adds a "q" filter and
 * pagination to the base query. After a call, outboundParameters() splits the non-IN results into
 * response headers and body parameters.
 */
package oracle.dbtools.rest.resource.jdbc;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.immutables.MultiMaps;
import oracle.dbtools.common.jdbc.datatype.GeneratedIdentity;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableBase;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.requests.RequestBodyParsing;
import oracle.dbtools.rest.requests.RequestFileParameter;
import oracle.dbtools.rest.requests.RequestParameters;
import oracle.dbtools.rest.requests.RequestParametersParser;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorConnections;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorParameter;
import oracle.dbtools.rest.resource.generator.vectors.VectorSearchParameters;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandler;
import oracle.dbtools.rest.resource.jdbc.marshal.JSONDBUnmarshalEventHandlerImpl;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCObjectType;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class JDBCResourcesProvider implements JDBCResources {

	// 負責建立 JDBC CALL/QUERY、綁定請求參數，並整理輸出參數。

	public interface CallResults extends ParameterResult {

		/**
		 * Carries only non-IN results of HEADER kind, each value already converted to a string.
		 */
		ImmutableMultiMap<String, String> headers();

		@Override
		ImmutableMap<String, Object> parameters();
	}

	/**
	 * Immutable holder filled once by outboundParameters(); the builders have already been built
	 * when it is constructed.
	 */
	private static class CallResultsImpl implements CallResults {

		private final ImmutableMultiMap<String, String> headers;

		private final ImmutableMap<String, Object> parameters;

		public CallResultsImpl(final ImmutableMultiMap<String, String> headers,
				final ImmutableMap<String, Object> parameters) {
			this.headers = headers;
			this.parameters = parameters;
		}

		@Override
		public ImmutableMultiMap<String, String> headers() {
			return headers;
		}

		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder();
			builder.append("CallResultsImpl [headers=").append(this.headers).append(", parameters=").append(this.parameters)
					.append("]");
			return builder.toString();
		}

		@Override
		public ImmutableMap<String, Object> parameters() {
			return this.parameters;
		}

	}

	private final ClauseBuilder clauseBuilder;

	/**
	 * Taken from ResourceGeneratorConnections once, in the constructor, and reused by every call
	 * and query this instance creates.
	 */
	private final Connection conn;

	private final JDBCStatements jdbc;

	// 掃描所有 JDBCResource
	private final Iterable<JDBCResource> jdbcResources;

	private final Maps maps;

	private final MultiMaps multiMaps;

	private final JDBCPagination pagination;

	// 參數模型，負責抽象 REST 參數 → SQL bind 名稱
	private final RequestParameters requests;

	private final JDBCResourceStatements stmts;

	@Inject
	public JDBCResourcesProvider(final ResourceGeneratorConnections connections, final JDBCStatements jdbc,
			final RequestParameters requests, final JDBCResourceStatements stmts, final JDBCPagination pagination,
			final ClauseBuilder clauseBuilder, final Iterable<JDBCResource> jdbcResources) {
		this.conn = connections.getConnection();
		this.jdbc = jdbc;
		this.stmts = stmts;
		this.requests = requests;
		this.maps = Immutables.maps();
		this.multiMaps = Immutables.multiMaps();
		this.pagination = pagination;
		this.clauseBuilder = clauseBuilder;
		this.jdbcResources = jdbcResources;
	}

	@Override
	public BindableCall call(final ResourceGeneratorMetadata metadata, final HttpServletRequest request)
			throws SQLException, IOException {
		final ImmutableMap<String, Object> parameters = parameters(metadata, request);
		return call(metadata, request, parameters);
	}

	@Override
	public BindableCall call(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
			final ImmutableMap<String, Object> parameters) throws SQLException, IOException {
		final Statement stmt = this.stmts.call(metadata);
		BindableCall call = null;

		// A single file-valued parameter is enough to wrap the plain call in
		// BindableCallWithORDSFileUpload, which is given the same connection.
		final boolean hasFileParameters = parameters.values().stream().anyMatch(v -> v instanceof RequestFileParameter);
		if (hasFileParameters) {
			call = new BindableCallWithORDSFileUpload(this.jdbc.call(this.conn, stmt), this.conn);
		} else {
			call = this.jdbc.call(this.conn, stmt);
		}

		// bind 參數到底層 CallableStatement
		try {
			// A VectorBindException is reported as a BadRequestException with no reasons, so
			// malformed vector input is answered as a client error rather than a server error.
			call.bind(parameters);
		} catch (final BindableBase.VectorBindException e) {
			throw new BadRequestException(e, new Reason[0]);
		}
		return call;
	}

	@Override
	public ResourceGeneratorMetadata generatorMetadata(final JDBCChosenResource chosenResource) {
		// 開始一個新的 OpenTelemetry span
		final Span span = OrdsTracer.tracer().spanBuilder("get-metadata").startSpan();

		// 把這個 span 設為目前執行緒上的 span（後續再呼叫的方法，如果有被插 tracing，就會變成這個 span 的子 span）
		try (Scope scope = span.makeCurrent()) {
			ResourceGeneratorMetadata found = null;
			// The order of jdbcResources matters: the first resource that returns non-null
			// metadata wins, and the rest are not asked.
			for (final JDBCResource jdbcResource : this.jdbcResources) {
				found = jdbcResource.generatorMetadata(chosenResource);
				if (found != null) {
					break;
				}
			}

			// No resource recognised the chosen resource, which the caller cannot recover from, so
			// this is an IllegalStateException rather than an HTTP error.
			if (found == null) {
				throw new IllegalStateException("Could not generate metadata for: " + chosenResource);
			}
			return found;
		} catch (final Throwable t) {
			// Any failure is recorded on the span and then rethrown unchanged; the finally block
			// ends the span on both the success and failure paths.
			OrdsTracer.recordSpanError(span, t);
			throw t;
		} finally {
			span.end();
		}

	}

	@Override
	public CallResults outboundParameters(final ResourceGeneratorMetadata metadata, final BindableCallResults results) {

		ImmutableMap.Builder<String, Object> params = this.maps.builder();
		final ImmutableMultiMap.Builder<String, String> headers = this.multiMaps.builder();

		// add any implicit outbound parameters the metadata does not already use
		final ResourceGeneratorMetadata withImplicits = withImplicitOutboundParameters(metadata,
				results.call().statement());
		// Parameters with IN access are skipped, and so are outbound values that come back null,
		// so a null OUT value adds neither a header nor a parameter.
		for (final ResourceGeneratorParameter parameter : withImplicits.parameters()) {
			if (ParameterAccess.IN != parameter.access()) {
				final Object value = results.get(parameter.name(), parameter.type());
				if (value != null) {
					final String alias = withImplicits.getAlias(parameter);
					if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
						// Header values are stringified with PrimitiveTypes.string; non-header
						// values keep their bound Java type.
						headers.add(alias, PrimitiveTypes.string(value));
					} else {
						params.add(alias, value);
					}
				}
			}
		}
		return new CallResultsImpl(headers.build(), params.build());
	}

	/**
	 * Adds each implicit outbound parameter of the statement only when the metadata does not
	 * already use that name, so an explicit declaration keeps its own alias and type. When nothing
	 * is added, the original metadata instance is returned.
	 */
	private ResourceGeneratorMetadata withImplicitOutboundParameters(final ResourceGeneratorMetadata metadata,
			final Statement stmt) {
		boolean changed = false;
		final ResourceGeneratorMetadata.Builder<?> modified = metadata.modify();

		for (final ResourceGeneratorParameter implicitParameter : ImplicitParameter.outbound(stmt)) {
			if (!metadata.uses(implicitParameter.name())) {
				modified.add(implicitParameter);
				changed = true;
			}
		}

		return changed ? modified.build() : metadata;
	}

	// 依 metadata 用 requests.requestParser() 從 request 抽出 path、query、表頭與 payload 參數，回傳參數名稱 → 值。
	@Override
	public ImmutableMap<String, Object> parameters(final ResourceGeneratorMetadata metadata,
			final HttpServletRequest request) throws IOException {
		final Iterable<? extends ResourceGeneratorParameter> resourceParameters = metadata.parameters();
		final JSONDBUnmarshalEventHandler.Builder parameterHander = JSONDBUnmarshalEventHandlerImpl.builder();
		final ImmutableMap.Builder<String, DataType> datatypeMap = this.maps.builder();

		// 注意得要建一個 「RequestParametersParser」
		final RequestParametersParser.Builder parser = this.requests.requestParser();
		// Body parsing rules always come from the call form of the statement, even when
		// parameters() is later used for a query.
		parser.requestBodyParsing(requestBodyParsing(metadata));

		// 替這一次 RequestParameters 解析設定一組「在路徑模式中解析參數」所需的資訊.
		parser.pattern(metadata.pattern());
		parser.filterStatement(metadata.content().text());
		parser.pagination(metadata.pagination());

		// Track the declared parameter names; the statement fallback below only runs when none were declared.
		final Set<String> declaredParameterNames = new HashSet<>();
		// Holds the name of the first VECTOR-typed IN/INOUT parameter, which is the candidate
		// field for a JSON body that is a bare top-level array.
		String topLevelArrayPayloadPropertyName = null;
		boolean multipleVectorPayloadCandidates = false;

		for (final ResourceGeneratorParameter parameter : resourceParameters) {
			final ParameterAccess access = parameter.access();
			if (ParameterAccess.IN == access || ParameterAccess.INOUT == access) {
				final String alias = metadata.getAlias(parameter);
				if (ResourceGeneratorParameter.Kind.HEADER == parameter.kind()) {
					parser.header(alias, parameter.name());
				} else {
					parser.uriAliasing(alias, parameter.name());
				}

				if (parameter.datatype() != null) {
					datatypeMap.add(alias, parameter.datatype());
				}

				final Class<?> type = parameter.type();
				// byte[] is treated as a single value, not as an array parameter
				if (type != null && type.isArray() && byte.class != type.getComponentType()) {
					// 陣列參數以元素型別登記
					parser.parameterType(parameter.name(), type.getComponentType());
				} else {
					parser.parameterType(parameter.name(), type);
				}

				// 從參數列表中記錄有哪些 API 參數名稱，並標記一個特例：
				// 在這個 HTTP 方法中，若有「剛好一個向量型 payload 參數」，就把它當成 JSON body 里 top-level array 的應對欄位。
				declaredParameterNames.add(parameter.name());
				if (isVectorDataType(parameter.datatype())) {
					if (topLevelArrayPayloadPropertyName == null) {
						topLevelArrayPayloadPropertyName = parameter.name();
					} else {
						// Multiple vector inputs: an implicit top-level array payload would be ambiguous.
						multipleVectorPayloadCandidates = true;
					}
				}
			} else if (GeneratedIdentity.class == parameter.logicalType()) {
				// Non-inbound parameters with the GeneratedIdentity logical type still get alias
				// mapping, but they get no type and are not counted as declared.
				parser.uriAliasing(metadata.getAlias(parameter), parameter.name());
			}
		}

		// For example, two VECTOR inputs leave the flag set, so no top-level array property is
		// configured and a bare array body maps to neither of them.
		if (topLevelArrayPayloadPropertyName != null && !multipleVectorPayloadCandidates) {
			parser.topLevelArrayPayloadPropertyName(topLevelArrayPayloadPropertyName);
		}

		// 若 metadata 沒宣告任何 IN/INOUT 參數，退回 runtime Statement，
		// 用其 bind 名稱/類型登記 inbound 與 INOUT 參數。
		if (declaredParameterNames.isEmpty()) {
			// Runs only when no IN/INOUT parameter was declared; the bind names and types then
			// come from the statement text itself.
			final String sql = metadata.content().text();
			// Text that looks like a query is parsed as a query, so its binds are found the way
			// query() will see them; anything else is treated as a call.
			final Statement stmtForParameters = looksLikeQuery(sql) ? this.stmts.query(metadata)
					: this.stmts.call(metadata);
			for (final String name : stmtForParameters) {
				// The set is empty when this loop starts, so the check only skips a name that was
				// already registered earlier in this same loop.
				if (declaredParameterNames.contains(name)) {
					continue;
				}
				final Statement.Parameter param = stmtForParameters.parameter(name);
				// Pure OUT binds are skipped because the request cannot supply them.
				if (!param.inbound() && param.access() != ParameterAccess.INOUT) {
					continue;
				}
				parser.parameterType(name, param.type());
				declaredParameterNames.add(name);
			}
		}
		parser.impliedPayloadPropertyName(getImpliedPayloadPropertyName(metadata));
		parser.qbeJSONColumnName(getQBEJSONColumnName(metadata));

		// 把 alias → datatype 交給 unmarshal handler，供 unmarshal JSON 欄位值時使用
		parameterHander.dataTypeMap(datatypeMap.build());
		parser.add(parameterHander);

		// 實際產生一個「這次 request 解析動作用的 parser 實例」。
		final RequestParametersParser requestParser = parser.build();

		// The parser applies every alias, header mapping, type and payload rule configured above
		// in one pass over the request.
		final MultiMap<String, ?> params = requestParser.parameters(request);

		final ImmutableMap.Builder<String, Object> parameters = this.maps.builder();
		for (final String parameterName : params.keySet()) {
			// The type is asked of the built parser, so it covers both declared parameters and the
			// ones registered by the statement fallback.
			final Class<?> type = requestParser.parameterType(parameterName);

			// byte[] is treated as a single value, not as an array parameter
			if (type != null && type.isArray() && byte.class != type.getComponentType()) {
				// An array-typed name collects all of its request values, for example two
				// occurrences become a two-element Object[]. A non-array name keeps only the
				// single value returned by params.get.
				final Collection<?> values = params.values(parameterName);
				final Object[] array = values.toArray(new Object[values.size()]);

				// 對陣列型參數，將所有值組成 Object[]
				parameters.add(parameterName, array);
			} else {

				// 其他參數取單一值
				parameters.add(parameterName, params.get(parameterName));
			}
		}

		return parameters.build();

	}

	// 略過前導的 SQL 註解後，判斷是否以 SELECT 或 WITH 開頭
	private static boolean looksLikeQuery(final String sql) {
		// A null or comment-only text is not a query, which sends the fallback to the call
		// statement.
		if (sql == null) {
			return false;
		}
		String s = sql;
		while (true) {
			s = s.trim();
			if (s.isEmpty()) {
				return false;
			}
			if (s.startsWith("--")) {
				final int nl = s.indexOf('\n');
				s = nl == -1 ? "" : s.substring(nl + 1);
			} else if (s.startsWith("/*")) {
				final int end = s.indexOf("*/");
				s = end == -1 ? "" : s.substring(end + 2);
			} else {
				break;
			}
		}
		if (s.isEmpty()) {
			return false;
		}
		// This is a plain case-insensitive prefix test on the remaining text.
		final String lower = s.toLowerCase();
		return lower.startsWith("select") || lower.startsWith("with");
	}

	/**
	 * A null datatype is never a vector; otherwise either the declared or the base type name must
	 * equal VECTOR, ignoring case.
	 */
	private static boolean isVectorDataType(final DataType datatype) {
		return datatype != null && ("VECTOR".equalsIgnoreCase(datatype.getDataTypeString())
				|| "VECTOR".equalsIgnoreCase(datatype.getBaseDataTypeString()));
	}

	// 建立 query 並綁定參數
	@Override
	public BindableQuery query(final ResourceGeneratorMetadata metadata, final HttpServletRequest request)
			throws SQLException, IOException {
		// The statement already carries the filter and pagination from queryStatement(), while
		// parameters() parses the request separately for the bind values.
		final Statement stmt = queryStatement(metadata, request);
		final ImmutableMap<String, Object> parameters = parameters(metadata, request);
		final BindableQuery query = this.jdbc.query(this.conn, stmt);
		try {
			query.bind(parameters);
		} catch (final BindableBase.VectorBindException e) {
			throw new BadRequestException(e, new Reason[0]);
		}
		return query;
	}

	@Override
	public BindableQuery query(final ResourceGeneratorMetadata metadata, final VectorSearchParameters parameters)
			throws SQLException, IOException {
		// Vector search binds its precomputed bind map against the base query, without any "q"
		// filter, pagination or request parsing.
		final Statement stmt = this.stmts.query(metadata);
		final BindableQuery query = this.jdbc.query(this.conn, stmt);
		try {
			query.bind(parameters.getBindMap());
		} catch (final BindableBase.VectorBindException e) {
			throw new BadRequestException(e, new Reason[0]);
		}
		return query;
	}

	// 根據 Metadata 然後「附加 q /filter ,分頁（page/limit 等）」生成最終要跑的 Statement

	@Override
	public Statement queryStatement(final ResourceGeneratorMetadata metadata, final HttpServletRequest request) {
		Statement stmt = this.stmts.query(metadata);

		final String jsonFilter = request.getParameter("q");
		// The filter is applied only when the request sends "q" and the statement does not bind a
		// parameter named q itself; a handler that uses :q keeps it as an ordinary bind value.
		final boolean usesQueryParameter = stmt.usesParameter("q");
		String qbeColumnName = getQBEJSONColumnName(metadata);
		if (jsonFilter != null && !usesQueryParameter) {
			try {
				// A QBE JSON column switches to a JSON filter over that column; without one, the
				// filter is built from the query columns.
				final FilteredSQLQuery filteredQuery = qbeColumnName == null ? clauseBuilder.filterQuery(jsonFilter)
						: clauseBuilder.jsonFilterQuery(jsonFilter, qbeColumnName);
				// The filter wraps the existing statement text, and each filter value is then
				// declared as a bind on the modified statement.
				final Statement.Builder filtered = stmt.modify().content(filteredQuery.filterQuery(stmt.text()));
				for (final Map.Entry<String, Object> parameter : filteredQuery.values()
						.entrySet()) {
					final String name = parameter.getKey();
					final Object value = parameter.getValue();
					// A null filter value cannot give a class, so its bind is declared without a
					// type.
					if (value == null) {
						filtered.parameter(name);
						continue;
					}

					filtered.parameter(name, value.getClass());
				}
				stmt = (Statement) filtered.build();
			} catch (final FilterSyntaxException e) {
				// Malformed "q" syntax is a client error and becomes a 400 response.
				throw new BadRequestException(e, new Reason[0]);
			}
		}

		// 分頁
		stmt = this.pagination.paginate(stmt, metadata.pagination());

		return stmt;
	}

	/**
	 * Returns the alias of the implied root parameter, or null when the metadata has none.
	 */
	private String getImpliedPayloadPropertyName(final ResourceGeneratorMetadata metadata) {
		final ResourceGeneratorParameter impliedRootParameter = metadata.impliedRootParameter();
		return impliedRootParameter != null ? metadata.getAlias(impliedRootParameter) : null;
	}

	// QBE 用的 JSON 欄位：唯一欄位且為 JSON，或 duality view 中唯一未被忽略的 JSON 欄位
	private String getQBEJSONColumnName(final ResourceGeneratorMetadata metadata) {
		// Only tabular metadata can name a QBE column; every other kind returns null.
		if (metadata instanceof JDBCTabularGeneratorMetadata) {
			JDBCTabularGeneratorMetadata tabularMetadata = (JDBCTabularGeneratorMetadata) metadata;
			JDBCTabularGeneratorMetadata.Column qbeJSONColumn = null;
			final Set<JDBCTabularGeneratorMetadata.Column> tabularMetadataColumns = tabularMetadata.columns();

			if (tabularMetadataColumns.size() == 1) {
				final JDBCTabularGeneratorMetadata.Column tabularMetadataOnlyColumn = tabularMetadataColumns.stream()
						.findFirst().get();
				if (tabularMetadataOnlyColumn.datatype() != null
						&& "JSON".equals(tabularMetadataOnlyColumn.datatype().getDataTypeString())) {
					qbeJSONColumn = tabularMetadataOnlyColumn;
				}
			}
			// In a duality view, every JSON column that is not ignored is considered. Two distinct
			// candidates reset the result to null and stop the loop, so a single-column JSON match
			// can also be cleared here.
			if (tabularMetadata.objectType() == JDBCObjectType.DUALITYVIEW) {
				for (JDBCTabularGeneratorMetadata.Column column : tabularMetadataColumns) {
					if (tabularMetadata.ignoredFields().contains(column.name())) {
						continue;
					}
					if (column.datatype() == null || !"JSON".equals(column.datatype().getDataTypeString())) {
						continue;
					}
					if (qbeJSONColumn == null) {
						qbeJSONColumn = column;
					} else if (!qbeJSONColumn.equals(column)) {
						qbeJSONColumn = null;
						break;
					}
				}
			}
			if (qbeJSONColumn != null) {
				return qbeJSONColumn.name();
			}
		}
		return null;
	}

	/**
	 * Built from the call form of the statement, whatever SQL kind the resource has.
	 */
	private RequestBodyParsing requestBodyParsing(final ResourceGeneratorMetadata metadata) {
		final Statement stmt = this.stmts.call(metadata);
		return RequestBodyParsing.requestBodyParsing(stmt);
	}

}
