/*
 * Immutable, layerable bundle of HTTP dispatch settings: content types, CORS origins and policy,
 * documentation, framing, browser security, paging, privilege, transport, a dispatch hook and API
 * version data. merge resolves a child against an ancestor field by field. It keeps the child's
 * value unless that value is null, empty or INHERIT, and it ORs the same-origin flag. Several
 * accessors derive effective values instead of returning stored ones: cors, transport and
 * pagination each depend on other fields. COMMON_DEFAULTS gives a fully specified root layer and
 * INHERIT_DEFAULTS an all-unset layer for merging.
 */
package oracle.dbtools.http.dispatch;

import java.util.Collections;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.DocumentationPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

public class CommonMetaData {

	/**
	 * Sentinel page size meaning no paging. The constructor turns it into null, so a merge falls
	 * through to the parent's page size.
	 */
	private static final Integer _NOT_PAGED = Integer.valueOf(-1);
	private final Iterable<String> accepts;
	private final Iterable<String> allowedOrigins;
	private final APIDescription apiDescription;
	private final CrossOriginSharingPolicy cors;
	private final APIVersion deprecatedSince;
	private final DocumentationPolicy documentation;
	private final FramePolicy frameOptions;
	private final BrowserSecurityPolicy browserSecurity;
	private final DispatchHook hook;
	private final APIVersion introducedSince;
	private final Integer pageSize;
	private final PaginationStrategy pagination;
	private final String requiresPrivilege;
	private final boolean sameOriginRequired;
	private final TransportPolicy transport;
	private final String dynamicAllowedOriginsSource;

	/**
	 * Package-private, so instances come from the shared constants, merge, or other code in this
	 * package such as CommonState.
	 */
	CommonMetaData(final Iterable<String> accepts, final Iterable<String> allowedOrigins, 
			final CrossOriginSharingPolicy cors, final DocumentationPolicy documentation, 
			final FramePolicy frameOptions, final BrowserSecurityPolicy browserSecurity, final Integer pageSize, 
			final PaginationStrategy pagination, final String requiresPrivilege, final TransportPolicy transport, 
			final DispatchHook hook, final APIVersion introducedSince, final APIVersion deprecatedSince, 
			final APIDescription apiDescription, final boolean sameOriginRequired,
			final String dynamicAllowedOriginsSource) {
		this.accepts = accepts;
		this.allowedOrigins = allowedOrigins;
		this.cors = cors;
		this.documentation = documentation;
		this.frameOptions = frameOptions;
		this.browserSecurity = browserSecurity;
		// Normalising -1 to null means every instance reports pageSize() as null when unpaged,
		// including COMMON_DEFAULTS, which is built with -1. It also means a child with -1 does
		// not override a parent's size during merge.
		this.pageSize = _NOT_PAGED.equals(pageSize) ? null : pageSize;
		this.pagination = pagination;
		this.requiresPrivilege = requiresPrivilege;
		this.transport = transport;
		this.hook = hook;
		this.introducedSince = introducedSince;
		this.deprecatedSince = deprecatedSince;
		this.apiDescription = apiDescription;
		this.sameOriginRequired = sameOriginRequired;
		this.dynamicAllowedOriginsSource = dynamicAllowedOriginsSource;
	}
	
	public String dynamicAllowedOriginsSource() {
		return dynamicAllowedOriginsSource;
	}
	
	public Iterable<String> accepts() {
		return this.accepts;
	}

	public Iterable<String> allowedOrigins() {
		return this.allowedOrigins;
	}

	/**
	 * Any configured origin list forces ALLOW, whatever policy is stored. The stored policy is
	 * returned only when nullOrEmpty holds for the origins; with origins [x], a stored non-ALLOW
	 * policy still reports ALLOW.
	 */
	public CrossOriginSharingPolicy cors() {
		if (NullOrEmpty.nullOrEmpty(allowedOrigins)) {
			return this.cors;
		} else {
			return CrossOriginSharingPolicy.ALLOW;
		}
	}

	public APIVersion deprecatedSince() {
		return this.deprecatedSince;
	}

	public DocumentationPolicy documentation() {
		return this.documentation;
	}

