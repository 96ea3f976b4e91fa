/*
 * Maps a module element of the resource-template XML namespace onto fields, so JAXB can read and
 * write it directly, and exposes those fields through XMLResourceModule. The enabled-by,
 * disabled-by and origins-allowed lists are each held as one joined string, which the getters
 * split back into lists. The nested Builder gathers settings, appending to lists rather than
 * replacing them, and build() passes everything to the long constructor, which does the joining.
 * The dynamic allowed-origins source has no constructor or builder path, so it is set only when a
 * module is unmarshalled.
 */
package oracle.dbtools.rest.resource.modules.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

/**
 * With field access, JAXB reads and writes the annotated private fields directly, so no setters
 * are needed. It still needs the no-argument constructor to create instances during unmarshalling.
 */
@XmlRootElement(name = "module", namespace = Module._NS)
@XmlAccessorType(XmlAccessType.FIELD)
class Module implements XMLResourceModule {

	@XmlAttribute(name = "described-by")
	private String describedBy;

	@XmlAttribute(name = "disabled-by")
	private String disabledBy;

	@XmlAttribute(name = "enabled-by")
	private String enabledBy;

	@XmlAttribute(name = "enabled-by-condition")
	private String enabledByCondition;

	@XmlAttribute(name = "introduced-since")
	private String introducedSince;

	@XmlAttribute
	private String name;

	@XmlAttribute(name = "origins-allowed")
	private String originsAllowed;

	@XmlAttribute(name = "cors")
	private CrossOriginSharingPolicy cors;

	/**
	 * A wrapper type, so an absent attribute stays null rather than false. Because of that, JAXB
	 * omits the attribute when marshalling unless a value was set.
	 */
	@XmlAttribute(name = "same-origin-required")
	private Boolean sameOriginRequired;
	
	@XmlAttribute(name = "dynamic.services.allowed_origins" )
	private String dynamicAllowedOriginsSource;

	/**
	 * Each list argument is joined into one attribute string. If the joined text is null or empty,
	 * the field is stored as null, so marshalling writes no empty attribute. The templates list is
	 * kept as the same object that was passed in, not copied.
	 */
	public Module(String name, String uriPrefix, String parsingSchema, String preHook, boolean published,
			int pageSize, final Iterable<String> originsAllowed, final CrossOriginSharingPolicy cors,
			final boolean sameOriginRequired, final List<Template> templates, String introducedSince,
			String removedSince, Iterable<String> disabledBy, String describedBy, Iterable<String> enabledBy,
			String enabledByCondition, String resourceBundle) {
		// The delegated constructor runs the field initialisers, which set pageSize to -1. The
		// assignment below then overwrites that with whatever the caller passes.
		this();
		this.name = name;
		this.uriPrefix = uriPrefix;
		String text = Iterables.join(originsAllowed, ",");

		if (NullOrEmpty.nullOrEmpty(text)) {
			this.originsAllowed = null;
		} else {
			this.originsAllowed = text;
		}

		this.parsingSchema = parsingSchema;
		this.preHook = preHook;
		this.published = published;
		this.pageSize = pageSize;
		this.cors = cors;
		// Autoboxing makes this non-null, so a built module always writes same-origin-required
		// when marshalled, even when the value is false.
		this.sameOriginRequired = sameOriginRequired;
		this.templates = templates;
		this.introducedSince = introducedSince;
		this.removedSince = removedSince;
		text = Iterables.join(disabledBy, ",");
		if (NullOrEmpty.nullOrEmpty(text)) {
			this.disabledBy = null;
		} else {
			this.disabledBy = text;
		}

		this.describedBy = describedBy;
		text = Iterables.join(enabledBy, ",");
		if (NullOrEmpty.nullOrEmpty(text)) {
			this.enabledBy = null;
		} else {
			this.enabledBy = text;
		}

		this.enabledByCondition = enabledByCondition;
		this.resourceBundle = resourceBundle;

	}

	Module() {
	}

	@Override
	public String describedBy() {
		return describedBy;
	}

