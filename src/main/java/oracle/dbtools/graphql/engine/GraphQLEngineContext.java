/*
 * Runs GraphQL requests through a JavaScript engine bundle evaluated in a GraalVM polyglot
 * context, and writes the results straight to the servlet response. Each public method of the
 * outer class first rejects the call when the configuration level is DISABLE_ALL. It then borrows
 * a GraphQLEngine from a pool, delegates to it, and returns it to the pool in a finally block. A
 * GraphQLEngine builds its polyglot context on first use, loads the bundle into it, and reuses
 * that context for later calls. The engine therefore carries state and is used by one caller at a
 * time while borrowed.
 */
package oracle.dbtools.graphql.engine;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.GraphQLConfigurationLevel;
import oracle.dbtools.connection.ORDSConnection;
import oracle.dbtools.graphql.GraphQLMessages;
import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.validator.Validator;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

@Provides(GraphQLEngineContext.class)
@ApplicationScoped
public class GraphQLEngineContext  {
	/**
	 * Shared by every request. Engines are handed out by borrowObject and must come back through
	 * returnObject, which each public method does in its finally block.
	 */
	protected final ObjectPool<GraphQLEngine> pool;
	private static final int DEFAULT_GRAPHQL_ENGINE_POOL_SIZE = 1;

	@Inject
	public GraphQLEngineContext(final Log log) {
		// The pool is built with DEFAULT_GRAPHQL_ENGINE_POOL_SIZE, and this override supplies a
		// new GraphQLEngine bound to the injected log whenever the pool asks for one.
		pool = new ObjectPool<>(DEFAULT_GRAPHQL_ENGINE_POOL_SIZE) {
			@Override
			protected GraphQLEngine createObject() {
				return new GraphQLEngine(log);
			}
		};
	}