	/**
	 * Compares accepts, cors, documentation, frame, browser security, page size, pagination,
	 * privilege, the same-origin flag and transport. Policy fields are compared by reference, and
	 * hashCode uses the same fields, keeping the two consistent.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		} else {
			final CommonMetaData other = (CommonMetaData) obj;
			if (this.accepts == null) {
				if (other.accepts != null) {
					return false;
				}
			} else if (!this.accepts.equals(other.accepts)) {
				return false;
			}
			if (this.cors != other.cors) {
				return false;
			}
			if (this.documentation != other.documentation) {
				return false;
			}
			if (this.frameOptions != other.frameOptions) {
				return false;
			}
			if (this.browserSecurity != other.browserSecurity) {
				return false;
			}
			if (this.pageSize == null) {
				if (other.pageSize != null) {
					return false;
				}
			} else if (!this.pageSize.equals(other.pageSize)) {
				return false;
			}
			if (this.pagination != other.pagination) {
				return false;
			}
			if (this.requiresPrivilege == null) {
				if (other.requiresPrivilege != null) {
					return false;
				}
			} else if (!this.requiresPrivilege.equals(other.requiresPrivilege)) {
				return false;
			}
			if (this.sameOriginRequired != other.sameOriginRequired) {
				return false;
			}
			if (this.transport != other.transport) {
				return false;
			}
			return true;
		}
	}

	public FramePolicy frameOptions() {
		return this.frameOptions;
	}
	
	public BrowserSecurityPolicy browserSecurity() {
		return this.browserSecurity;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((this.accepts == null ? 0 : this.accepts.hashCode()));
		result = (prime * result) + ((this.cors == null ? 0 : this.cors.hashCode()));
		result = (prime * result) + ((this.documentation == null ? 0 : this.documentation.hashCode()));
		result = (prime * result) + ((this.frameOptions == null ? 0 : this.frameOptions.hashCode()));		
		result = (prime * result) + ((this.browserSecurity == null ? 0 : this.browserSecurity.hashCode()));
		result = (prime * result) + ((this.pageSize == null ? 0 : this.pageSize.hashCode()));
		result = (prime * result) + ((this.pagination == null ? 0 : this.pagination.hashCode()));
		result = (prime * result) + ((this.requiresPrivilege == null ? 0 : this.requiresPrivilege.hashCode()));
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = (prime * result) + (this.sameOriginRequired ? 1231 : 1237);
		result = (prime * result) + ((this.transport == null ? 0 : this.transport.hashCode()));
		return result;
	}

	public DispatchHook hook() {
		return this.hook;
	}

	public APIVersion introducedSince() {
		return this.introducedSince;
	}
	
	public APIDescription apiDescription() {
		return this.apiDescription;
	}

	public boolean sameOriginRequired() {
		return this.sameOriginRequired;
	}
	
	/**
	 * Public means no privilege is required; a non-public instance also gets SECURE from
	 * transport().
	 */
	public boolean isPublic() {
		return NullOrEmpty.nullOrEmpty(requiresPrivilege());
	}

	public Integer pageSize() {
		return this.pageSize;
	}

	/**
	 * Decided on the effective strategy from pagination(), so a positive page size alone can make
	 * this true.
	 */
	public boolean paginated() {
		return PaginationStrategy.paginated(pagination());
	}
	
	/**
	 * A null strategy is read as NONE, and NONE with a positive page size becomes ITEM_OFFSET. For
	 * example, stored null with pageSize 25 gives ITEM_OFFSET, while pageSize 0 or null keeps
	 * NONE. An explicit strategy other than NONE is returned as stored.
	 */
	public PaginationStrategy pagination() {
		PaginationStrategy pagination = this.pagination;
		if (pagination == null) {
			pagination = PaginationStrategy.NONE;
		}
		if ((pagination == PaginationStrategy.NONE) && (pageSize != null) && (pageSize.intValue() > 0)) {
			pagination = PaginationStrategy.ITEM_OFFSET;
		}
		return pagination;
	}