	/**
	 * An absent or empty attribute yields an empty list, never null. Either branch returns a
	 * fixed-size list from Arrays.asList, so callers cannot add or remove entries.
	 */
	@Override
	public List<String> disabledBy() {
		if (NullOrEmpty.nullOrEmpty(disabledBy)) {
			return Arrays.asList(new String[] {});
		} else {
			return Arrays.asList(Text.commaDelimited(disabledBy));
		}
	}

	@Override
	public List<String> enabledBy() {
		if (NullOrEmpty.nullOrEmpty(enabledBy)) {
			return Arrays.asList(new String[] {});
		} else {
			return Arrays.asList(Text.commaDelimited(enabledBy));
		}
	}

	/**
	 * If enabled-by levels exist but no condition was given, the condition defaults to "ALL" and
	 * is stored in the field, so later marshalling writes it too. For example, enabled-by="a,b"
	 * with no condition returns "ALL". With no levels and no condition the result is null.
	 */
	@Override
	public String enabledByCondition() {
		if ((NullOrEmpty.nullOrEmpty(enabledByCondition)) && (!enabledBy().isEmpty())) {
			enabledByCondition = "ALL";
		}
		return enabledByCondition;
	}

	@Override
	public String introducedSince() {
		return introducedSince;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public List<String> originsAllowed() {
		if (NullOrEmpty.nullOrEmpty(originsAllowed)) {
			return Arrays.asList(new String[] {});
		} else {
			return Arrays.asList(Text.commaDelimited(originsAllowed));
		}
	}

	@Override
	public CrossOriginSharingPolicy cors() {
		return cors;
	}

	@Override
	public boolean sameOriginRequired() {
		// Maps an absent (null) attribute to false.
		return Boolean.TRUE.equals(sameOriginRequired);
	}

	@Override
	public String dynamicAllowedOriginsSource() {
		return dynamicAllowedOriginsSource;
	}
	

	@Override
	public int pageSize() {
		return pageSize;
	}

	@Override
	public String parsingSchema() {
		return parsingSchema;
	}

	@Override
	public String preHook() {
		return preHook;
	}

	@Override
	public boolean published() {
		return published;
	}

	@Override
	public String removedSince() {
		return removedSince;
	}

	@Override
	public String resourceBundle() {
		return resourceBundle;
	}

	@Override
	public Iterable<? extends XMLResourceTemplate> templates() {
		// The templates field is null when no template child elements were unmarshalled, so an
		// empty list is returned instead.
		return templates == null ? Collections.emptyList() : templates;
	}

	@Override
	public String uriPrefix() {
		return uriPrefix;
	}

	/**
	 * A null-safe equality check: two nulls are equal, and a null never equals a non-null value.
	 * Builder.equals uses it with boxed primitives as well as objects.
	 */
	private static boolean _equals(Object obj1, Object obj2) {
		if (null == obj1) {
			return null == obj2;
		}
		return obj1.equals(obj2);
	}

	/**
	 * Hashes the values in argument order, so callers must pass fields in the same order each time
	 * to keep hashes stable.
	 */
	private static int _hashCode(Object... values) {
		return Arrays.hashCode(values);
	}

	/**
	 * Stays -1 only for unmarshalled modules that have no page-size attribute. The long
	 * constructor overwrites it.
	 */
	@XmlAttribute(name = "page-size")
	private int pageSize = -1;
	@XmlAttribute(name = "parsing-schema")
	private String parsingSchema;
	@XmlAttribute(name = "pre-hook")
	private String preHook;
	/**
	 * A primitive, so a missing published attribute reads as false.
	 */
	@XmlAttribute
	private boolean published;
	@XmlAttribute(name = "removed-since")
	private String removedSince;
	@XmlAttribute(name = "resource-bundle")
	private String resourceBundle;
	/**
	 * Each template child element in the same namespace becomes one Template entry.
	 */
	@XmlElement(name = "template", namespace = _NS)
	private List<Template> templates;
	@XmlAttribute(name = "uri-prefix")
	private String uriPrefix;
	static final String _NS = "http://xmlns.oracle.com/apex/resource-template";

	/**
	 * Scalar setters replace the stored value, while the list setters and the copy constructor
	 * append to the existing lists. Each setter returns this so calls can be chained before
	 * build().
	 */
	static class Builder implements XMLResourceModule.Builder {

		/**
		 * Copies templates, parsing schema, URI prefix, published, page size, name, same-origin,
		 * version bounds, origins, cors, pre-hook, enabled/disabled levels, condition,
		 * described-by and bundle.
		 */
		Builder(XMLResourceModule existing) {
			// Must come first: the no-argument constructor creates the final templates list, which
			// add() needs below.
			this();
			for (XMLResourceTemplate template : existing.templates()) {
				add(template);
			}
			this.parsingSchema = existing.parsingSchema();
			this.uriPrefix = existing.uriPrefix();
			this.published = existing.published();
			this.pageSize = existing.pageSize();
			this.name = existing.name();
			this.sameOriginRequired = existing.sameOriginRequired();
			this.introducedSince = existing.introducedSince();
			this.removedSince = existing.removedSince();
			this.preHook = existing.preHook();
			this.cors = existing.cors();
			Iterables.add(this.originsAllowed, existing.originsAllowed());
			Iterables.add(this.disabledBy, existing.disabledBy());
			Iterables.add(this.enabledBy, existing.enabledBy());
			// On a Module source this getter may store "ALL" in that module and copy "ALL" here,
			// when enabled-by levels exist but no condition was set.
			this.enabledByCondition = existing.enabledByCondition();
			this.describedBy = existing.describedBy();
			this.resourceBundle = existing.resourceBundle();
		}

		Builder() {
			this.templates = new ArrayList<Template>();
		}

		@Override
		public Builder add(final Iterable<? extends XMLResourceTemplate> templates) {
			for (XMLResourceTemplate template : templates) {
				add(template);
			}
			return this;
		}

		@Override
		public Builder add(final XMLResourceTemplate template) {
			// Template instances are added as the same object. Any other implementation is
			// converted through Template's constructor, so the list bound to XML holds only
			// Template objects.
			if (template instanceof Template) {
				this.templates.add((Template) template);
			} else {
				this.templates.add(new Template(template));
			}
			return this;
		}

		@Override
		public XMLResourceModule build() {
			// The lists are joined to text inside the constructor, so later appends to the
			// builder's string lists do not change the built module. The templates list, however,
			// is handed over as the same object.
			return new Module(this.name, this.uriPrefix, this.parsingSchema, this.preHook, this.published, this.pageSize,
					this.originsAllowed, this.cors, this.sameOriginRequired, this.templates, this.introducedSince,
					this.removedSince, this.disabledBy, this.describedBy, this.enabledBy, this.enabledByCondition,
					this.resourceBundle);
		}

		/**
		 * Compares only templates, parsing schema, URI prefix, published, page size and name. It
		 * accepts any XMLResourceModule, including a built Module, and ignores every other
		 * setting.
		 */
		@Override
		public boolean equals(Object obj) {

			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof XMLResourceModule)) {
				return false;
			}
			XMLResourceModule other = (XMLResourceModule) obj;
			// This list equals the other side only when templates() returns a List holding equal
			// elements in the same order.
			if (!Module._equals(this.templates, other.templates())) {
				return false;
			}
			if (!Module._equals(this.parsingSchema, other.parsingSchema())) {
				return false;
			}
			if (!Module._equals(this.uriPrefix, other.uriPrefix())) {
				return false;
			}
			if (!Module._equals(this.published, other.published())) {
				return false;
			}
			if (!Module._equals(this.pageSize, other.pageSize())) {
				return false;
			}
			if (!Module._equals(this.name, other.name())) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Hashes the same six fields that equals() compares, in a fixed order, so equal
			// builders produce equal hashes. The published and page-size values are boxed for the
			// varargs call.
			int result = Module._hashCode(templates, parsingSchema, uriPrefix, published, pageSize, name);
			return result;
		}

