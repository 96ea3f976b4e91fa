/*
 * Helpers for SQL binds: one rewrites positional '?' markers into generated named binds, and the
 * other checks whether a request carries batch binds.
 */
package oracle.dbtools.restsql.util;

import oracle.dbtools.common.stmt.LiteralTextFilter;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.bind.SQLBind;

public class BindUtil {
	/**
	 * Changes SQL text that binds by index into SQL text that binds by name.
	 *
	 * Each '?' outside of literals is replaced by a numbered named bind (:adhocbind1, :adhocbind2, ...).
	 */
	public static String changeBindByIndexToBindByName (String sql) {
		final String ADHOC_BIND_NAME_PREFIX = "adhocbind";
        // The counter starts at 1 and is shared across all tokens, so numbering runs through the
        // whole statement: "a = ? and b = '?' and c = ?" becomes "a = :adhocbind1 and b = '?' and
        // c = :adhocbind2" when the filter reports the quoted text as a non-TEXT token.
        int index = 1;
        LiteralTextFilter filter = new LiteralTextFilter(sql, true);
        StringBuilder sb= new StringBuilder();
        while(filter.hasNext()) {
            LiteralTextFilter.TextToken token = (LiteralTextFilter.TextToken) filter.next();
            if(token.type() == LiteralTextFilter.TokenType.TEXT) {
                final CharSequence tokenText = token.text();
                StringBuilder rewrittenToken = new StringBuilder(tokenText.length());
                for (int i = 0; i < tokenText.length(); i++) {
                    char currentChar = tokenText.charAt(i);
                    if(currentChar == '?') {
                        rewrittenToken.append(':').append(ADHOC_BIND_NAME_PREFIX).append(index);
                        index++;
                    } else {
                        rewrittenToken.append(currentChar);
                    }
                }
                sb.append(rewrittenToken);
            } else {
                // Non-TEXT tokens are copied unchanged, question marks included.
                sb.append(token.text());
            }
        }
        return sb.toString();
    }

	public static boolean hasBatchBinds(SQLRequest sqlRequest) {
		// A null request or a null bind list means no batch binds; otherwise the result is whether
		// getBinds(BATCH) is non-empty.
		if(sqlRequest == null || sqlRequest.getBinds() == null) {
			return false;
		} else if (sqlRequest.getBinds(SQLBind.BindProcess.BATCH).isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
}
