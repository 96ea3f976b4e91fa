package oracle.dbtools.common.functions;

import java.util.function.Supplier;

/**
 * Supplies a value that may not be valid.
 *
 * @param <T> the type of the value
 */
public interface MaybeValidSupplier<T> extends Supplier<MaybeValid<T>> {

    /**
     * @return the value, or the error that prevented it
     */
    @Override
    MaybeValid<T> get();
}