		@Override
		public Builder describedBy(final String describedBy) {
			this.describedBy = describedBy;
			return this;
		}

		@Override
		public Builder disabledBy(final String... disabledBy) {
			// Values accumulate across calls. For example, disabledBy("a") followed by
			// disabledBy("b", "c") holds [a, b, c].
			Iterables.add(this.disabledBy, Iterables.iterable(disabledBy));
			return this;
		}

		@Override
		public Builder enabledBy(final String[] enabledBy) {
			// Appends in the same way as disabledBy, so repeated calls add levels rather than
			// replacing them.
			Iterables.add(this.enabledBy, Iterables.iterable(enabledBy));
			return this;
		}

		@Override
		public Builder enabledByCondition(final String enabledByCondition) {
			this.enabledByCondition = enabledByCondition;
			return this;
		}

		@Override
		public XMLResourceModule.Builder introducedSince(String introducedSince) {
			this.introducedSince = introducedSince;
			return this;
		}

		@Override
		public Builder name(final String name) {
			this.name = name;
			return this;
		}

		@Override
		public Builder originsAllowed(final String... origins) {
			// Appends origins; build() later joins them into the single origins-allowed attribute
			// text.
			Iterables.add(this.originsAllowed, Iterables.iterable(origins));
			return this;
		}

