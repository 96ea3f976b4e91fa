package oracle.dbtools.plugin.api.errors;

import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A documented error of the product: its identifier and the texts that describe it.
 */
public interface ProductErrorMessage {

    /**
     * @return the identifier of the error
     */
    Identifier id();

    /**
     * @return a short title of the error
     */
    Translatable title();

    /**
     * @return what went wrong
     */
    Translatable message();

    /**
     * @return why it went wrong
     */
    Translatable cause();

    /**
     * @return what to do about it
     */
    Translatable action();

    /**
     * Identifies a product error: a product prefix and a number, written e.g. {@code ORDS-25001}.
     */
    final class Identifier {
        private final String product;
        private final int code;

        private Identifier(final String product, final int code) {
            this.product = product;
            this.code = code;
        }

        /**
         * @param product the product prefix
         * @param code    the error number
         * @return the identifier
         */
        public static Identifier of(final String product, final int code) {
            // A null product fails here, so equals and hashCode need no null checks.
            return new Identifier(Objects.requireNonNull(product), code);
        }

        @Override
        public boolean equals(final Object obj) {
            // Equal only when the product matches exactly, case included, and the code matches.
            return obj instanceof Identifier && product.equals(((Identifier) obj).product)
                    && code == ((Identifier) obj).code;
        }

        @Override
        public int hashCode() {
            return product.hashCode() * 31 + code;
        }

        @Override
        public String toString() {
            // The code is zero-padded to five digits, e.g. product ORDS with code 42 gives
            // ORDS-00042.
            return String.format("%s-%05d", product, code);
        }
    }
}
