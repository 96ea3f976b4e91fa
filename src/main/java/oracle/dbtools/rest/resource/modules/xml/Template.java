package oracle.dbtools.rest.resource.modules.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.util.Objects;

/**
 * A {@code template} element of a resource module, bound by JAXB. Templates are equal when they
 * have the same URI template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class Template implements XMLResourceTemplate {
	@XmlAttribute(name = "uri-template")
	private String uriTemplate;

	/**
	 * JAXB needs a no-argument constructor; it creates the object this way and then sets the field
	 * from the attribute.
	 */
	Template() {
	}

	/**
	 * @param template a template of another implementation, copied
	 */
	Template(final XMLResourceTemplate template) {
		this.uriTemplate = template.uriTemplate();
	}

	@Override
	public String uriTemplate() {
		return uriTemplate;
	}

	@Override
	public boolean equals(final Object obj) {
		// Only another Template can be equal, not another implementation with the same URI
		// template; two templates both lacking the attribute are equal.
		return obj instanceof Template && Objects.equals(uriTemplate, ((Template) obj).uriTemplate);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uriTemplate);
	}
}
