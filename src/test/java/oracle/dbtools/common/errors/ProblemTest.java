/*
 * Checks what a Problem.Instance exposes for an error response: code, title, message, id, cause
 * and request URI. A problem built from an HTTP status falls back to the status reason or title. A
 * problem built from a ProductErrorMessage takes its texts from the message bundle for its class
 * and number.
 */
package oracle.dbtools.common.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

/**
 * What an error response shows of a problem: code, title, message, product error texts, instance.
 */
class ProblemTest {

    @Test
    void statusProblemFallsBackToReasonThenTitle() {
        // The ECID "abc" becomes the instance URI "urn:request:abc".
        final Problem.Instance notFound = HttpErrorCodes.of(404).asProblem(ECID.of("abc"));
        assertEquals("NotFound", notFound.code());
        // message(true) falls back to the title "Not Found" when nothing more specific is set.
        // message(false) returns null instead.
        assertEquals("Not Found", notFound.message(true).toString(Locale.ENGLISH));
        assertNull(notFound.message(false));
        // A status-only problem carries no product error id.
        assertNull(notFound.id());
        assertEquals("urn:request:abc", notFound.uri().toString());

        final Problem.Instance withReason = Problem.builder(HttpErrorCodes.of(400)).build().instance()
                .reason(new Reason("field", Translatables.notTranslatable("field is required"))).build();
        assertEquals("field is required", withReason.message(true).toString(Locale.ENGLISH));
        assertEquals(400, withReason.problem().status());
    }

    @Test
    void productErrorMessageComesFromItsBundle() {
        // Texts for number 25001 come from the bundle for ProblemTest. The cause code "942" and
        // its text are formatted into the cause sentence.
        final ProductErrorMessage message = ProductErrorMessages.from(ProblemTest.class, 25001)
                .cause("942", "table or view does not exist").build();
        // USER_DEFINED_RESOURCE_ERROR gives status 555, checked below.
        final Problem.Instance problem = Problem.builder(HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, Problem.AUDIT).build()
                .instance().using(message).build();
        assertEquals(ProductErrorMessage.Identifier.of("ORDS", 25001), problem.id());
        assertEquals("ORDS-25001", problem.id().toString());
        assertEquals(555, problem.problem().status());
        assertEquals("Evaluation failed", problem.title().toString(Locale.ENGLISH));
        assertEquals("The resource could not be evaluated", problem.message(true).toString(Locale.ENGLISH));
        assertEquals("The database returned error 942: table or view does not exist", problem.cause().toString(Locale.ENGLISH));
    }
}
