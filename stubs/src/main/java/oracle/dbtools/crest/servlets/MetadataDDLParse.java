/*
 * Stand-in for a servlet of the data modeler's web library (the diagrams and metadata pages of the
 * SQL web workspace): listed by SqlDeveloperWebModule, which loads it; no other type uses it.
 */
package oracle.dbtools.crest.servlets;

import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class MetadataDDLParse {
}
