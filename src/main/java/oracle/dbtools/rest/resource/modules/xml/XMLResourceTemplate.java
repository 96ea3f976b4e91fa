package oracle.dbtools.rest.resource.modules.xml;

/**
 * Read-only view of a template of a REST resource module as declared in XML.
 */
public interface XMLResourceTemplate {
	/**
	 * @return the value of the {@code uri-template} attribute of the template element
	 */
	String uriTemplate();
}
