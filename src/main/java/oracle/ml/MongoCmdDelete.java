/*
 * Runs the delete command: each entry in deletes, or in the attached document sequence, gives a
 * filter and a limit of 0 (all matches) or 1 (one match). The entries run in order. Failures are
 * recorded per position in the response body, and in ordered mode the first failure stops the
 * rest. When two or more entries run outside a client transaction, they share a local transaction,
 * which is rolled back if an exception escapes and committed otherwise. runDelete picks one of two
 * strategies depending on whether the collection is duality-view based or has a materialized
 * column.
 */
package oracle.ml;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * The delete command
 */
class MongoCmdDelete extends MongoCmd implements CollectionCommand {

  /**
   * These fields are set anew on each execution and cleared by reset; hint holds only the current
   * entry's value.
   */
  String dbName;
  String collName;
  BsonValue hint;
  BsonDocument let;
  List<BsonDocument> documents;

  public MongoCmdDelete(MongoContext ctx) {
    super(ctx, CmdType.DELETE);
  }

  public MongoCmdDelete() {
    super(CmdType.DELETE);
  }

  @Override
  void reset() {
    super.reset();
    dbName = null;
    collName = null;
    documents = null;
    hint = null;
    let = null;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_DELETE.get());
    bldr.startExample();
    bldr.addArgument(this.subType.getName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("deletes", "[<delete>, ...]", false);
    bldr.endExample();
    bldr.addText("\n\nDelete:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("limit", "<0 or 1>", false);
    bldr.endExample();
  }

  @Override
  public MongoCmdDelete copy(MongoContext ctx) {
    return new MongoCmdDelete(ctx);
  }

  // CollectionCommand interface
  public String getCollectionName() {
    return collName;
  }

  // CollectionCommand interface
  public String getDatabaseName() {
    return dbName;
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {

    int numDeleted = 0;
    BsonDocument body = response.initBody();
    dbName = dbname;
    setSessionFromMsg(dbname, cmd);
    boolean transaction = false;

    try {
      collName = getStringValue(cmd, this.subType.getName(), true);
      getRequestLog().put("db", dbName).put("coll", collName);

      setHandler(dbName);
      checkPermission(collName, 4L);
      // Deleting from a collection that does not exist is not an error; it reports n: 0.
      if (!sodaHandler.setCollection(collName, this.subType.getName(), getSchema(dbName))) {
        // handle delete on non-existent collection
        ctx.clearErrors();
        returnCount(body, 0);
        return;
      }

      boolean ordered = getBooleanDefaulted(cmd, "ordered", true);
      documents = getDocuments(cmd, "deletes", true);
      // Inline deletes win; the document sequence sent with the message is used only when the
      // command has no deletes array.
      if (documents == null) {
        documents = data;
      }
      if (documents == null) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "deletes", this.subType.getName());
      }
      if (documents.size() == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "deletes", this.subType.getName());
      }

      let = getDocumentField(cmd, "let", false);

      int ndocs = documents.size();
      // With a single entry, or inside a client transaction, no local transaction is opened, and
      // each delete commits on its own terms.
      if (!ctx.isInTransaction() && ndocs >= 2) {
        sodaHandler.startTransaction();
        transaction = true;
      }

      sodaHandler.setClientInfo("delete");
      int failures = 0;
      for (int pos = 0; pos < ndocs; ++pos) {

        BsonDocument bdoc = documents.get(pos);
        BsonDocument filter = getDocumentField(bdoc, "q", true);
        hint = bdoc.get("hint");
        // -1 is the default for a missing limit, so omitting it fails here; limit 2, for example,
        // fails below as an invalid value.
        int limit = BsonJsonUtils.getNumAsInt32(bdoc, "limit", -1, true);
        validateCollation(bdoc, this.subType.getName());
        if (limit == -1) {
          throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "limit", "deletes");
        }
        boolean removeOne;
        if (limit == 0) {
          removeOne = false;
        } else if (limit == 1) {
          removeOne = true;
        } else {
          throw buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(limit), "limit");
        }