		@Override
		public Builder cors(final CrossOriginSharingPolicy cors) {
			this.cors = cors;
			return this;
		}

		@Override
		public Builder sameOriginRequired(final boolean sameOriginRequired) {
			this.sameOriginRequired = sameOriginRequired;
			return this;
		}

		@Override
		public Builder pageSize(final int pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		@Override
		public Builder parsingSchema(final String parsingSchema) {
			this.parsingSchema = parsingSchema;
			return this;
		}

		@Override
		public Builder preHook(final String preHook) {
			this.preHook = preHook;
			return this;
		}

		@Override
		public Builder published(final boolean published) {
			this.published = published;
			return this;
		}

		@Override
		public XMLResourceModule.Builder removedSince(String removedSince) {
			this.removedSince = removedSince;
			return this;
		}

		@Override
		public Builder resourceBundle(final String resourceBundle) {
			this.resourceBundle = resourceBundle;
			return this;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			// Prints only some fields, each appended straight after the last, for example
			// "templates=[]parsingSchema=null".
			builder.append("XMLResourceModuleImpl [");
			builder.append("templates=");
			builder.append(this.templates);
			builder.append("parsingSchema=");
			builder.append(this.parsingSchema);
			builder.append("uriPrefix=");
			builder.append(this.uriPrefix);
			builder.append("published=");
			builder.append(this.published);
			builder.append("pageSize=");
			builder.append(this.pageSize);
			builder.append("name=");
			builder.append(this.name);
			builder.append("introducedSince=");
			builder.append(this.introducedSince);
			builder.append("removedSince=");
			builder.append(this.removedSince);
			builder.append("]");
			return builder.toString();
		}

		@Override
		public Builder uriPrefix(final String uriPrefix) {
			this.uriPrefix = uriPrefix;
			return this;
		}

		/**
		 * A final list that is never replaced, only appended to by the varargs setters and the
		 * copy constructor.
		 */
		private final List<String> disabledBy = new ArrayList<String>();
		private final List<String> enabledBy = new ArrayList<String>();
		private String enabledByCondition;
		private String introducedSince;
		private String name;
		private final List<String> originsAllowed = new ArrayList<String>();
		private CrossOriginSharingPolicy cors;
		private boolean sameOriginRequired;
		/**
		 * Has no initialiser, so it is 0 unless set or copied. build() passes it on unchanged, so
		 * the -1 default does not apply.
		 */
		private int pageSize;
		private String parsingSchema;
		private String preHook;
		private boolean published;
		private String removedSince;
		private String resourceBundle;
		/**
		 * Created once in the no-argument constructor and shared with each module that build()
		 * returns.
		 */
		private final List<Template> templates;
		private String uriPrefix;
		private String describedBy;
	}

}
