package oracle.dbtools.rest.metadata.catalog;

public class CatalogHyperlinks {

  /**
   * Used when the base path is "/", giving "^/open-api-catalog/openapi.json".
   */
  public static final String OPEN_API_JSON_SUFFIX = "/openapi.json";
  private static final String ITEM_METADATA_SUFFIX = "item";
  
  public String metadataCatalog() {
    return "^/metadata-catalog/";
  }

  public String metadataCatalog(String resourcePath) {
    return metadataCatalog(resourcePath, false);
  }


  /**
   * Returns the service (object endpoint path) if the path points to an object metadata item (object with "item" suffix)
   * @param path input
   * @return the service associated with the object if path points to the object item metadata
   */
  public String isItemMetadata(String path) {
    // Only the "item" text is removed, and the trailing slash is kept. For example, "/hr/emp/item"
    // gives "/hr/emp/", and "/hr/emp" gives null.
    return path.endsWith("/" + ITEM_METADATA_SUFFIX) ? path.substring(0, path.length() - ITEM_METADATA_SUFFIX.length()) : null;
  }

  /**
   * Returns the metadata catalog pattern of a resource, with the item suffix if requested
   * @return metadata catalog pattern
   */
  public String metadataCatalog(String resourcePath, boolean isItem) {
    // No separator is added, so resourcePath is expected to start with "/" and, for items, to end
    // with "/". For example, "/hr/emp/" with isItem gives "^/metadata-catalog/hr/emp/item".
    return "^/metadata-catalog" + resourcePath + (isItem ? "item" : "");
  }

  /**
   * Returns the open api catalog pattern
   * @param basePath
   * @return open api catalog pattern
   */
  public String openApiCatalog(String basePath) {
    if ("/".equals(basePath)) {
      return "^/open-api-catalog" + OPEN_API_JSON_SUFFIX;
    } else { 
      return "^/open-api-catalog" + basePath;
    }
  }

  /**
   * Target of "describes" link
   * @param resourcePath
   * @return describes pattern
   */
  public String describes(String resourcePath) {
    // The leading "^" matches the other link patterns, which are passed to resolveLocation.
    return "^" + resourcePath;
  }
}
