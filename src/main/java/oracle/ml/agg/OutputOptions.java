package oracle.ml.agg;

/**
 * Where a pipeline writes its result: a $out stage (written first into a temporary collection,
 * which then replaces the output collection) or a $merge stage.
 */
public class OutputOptions {

  /**
   * Holds either a MongoStageOut or a MongoStageMerge. The constructor used decides whether
   * temporaryOutputCollection or merge is set.
   */
  private final PipelineStage outputStage;

  private final String outputCollection;

  private final String temporaryOutputCollection;

  private final MongoStageMerge merge;

  /**
   * For $out. merge stays null, so every merge getter returns null.
   */
  public OutputOptions(MongoStageOut stage, String temporaryOutputCollection) {
    this.outputStage = stage;
    this.outputCollection = stage.getCollection();
    this.temporaryOutputCollection = temporaryOutputCollection;
    this.merge = null;
  }

  /**
   * For $merge. temporaryOutputCollection stays null, and the merge getters read from this stage.
   */
  public OutputOptions(MongoStageMerge stage) {
    this.outputStage = stage;
    this.outputCollection = stage.getCollection();
    this.temporaryOutputCollection = null;
    this.merge = stage;
  }

  public PipelineStage getOutputStage() {
    return outputStage;
  }

  public String getOutputCollection() {
    return outputCollection;
  }

  public String getTemporaryOutputCollection() {
    return temporaryOutputCollection;
  }

  /**
   * The collection that $merge writes into, or null for $out.
   */
  public String getMergeCollection() {
    return merge == null ? null : merge.getCollection();
  }

  public MongoStageMerge.WhenMatchType getWhenMatchedMergeOption() {
    return merge == null ? null : merge.getWhenMatched();
  }

  public MongoStageMerge.WhenNotMatchType getWhenNotMatchedMergeOption() {
    return merge == null ? null : merge.getWhenNotMatched();
  }
}
