/*
 * Writes a sanitized, length-capped JSON rendering of selected MongoDB OP_MSG commands into a
 * context's request log, with a cap on how many are logged per time window. log checks and
 * advances a window shared across threads in an AtomicReference. extractCmd picks the first body
 * document of a kind-0 section when it is a find, aggregate, createIndexes or create command.
 * logCmd then renders it through sanitize, which drops session keys and replaces nested scalars,
 * and nested strings or keys missing from the allow list, with numbered type-tagged placeholders.
 */
package oracle.ml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * A class to log mongo commands that need some extra data redaction and rate limiting
 *
 */
public class MongoCommandLogger {

	/**
	 * Truncation happens after rendering and then appends "...", so a 2500-character rendering
	 * with the default becomes its first 2000 characters plus "...", 2003 in all.
	 */
	private static int MAX_CMD_LOG_LENGTH = Integer.parseInt(System.getProperty("oracle.ml.MAX_CMD_LOG_LENGTH", "2000"));
	/**
	 * Clamped to at least 1 so a top-level array or document, which starts at depth 0, is always
	 * opened before any nested level can collapse to "...".
	 */
	private static int MAX_CMD_LOG_DEPTH = Math.max(1, Integer.getInteger("oracle.ml.MAX_CMD_LOG_DEPTH",50));
	//request log interval in ms, default 1 min
	private static final long REQUEST_LOG_INTERVAL = Long.getLong("oracle.ml.REQUEST_LOG_INTERVAL", 60 * 1000);
	//the number of requests logged every REQUEST_LOG_INTERVAL
	private static final int REQUEST_LOG_COUNT = Integer.getInteger("oracle.ml.LOG_COUNT", 1000);
	/**
	 * Matching is exact: each whole line of the resource, including any surrounding whitespace,
	 * becomes one entry.
	 */
	private static Set<String> ALLOW_LIST = new HashSet<>();

