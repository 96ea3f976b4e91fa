package oracle.dbtools.baas.appcheck;

import java.util.Map;

/**
 * Verdict of an attestation provider: allowed with a score and action, or blocked with a message.
 * The providers' response metadata is accepted for their log context and not kept.
 */
public final class AttestationResult {
    private final boolean allow;
    private final double score;
    private final String action;
    private final String errorMessage;

    /**
     * Private, so results are only built through allow and block.
     */
    private AttestationResult(boolean allow, double score, String action, String errorMessage) {
        this.allow = allow;
        this.score = score;
        this.action = action;
        this.errorMessage = errorMessage;
    }

    public static AttestationResult allow(double score, String action, Map<String, Object> metadata) {
        return new AttestationResult(true, score, action, null);
    }

    /**
     * Same as block(errorMessage, null).
     */
    public static AttestationResult block(String errorMessage) {
        return block(errorMessage, null);
    }

    public static AttestationResult block(String errorMessage, Map<String, Object> metadata) {
        // A blocked result always carries score 0.0 and a null action, so callers must check
        // isAllow before reading either.
        return new AttestationResult(false, 0.0, null, errorMessage);
    }

    public boolean isAllow() {
        return allow;
    }

    public double getScore() {
        return score;
    }

    public String getAction() {
        return action;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
