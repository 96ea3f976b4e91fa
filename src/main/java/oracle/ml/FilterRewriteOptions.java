/*
 * Holds options that steer filter rewriting: the id rewrite flag, whether the collection is a
 * duality view or native, the four database version parts, a compatibility value and a request log
 * writer. Instances are built through Builder, whose values are copied into the options by the
 * package-private constructor. Apart from isGeoLogged, the fields have no setters after
 * construction.
 */
package oracle.ml;

public final class FilterRewriteOptions {

  private boolean idRewrite;
  private boolean isDualityView;
  private boolean isNative;
  private int dbMajorVersion;
  private int dbMinorVersion;
  private int dbQuarterlyReleaseVersion;
  private int dbUpdateVersion;
  private int compatible;
  private MongoAccessLog.RequestLog writer;
  /**
   * The only field the builder does not set; it starts false and changes only through
   * setIsGeoLogged.
   */
  private boolean isGeoLogged;

  /**
   * Unset options keep the defaults false, 0 or null; each setter returns the builder so calls can
   * be chained.
   */
  public static class Builder {
    private boolean idRewrite = false;
    private boolean isDualityView = false;
    private boolean isNative = false;
    private int dbMajorVersion = 0;
    private int dbMinorVersion = 0;
    private int dbQuarterlyReleaseVersion = 0;
    private int dbUpdateVersion = 0;
    private int compatible = 0;
    private MongoAccessLog.RequestLog writer = null;

    public Builder idRewrite(boolean idRewrite) {
      this.idRewrite = idRewrite;
      return this;
    }

    public Builder isDualityView(boolean isDualityView) {
      this.isDualityView = isDualityView;
      return this;
    }

    public Builder isNative(boolean isNative) {
      this.isNative = isNative;
      return this;
    }

    public Builder dbMajorVersion(int dbMajorVersion) {
      this.dbMajorVersion = dbMajorVersion;
      return this;
    }

    public Builder dbMinorVersion(int dbMinorVersion) {
      this.dbMinorVersion = dbMinorVersion;
      return this;
    }

    public Builder dbQuarterlyReleaseVersion(int dbQuarterlyReleaseVersion) {
      this.dbQuarterlyReleaseVersion = dbQuarterlyReleaseVersion;
      return this;
    }

    public Builder dbUpdateVersion(int dbUpdateVersion) {
      this.dbUpdateVersion = dbUpdateVersion;
      return this;
    }

    public Builder compatible(int compatible) {
      this.compatible = compatible;
      return this;
    }

    public Builder writer(MongoAccessLog.RequestLog writer) {
      this.writer = writer;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so one builder can
     * produce several option objects.
     */
    public FilterRewriteOptions build() {
      return new FilterRewriteOptions(this);
    }
  }

  /**
   * Package-private, so code outside this package must go through Builder.
   */
  FilterRewriteOptions(Builder builder) {
    this.idRewrite = builder.idRewrite;
    this.isDualityView = builder.isDualityView;
    this.isNative = builder.isNative;
    this.dbMajorVersion = builder.dbMajorVersion;
    this.dbMinorVersion = builder.dbMinorVersion;
    this.dbQuarterlyReleaseVersion = builder.dbQuarterlyReleaseVersion;
    this.dbUpdateVersion = builder.dbUpdateVersion;
    this.compatible = builder.compatible;
    this.writer = builder.writer;
  }

  public boolean isIdRewrite() {
    return idRewrite;
  }

  public boolean isDualityView() {
    return isDualityView;
  }

  public boolean isNative() {
    return isNative;
  }

  public int getDbMajorVersion() {
    return dbMajorVersion;
  }

  public int getDbMinorVersion() {
    return dbMinorVersion;
  }

  public int getDbQuarterlyReleaseVersion() {
    return dbQuarterlyReleaseVersion;
  }

  public int getDbUpdateVersion() {
    return dbUpdateVersion;
  }

  public int getCompatible() {
    return compatible;
  }

  public MongoAccessLog.RequestLog getWriter() {
    return writer;
  }

  public boolean isGeoLogged() {
    return isGeoLogged;
  }

  /**
   * This is the one value that can change after build.
   */
  public void setIsGeoLogged(boolean isGeoLogged) {
    this.isGeoLogged = isGeoLogged;
  }
}