	static {
		// Loaded once at class initialization; a read failure is rethrown as
		// IllegalStateException, which fails initialization of the class.
		try (InputStream is = MongoCmdStartup.class.getClassLoader().getResourceAsStream("oracle/ml/allowlist.txt");
				InputStreamReader isr  = new InputStreamReader(is, StandardCharsets.UTF_8);
				BufferedReader br = new BufferedReader(isr)) {
			String line;
			while ((line = br.readLine()) != null) {
				ALLOW_LIST.add(line);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * startTs -1 marks that no window has started yet; count is how many commands have been logged
	 * in the window.
	 */
	record LogWindow(long startTs, int count) {}

	/**
	 * Replaced only through compareAndSet, so a window reset and a count increment made from the
	 * same snapshot cannot both succeed.
	 */
	AtomicReference<LogWindow> logWindow = new AtomicReference<>(new LogWindow(-1, 0));

	MongoCommandLogger() {
	}

	/**
	 * Skips rather than retries when a compareAndSet fails, so under contention fewer than
	 * REQUEST_LOG_COUNT commands may be logged in a window. With the defaults, a window started at
	 * t=0 is replaced by a request at t=60000, because the comparison is >=.
	 */
	public void log(MongoOp request, MongoContext ctx) {
		long now = System.currentTimeMillis();
		LogWindow snapshot = logWindow.get();
		LogWindow current = snapshot;
		if (snapshot.startTs == -1 || now - snapshot.startTs >= REQUEST_LOG_INTERVAL) {
			// start a new window; give up if another thread changed it first
			LogWindow reset = new LogWindow(now, 0);
			if (!logWindow.compareAndSet(snapshot, reset)) {
				return;
			}
			current = reset;
		}

		BsonDocument cmd;
		// extractCmd runs only while under the limit, and only commands that qualify use up a
		// slot.
		if (current.count < REQUEST_LOG_COUNT && (cmd = extractCmd(request)) != null) {
			LogWindow reserved = new LogWindow(current.startTs, current.count + 1);
			if (logWindow.compareAndSet(current, reserved)) {
				logCmd(cmd, ctx);
			}
		}
	}

	/**
	 * Errors while rendering, including StackOverflowError from very deep input, put the rendered
	 * exception in the log instead of the command.
	 */
	private void logCmd(BsonDocument cmd, MongoContext ctx) {
		//sanitize, then toString, then redact excessive length
		StringWriter req = null;
		try {
			if ((req = sanitize(cmd, ctx)) != null) {
				StringBuffer buffer = req.getBuffer();
				if (buffer.length() > MAX_CMD_LOG_LENGTH) {
					buffer.setLength(MAX_CMD_LOG_LENGTH);
					buffer.append("...");
				}
				ctx.getRequestLog().put("req", buffer.toString());
			}
		} catch (RuntimeException | StackOverflowError e) {
			ctx.getRequestLog().put("req", MongoServer.renderException(e));
		}
	}

	/**
	 * Extract the command and return it if it passes basic checks.
	 */
	private BsonDocument extractCmd(MongoOp request) {
		if (request == null || request.getType() != MongoOp.OpType.MSG) { // not legacy op codes
			return null;
		}
		MongoOpMsg msg = (MongoOpMsg) request;
		List<MongoOpMsg.MongoMsgSection> sections = msg.getSections();
		// loop thru sections to extract main section 0
		for (MongoOpMsg.MongoMsgSection section : sections) {
			if (section.kind == 0) {
				// process main section body
				for (BsonDocument doc : section.getDocuments()) {
					// Only the first document of the first kind-0 section that has documents is
					// checked; if it is not a logged command the result is null.
					return logReq(doc) ? doc : null;
				}
			}
		}
		return null;
	}

	/**
	 * A fresh RedactionContext per command restarts placeholder numbering at 0 for each logged
	 * command.
	 */
	private StringWriter sanitize(BsonDocument doc, MongoContext ctx) {
		OracleJsonFactory factory = ctx.getJsonFactory();
		StringWriter writer = new StringWriter();
		OracleJsonGenerator gen = factory.createJsonTextGenerator(writer);
		RedactionContext rCtx = new RedactionContext();
		sanitizeCmd(gen, doc, rCtx);
		gen.close();
		return writer;
	}

	/**
	 * only log find, aggregate, createIndexes and create commands
	 */
	private boolean logReq(BsonDocument doc) {
		// The command key may appear at any position among the top-level keys.
		return doc.containsKey("find") || doc.containsKey("aggregate") || doc.containsKey("createIndexes")
				|| doc.containsKey("create");
	}

	/**
	 * Write the sanitized command,
	 * removing lsid, $db and cursor and redacting disallowed nested values
	 */
	private void sanitizeCmd(OracleJsonGenerator gen, BsonDocument doc, RedactionContext rCtx) {
		gen.writeStartObject();
		for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
			String key = entry.getKey();
			switch (key) {
			// The continue applies to the enclosing for loop, so these entries are dropped
			// entirely, key included.
			case "lsid":
			case "$db":
			case "cursor":
				continue;
			}
			gen.writeKey(key);
			BsonValue value = entry.getValue();
			switch (value.getBsonType()) {
			case ARRAY:
			case DOCUMENT:
				sanitizeValue(gen, value, rCtx, 0);
				break;
			case STRING:
				gen.write(value.asString().getValue());
				break;
			case NULL:
				gen.writeNull();
				break;
			case BOOLEAN:
				gen.write(value.asBoolean().getValue());
				break;
			case DECIMAL128:
				gen.write(value.asDecimal128().decimal128Value().bigDecimalValue());
				break;
			case DOUBLE:
				gen.write(value.asDouble().doubleValue());
				break;
			case INT32:
			case INT64:
				// Both integer widths are written as long.
				gen.write(value.asNumber().longValue());
				break;
			default:
				gen.write(value.toString());
				break;
			}
		}
		gen.writeEnd();
	}

	/**
	 * With the default limit of 50, a container reached at depth 50 is written as the string "..."
	 * instead of being opened.
	 */
	private void sanitizeValue(OracleJsonGenerator gen, BsonValue value, RedactionContext rCtx, int depth) {
		//don't treat as containers if too deep
		switch (value.getBsonType()) {
		case ARRAY:
			if (depth >= MAX_CMD_LOG_DEPTH) {
				gen.write("...");
				break;
			}
			gen.writeStartArray();
			for (BsonValue v : value.asArray()) {
				sanitizeValue(gen, v, rCtx, depth + 1);
			}
			gen.writeEnd();
			break;
		case DOCUMENT:
			if (depth >= MAX_CMD_LOG_DEPTH) {
				gen.write("...");
				break;
			}
			gen.writeStartObject();
			for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
				String k = e.getKey();
				// Nested keys share the placeholder mapping with values, so the same string used
				// as a key and as a value gets the same placeholder.
				gen.writeKey(sanitizeString(k, rCtx));
				sanitizeValue(gen, e.getValue(), rCtx, depth + 1);
			}
			gen.writeEnd();
			break;
		case STRING:
			String s = value.asString().getValue();
			if (isAllowedString(s)) {
				gen.write(s);
				break;
			}
			// Fall through - allow the string to be redacted
		default:
			// Reached by strings not on the allow list and by every scalar type other than STRING.
			gen.write(rCtx.redactValue(value));
			break;
		}
	}

	private String sanitizeString(String k, RedactionContext rCtx) {
		if (isAllowedString(k)) {
			return k;
		}
		return rCtx.redactValue(new BsonString(k));
	}

	private boolean isAllowedString(String s) {
		return ALLOW_LIST.contains(s);
	}

	private static class RedactionContext {
		/**
		 * Keyed by BsonValue equality, so equal values map to the same placeholder.
		 */
		Map<BsonValue, String> mapping = new HashMap<>();

		public RedactionContext() {
		}

		/**
		 * Get a replacement value for the given primitive value - values will be redacted in a consistent manner
		 * within a single context
		 */
		public String redactValue(BsonValue value) {
			String redacted = mapping.get(value);
			if (redacted != null) {
				return redacted;
			}
			String typeIndicator = getTypeIndicator(value.getBsonType());
			StringBuilder builder = new StringBuilder(8);
			builder.append(typeIndicator);
			// The number is the mapping size before insertion, so it counts across all types: a
			// string gives "S0", then an int32 gives "I1", and the first string again gives "S0".
			builder.append(mapping.size());
			redacted = builder.toString();
			mapping.put(value, redacted);
			return redacted;
		}

		/**
		 * Types without a case get "UNKNOWN".
		 */
		private String getTypeIndicator(BsonType bsonType) {
			String s;
			switch (bsonType) {
			case ARRAY:
				s = "ARR";
				break;
			case BINARY:
				s = "X";
				break;
			case BOOLEAN:
				s = "B";
				break;
			case DATE_TIME:
				s = "T";
				break;
			case DB_POINTER:
				s = "P";
				break;
			case DECIMAL128:
				s = "DEC";
				break;
			case DOCUMENT:
				s = "OBJ";
				break;
			case DOUBLE:
				s = "D";
				break;
			case INT32:
				s = "I";
				break;
			case INT64:
				s = "L";
				break;
			case JAVASCRIPT:
				s = "JS";
				break;
			case JAVASCRIPT_WITH_SCOPE:
				s = "JSC";
				break;
			case MAX_KEY:
				s = "MAX";
				break;
			case MIN_KEY:
				s = "MIN";
				break;
			case NULL:
				s = "N";
				break;
			case OBJECT_ID:
				s = "O";
				break;
			case REGULAR_EXPRESSION:
				s = "RE";
				break;
			case STRING:
				s = "S";
				break;
			case SYMBOL:
				s = "SYM";
				break;
			case TIMESTAMP:
				s = "TS";
				break;
			case UNDEFINED:
				s = "UND";
				break;
			case END_OF_DOCUMENT:
				s = "EOD";
				break;
			default:
				s = "UNKNOWN";
				break;
			}
			return s;
		}
	}
}
