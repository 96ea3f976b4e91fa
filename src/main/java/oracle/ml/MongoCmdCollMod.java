/*
 * Implements collMod. executeCmd first scans the command keys: validator.$jsonSchema and
 * oraVersion feed a schema change, "preview" enables preview mode, and at most one other key is
 * kept as the modification. The three change-stream modifications run only in preview mode, which
 * the context setting or the preview key turns on. They enable or remove the change stream on the
 * collection and reply ok. Otherwise only a validator change is accepted and passed to the
 * handler. Unknown modifications, or a command with no validator, are rejected as not implemented.
 */
package oracle.ml;

import java.sql.Connection;
import java.util.List;

import oracle.soda.rdbms.impl.CollectionDescriptor;

import org.bson.BsonDocument;

public class MongoCmdCollMod extends MongoCmd {

  protected MongoCmdCollMod() {
    super(CmdType.COLLMOD);
  }
  protected MongoCmdCollMod(MongoContext ctx) {
    super(ctx, CmdType.COLLMOD);
  }
  
  @Override
  public MongoCmd copy(MongoContext ctx) {
    return new MongoCmdCollMod(ctx);
  }
  
  @Override
  void reset() {
    super.reset();
  }
  
  @Override
  public boolean isLogged() {
    return true;
  }
  
  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_COLLMOD.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("validator", "{$jsonSchema: <json schema>", true);
    bldr.endExample();
  }
  
  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) throws MongoSodaException {
    // The session is set from the message before the response or any handler is used.
    setSessionFromMsg(dbName, cmd);
    response.initBody();
    String collection = getStringValue(cmd, subType.getName(), true);
    String dbSchema = getSchema(dbName);

    // Preview comes from the context and can be switched on by a "preview" key in the command,
    // whatever that key's value is.
    boolean preview = ctx.allowPreview();
    
    String modification = null;
    String oraMetadataVersion = null;
    MongoSchema schema = null;
    BsonDocument schemaDocument = null;
    for (String option: cmd.keySet()) {
      // The command name, lsid and $db keys are protocol fields, not modification options.
      if (subType.getName().equals(option) || "lsid".equals(option) || "$db".equals(option)) {
        continue;
      }
      if ("preview".equals(option)) {
        preview = true;
        continue;
      }
      if ("oraVersion".equals(option)) {
        oraMetadataVersion = getStringValue(cmd, "oraVersion", false);
      }
      else if ("validator".equals(option)) {
        // A missing validator or a missing $jsonSchema inside it both leave schemaDocument null.
        schemaDocument = getDocumentField(cmd, "validator", false, false);
        if (schemaDocument != null) {
          schemaDocument = getDocumentField(schemaDocument, "$jsonSchema", false, false);
        }
      }
      else {
        // Only one free modification key is allowed; for {collMod:"c", a:1, b:2}, "a" is kept and
        // "b" raises the error.
        if (modification != null) {
          throw new MongoSodaException(MongoMessage.RR_COLL_MOD_SUP_ONE.get());
        }
        modification = option;
      }
    }
    // Both branches install a handler and check permission with the same mask; only the
    // non-change-stream branch builds a schema.
    if (isChangeStreamModification(modification) && preview) {
      setHandler(dbName);
      checkPermission(collection, 35184372088832L);
    }
    else {
      
      sodaHandler = mgr.getHandler(dbName);
      checkPermission(collection, 35184372088832L);
      // An empty $jsonSchema leaves schema null while schemaDocument stays non-null, so
      // runModCollection later receives a null schema.
      if (schemaDocument != null && !schemaDocument.isEmpty()) {
        schema = new MongoSchema(ctx.getJsonFactory());
        schema.setSchema(sodaHandler, schemaDocument);
      }
    }
    boolean preAndPostImages;
    if ("changeStreamPreAndPostImages".equals(modification) && preview) {
      BsonDocument enableDoc = getDocumentField(cmd, modification, true);
      // Only the "enabled" key is accepted in this sub-document.
      for (String key: enableDoc.keySet()) {
        if (!"enabled".equals(key)) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_OPTION.get(key));
        }
      }
      preAndPostImages = getBooleanValue(enableDoc, "enabled");
      ChangeStream.ChangeStreamCmdOptions opts = new ChangeStream.ChangeStreamCmdOptions(preAndPostImages, null);
      addChangeStream(collection, opts, dbSchema);
      response.getBody().put("ok", MongoContext.BSON_ONE);
    }
    else if ("disableChangeStream".equals(modification) && preview) {
      // The change stream is removed only when the value is true; false still replies ok without
      // touching the collection.
      if (getBooleanValue(cmd, modification)) {
        ensureCollection(collection, sodaHandler, dbSchema);
        CollectionDescriptor desc = sodaHandler.getOptions();
        Connection con = sodaHandler.getConnection();
        ChangeStream.removeChangeStreamIfExists(desc, con);
      }
      response.getBody().put("ok", MongoContext.BSON_ONE);
    }
    else if ("enableChangeStream".equals(modification) && preview) {
      BsonDocument opts = getDocumentField(cmd, modification, true);
      ChangeStream.ChangeStreamCmdOptions cmdOpts = ChangeStream.parseOptions(opts);
      addChangeStream(collection, cmdOpts, dbSchema);
      response.getBody().put("ok", MongoContext.BSON_ONE);
    }
    else if (modification != null || schemaDocument == null) {
      throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
    }
    else {
      runModCollection(collection, oraMetadataVersion, schema);
    }
  }

  private boolean isChangeStreamModification(String modification) {
    return "changeStreamPreAndPostImages".equals(modification) 
          || "disableChangeStream".equals(modification)
          || "enableChangeStream".equals(modification);
  }

  /**
   * If the collection already has a change stream, a matching pre/post image setting is a no-op
   * and a different one raises an error; otherwise the stream is enabled.
   */
  private void addChangeStream(String collection, ChangeStream.ChangeStreamCmdOptions opts, String dbSchema) throws MongoSodaException {
    ensureCollection(collection, sodaHandler, dbSchema);
    CollectionDescriptor desc = sodaHandler.getOptions();
    Connection con = sodaHandler.getConnection();
    ChangeStream.ChangeStreamAnnotations annots = ChangeStream.getChangeStreamAnnotations(desc, con);
    if (annots != null) {
      if (opts.preAndPost() != annots.preAndPostImages()) {
        // change stream already enabled, but with a different pre/post images setting
        throw new MongoSodaException(MongoMessage.RR_INCOMPAT_CHANGESTREAM.get());
      }
    }
    else {
      ChangeStream.enableChangeStream(desc, sodaHandler.getConnection(), opts);
    }
  }

  private void ensureCollection(String collection, MongoSodaHandler sodaHandler, String dbSchema) throws MongoSodaException {
    // setCollection returns false when the collection does not exist, and that becomes a
    // collection-not-found error.
    if (!sodaHandler.setCollection(collection, subType.getName(), dbSchema)) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collection);
    }
  }

  private void runModCollection(String collection, String oraMetadataVersion, MongoSchema schema) throws MongoSodaException {
    // The body is initialized again, replacing the one created in executeCmd, before the handler
    // applies the version and schema.
    BsonDocument body = response.initBody();
    sodaHandler.modifyCollectionWithSch(collection, oraMetadataVersion, schema);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }
}
