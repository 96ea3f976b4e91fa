package oracle.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Handles dropIndexes command
 */
public class MongoCmdDropIndexes extends MongoCmd implements CollectionCommand {
  private String collName;
  private String dbName;

  public MongoCmdDropIndexes() {
    super(CmdType.DROPINDEXES);
  }

  /**
   * Internal copy constructor - required
   */
  public MongoCmdDropIndexes(MongoContext ctx) {
    super(ctx, CmdType.DROPINDEXES);
  }

  /**
   * Clear session state before reusing
   */
  @Override
  void reset() {
    super.reset();
    collName = null;
    dbName = null;
  }

  @Override
  public boolean isLogged() {
    return true;
  }

  @Override
  public boolean supportTxn() {
    return false;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_DROPINDEXES.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("index", "<name> | {key spec} | \"*\"", false);
    bldr.endExample();
    bldr.addText("\n\nKey spec:");
    bldr.addText("\n  {\"path\":<integer code>, ...}\n");
  }

  @Override
  public MongoCmd copy(MongoContext ctx) {
    return new MongoCmdDropIndexes(ctx);
  }

  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq)
      throws MongoSodaException {
    this.dbName = dbName;
    setHandler(dbName);
    String schema = MongoServer.schemaFromDb(dbName);

    /**
     * Parse the incoming request - values from java driver:
     * 
     * {"dropIndexes": <collecion name>, "index" : *] or
     * ["name", ...] or string/document
     * 
     * {"deleteIndexes": <collecion name>, "index" : *] or
     * ["name", ...] or string/document
     */
    BsonValue collection = cmd.get(subType.getName());
    
    // The field named by the subtype is tried first, then the two command spellings, so either
    // alias finds the collection name; a missing or non-string name throws.
    if (collection == null) {
      collection = cmd.get("dropIndexes");
    }

    if (collection == null) {
      collection = cmd.get("deleteIndexes");
    }
    
    collName = collection.asString().getValue();
    
    getRequestLog()
      .put("db", dbName)
      .put("coll", collName);
    
    // Permission is checked before the index argument is read, so bad arguments on a forbidden
    // collection report the permission error.
    checkPermission(collName, 67108864L);
    
    BsonValue idxval = cmd.get("index");
    if (idxval == null) {
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "index",
          subType.getName());
    }

    /**
     * delete by name - this is the expected content
     */
    if (idxval.isString()) {
      String indexName = idxval.asString().getValue();
      // "*" drops every index by passing no key pattern; any other string is one index name.
      if ("*".equals(indexName)) {
        /**
         * Delete all indexes
         */
        runDeleteIndexesByKeys(null, schema);
      } else {
        /**
         * Delete matching index - singular
         */
        runDeleteIndexesByNames(Collections.singletonList(indexName), schema);
      }
    } else if (idxval.isDocument()) {
      /**
       * dropIndexes can also accept document as key pattern
       * e.g. { key: { name: 1, age: -1 } }
       * For now, key should match existing index exactly which otherwise would result in error
       */
      runDeleteIndexesByKeys(idxval.asDocument(), schema);
    } else if (idxval.isArray()) {
      BsonArray bArray = idxval.asArray();
      List<String> names = new ArrayList<>(bArray.size());
      for (int i = 0; i < bArray.size(); i++) {
        BsonValue bVal = bArray.get(i);
        // Every element must be a string; one bad element aborts before anything is dropped.
        if (!bVal.isString()) {
          throw MongoSodaException.buildException(MongoMessage.RR_WRONG_IDX_NAME_TYPE);
        }
        names.add(bVal.asString().getValue());
      }
      runDeleteIndexesByNames(names, schema);
    } else {
      throw buildException(MongoMessage.RR_INVALID_TYPE, "index",
          idxval.getBsonType().toString());
    }
  }

  @Override
  public String getCollectionName() {
    return collName;
  }

  @Override
  public String getDatabaseName() {
    return dbName;
  }
  
  /**
   * Deletes a list of index names from the database.
   * Note: errors are propagated if ANY of the names are not found.
   *
   * @param testNames
   * @param schema
   * @throws MongoSodaException
   */
  private void runDeleteIndexesByNames(List<String> testNames, String schema)
      throws MongoSodaException {
    if (sodaHandler.setCollection(collName, subType.getName(), schema) == false) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
    }
    
    Set<String> fullNames = new HashSet<>(testNames.size());
    List<OracleJsonObject> indexes = sodaHandler.listIndexesJson();

    // Before 23.6 names are not checked against the list; the collection name is prepended and the
    // drop itself fails on unknown ones.
    if (sodaHandler.getDbMajorVersion() == 23 && sodaHandler.getDbMinorVersion() < 6) {
      for (String name : testNames) {
        fullNames.add(MongoSodaHandler.prependCollectionName(collName, name));
      }
    } else {
      for (String testName : testNames) {
        /**
         * Check if index being dropped exists. Need to use Mongo index name
         * before prepending cname in order to compare properly.
         */
        boolean found = false;
        for (OracleJsonObject indexSpec : indexes) {
          // Stored names carry the collection prefix, so they are mapped back to client names
          // before comparing.
          String name = MongoIndex.getMongoIndexName(indexSpec.getString("name"), collName);
          if (testName.equals(name)) {
            fullNames.add(indexSpec.getString("name"));
            found = true;
            break;
          }
        }

        // Every name is checked before any drop runs, so one unknown name leaves all indexes in
        // place.
        if (!found) {
          throw buildException(MongoMessage.RR_INDEX_NOT_FOUND, testName);
        }
      }
    }

    for (String fullName : fullNames) {
      sodaHandler.dropIndex(collName, fullName);
    }

    // Return reply
    BsonDocument body = response.initBody();
    // Counts indexes as listed before the drop plus one for the implicit _id index, e.g. 3 listed
    // gives 4.
    body.put("nIndexesWas", new BsonInt32(indexes.size() + 1));
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /**
   * Deletes the index at given keys from the database.
   *
   * Note: errors are propagated if ANY of the given key sets are not found.
   *
   * @param testKeys
   * @param schema
   * @throws MongoSodaException
   */
  private void runDeleteIndexesByKeys(BsonDocument testKeys, String schema)
      throws MongoSodaException {
    if (sodaHandler.setCollection(collName, subType.getName(), schema) == false) {
      throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
    }
    
    // An empty key document matches no index and is refused rather than treated as "*".
    if (testKeys != null && testKeys.size() == 0) {
      throw buildException(MongoMessage.RR_INDEX_NO_MATCH);
    }

    int numDropped = 0;
    int numExistingIndexes;
    try {
      List<OracleJsonObject> existingIndexes = sodaHandler.listIndexesJson();
      numExistingIndexes = existingIndexes.size();

      for (OracleJsonObject existingIndexSpec : existingIndexes) {
        String existingIndexName = existingIndexSpec.getString("name");

        OracleJsonValue fields = existingIndexSpec.get("fields");
        // A null key set means "*" and drops every listed index; otherwise fields must be an array
        // whose keys match exactly.
        if (testKeys == null || (fields != null
            && fields.getOracleJsonType() == OracleJsonValue.OracleJsonType.ARRAY
            && MongoCmdCreateIndexes.keySetsMatch(testKeys, fields.asJsonArray()))) {
          sodaHandler.dropIndex(collName, existingIndexName);
          numDropped++;
        }
      }

      // flexDrop kicks in if non-flex matching index is not found
      if (numDropped == 0 && testKeys != null) {
        // From 23.6 on a key miss is an error; earlier versions try a name derived from the keys
        // with the collection prefix.
        if (sodaHandler.getDbMajorVersion() != 23 || sodaHandler.getDbMinorVersion() >= 6) { // 23.6+
          throw buildException(MongoMessage.RR_INDEX_NO_MATCH);
        } else {
          String name = MongoSodaHandler.indexNameFromSpec(testKeys);
          String oldName = MongoSodaHandler.prependCollectionName(collName, name);

          boolean res = sodaHandler.dropIndex(collName, oldName);
          if (res) {
            numDropped++;
            // An index found only by the derived name was not in the listing, so it is added to
            // the count.
            numExistingIndexes++;
          }
        }
      }
      
      getRequestLog().put("n", numDropped);

      // Adds one for the _id index, e.g. 2 listed indexes give nIndexesWas 3.
      numExistingIndexes += 1; // Add default _id_ index
      BsonDocument body = response.initBody();
      body.put("nIndexesWas", new BsonInt32(numExistingIndexes));
      body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }
}
