package oracle.dbtools.common.functions;

import java.time.Clock;
import java.time.Instant;
import java.util.function.Function;

/**
 * The result of getting a value: the value when valid, else the error that prevented it.
 *
 * @param <T> the type of the value
 */
public final class MaybeValid<T> implements HasValidity<T> {

    private final Validity validity;
    private final T value;
    private final Throwable error;
    private final Instant asOf;

    private MaybeValid(final Validity validity, final T value, final Throwable error, final Instant asOf) {
        this.validity = validity;
        this.value = value;
        this.error = error;
        this.asOf = asOf;
    }

    /**
     * @param value the value
     * @return a valid result
     */
    public static <T> MaybeValid<T> valid(final T value) {
        // Without a clock no time is kept, so toString shows none.
        return new MaybeValid<>(Validity.VALID, value, null, null);
    }

    /**
     * @param clock the clock telling when the value was had
     * @param value the value
     * @return a valid result
     */
    public static <T> MaybeValid<T> valid(final Clock clock, final T value) {
        return new MaybeValid<>(Validity.VALID, value, null, clock.instant());
    }

    /**
     * @param error why the value could not be had
     * @return an invalid result
     */
    public static <T> MaybeValid<T> invalid(final Throwable error) {
        return new MaybeValid<>(Validity.INVALID, null, error, null);
    }

    /**
     * @param clock the clock telling when the value could not be had
     * @param type  the type of the value
     * @param error why the value could not be had
     * @return an invalid result
     */
    public static <T> MaybeValid<T> invalid(final Clock clock, final Class<T> type, final Throwable error) {
        // The type only fixes T for the caller and is not kept.
        return new MaybeValid<>(Validity.INVALID, null, error, clock.instant());
    }

    /**
     * @return a result telling that there is no such value
     */
    public static <T> MaybeValid<T> notPresent() {
        return new MaybeValid<>(Validity.NOT_PRESENT, null, null, null);
    }

    @Override
    public Throwable error() {
        return error;
    }

    @Override
    public Validity validity() {
        return validity;
    }

    /**
     * @return true when the value is valid
     */
    public boolean isValid() {
        return validity.isValid();
    }

    /**
     * @return the value, or null when it is not valid
     */
    @Override
    public T get() {
        // Returns null for INVALID and NOT_PRESENT rather than throwing, though the interface
        // allows SQLException.
        return value;
    }

    /**
     * @param function maps a valid value
     * @return the result with its value mapped; an invalid or absent result is kept as it is
     */
    public <U> MaybeValid<U> transform(final Function<? super T, ? extends U> function) {
        if (!isValid()) {
            // A new instance is needed because the value type changes; the validity, error and
            // time are kept and the function is never called.
            return new MaybeValid<>(validity, null, error, asOf);
        }
        // The function may return null; the result still counts as VALID.
        return new MaybeValid<>(validity, function.apply(value), null, asOf);
    }

    @Override
    public String toString() {
        // For example "VALID: 42", "INVALID: java.sql.SQLException: ..." or just "NOT_PRESENT"; "
        // at " and the time appear only when a clock was given.
        return validity + (asOf == null ? "" : " at " + asOf) + (isValid() ? ": " + value : error == null ? "" : ": " + error);
    }
}
