package oracle.dbtools.rest.resource.modules.xml;

import java.util.List;

import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * Read-only view of a REST resource module as declared in XML.
 */
public interface XMLResourceModule {

	/**
	 * @return the text of an optional {@code described-by} attribute for the
	 *         module element, if there is one, otherwise {@code null}
	 */
	String describedBy();

	/**
	 * @return list of the names of levels that have a higher precedence than
	 *         this module, as parsed from the value of an optional
	 *         {@code disabled-by} attribute on the module element, which is
	 *         possibly an empty array, but not {@code null}
	 */
	List<String> disabledBy();

	/**
	 * @return list of the names of levels having a higher precedence than this
	 *         module, as parsed from the value of an optional {@code enabled-by}
	 *         attribute on the module element, possibly an empty array, but not
	 *         {@code null}
	 */
	List<String> enabledBy();

	/**
	 * @return "ALL" or "ANY", according as whether the module depends on ALL of
	 *         those levels obtained from the {@code enabled-by} property, or ANY
	 *         one of them, or {@code null} if the user did not specify the
	 *         {@code enabled-by-condition} attribute (and if the module does not
	 *         have any "enabled-by" levels)
	 */
	String enabledByCondition();

	/**
	 * @return the text of an optional {@code introduced-since} attribute for the
	 *         module element, if there is one, otherwise {@code null}
	 */
	String introducedSince();

	/**
	 * @return the value of the {@code name} attribute of this module element,
	 *         which is {@code null} if not defined
	 */
	String name();

	/**
	 * @return list of the HTTP URL origins that a REST client is allowed to use
	 *         to send requests to this module, as parsed from the value of an
	 *         optional {@code origins-allowed} attribute on the module element,
	 *         possibly empty, but not {@code null}
	 */
	List<String> originsAllowed();

	/**
	 * @return the value of the {@code cors} attribute of this module,
	 *         or {@code null} if the attribute was not specified
	 */
	CrossOriginSharingPolicy cors();

	/**
	 * @return value of the {@code same-origin-required} attribute of this
	 *         module, or {@code false} if the attribute was not specified.
	 */
	boolean sameOriginRequired();

	/**
	 * @return dynamic allowed origins source attribute, or {@code null} if the attribute was not specified.
	 */
	String dynamicAllowedOriginsSource();
	
	/**
	 * @return default page size for all templates in this module, or
	 *         {@code -1} if the attribute was not set
	 */
	int pageSize();

	/**
	 * @return default parsing schema for all templates in this module, or
	 *         {@code null} if not defined
	 */
	String parsingSchema();

	/**
	 * @return pre hook for module, or {@code null} if not specified.
	 */
	String preHook();

	/**
	 * @return boolean indicating whether this module has the value {@code true} for the
	 *         {@code published} attribute
	 */
	boolean published();

	/**
	 * @return the text of an optional {@code removed-since} attribute for the
	 *         module element, if there is one, otherwise {@code null}
	 */
	String removedSince();

	/**
	 * @return the value of the {@code resource-bundle} attribute of this
	 *         module element, which is {@code null} if not defined
	 */
	String resourceBundle();

	/**
	 * @return the templates defined in this module, possibly empty, but
	 *         not {@code null}
	 */
	Iterable<? extends XMLResourceTemplate> templates();

	/**
	 * @return default URI prefix for all templates in this module, or
	 *         {@code null} if not defined
	 */
	String uriPrefix();

	/**
	 * Fluent builder for modules. Setters return the builder for chaining, and list-valued setters
	 * append to earlier values.
	 */
	public interface Builder {

		Builder add(Iterable<? extends XMLResourceTemplate> templates);

		Builder add(XMLResourceTemplate template);

		XMLResourceModule build();

		Builder describedBy(String describedBy);

		/**
		 * Each call adds levels to any given before rather than replacing them.
		 */
		Builder disabledBy(String... disabledBy);

		/**
		 * Takes a plain array rather than varargs; callers must pass an explicit array.
		 */
		Builder enabledBy(String[] enabledBy);

		Builder enabledByCondition(String enabledByCondition);

		Builder introducedSince(String introducedSince);

		Builder name(String name);

		/**
		 * Adds origins to those already given; the built module stores them comma-joined.
		 */
		Builder originsAllowed(String... origins);

		Builder cors(CrossOriginSharingPolicy cors);

		Builder sameOriginRequired(boolean sameOriginRequired);

		/**
		 * Values set here are stored as given; no range check is applied.
		 */
		Builder pageSize(int pageSize);

		Builder parsingSchema(String parsingSchema);

		Builder preHook(String preHook);

		Builder published(boolean published);

		Builder removedSince(String removedSince);

		Builder uriPrefix(String uriPrefix);

		Builder resourceBundle(String resourceBundle);
	}

}