	/**
	 * Returns the Validator filled during execution, so the caller can inspect validation errors
	 * that were not written to the response.
	 */
	public Validator executeQuery(String graphQLQuery, String webServiceMetadata, HttpServletResponse resp, boolean ignoreValidation, int maxDepthLimit, ORDSConnection connection, boolean enableInstrospectionQuery, GraphQLConfigurationLevel configurationLevel) {
	    checkIfGraphQLFeatureIsEnabled(configurationLevel);
		// The engine's executeQuery waits for its '.then' or '.catch' callback to finish writing
		// the response, so the engine is only returned to the pool after that is done.
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			Validator queryValidator = context.executeQuery(graphQLQuery, webServiceMetadata, resp, ignoreValidation, maxDepthLimit, connection, enableInstrospectionQuery);
			return queryValidator;
		} catch (InterruptedException e) {
			// An interrupt while waiting for a free engine becomes a server error.
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	public void getSchemaDefinition(String webServiceMetadata, ORDSConnection connection, HttpServletResponse resp, GraphQLConfigurationLevel configurationLevel) throws IOException {
		checkIfGraphQLFeatureIsEnabled(configurationLevel);
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			context.getSchemaDefinition(webServiceMetadata, connection, resp);
		} catch (InterruptedException e) {
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	/**
	 * Reports whether GraalVM JavaScript is usable. It never returns false, because a missing
	 * runtime surfaces as a NotFoundException from the engine instead.
	 */
	public boolean checkValidity(GraphQLConfigurationLevel configurationLevel) {
		checkIfGraphQLFeatureIsEnabled(configurationLevel);
		GraphQLEngine context = null;
		try {
			context = pool.borrowObject();
			return context.isValid();
		} catch (InterruptedException e) {
			throw new InternalServerException(e);
		} finally {
			pool.returnObject(context);
		}
	}

	/**
	 * Only DISABLE_ALL blocks the call; every other level passes through.
	 */
	void checkIfGraphQLFeatureIsEnabled(GraphQLConfigurationLevel configurationLevel) {
		if (configurationLevel == GraphQLConfigurationLevel.DISABLE_ALL) {
			throw new DisabledException();
		}
	}

	public class GraphQLEngine  {
		/**
		 * Created by getContext on first use and reused afterwards, so the bundle is evaluated at
		 * most once per engine.
		 */
		private Context context;
		private final Log log;
		private static final String GRAPHQL_ENGINE_BUNDLE_FILE_NAME = "/graphql-engine.umd.cjs";
		private static final String ERROR = "ERROR";

		public GraphQLEngine(final Log log) {
			this.log = log;
		}

		/**
		 * When no context exists yet, builds a throwaway context purely as a probe. A failure
		 * means Graal's JavaScript language cannot be loaded, and it maps to the
		 * NotRunningOnGraalVM error. The probe context is not kept.
		 */
		protected boolean isValid() {
			if (context == null) {
				try {
					Context.newBuilder("js").allowHostAccess(HostAccess.EXPLICIT).build();
				} catch (IllegalStateException | NoClassDefFoundError e) {
					log.fine(e);
					throw new NotFoundException(Reason.reason(ERROR, new TranslatableMessage(GraphQLMessages.class, "NotRunningOnGraalVM", "")));
				}
			}
			return true;
		}

		protected Validator executeQuery(String graphQLQuery, String webServiceMetadata, HttpServletResponse resp, boolean ignoreValidation, int maxDepthLimit, ORDSConnection connection, boolean enableInstrospectionQuery) {
			final Validator validator = new Validator();
			try {
				Value transpiler = getTranspiler();
				
				if (transpiler == null) {
					log.severe("MISSING_JS_OBJECT");
					throw new InternalServerException(Reason.reason(ERROR, new TranslatableMessage("MISSING_JS_OBJECT")));
				}
				
				Value executeQuery = transpiler.getMember("executeQuery");
				// Arguments are passed by position, so their order must match the parameters of
				// the bundle's executeQuery function. The validator is shared with the script, and
				// the catch handler below checks it afterwards.
				final Value result = executeQuery.execute(
						graphQLQuery,
						connection,
						webServiceMetadata,
						ignoreValidation,
						validator,
						maxDepthLimit,
						enableInstrospectionQuery
				);
				
				// Blocks until the promise returned by the engine has settled, so the engine
				// is not returned to the pool while the response is still being written.
				final CountDownLatch promiseCallback = new CountDownLatch(1);
				// On resolution, the value is sanitized and printed. The latch is released in
				// finally so that an IOException cannot leave await blocked.
				result.invokeMember("then", (ProxyExecutable) args -> {
					try {
						if (args.length > 0) {
							final Value resolve = args[0];
							resp.getWriter().print(sanitizeGraphQLResponse(resolve));
						}
					} catch (IOException e) {
						log.severe(e);
					} finally {
						promiseCallback.countDown();
					}
					return null;
				}).invokeMember("catch", (ProxyExecutable) args -> {
					// On rejection, the error is printed only when the validator holds no errors,
					// which leaves validation failures to the caller. The latch is released on
					// both branches.
					if (!validator.hasErrors()) {
						try {
							if (args.length > 0) {
								final Value error = args[0];
								resp.getWriter().print(sanitizeGraphQLResponse(error));
							}
						} catch (IOException e) {
							log.severe(e);
						} finally {
							promiseCallback.countDown();
						}
					} else {
						promiseCallback.countDown();
					}
					return null;
				});
				// Blocks this thread until one of the two handlers has counted down.
				promiseCallback.await();
				return validator;
			} catch (IllegalStateException e) {
				throw new InternalServerException(e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before converting to a server error, so callers
				// further up can still see it.
				Thread.currentThread().interrupt();
				throw new InternalServerException(e);
			} catch (NotFoundException e) {
				// Errors about a missing runtime or bundle from getContext pass through unchanged
				// rather than being wrapped.
				throw e;
			} 
		}

		/**
		 * JavaScript strings are taken as they are, and any other value is rendered with toString
		 * before ORA codes are scrubbed.
		 */
		private String sanitizeGraphQLResponse(final Value result) {
			String response = result.isString() ? result.asString() : result.toString();
			return GraphQLResponseSanitizer.sanitize(response, log);
		}
		
		protected void getSchemaDefinition(String webServiceMetadata,ORDSConnection connection, HttpServletResponse resp) throws IOException {
			final Value transpiler = getTranspiler();
			
			if (transpiler == null) {
				log.severe("MISSING_JS_OBJECT");
				throw new InternalServerException(Reason.reason(ERROR, new TranslatableMessage("MISSING_JS_OBJECT")));
			}
			
			Value getSchemaDefinition = transpiler.getMember("getSchemaDefinition");
			Value result = getSchemaDefinition.execute(
					webServiceMetadata,
					connection
			);

			// Unlike executeQuery, the schema result is printed without sanitizing and then
			// flushed.
			PrintWriter writter = resp.getWriter();
			writter.print(result);
			writter.flush();
		}

		protected Value getTranspiler(){
			// Reads the global gqlEngine binding. A null result is reported as MISSING_JS_OBJECT
			// by both callers.
			return getContext().getBindings("js").getMember("gqlEngine");
		}

		private Context getContext() {
			try {
				if (context == null) {
					// EXPLICIT host access lets scripts reach only host members annotated for
					// export.
					context = Context.newBuilder("js").allowHostAccess(HostAccess.EXPLICIT).build();

					try (InputStream resource = getClass().getResourceAsStream(GRAPHQL_ENGINE_BUNDLE_FILE_NAME)) {
						if (resource == null) {
							throw new NotFoundException(Reason.reason(ERROR, new TranslatableMessage(GraphQLMessages.class, "GraphQLEngineBundleNotFound", "")));
						}
						// Load the bundle into the context as a named source
						Reader stream = new InputStreamReader(resource);
						Source graalSource = Source.newBuilder("js", stream, GRAPHQL_ENGINE_BUNDLE_FILE_NAME).build();
						// An empty bundle resource is reported as a packaging error rather than
						// evaluated.
						if(graalSource.getLength() == 0) {
							throw new NotFoundException(Reason.reason(ERROR, new TranslatableMessage(GraphQLMessages.class, "INCORRECT_BUNDLE_PACKAGING", "")));
						}
						context.eval(graalSource);
					} catch (IOException e) {
						// Read failures are rethrown as IllegalStateException, which the outer
						// catch turns into the NotRunningOnGraalVM error.
						throw new IllegalStateException(e);
					}
				}
			} catch (IllegalStateException | NoClassDefFoundError e) {
				// This will be triggered if graal is not in the class path.
				log.fine(e);
				throw new NotFoundException(Reason.reason(ERROR, new TranslatableMessage(GraphQLMessages.class, "NotRunningOnGraalVM", "")));
			}
			return context;
		}
	}
}
