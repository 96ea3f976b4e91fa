package oracle.dbtools.common.errors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Builds {@link ProductErrorMessage}s whose texts are read from the resource bundle named after a
 * class. For error {@code code} the bundle holds the keys {@code <code>.title},
 * {@code <code>.message}, {@code <code>.cause} and {@code <code>.action}; the cause is a
 * {@link java.text.MessageFormat} pattern formatted with the cause arguments.
 */
public final class ProductErrorMessages {

    /** The product part of the identifiers of the errors */
    private static final String PRODUCT = "ORDS";

    private ProductErrorMessages() {
    }

    /**
     * @param bundleClass class whose name is the base name of the bundle of the error texts
     * @param code        the number of the error
     * @return a builder of the error message
     */
    public static Builder from(final Class<?> bundleClass, final int code) {
        return new Builder(bundleClass, code);
    }

    /**
     * Builds a product error message.
     */
    public static final class Builder {
        private final Class<?> bundleClass;
        private final int code;
        /**
         * Without cause(), the cause text is formatted with no arguments.
         */
        private Object[] causeArguments = new Object[0];

        private Builder(final Class<?> bundleClass, final int code) {
            this.bundleClass = bundleClass;
            this.code = code;
        }

        /**
         * @param arguments the arguments of the cause text
         * @return this builder
         */
        public Builder cause(final Object... arguments) {
            // A null array means no arguments. The array is cloned so the caller's later changes
            // do not alter the cause.
            this.causeArguments = arguments == null ? new Object[0] : arguments.clone();
            return this;
        }

        /**
         * @return the error message
         */
        public ProductErrorMessage build() {
            final ProductErrorMessage.Identifier id = ProductErrorMessage.Identifier.of(PRODUCT, code);
            // All four texts are fixed when build is called. For code 42 the keys are 42.title,
            // 42.message, 42.cause and 42.action.
            final Translatable title = text("title");
            final Translatable message = text("message");
            // Only the cause receives arguments. The other texts are built with none.
            final Translatable cause = text("cause", causeArguments);
            final Translatable action = text("action");
            return new ProductErrorMessage() {
                @Override
                public ProductErrorMessage.Identifier id() {
                    return id;
                }

                @Override
                public Translatable title() {
                    return title;
                }

                @Override
                public Translatable message() {
                    return message;
                }

                @Override
                public Translatable cause() {
                    return cause;
                }

                @Override
                public Translatable action() {
                    return action;
                }

                @Override
                public String toString() {
                    return id + ": " + message;
                }
            };
        }

        private Translatable text(final String part, final Object... arguments) {
            return new TranslatableMessage(bundleClass, code + "." + part, "", arguments);
        }
    }
}
