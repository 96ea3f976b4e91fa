package oracle.dbtools.rest.resource.modules;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Loads resource modules shipped on the classpath (XML in the resource-template namespace), so a
 * servlet can hand requests that its own code does not answer to the templates of those modules.
 */
@Provides
public class ResourceModuleDelegates {
  static final String NS = "http://xmlns.oracle.com/apex/resource-template";

  private final Connection conn;

  @Inject
  ResourceModuleDelegates(final Connection conn) {
    this.conn = conn;
  }

  /**
   * @param xmlResources classpath names of module documents
   * @return a delegate serving the templates of all those modules, run on this request's connection
   * @throws IOException when a resource is missing or is not a resource module
   */
  public ResourceModuleDelegate using(final String... xmlResources) throws IOException {
    final List<ResourceModuleDelegate.Handler> handlers = new ArrayList<>();
    for (final String name : xmlResources) {
      try (InputStream in = ResourceModuleDelegates.class.getClassLoader().getResourceAsStream(name)) {
        if (in == null) {
          throw new IOException("Resource module not found: " + name);
        }
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI and getLocalName return null, and every
        // document would be rejected below.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // A document with a DOCTYPE fails to parse and is reported as an invalid resource module.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        final Element module = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!NS.equals(module.getNamespaceURI()) || !"module".equals(module.getLocalName())) {
          throw new IOException("Not a resource module: " + name);
        }
        // getAttribute returns "" when the attribute is absent; the prefix is joined to each
        // uri-template with no slash added.
        final String prefix = module.getAttribute("uri-prefix");
        for (final Element template : children(module, "template")) {
          for (final Element handler : children(template, "handler")) {
            final List<Element> source = children(handler, "source");
            // A handler with no source element gets an empty source; only the first source element
            // is used.
            handlers.add(new ResourceModuleDelegate.Handler(prefix + template.getAttribute("uri-template"),
                handler.getAttribute("method"), source.isEmpty() ? "" : source.get(0).getTextContent()));
          }
        }
      } catch (final IOException e) {
        // The IOExceptions raised above pass through unwrapped; parser and configuration errors
        // are wrapped with the resource name.
        throw e;
      } catch (final Exception e) {
        throw new IOException("Invalid resource module: " + name, e);
      }
    }
    return new ResourceModuleDelegate(conn, handlers);
  }

  /**
   * Only direct children in the module namespace are returned, in document order.
   */
  private static List<Element> children(final Element parent, final String localName) {
    final List<Element> found = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && NS.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
        found.add((Element) node);
      }
    }
    return found;
  }
}
