package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A scope an end user can be asked to approve: it has a label and a description to show on the
 * approval page.
 */
public class ThreeLeggedScope extends Scope {
    private final Translatable label;
    private final Translatable description;

    /**
     * Package private; Scopes.scope makes one only when a label is given.
     */
    ThreeLeggedScope(final BigDecimal id, final String name, final List<String> roles, final Translatable label,
            final Translatable description) {
        super(id, name, roles);
        this.label = label;
        this.description = description;
    }

    public Translatable label() {
        return label;
    }

    public Translatable description() {
        return description;
    }
}
