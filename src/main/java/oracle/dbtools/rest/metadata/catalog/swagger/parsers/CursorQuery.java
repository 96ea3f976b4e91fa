package oracle.dbtools.rest.metadata.catalog.swagger.parsers;

/**
 * The query of a cursor column of a handler's query, in two forms: without its WHERE clauses,
 * and with the FROM clauses of the enclosing query joined in.
 */
public class CursorQuery {
	private final String whereLess;
	private final String superJoin;

	/**
	 * Both strings are stored as given. getSuperJoin returns the form with the outer FROM clauses
	 * joined in.
	 */
	public CursorQuery(final String whereLess, final String superJoin) {
		this.whereLess = whereLess;
		this.superJoin = superJoin;
	}

	public String getWhereLess() {
		return whereLess;
	}

	public String getSuperJoin() {
		return superJoin;
	}
}
