/*
 * Declares the web UI's dependency-injection module, named by its package name. dependencies()
 * names the REST-enabled SQL and JDBC pool modules as prerequisites. types() lists the 39 classes
 * the module contributes: 21 catalog-style metadata and diagram servlets, this package's own
 * servlets and providers, scheduling and MLE object types, and two utility classes.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Named;

import oracle.dbtools.crest.servlets.DiagramById;
import oracle.dbtools.crest.servlets.DiagramByIdAndOperation;
import oracle.dbtools.crest.servlets.Diagrams;
import oracle.dbtools.crest.servlets.MetadataDDLGen;
import oracle.dbtools.crest.servlets.MetadataDDLParse;
import oracle.dbtools.crest.servlets.MetadataDirectories;
import oracle.dbtools.crest.servlets.MetadataRoot;
import oracle.dbtools.crest.servlets.MetadataSchemas;
import oracle.dbtools.crest.servlets.MetadataSchemasSchema;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollection;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollectionItem;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaCollectionItemDependencies;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaDDL;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaDiagram;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaMD_DDL;
import oracle.dbtools.crest.servlets.MetadataSchemasSchemaReport;
import oracle.dbtools.crest.servlets.MetadataTablespaces;
import oracle.dbtools.crest.servlets.Metadata_cpDDL;
import oracle.dbtools.crest.servlets.Metadata_cpDetails;
import oracle.dbtools.crest.servlets.Metadata_cpJsonDataguide;
import oracle.dbtools.crest.servlets.Metadata_cpReport;
import oracle.dbtools.jdbc.pools.JDBCPoolsModule;
import oracle.dbtools.mle_js.MLEJSObject;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.restsql.RESTEnabledSQLModule;
import oracle.dbtools.scheduling.SchedulingDDLGen;
import oracle.dbtools.scheduling.SchedulingObject;
import oracle.dbtools.sdw.resources.SDWStaticResources;
import oracle.dbtools.sdw.util.JSONRequestParametersProvider;
import oracle.dbtools.sdw.util.SDWSettings;

/**
 * Exposes the module under NAME, so other code can refer to it by the package name string.
 */
@Provides
@Named(SqlDeveloperWebModule.NAME)
public class SqlDeveloperWebModule implements DependencyInjectionModule {

	/** The module name, the package name */
	public static final String NAME = "oracle.dbtools.sdw";

	@Override
	public ModuleDependencies dependencies() {
		// Both modules are declared as requirements of this one, so their types are available to
		// the classes listed in types().
		return DependencyInjectionModule.requires( RESTEnabledSQLModule.class, JDBCPoolsModule.class );
	}

	@Override
	public TypeReflections types() {
		// SDWStaticResources appears here alongside SDWResources and SDWSharedQueries, which both
		// take it as a constructor argument. Blank lines in the list only group entries visually;
		// each entry counts the same.
		return DependencyInjectionModule.types(
				DiagramById.class,
				DiagramByIdAndOperation.class,
				Diagrams.class,
				MetadataDDLGen.class,
				MetadataDDLParse.class,
				MetadataDirectories.class,
				MetadataRoot.class,
				MetadataSchemas.class,
				MetadataSchemasSchema.class,
				MetadataSchemasSchemaCollection.class,
				MetadataSchemasSchemaCollectionItem.class,
				MetadataSchemasSchemaCollectionItemDependencies.class,
				MetadataSchemasSchemaDDL.class,
				MetadataSchemasSchemaDiagram.class,
				MetadataSchemasSchemaMD_DDL.class,
				MetadataSchemasSchemaReport.class,
				
				MetadataTablespaces.class,
				Metadata_cpDDL.class,
				Metadata_cpDetails.class,
				Metadata_cpJsonDataguide.class,
				Metadata_cpReport.class,
				
				SDWAutotrace.class,				
				SDWFormatter.class,
				SDWInsight.class,
				SDWJoiner.class,
				SDWPrivilegesProvider.class,
				SDWVisualizationResources.class,				
				SDWSchemaRequest.class,				
				SDWSharedQueries.class,
				SDWResources.class,
				SDWStaticResources.class,
				SDWWhoamI.class,
				StatementsServlet.class,
                SDWPlanTable.class,
                SchedulingObject.class,

                SchedulingDDLGen.class,
                
                MLEJSObject.class,
                
				JSONRequestParametersProvider.class,				
				SDWSettings.class
			);
	}

}
