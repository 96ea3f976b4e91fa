/*
 * Handles the create action for a table-like object and answers 201 Created with an internal
 * forward header pointing at the new row. It turns the metadata into an insert statement, reads
 * the request parameters, and executes the statement over the injected connection. The order is
 * fixed: the insert form is built before the parameters are read, and the parameters are read
 * before the identity-column check, which may rebuild the statement. Key values for the location
 * come from the call's outbound parameters, so they reflect values the database produced.
 */
package oracle.dbtools.rest.resource.generator.object;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.deepsec.DeepSecRequestContext;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.error.AutoRestGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResourcesProvider.CallResults;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata.Column;

@Provides @Named("object/action;type=create")
public class ObjectItemCreateGenerator implements ResourceGenerator {
    
    @Inject
    ObjectItemCreateGenerator(Connection conn, JDBCResources jdbc, ObjectStatements stmts, ResourceIdentifiers ids) { 
        this.conn = conn;
        this.jdbc = jdbc;
        this.stmts = stmts;
        this.ids = ids;
    }
    
    /**
     * Returns insert metadata in which the first generated identity column is treated as an
     * ordinary column when the request supplies a value for it, so the supplied value is inserted.
     * The match ignores case; for example, a parameter "id" matches a column ID. When there is no
     * such parameter, or no generated identity column, the metadata comes back unchanged.
     */
    private JDBCTabularGeneratorMetadata filterGeneratedIdentityColumn(JDBCTabularGeneratorMetadata metadata,ImmutableMap<String,Object> parameters) {
        for (Column column : metadata.columns()) {
            if (!column.generatedIdentity())
                continue;
            for (String param : parameters.keySet()) {
                if (param.equalsIgnoreCase(column.name())) {            
                    Column myColumn = column.modify()
                                          .generatedIdentity(false)
                                          .build();
                    JDBCTabularGeneratorMetadata myMetadata = metadata.modify()
                                                              .replaceColumn(myColumn)
                                                              .build();
                    // The changed metadata goes through insertItem again so the insert statement
                    // reflects the column that is no longer generated.
                    return stmts.insertItem(myMetadata);
                }
            }
            // only the first generated identity column is considered
            break;
        }
        return metadata;
    }

	@Override
	public void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (metadata instanceof JDBCTabularGeneratorMetadata) {		
			JDBCTabularGeneratorMetadata objectMetadata = (JDBCTabularGeneratorMetadata)metadata;
			// The parameters and the call below are both derived from this insert form, not from
			// the metadata passed in.
			objectMetadata = stmts.insertItem(objectMetadata);
            ImmutableMap<String,Object> parameters = jdbc.parameters(objectMetadata, request);
            // This may return rebuilt metadata, but the parameters map read above is still the one
            // bound into the call.
            objectMetadata = filterGeneratedIdentityColumn(objectMetadata,parameters);           
			try (BindableCall call = jdbc.call(objectMetadata, request, parameters)) {
				BindableCallResults results = call.execute();
					
				//Get IN/OUT(OUT) parameter values
				CallResults outbound = jdbc.
									   outboundParameters(objectMetadata, results);
 
                // No commit happens here when the request carries a sessionless transaction id
                // attribute.
                if (request.getAttribute("x-ords-sessionless-transaction-id") == null) {					
                    conn.commit();
				}
				// The location is built from outbound parameter values, read after the commit
				// step.
				Iterable<?> keyValues = keyValues(objectMetadata, outbound.parameters());
				String location = ids.encode(keyValues);

				// The metadata used for the insert is exposed under INTERNAL_FORWARD_METADATA only
				// when the DeepSec context is enabled.
				if (DeepSecRequestContext.fromRequest(request).enabled()) { 
				    request.setAttribute(INTERNAL_FORWARD_METADATA, objectMetadata);
				}

				UriRequest uri = UriRequest.uriRequest(request);
				// The new row's location is resolved against the request URI and set as an
				// internal forward header.
				InternalHeaders.FORWARD.set(response, uri.resolveLocation(location));				
				response.setStatus(HttpServletResponse.SC_CREATED);								
			} catch (SQLIntegrityConstraintViolationException ex) {
			    throw IntegrityConstraintViolations.handle(ex);
			} catch (Throwable t) {
				throw AutoRestGeneratorErrors.getInstance().handle(t);
			}

		} else { 
			// Only tabular metadata is supported, and this throw sits outside the try, so no error
			// handler converts it.
			throw new IllegalArgumentException();
		}
	}

    /**
     * Collects key values in the iteration order of keyColumns from the outbound parameters map.
     * Without key columns, the single value stored under "rowid" is used. Otherwise each column is
     * looked up by its alias when that is non-empty, or else by its lower-cased name; for example,
     * a column EMPNO with no alias is read from "empno". A missing entry adds null.
     */
    private Iterable<?> keyValues(JDBCTabularGeneratorMetadata metadata, ImmutableMap<String,Object> values) {
        List<Object> keyValues = new ArrayList<>();
        Set<Column> columns = metadata.keyColumns(); 
        if (columns == null  || columns.size() == 0) {
        	keyValues.add(values.get("ROWID".toLowerCase()));
        } else {
	        for (Column column : columns)  {
	            
	            String aliasing = metadata.getAlias(column);
	            Object value=null;
	           if(aliasing!=null && aliasing.length()>0) {
	        	   value=values.get(aliasing);
	           }else {
	        	   value=values.get(column.name().toLowerCase());
	           }
	            keyValues.add(value);
	        }
        }
        return Iterables.iterable(keyValues.listIterator());
    }

    /**
     * Request attribute name that carries the insert metadata when DeepSec is enabled; it is
     * prefixed with this class's name.
     */
    public static final String INTERNAL_FORWARD_METADATA =
        ObjectItemCreateGenerator.class.getName() + ".internalForwardMetadata";
    
	private final Connection conn;
    private final ResourceIdentifiers ids;
    private final JDBCResources jdbc;
    private final ObjectStatements stmts;
}
