/*
 * Supplies statement builders: query, call and jdbc each return a fresh builder with empty text
 * and no parameters, so the three differ only in name.
 */
package oracle.dbtools.common.stmt;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@link Statements} service.
 */
@Provides
public class StatementsProvider implements Statements {
    static final Statements INSTANCE = new StatementsProvider();

    @Override
    public Statement.Builder query() {
        return new Statement.Builder();
    }

    @Override
    public Statement.Builder call() {
        return new Statement.Builder();
    }

    @Override
    public Statement.Builder jdbc() {
        return new Statement.Builder();
    }
}