        try {
          numDeleted += runDelete(filter, removeOne, ordered, hint);
        } catch (MongoSodaException e) {
          if (log.isLoggable(Level.WARNING)) {
            log.warning(e.getMessage());
          }
          addError(body, pos, e);
          // Only the first failure's message goes to the request log; every failure is added to
          // the body with its position.
          if (++failures == 1) {
            getRequestLog().put("err", e.getErrorMessage());
          }
          // With ordered false, later entries still run after a failure, and the local transaction
          // is still committed after the loop.
          if (ordered) {
            break;
          }
        }
      }
    } catch (MongoSodaException e) {
      if (transaction) {
        sodaHandler.endTransaction(false);
      }
      throw e;
    } catch (BsonInvalidOperationException e) {
      // Errors escaping the loop roll back the local transaction; per-statement errors are already
      // caught inside the loop.
      if (transaction) {
        sodaHandler.endTransaction(false);
      }
      throw new MongoSodaException(e);
    } finally {
      if (sodaHandler != null) {
        sodaHandler.clearClientInfo();
      }
    }
    // The commit happens only after the loop finishes without an escaping exception, so entries
    // that succeeded stay deleted even when others failed.
    if (transaction) {
      sodaHandler.endTransaction(true);
    }

    ctx.clearErrors();
    getRequestLog().put("n", numDeleted);
    returnCount(body, numDeleted);
  }

  private int runDelete(BsonDocument filter, boolean removeOne, boolean stopOnError, BsonValue hint)
      throws MongoSodaException {

    OracleDocument ofilter = null;
    String soid = null;
    boolean singleIdKeyFilter = false;

    // Here the filter is kept whole even when it is a single _id match, and the key comes from
    // locking a document rather than from the filter.
    if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {

      // find any _id: filters, but leave them unchanged
      if (filter != null) {
        // An empty filter becomes null, so nothing is converted and no key restricts the delete.
        if (filter.isEmpty()) {
          filter = null;
        } else if (filter.size() == 1 && BsonJsonUtils.extractKey(filter) != null) {
          singleIdKeyFilter = true;
        }
      }

      // no operator provider yet: pass null so unresolved operators are not converted now
      if (filter != null) {
        filter = ctx.decode(filter);
        FilterRewriteOptions options = new FilterRewriteOptions.Builder().isDualityView(sodaHandler.isCollectionDualityViewBased()).isNative(sodaHandler.isCollectionNative()).dbMajorVersion(sodaHandler.getDbMajorVersion()).dbMinorVersion(sodaHandler.getDbMinorVersion()).dbQuarterlyReleaseVersion(sodaHandler.getDbQuarterlyReleaseVersion()).dbUpdateVersion(sodaHandler.getDbUpdateVersion()).compatible(sodaHandler.getCompatible()).writer(sodaHandler.getRequestLog()).build();
        filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);
        ofilter = sodaHandler.convertBsonToDocument(filter, (BsonValue) null, false);
      }

      // A single-document delete locks the first match and passes its key along with the filter,
      // so only that document is removed; when nothing matches, 0 is returned without deleting.
      if (ofilter != null || !singleIdKeyFilter) {
        if (removeOne) {
          MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
          provider.setLet(let);

          // lock the single document to delete and remember its key
          BsonDocument oldDoc;
          try (MongoCursorSoda cursor =
              sodaHandler.lockDocuments(null, ofilter, null, 0L, 1, true, hint, provider)) {
            if (cursor == null) {
              throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments",
                  this.subType.getName());
            }
            oldDoc = cursor.next();
            if (oldDoc != null) {
              soid = cursor.getLastKey();
            }
          } catch (IOException e) {
            throw new MongoSodaException(e);
          }
          if (oldDoc == null) {
            return 0;
          }
        }
      }

      return sodaHandler.deleteDocuments(ofilter, soid, hint, let);
    }

    // extract a single _id key filter
    if (filter != null) {
      // A filter that is only an _id match, such as {_id: 5}, is reduced to its key string and
      // dropped, so no filter conversion is needed.
      if (filter.isEmpty()) {
        filter = null;
      } else if (filter.size() == 1) {
        soid = BsonJsonUtils.extractKey(filter);
      }
      if (soid != null) {
        filter = null;
      }
    }
    if (filter != null) {

      filter = ctx.decode(filter);
      // An _id buried in a larger filter also yields a key, but the filter is kept, so both
      // restrict the delete.
      BsonValue keyVal = BsonJsonUtils.getKeyFromFilter(filter);
      if (keyVal != null) {
        soid = BsonJsonUtils.getKeyAsString(keyVal);
      }
      // we already extracted single _id key filters
      if (!filter.isEmpty()) {

        FilterRewriteOptions options = new FilterRewriteOptions.Builder().idRewrite(true).isNative(sodaHandler.isCollectionNative()).dbMajorVersion(sodaHandler.getDbMajorVersion()).compatible(sodaHandler.getCompatible()).writer(sodaHandler.getRequestLog()).build();
        filter = MongoSodaFilter.rewrite(ctx.decode(filter), options);

        // convert BsonDocument to native OracleDocument filter to pass to SODA methods
        ofilter = sodaHandler.convertBsonToDocument(filter, (BsonValue) null, false);
      }

    }

    // Read as (no filter and a key) or a multi-delete: with a key this deletes that one document
    // directly, and a multi-delete without a key falls through to deleteDocuments with the filter.
    if (ofilter == null && soid != null || !removeOne) {
      if (soid != null) {
        return sodaHandler.deleteDocument(soid);
      }
    } else {
      // For limit 1 with a filter, such as {a: 1}, the first matching document is locked and its
      // _id is taken as the key, so deleteDocuments removes just that document.
      MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
      provider.setLet(let);
      BsonDocument oldDoc;
      try (MongoCursor cursor =
          sodaHandler.lockDocuments(soid, ofilter, null, 0L, 1, true, hint, provider)) {
        if (cursor == null) {
          throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments",
              this.subType.getName());
        }
        oldDoc = cursor.next();
      } catch (IOException e) {
        throw new MongoSodaException(e);
      }
      if (oldDoc == null) {
        return 0;
      }
      soid = BsonJsonUtils.extractKey(oldDoc);
    }

    return sodaHandler.deleteDocuments(ofilter, soid, hint, let);
  }

}
