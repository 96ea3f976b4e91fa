/*
 * Plugs the $expr query operator into the JSON query parser. When the parser meets $expr,
 * generateJsonExists compiles its value into an aggregation expression forced to a single boolean
 * and emits a placeholder condition backed by a BindValue. That BindValue later writes the
 * expression's SQL through a fresh SQLStageBuilder, wrapped with the let variables when there are
 * any, and then binds the values that builder collected. Callers set the upsert flag, external
 * context and let document on the provider before parsing. The handler supplies the JSON factory
 * and the builder context.
 */
package oracle.ml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.parser.BindValue;
import oracle.json.parser.ExternalOperatorProvider;
import oracle.json.parser.QueryException;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.SQLBuilder;
import oracle.ml.agg.SQLStageBuilder;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonParser;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

public class MongoOperatorProvider implements ExternalOperatorProvider {
   MongoSodaHandler handler;
   /**
    * extCtx and letVariables are read by the bind value's expression() when the SQL is written,
    * not when generateJsonExists runs, so their values at that later moment are the ones used.
    */
   AbstractSQLStageBuilder.ExternalVariableContext extCtx;
   LinkedHashMap<String, MongoExpression> letVariables;
   /**
    * When set, generateJsonExists rejects any $expr before compiling it.
    */
   boolean isUpsert;

   public MongoOperatorProvider(MongoSodaHandler handler) {
      this.handler = handler;
   }

   public void setUpsert(boolean upsert) {
      this.isUpsert = upsert;
   }

   public void setExternalContext(AbstractSQLStageBuilder.ExternalVariableContext ctx) {
      this.extCtx = ctx;
   }

   public void setLet(BsonDocument letDocument) throws MongoSodaException {
      // A null let document clears any previously compiled variables, so no let wrapping is
      // emitted.
      this.letVariables = letDocument == null ? null : MongoCmdAggregate.compileLet(letDocument);
   }

   public boolean isNonFieldQueryOperator(String key, OracleJsonValue value) {
      // Only $expr is a query-level operator here; every other key returns false.
      return "$expr".equals(key);
   }

   public boolean isOperator(String key) {
      return "$expr".equals(key);
   }

   public void generateJsonExists(String key, OracleJsonValue source, final StringBuilder sb, List<BindValue> bindValues) throws QueryException {
      if (this.isUpsert) {
         throw new QueryException(MongoMessage.EX_UPSERT_DOLLAR_EXPR.get(new Object[0]));
      } else {
         // Compiled eagerly, so a malformed expression fails while the query is parsed rather than
         // when SQL is written; the compiled expr is captured for the bind value.
         final MongoExpression expr = this.prepareExpression(source);
         // The placeholder number is the list size before the add below, so $B<n> names exactly
         // the BindValue appended next; e.g. with two binds already present it writes
         // ($B2.booleanOnly() == true) and the new value lands at index 2.
         sb.append("(").append("$B").append(bindValues.size()).append(".booleanOnly() == true)");
         bindValues.add(new BindValue() {
            // Set by expression(); bind() reads the binders this builder collected, so
            // expression() must run first.
            AbstractSQLStageBuilder builder;

            public void expression(StringBuilder sb, int indent, boolean allowBinds, String path) throws QueryException {
               try {
                  // A new builder on every call, so binders from an earlier rendering are not
                  // carried over.
                  this.builder = new SQLStageBuilder(MongoOperatorProvider.this.handler, null, allowBinds);
                  if (MongoOperatorProvider.this.extCtx != null) {
                     this.builder.setExternalContext(MongoOperatorProvider.this.extCtx);
                  }

                  SQLBuilder sql = new SQLBuilder(sb);
                  this.builder.setSqlBuilder(sql);
                  sql.modifyStartingTabs(indent);
                  // With let variables the expression becomes a parenthesised subquery: the let
                  // clauses, then select treat(expr as json), indented one level deeper and
                  // restored afterwards.
                  if (MongoOperatorProvider.this.letVariables != null) {
                     sql.appendNewline(0);
                     sql.append("(");
                     sql.modifyStartingTabs(1);
                     this.builder.addLet(MongoOperatorProvider.this.letVariables);
                     sql.appendNewline(0).append("select ");
                  }

                  sql.append("treat(");
                  AbstractSQLStageBuilder.AddStageResult result = this.builder.appendExpression(expr, 0, false, false);
                  sql.append(" as json)");
                  if (MongoOperatorProvider.this.letVariables != null) {
                     sql.modifyStartingTabs(-1);
                     sql.appendNewline(0).append(")");
                  }

                  // Checked after the text is appended, so on failure sb already holds a partial
                  // expression; the QueryException carries the builder's reason.
                  if (!result.success()) {
                     throw new QueryException(result.getFailureReason());
                  }
               } catch (MongoSodaException e) {
                  throw new QueryException(e);
               }
            }

            public int bind(OraclePreparedStatement stmt, int index, boolean strict) throws SQLException {
               try {
                  // Each binder takes its parameters from index and returns the next free one. The
                  // final index is returned so the caller can continue after this value; with no
                  // binders index comes back unchanged.
                  for (AbstractSQLStageBuilder.StatementBinder binder : this.builder.getBindValues()) {
                     index = binder.bind(stmt, index);
                  }

                  return index;
               } catch (MongoSodaException e) {
                  throw new SQLException(e);
               }
            }
         });
      }
   }

   private MongoExpression prepareExpression(OracleJsonValue source) throws QueryException {
      try {
         MongoExpression expr = MongoExpression.createExpression(this.convertToBson(source));
         MongoExpression.ExpressionStaticType type = expr.returnType();
         // Anything not statically exactly one boolean, such as a number or a multi-valued
         // expression, is wrapped in $toBool so the emitted booleanOnly() == true comparison gets
         // a boolean.
         if (type.item() != MongoExpression.ItemType.BOOLEAN || type.qty() != MongoExpression.Quantifier.ONE) {
            expr = new MongoConvertOp("$toBool", MongoExpression.ExpressionType.TO_BOOL, expr);
         }

         return expr;
      } catch (MongoSodaException e) {
         throw new QueryException(e);
      }
   }

   private BsonValue convertToBson(OracleJsonValue source) throws QueryException {
      OracleJsonFactory factory = this.handler.getManager().getJsonFactory();
      // A RawBsonDocument must be a document, so scalars and arrays are wrapped as {$external:
      // value} and unwrapped from the result at the end.
      boolean needWrapper = source.getOracleJsonType() != OracleJsonValue.OracleJsonType.OBJECT;
      if (needWrapper) {
         OracleJsonObject obj = factory.createObject();
         obj.put("$external", source);
         source = obj;
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OracleJsonGenerator gen = factory.createJsonBinaryGenerator(baos);
      gen.write(source);
      // Closing the generator flushes the OSON bytes before toByteArray reads them.
      gen.close();
      byte[] oson = baos.toByteArray();
      BasicOutputBuffer buffer = new BasicOutputBuffer();
      BsonBinaryWriter writer = new BsonBinaryWriter(buffer);
      OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(oson));

      try {
         // Replays the OSON parse events into the BSON writer; its checked errors are rethrown as
         // QueryException for the parser.
         BsonOsonCodecFactory.writeEvents(parser, writer, true);
      } catch (MongoSodaException e) {
         throw new QueryException(e);
      }

      // Closed before the buffer is read so the BSON document is complete.
      writer.close();
      byte[] bson = buffer.toByteArray();
      RawBsonDocument doc = new RawBsonDocument(bson);
      return needWrapper ? doc.get("$external") : doc;
   }
}
