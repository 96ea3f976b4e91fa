/*
 * Holds the decoded state entries of one PAR together with the seconds the database reported left,
 * and tracks expiry locally. Entities are created only through Builder, whose creation time starts
 * the clock that isValid measures against.
 */
package oracle.dbtools.rest.par.state;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

public class PAREntity {

    private List<StateEntity> stateEntities = new ArrayList<>();

    private final BigDecimal timeLeft;
    private final LocalDateTime createdDateTime;

    private PAREntity(LocalDateTime created, BigDecimal timeLeft, List<StateEntity> stateEntities) {
        this.timeLeft = timeLeft;
        this.stateEntities = stateEntities;
        this.createdDateTime = created;
    }

    /**
     * Builds a new list on each call, one tuple per state entry in insertion order.
     */
    public List<PARPatternTuple> getAllPatternTuples() {
        List<PARPatternTuple> prefixes = new ArrayList<>();

        for (StateEntity state : stateEntities) {
            prefixes.add(state.getPatternTuple());
        }

        return prefixes;
    }

    /**
     * Fills only entries that still lack a handler id and whose alias matches; ids already present
     * are kept.
     */
    public void bindHandlerId(String alias, Number handlerId) {
        for (StateEntity state : stateEntities) {
            if (state.getHandlerId() == null && alias.equals(state.getAlias()))
                state.setHandlerId(handlerId);
        }
    }

    public boolean isValid() {
        // Whole seconds since the builder was created; partial seconds are truncated.
        Long elapsedTimeInORDS = ChronoUnit.SECONDS.between(createdDateTime, LocalDateTime.now());
        // Example: timeLeft 300 with 120 elapsed seconds leaves 180, so the entity is valid; at
        // 300 elapsed the result is 0 and it is invalid. timeLeft must have been set on the
        // builder, since it is dereferenced here.
        BigDecimal timeToLive = timeLeft.subtract(BigDecimal.valueOf(elapsedTimeInORDS));
        return timeToLive.compareTo(BigDecimal.ZERO) > 0;
    }

    public static class Builder {

        private final List<StateEntity> stateEntities = new ArrayList<>();
        private BigDecimal timeLeft;
        private final LocalDateTime createdDateTime;

        public Builder () {
            createdDateTime = LocalDateTime.now();
        }

        public Builder addEntity (StateEntity state) {
            stateEntities.add(state);
            return this;
        }

        public PAREntity build () {
            return new PAREntity(createdDateTime, timeLeft, stateEntities);
        }

        public Builder setTimeLeft(BigDecimal timeLeft) {
            this.timeLeft = timeLeft;
            return this;
        }
    }

}
