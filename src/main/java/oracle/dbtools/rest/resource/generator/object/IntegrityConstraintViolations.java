package oracle.dbtools.rest.resource.generator.object;

import java.sql.SQLIntegrityConstraintViolationException;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A change of a REST enabled object that breaks one of its constraints (a duplicate key, a missing
 * required value, a missing parent row...) is the client's error.
 */
final class IntegrityConstraintViolations {
    /**
     * No instances; only the static method is used.
     */
    private IntegrityConstraintViolations() {
    }

    /**
     * @param e the violation
     * @return the 400 response to throw, carrying the database's message
     */
    static ServletResponseException handle(final SQLIntegrityConstraintViolationException e) {
        // String.valueOf turns a null message into the text null instead of failing. The message
        // goes out untranslated under the reason constraint.
        return new BadRequestException(e, Reason.reason("constraint", Translatables.notTranslatable(String.valueOf(e.getMessage()))));
    }
}