	public String requiresPrivilege() {
		return this.requiresPrivilege;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("CommonMetaData [accepts=");
		builder.append(this.accepts);
		builder.append(", allowedOrigins=");
		builder.append(this.allowedOrigins);
		builder.append(", cors=");
		builder.append(this.cors);
		builder.append(", documentation=");
		builder.append(this.documentation);
		builder.append(", frameOptions=");
		builder.append(this.frameOptions);
		builder.append(", browserSecurity=");
		builder.append(this.browserSecurity);
		builder.append(", pageSize=");
		builder.append(this.pageSize);
		builder.append(", pagination=");
		builder.append(this.pagination);
		builder.append(", requiresPrivilege=");
		builder.append(this.requiresPrivilege);
		builder.append(", sameOriginRequired=");
		builder.append(this.sameOriginRequired);
		builder.append(", transport=");
		builder.append(this.transport);
		builder.append(", apiDescription=");
		builder.append(this.apiDescription);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * Any required privilege overrides the stored policy with SECURE. The stored value, which may
	 * be null, is returned only for public metadata.
	 */
	public TransportPolicy transport() {
		if (!isPublic()) {
			return TransportPolicy.SECURE;
		}
		return this.transport;
	}
	
	/**
	 * This instance is the child and ancestor the parent. Neither is modified and a new instance
	 * is returned, so a merged result can be merged again with a further ancestor to chain the
	 * layering.
	 */
	CommonMetaData merge(CommonMetaData ancestor) {
		return _merge(this, ancestor);
	}
	
	private CommonMetaData _merge(CommonMetaData child, CommonMetaData parent) {
		// Lists and strings fall back to the parent when null or empty, so an empty list in a
		// child cannot clear an inherited one.
		final Iterable<String> accepts = NullOrEmpty.nullOrEmpty(child.accepts) ? parent.accepts : child.accepts;
		final Iterable<String> allowedOrigins = NullOrEmpty.nullOrEmpty(child.allowedOrigins) ? parent.allowedOrigins : child.allowedOrigins;
		final String dynamicAllowedOriginsSource = NullOrEmpty.nullOrEmpty(child.dynamicAllowedOriginsSource) ? parent.dynamicAllowedOriginsSource : child.dynamicAllowedOriginsSource;
		// cors and browserSecurity also treat INHERIT as unset, so a child INHERIT over a parent
		// ALLOW yields ALLOW. The other policies fall back only on null.
		final CrossOriginSharingPolicy cors = (child.cors == null || CrossOriginSharingPolicy.INHERIT == child.cors) ? parent.cors : child.cors;
		final DocumentationPolicy documentation = (child.documentation == null) ? parent.documentation:  child.documentation;
		final FramePolicy frameOptions = (child.frameOptions == null) ? parent.frameOptions : child.frameOptions;
		final BrowserSecurityPolicy browserSecurity = (child.browserSecurity == null || BrowserSecurityPolicy.INHERIT == child.browserSecurity) ? parent.browserSecurity : child.browserSecurity;
		final Integer pageSize = (child.pageSize == null) ? parent.pageSize : child.pageSize;
		final PaginationStrategy pagination = (child.pagination == null) ? parent.pagination : child.pagination;
		final String requiresPrivilege = NullOrEmpty.nullOrEmpty(child.requiresPrivilege) ? parent.requiresPrivilege : child.requiresPrivilege;
		final TransportPolicy transport = (child.transport == null) ? parent.transport : child.transport;
		final DispatchHook hook = (child.hook == null) ? parent.hook : child.hook;
		final APIVersion introducedSince = (child.introducedSince == null) ? parent.introducedSince : child.introducedSince;
		final APIVersion deprecatedSince = (child.deprecatedSince == null) ? parent.deprecatedSince : child.deprecatedSince;
		final APIDescription apiDescription = (child.apiDescription == null) ? parent.apiDescription : child.apiDescription;
		// The same-origin flag is ORed, so once any layer requires it, no descendant can turn it
		// off.
		return new CommonMetaData(accepts, allowedOrigins, cors, documentation, frameOptions, browserSecurity, pageSize, pagination, 
				requiresPrivilege, transport, hook, introducedSince, deprecatedSince, apiDescription, 
				child.sameOriginRequired || parent.sameOriginRequired, dynamicAllowedOriginsSource);
	}
	
	/**
	 * Root layer with every policy set and empty lists. Its -1 page size is stored as null, and
	 * the hook, versions, description and dynamic origin source are unset.
	 */
	public static final CommonMetaData COMMON_DEFAULTS = new CommonMetaData(Collections.<String>emptyList(), Collections.<String>emptyList(), CrossOriginSharingPolicy.ALLOW, DocumentationPolicy.AUTHORIZED,
	            																FramePolicy.SAME_ORIGIN, BrowserSecurityPolicy.NONE, -1, PaginationStrategy.NONE, "", TransportPolicy.ANY,
	            																 null, null, null, null, false, null);
	/**
	 * Layer with nothing set: merged as a child it yields the parent's values, and its false
	 * same-origin flag leaves the parent's flag as it is.
	 */
	public static final CommonMetaData INHERIT_DEFAULTS = new CommonMetaData(null, null, null, null, null, null, null, null, null, null, null, null, null, null, false, null);
}
