package oracle.dbtools.standalone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Load a Jetty specific mime type registry supported by the supplied mime.types
 */
class MimeTypes {

  /**
   * Matches a whole line whose first character is '#'; an indented '#' line is not treated as a
   * comment and would be split into type and extensions.
   */
  private static final String COMMENT = "^#.*$";

  /**
   * Lookup MIME type from file extension.
   * 
   * @param file URI, URL, filename or extension
   * @return found MIME type or {@literal null}
   */
  static String get(String file) {
    String type = null;
    if (file != null) {
      type = MIME_TYPES.getMimeByExtension(file);
    }
    return type;
  }

  /**
   * @return the mutable Jetty {@link org.eclipse.jetty.http.MimeTypes} registry
   */
  static org.eclipse.jetty.http.MimeTypes.Mutable jettyMimeTypes() {
    return MIME_TYPES;
  }

  /**
   * Declared after the get methods but before the static block, so it is assigned before the block
   * fills it in.
   */
  private static final org.eclipse.jetty.http.MimeTypes.Mutable MIME_TYPES = new org.eclipse.jetty.http.MimeTypes.Mutable();

  static {
    // A missing resource leaves the registry empty, and get then returns whatever an empty Jetty
    // registry yields.
    try (InputStream in = MimeTypes.class.getResourceAsStream("mime.types")) {
      if (in != null) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
          for (String line = reader.readLine(); null != line; line = reader.readLine()) {
            if (!line.matches(COMMENT)) {
              // The first token is the MIME type and each further token is an extension; a line
              // with only a type registers nothing.
              final String[] segments = line.split("\\s+");
              if (segments.length > 1) {
                String type = segments[0];
                // Register each extension
                for (int i = 1; i < segments.length; i++) {
                  // Extensions are stored lower-cased, so "HTML" and "html" in the file map to the
                  // same entry, and a later line for the same extension replaces the earlier one.
                  String extension = segments[i].trim().toLowerCase();
                  if (!extension.isEmpty()) {
                    // Register the MIME type associated with the extension
                    MIME_TYPES.addMimeMapping(extension, type);
                  }
                }
              }
            }
          }
        }
      }
    } catch (IOException shouldnotHappen) {
    }
  }
}
