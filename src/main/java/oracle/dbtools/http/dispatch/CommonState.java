/*
 * Mutable working copy of the CommonMetaData fields, which subclasses can change through the
 * protected fields. common() freezes the current values into a new CommonMetaData each time it is
 * called.
 */
package oracle.dbtools.http.dispatch;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.DocumentationPolicy;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

class CommonState {

	/**
	 * Copies through the accessors, so cors and transport hold effective values, not stored ones:
	 * non-empty origins give ALLOW and a required privilege gives SECURE. The list builders start
	 * empty, and the pagination, version and description fields start null, since none of them is
	 * copied here.
	 */
	protected CommonState(CommonMetaData common) {
		this.cors = common.cors();
		this.documentation = common.documentation();
		this.frameOptions = common.frameOptions();
		this.browserSecurity = common.browserSecurity();
		this.pageSize = common.pageSize();
		this.requiresPrivilege = common.requiresPrivilege();
		this.transport = common.transport();
		this.hook = common.hook();
		this.sameOriginRequired = common.sameOriginRequired();
		this.dynamicAllowedOriginsSource = common.dynamicAllowedOriginsSource();
	}

	/**
	 * Each call makes a fresh instance from the builders' current contents, and the CommonMetaData
	 * constructor turns a pageSize of -1 into null.
	 */
	protected CommonMetaData common() {
		return new CommonMetaData(accepts.build(), allowedOrigins.build(),
				cors, documentation, frameOptions, browserSecurity, pageSize, pagination, requiresPrivilege, transport,
				hook, introducedSince, deprecatedSince, apiDescription, sameOriginRequired,
				dynamicAllowedOriginsSource);
	}

	protected ImmutableList.Builder<String> accepts = Immutables.<String>lists().builder();

	protected ImmutableList.Builder<String> allowedOrigins = Immutables.<String>lists().builder();

	protected APIDescription apiDescription;

	protected CrossOriginSharingPolicy cors;

	protected APIVersion deprecatedSince;

	protected DocumentationPolicy documentation;

	protected FramePolicy frameOptions;

	protected BrowserSecurityPolicy browserSecurity;

	protected DispatchHook hook;

	protected APIVersion introducedSince;

	protected Integer pageSize;

	protected PaginationStrategy pagination;

	protected APIVersion removedSince;

	protected String requiresPrivilege;

	protected boolean sameOriginRequired;

	protected TransportPolicy transport;

	protected String dynamicAllowedOriginsSource;
}
