/*
 * Dispatch score for a matched path template that carries the HTTP methods the template accepts,
 * an optional GET handler and two metadata sources. The constructor normalises the template's
 * method names into a sorted set. common() layers the template's settings over the dispatch
 * metadata's. adaptGetHandler derives a copy that wraps the handler and keeps every other field.
 */
package oracle.dbtools.http.dispatch;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

public class AllowedMethodsScore extends PatternDispatchScore 
		implements DispatchScore, HasCommonMetaData, HasAllowedMethods, HasRouteAuthenticationSchemes {
	
	private final Set<String> allowedMethods;
	private final DispatchScore getHandler;
	private final PathTemplateMetaData matchedPattern;
	private final DispatchMetaData metadata;

	public AllowedMethodsScore(int priority, final DispatchMetaData metadata, 
			final PathTemplateMetaData matchedPattern, final DispatchScore getHandler) {
		super(metadata.type(), priority, matchedPattern.name(), matchedPattern.pattern(), matchedPattern.hasOverlaps());
		this.metadata = metadata;
		this.matchedPattern = matchedPattern;
		// TreeSet keeps the names sorted and drops repeats, so methods POST, GET, GET give [GET,
		// POST]. Upper-casing makes names that differ only in case collapse to one entry.
		Set<String> allowedMethods = new TreeSet<String>();
		for(int x = 0; x < matchedPattern.methods().length; x++) {
			allowedMethods.add(matchedPattern.methods()[x].name().toUpperCase());
		}
		this.allowedMethods = allowedMethods;
		this.getHandler = getHandler;
	}

	/**
	 * Returns this unchanged when there is no GET handler, so the adaptor is never called with
	 * null. Otherwise it builds a new score with the same priority, metadata and pattern around
	 * the adaptor's result.
	 */
	public AllowedMethodsScore adaptGetHandler(final Function<DispatchScore,? 
			extends DispatchScore> adaptor) {
		if (this.getHandler == null) {
			return this;
		} else {
			final DispatchScore adapted = adaptor.apply(this.getHandler);
			return new AllowedMethodsScore(priority(), metadata, matchedPattern, adapted);
		}
	}
	
	@Override
	public Set<String> allowedMethods() {
		return this.allowedMethods;
	}

	@Override
	public CommonMetaData common() {
		// The pattern's metadata is the child in merge, so any value it sets wins and the dispatch
		// metadata fills only the gaps it leaves.
		return matchedPattern.common().merge(metadata.common());
	}
	
	@Override
	public List<HTTPAuthenticationScheme> authenticationSchemes() {
		return matchedPattern.authSchemes();
	}
	
	/**
	 * The GET handler is not among the fields compared here, so scores that differ only in handler
	 * are judged by the superclass check and the three fields below.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (!super.equals(obj)) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final AllowedMethodsScore other = (AllowedMethodsScore) obj;
			if (this.allowedMethods == null) {
				if (other.allowedMethods != null) {
					return false;
				}
			} else if (!this.allowedMethods.equals(other.allowedMethods)) {
				return false;
			}
			if (this.matchedPattern == null) {
				if (other.matchedPattern != null) {
					return false;
				}
			} else if (!this.matchedPattern.equals(other.matchedPattern)) {
				return false;
			}
			if (this.metadata == null) {
				if (other.metadata != null) {
					return false;
				}
			} else if (!this.metadata.equals(other.metadata)) {
				return false;
			}
			return true;
		}
	}
	
	public Optional<DispatchScore> getHandler() {
		return Optional.ofNullable(getHandler);
	}
	
	public Object handle() {
		return metadata.handle();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = (prime * result) + ((this.allowedMethods == null ? 0 : this.allowedMethods.hashCode()));
		result = (prime * result) + ((this.matchedPattern == null ? 0 : this.matchedPattern.hashCode()));
		result = (prime * result) + ((this.metadata == null ? 0 : this.metadata.hashCode()));
		return result;
	}
	
	@Override
	public String toString() {
		return "AllowedMethodsScore [allowedMethods=" + allowedMethods + ", matchedPattern=" + matchedPattern
				+ ", metadata=" + metadata + "]";
	}

}
