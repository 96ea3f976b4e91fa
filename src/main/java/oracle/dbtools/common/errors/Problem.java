package oracle.dbtools.common.errors;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A kind of problem an HTTP response can report (in the manner of RFC 9457 problem details): an
 * HTTP error code plus options. An {@link Instance} is one occurrence of the problem.
 */
public final class Problem {

    /**
     * Options of a problem.
     */
    public enum Option {
        /** Occurrences of the problem are recorded for audit */
        AUDIT
    }

    /** Occurrences of the problem are recorded for audit */
    public static final Option AUDIT = Option.AUDIT;

    private final HttpErrorCodes code;
    private final Set<Option> options;

    private Problem(final HttpErrorCodes code, final Set<Option> options) {
        this.code = code;
        this.options = options;
    }

    /**
     * @param code    the HTTP error of the problem
     * @param options the options of the problem
     * @return a builder of the problem
     */
    public static Builder builder(final HttpErrorCodes code, final Option... options) {
        return new Builder(code, options);
    }

    /**
     * @return the URI identifying the kind of problem
     */
    public URI type() {
        return code.type();
    }

    /**
     * @return the HTTP status code of the problem
     */
    public int status() {
        return code.status();
    }

    /**
     * @return the short code of the problem, e.g. {@code NotFound}
     */
    public String code() {
        return code.code();
    }

    /**
     * @return the title of the problem
     */
    public Translatable title() {
        return code.title();
    }

    /**
     * @return a builder of an occurrence of the problem
     */
    public Instance.Builder instance() {
        return new Instance.Builder(this);
    }

    @Override
    public String toString() {
        // Options are appended only when there are any.
        return code.toString() + (options.isEmpty() ? "" : " " + options);
    }

    /**
     * Builds a problem.
     */
    public static final class Builder {
        private final HttpErrorCodes code;
        /**
         * An EnumSet, so a repeated option is kept once.
         */
        private final Set<Option> options = EnumSet.noneOf(Option.class);

        private Builder(final HttpErrorCodes code, final Option... options) {
            this.code = code;
            // A null options array means no options. A null element in the array makes EnumSet
            // throw NullPointerException.
            if (options != null) {
                Collections.addAll(this.options, options);
            }
        }

        /**
         * @return the problem
         */
        public Problem build() {
            // Copied into an unmodifiable set so the problem's options cannot be changed
            // afterwards.
            final Set<Option> copy = EnumSet.noneOf(Option.class);
            copy.addAll(options);
            return new Problem(code, Collections.unmodifiableSet(copy));
        }
    }

    /**
     * One occurrence of a problem: the problem, an optional product error message, the reasons,
     * the exception that raised it and the request it occurred in.
     */
    public static final class Instance {
        private final Problem problem;
        private final ProductErrorMessage message;
        private final List<Reason> reasons;
        private final Throwable exception;
        private final RequestIdentifier requestId;

        private Instance(final Problem problem, final ProductErrorMessage message, final List<Reason> reasons,
                final Throwable exception, final RequestIdentifier requestId) {
            this.problem = problem;
            this.message = message;
            this.reasons = reasons;
            this.exception = exception;
            this.requestId = requestId;
        }

        /**
         * @return the problem this is an occurrence of
         */
        public Problem problem() {
            return problem;
        }

        /**
         * @return the identifier of the product error message, or null when there is none
         */
        public ProductErrorMessage.Identifier id() {
            return message == null ? null : message.id();
        }

        /**
         * @param required when true and there is no product error message, the first reason is
         *                 given instead (the text of it that is safe to show any client), or else
         *                 the title
         * @return the message of the product error, the first reason, the title, or null
         */
        public Translatable message(final boolean required) {
            // The product message's own text wins. If that message has a null text, the fallbacks
            // are tried instead.
            if (message != null && message.message() != null) {
                return message.message();
            }
            // toString passes false, so it shows only product text and never the fallbacks.
            if (!required) {
                return null;
            }
            // Reasons with no sanitized text are skipped. The first one that has text is used, and
            // only after all fail is the title given.
            for (final Reason reason : reasons) {
                if (reason.sanitizedReason() != null) {
                    return reason.sanitizedReason();
                }
            }
            return title();
        }

        /**
         * @return the title of the product error message, else the title of the problem
         */
        public Translatable title() {
            // Used only when the product message is missing or has no title.
            return message != null && message.title() != null ? message.title() : problem.title();
        }

        /**
         * @return the cause given by the product error message, or null
         */
        public Translatable cause() {
            return message == null ? null : message.cause();
        }

        /**
         * @return the action given by the product error message, or null
         */
        public Translatable action() {
            return message == null ? null : message.action();
        }

        /**
         * @return the short code of the problem, e.g. {@code NotFound}
         */
        public String code() {
            return problem.code();
        }

        /**
         * @return the URI of this occurrence: a URN holding the request's identifier, or
         *         {@code about:blank} when the request is not known
         */
        public URI uri() {
            if (requestId == null) {
                // Without a request, the URI is the generic about:blank, as used for problems with
                // no specific identity.
                return URI.create("about:blank");
            }
            // The identifier can be client-supplied text, and URI.create throws on characters a
            // URI cannot hold, so it is encoded first.
            return URI.create("urn:request:" + oracle.dbtools.common.util.URLEncoding.encode(requestId.toString()));
        }

        /**
         * @return the reasons of the problem
         */
        public Iterable<Reason> reasons() {
            return reasons;
        }

        /**
         * @return the exception that raised the problem, or null
         */
        public Throwable exception() {
            return exception;
        }

        /**
         * @param requestId the request the problem occurred in
         * @return this occurrence, in that request
         */
        public Instance with(final RequestIdentifier requestId) {
            // Returns a new occurrence and leaves this one unchanged. Both share the same
            // unmodifiable reasons list.
            return new Instance(problem, message, reasons, exception, requestId);
        }

        @Override
        public String toString() {
            final StringBuilder text = new StringBuilder();
            // Gives "<status> <code>", then ": " and the product message when there is one, then
            // ", " before each reason.
            text.append(problem.status()).append(' ').append(problem.code());
            final Translatable m = message(false);
            if (m != null) {
                text.append(": ").append(m);
            }
            for (final Reason reason : reasons) {
                text.append(", ").append(reason);
            }
            return text.toString();
        }

        /**
         * Builds an occurrence of a problem.
         */
        public static final class Builder {
            private final Problem problem;
            private ProductErrorMessage message;
            private final List<Reason> reasons = new ArrayList<>();
            private Throwable exception;

            private Builder(final Problem problem) {
                this.problem = problem;
            }

            /**
             * @param message the product error message of the occurrence
             * @return this builder
             */
            public Builder using(final ProductErrorMessage message) {
                this.message = message;
                return this;
            }

            /**
             * @param reason a reason of the occurrence
             * @return this builder
             */
            public Builder reason(final Reason reason) {
                this.reasons.add(reason);
                return this;
            }

            /**
             * @param exception the exception that raised the occurrence
             * @return this builder
             */
            public Builder exception(final Throwable exception) {
                this.exception = exception;
                return this;
            }

            /**
             * @return the occurrence
             */
            public Instance build() {
                // Reasons are copied and made unmodifiable so later builder calls cannot alter a
                // built occurrence. The request stays null until with() is called.
                return new Instance(problem, message, Collections.unmodifiableList(new ArrayList<>(reasons)),
                        exception, null);
            }
        }
    }
}
