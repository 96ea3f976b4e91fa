/*
 * Holds an immutable copy of bot settings keyed by application id and by workspace and alias,
 * where an id entry takes precedence over an alias entry and an application with no entry is
 * allowed.
 */
package oracle.dbtools.apex;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class ApexBotPolicySnapshot {
	ApexBotPolicySnapshot(Map<Long, Boolean> byApplicationId,
			Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias) {
		this.byApplicationId = Collections.unmodifiableMap(new HashMap<>(byApplicationId));
		this.byWorkspaceAndAlias = Collections.unmodifiableMap(new HashMap<>(byWorkspaceAndAlias));
	}

	boolean allows(ApexApplicationRequest application) {
		Boolean byId = application.applicationId() == null ? null : byApplicationId.get(application.applicationId());
		if (byId != null) {
			return byId;
		}
		Boolean byAlias = byWorkspaceAndAlias.get(application);
		// Example: an alias-keyed request whose entry is false is blocked, while EMPTY allows
		// every request.
		return byAlias == null || byAlias;
	}

	static final ApexBotPolicySnapshot EMPTY =
			new ApexBotPolicySnapshot(Collections.emptyMap(), Collections.emptyMap());

	private final Map<Long, Boolean> byApplicationId;
	private final Map<ApexApplicationRequest, Boolean> byWorkspaceAndAlias;
}
