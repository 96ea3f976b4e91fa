package oracle.dbtools.dispatch;

/**
 * How well a dispatcher can handle a request. Scores are ordered: a greater score is a better
 * claim, and every match is greater than {@link #CANNOT_DISPATCH}.
 */
public interface DispatchScore extends Comparable<DispatchScore> {
    /**
     * The score of a dispatcher that cannot handle the request
     */
    DispatchScore CANNOT_DISPATCH = new DispatchScore() {
        @Override
        public boolean isMatch() {
            return false;
        }

        @Override
        public int compareTo(final DispatchScore o) {
            // Any match ranks above this score. Two scores that cannot dispatch compare as equal,
            // so no non-match beats another.
            return o.isMatch() ? -1 : 0;
        }

        @Override
        public String toString() {
            return "CANNOT_DISPATCH";
        }
    };

    /**
     * Whether the dispatcher can handle the request
     * @return true if it can
     */
    boolean isMatch();
}
