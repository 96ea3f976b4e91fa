package oracle.dbtools.http.errors;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A reason associated with an error message.
 * 
 *
 */
public class Reason extends oracle.dbtools.common.errors.Reason {
	/**
	 * Kept apart from the reason so a caller can expose a generic message while the detailed
	 * reason stays available; equal to the reason unless a distinct one is given.
	 */
	private final Translatable sanitizedReason;


	/**
	 * Construct an instance defining a message reason for a target.
	 * 
	 * @param target of the error message.
	 * @param reason helpful description of the error message.
	 */
	private Reason(String target, Translatable reason) {
        // With no separate sanitized text, the sanitized message is the full reason itself.
        this(target, reason, reason);
	}

    private Reason(String target, Translatable reason, Translatable sanitizedReason) {
        super(target, reason);
        this.sanitizedReason = sanitizedReason;
    }

	@Override
	public Translatable reason() {
		return super.reason();
	}

	@Override
	public String target() {
		return super.target();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String toString(Iterable<Locale> localePreference) {
		return super.toString(localePreference);
	}

    @Override
    public String sanitizedMessage(Iterable<Locale> localePreference) {
        return sanitizedReason.toString(localePreference);
    }

    @Override
    public Translatable sanitizedReason() {
        return sanitizedReason;
    }

	/**
	 * Construct a reason for a target.
	 * 
	 * @param target
	 * @param reason
	 * @return the reason
	 */
	public static Reason reason(String target, Translatable reason) {
		return new Reason(target, reason);
	}

    /**
     * Construct a reason for a target.
     *
     * @param target
     * @param reason
     * @return the reason
     */
    public static Reason reason(String target, Translatable reason, Translatable sanitizedReason) {
        return new Reason(target, reason, sanitizedReason);
    }

    /**
     * Return reasons associated with the target and an exception.
     * 
     * @param target
     * @param t
     * @return reasons for the target.
     */
    public static Iterable<Reason> reasons(String target, Throwable t) {
        // Reasons from a HasReasons exception keep their own targets; only the other branches use
        // the given target. An exception with a null message and no reasons yields an empty list.
        List<Reason> reasons = new ArrayList<Reason>();
        if (t instanceof HasReasons) {
            Iterable<oracle.dbtools.common.errors.Reason> nestedReasons = ((HasReasons)t).reasons();
            for (oracle.dbtools.common.errors.Reason reason : nestedReasons) {
                reasons.add(wrap(reason));
            }
        }
        else if (t instanceof TranslatableException)  {
            Translatable msg = ((TranslatableException)t).getTranslatableMessage();
            reasons.add(Reason.reason(target, msg));
        }
        else {
            String msg = t.getMessage();
            if (msg != null) {
                reasons.add(Reason.reason(target, Translatables.notTranslatable(msg)));
            }
        }
        return reasons;
    }

    /**
     * Return sanitized reasons associated with the target and an exception.
     *
     * @param target
     * @param t
     * @return reasons for the target.
     */
    public static Iterable<Reason> sanitizedReasons(String target, Throwable t, Translatable sanitizedReason) {
        List<Reason> reasons = new ArrayList<>();
        if (t instanceof HasReasons) {
            Iterable<oracle.dbtools.common.errors.Reason> nestedReasons = ((HasReasons)t).reasons();
            for (oracle.dbtools.common.errors.Reason reason : nestedReasons) {
                    // Reasons of the base type have no sanitized text, so the supplied one is
                    // attached.
                    if (!(reason instanceof Reason)) {
                        reasons.add(Reason.reason(reason.target(), reason.reason(), sanitizedReason));
                    }
                    else {
                        Reason sr = (Reason) reason;
                        // A nested reason that already carries its own distinct sanitized text
                        // keeps it; one whose sanitized text equals its reason is rebuilt with the
                        // supplied sanitized reason so the detail is not exposed.
                        if (!sr.sanitizedReason().equals(sr.reason())) {
                            reasons.add(sr);
                        }
                        else {
                            reasons.add(Reason.reason(reason.target(), reason.reason(), sanitizedReason));
                        }
                    }
            }
        }
        else if (t instanceof TranslatableException)  {
            Translatable msg = ((TranslatableException)t).getTranslatableMessage();
            reasons.add(Reason.reason(target, msg, sanitizedReason));
        }
        else {
            String msg = t.getMessage();
            if (msg != null) {
                reasons.add(Reason.reason(target, Translatables.notTranslatable(msg), sanitizedReason));
            }
        }
        return reasons;
    }

	/**
	 * Writes a list of reasons to an existing <code>writer</code>.  
	 * 
	 * @param writer
	 * @param reasons
	 */
	public static void render(PrintWriter writer, Iterable<Reason> reasons) {
		writer.print("<ul>");
		for (Reason reason : reasons) {
			writer.print("<li>");
			// The sanitized reason text is printed with HTML special characters escaped.
			writer.print(Text.escapeHtml(String.valueOf(reason.sanitizedReason())));
			writer.print("</li>");
		}
		writer.print("</ul>");
	}

	/**
	 * Returns an instance of this class unchanged; otherwise copies target and reason, so the
	 * sanitized reason equals the full reason.
	 */
	static Reason wrap(oracle.dbtools.common.errors.Reason reason) {
        if (reason instanceof Reason) {
            return (Reason)reason;
        }
		return new Reason(reason.target(), reason.reason());
    }
}
