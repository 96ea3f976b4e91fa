/*
 * Holds the fixed settings of one route pattern: the pattern, an optional name, per-method
 * metadata, authentication schemes, the path syntax policy, common security metadata and the
 * overlap and security-override flags. New instances come from Builder, which copies an existing
 * instance into a mutable PatternState, lets callers change that state, and then builds a fresh
 * PathTemplateMetaData from it. In the state, methods live in a map keyed by method name, so a
 * later method with the same name replaces an earlier one and the built array is sorted by name.
 * equals and hashCode use the same fields and leave out name and overlaps.
 */
package oracle.dbtools.http.dispatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.builder.Version;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.http.annotations.PathSyntaxPolicy;

/**
 * This is the meta-data provided to route {@code pattern(…)} building block.
 * 
 */
@SuppressWarnings("exports")
public class PathTemplateMetaData implements HasCommonMetaData {
    /**
     * Starts a builder whose working state is seeded from every field of the given instance.
     */
    public static Builder builder(PathTemplateMetaData existing) {
        return new Builder(existing);
    }

    /**
     * Starts from a blank template for the pattern: no name, no overlaps, security overridable,
     * CHECK path policy, inherited common defaults, no auth schemes and no methods. The null
     * scheme list is accepted here because PatternState skips a null list when copying it.
     */
    public static Builder builder(RoutePattern pattern) {
        return builder(new PathTemplateMetaData(null, pattern, false, true,
                PathSyntaxPolicy.CHECK, CommonMetaData.INHERIT_DEFAULTS, null));
    }

    private final CommonMetaData common;

    /**
     * When built through Builder, this array comes from a TreeMap keyed by method name, so its
     * entries are unique by name and sorted by it.
     */
    private final MethodMetaData[] methods;
    /**
     * Instances built through Builder receive the state's scheme list, which keeps the order in
     * which schemes were added, duplicates included.
     */
    private final List<HTTPAuthenticationScheme> authSchemes;
    
    private final String name;

    private final PathSyntaxPolicy pathValidation;

    private final RoutePattern pattern;

    private final boolean overlaps;

    private final boolean securityOverridable;

    /**
     * Stores each argument as given; the methods varargs array is kept in the order passed and is
     * not re-sorted.
     */
    @SuppressWarnings("hiding")
    PathTemplateMetaData(String name, RoutePattern pattern, boolean overlaps, boolean securityOverridable, PathSyntaxPolicy pathValidation, CommonMetaData security, List<HTTPAuthenticationScheme> authSchemes, MethodMetaData... methods) {
        this.name = name;
        this.pattern = pattern;
        this.overlaps = overlaps;
        this.securityOverridable = securityOverridable;
        this.pathValidation = pathValidation;
        this.common = security;
        this.methods = methods;
        this.authSchemes = authSchemes;
    }

    /**
     * The security meta data.
     * 
     * @return common meta data
     */
    @Override
    public CommonMetaData common() {
        return common;
    }

    /**
     * Indicates whether this route is expected to overlap with other routes.
     * 
     * @return <code>true</code> if overlaps are expected; or, otherwise <code>false</code>
     */
    public boolean hasOverlaps() {
        return overlaps;
    }

    public boolean isSecurityOverridable() {
        return securityOverridable;
    }

    @SuppressWarnings("squid:S1142")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PathTemplateMetaData other = (PathTemplateMetaData) obj;
        if (common == null) {
            if (other.common != null) {
                return false;
            }
        } else if (!common.equals(other.common)) {
            return false;
        }
        if (!Arrays.equals(methods, other.methods)) {
            return false;
        }
        // The lists are compared as arrays, so order matters: schemes [A, B] and [B, A] are not
        // equal.
        if (!Arrays.equals(toArray(authSchemes), toArray(other.authSchemes))) {
            return false;
        }
        if (pathValidation != other.pathValidation) {
            return false;
        }
        if (pattern == null) {
            if (other.pattern != null) {
                return false;
            }
        } else if (!pattern.equals(other.pattern)) {
            return false;
        }
        if (securityOverridable != other.securityOverridable) {
            return false;
        }
        return true;
    }

    /**
     * Turns the list into an array so that Arrays.equals and Arrays.hashCode can be used on it.
     */
    private HTTPAuthenticationScheme[] toArray(List<HTTPAuthenticationScheme> list) {
        return list.toArray(new HTTPAuthenticationScheme[0]);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (common == null ? 0 : common.hashCode());
        result = prime * result + Arrays.hashCode(methods);
        result = prime * result + Arrays.hashCode(toArray(authSchemes));
        result = prime * result + (pathValidation == null ? 0 : pathValidation.hashCode());
        result = prime * result + (pattern == null ? 0 : pattern.hashCode());
        result = prime * result + Boolean.hashCode(securityOverridable);
        return result;
    }

    public MethodMetaData[] methods() {
        return methods;
    }
    
    public List<HTTPAuthenticationScheme> authSchemes(){
    	return authSchemes;
    }

    public String name() {
        return name;
    }

    /**
     * The policy for checking the path's syntax.
     * 
     * @return the path syntax policy
     */
    public PathSyntaxPolicy pathValidation() {
        return pathValidation;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\t");
        builder.append(pattern);
        builder.append("\n");
        builder.append("\t");
        builder.append("securityOverridable: ");
        builder.append(securityOverridable);
        builder.append("\n");
        builder.append("\t");
        builder.append("common: ");
        builder.append(common);
        builder.append("\n");
        builder.append("\tmethods:");
        builder.append("\n");
        for (MethodMetaData method: methods) {
            builder.append(method);
        }
        builder.append("\n");
        builder.append("\tauth schemes:");
        builder.append("\n");
        for (HTTPAuthenticationScheme authScheme: authSchemes) {
            builder.append(authScheme);
        }            
        return builder.toString();
    }

    /**
     * Mutable side used to derive new instances. The setters change the current PatternState and
     * return the builder so calls can be chained.
     */
    public static class Builder extends HasCommonBuilder<PathTemplateMetaData, PatternState> {

        private Builder(PathTemplateMetaData existing) {
            super(existing);
        }

        /**
         * Keys by method name, so adding a second method with the same name replaces the first.
         * For example, adding POST and then GET builds a methods array ordered GET, POST.
         */
        public Builder add(MethodMetaData method) {
            state().methods.put(method.name(), method);
            modified();
            return this;
        }

        /**
         * Appends to the list, so a scheme added twice appears twice.
         */
        public Builder authScheme(HTTPAuthenticationScheme authScheme) {
            state().authScheme.add(authScheme);
            modified();
            return this;
        }
        
        /**
         * Looks only at methods: a builder that has auth schemes but no methods still counts as
         * empty.
         */
        public boolean isEmpty() {
            return state().methods.isEmpty();
        }

        public Builder pathValidation(PathSyntaxPolicy pathValidation) {
            state().pathValidation = pathValidation;
            modified();
            return this;
        }

        @Override
        protected PatternState existingState(PathTemplateMetaData instance) {
            PatternState state = new PatternState(instance.common(), instance.name(),
                    instance.pattern(), instance.pathValidation(), instance.authSchemes,
                    instance.methods());
            state.securityOverridable = instance.isSecurityOverridable();
            state.overlaps = instance.hasOverlaps();
            return state;
        }

        @Override
        protected PathTemplateMetaData newInstance(PatternState state, Version version) {
            return new PathTemplateMetaData(state.name, state.pattern, state.overlaps, state.securityOverridable,
                    state.pathValidation, state.common(), state.authScheme,
                    state.methods.values().toArray(new MethodMetaData[state.methods.size()]));
        }

        @Override
        protected PatternState newState(PatternState existing) {
            PatternState state = new PatternState(existing.common(), existing.name, existing.pattern,
                    existing.pathValidation, existing.authScheme,
                    existing.methods.values().toArray(new MethodMetaData[existing.methods.size()]));
            state.securityOverridable = existing.securityOverridable;
            state.overlaps = existing.overlaps;
            return state;
        }

        public Builder name(String name) {
            // Null and empty names both store null; for example, name("") clears any name set
            // earlier.
            if (NullOrEmpty.nullOrEmpty(name)) {
                state().name = null;
            } else {
                state().name = name;
            }
            modified();
            return this;
        }
        
        public Builder overlaps(boolean overlaps) {
            state().overlaps = overlaps;
            return this;
        }

        public Builder securityOverridable(boolean securityOverridable) {
            state().securityOverridable = securityOverridable;
            modified();
            return this;
        }
    }

    /**
     * Working fields of a Builder. The two collections are final and filled by the constructor,
     * while the policy, name and flags can be reassigned through the builder.
     */
    private static class PatternState extends CommonState {
        PatternState(CommonMetaData security, String name, RoutePattern pattern, PathSyntaxPolicy pathValidation, List<HTTPAuthenticationScheme> authSchemes,
                MethodMetaData... methods) {
            super(security);
            this.name = name;
            this.pattern = pattern;
            this.pathValidation = pathValidation;
            // If two input methods share a name, only the last one is kept.
            for (MethodMetaData method : methods) {
                this.methods.put(method.name(), method);
            }
            // A null scheme list leaves the state's list empty.
            if (authSchemes!=null) {
                for (HTTPAuthenticationScheme authScheme : authSchemes) {
                    this.authScheme.add(authScheme);
                }
            }
        }

        private final Map<String, MethodMetaData> methods = new TreeMap<String, MethodMetaData>();
        /**
         * The constructor always overwrites this default with the policy it is given, even when
         * that policy is null.
         */
        private PathSyntaxPolicy pathValidation = PathSyntaxPolicy.CHECK;
        private final RoutePattern pattern;
        private String name;
        private final List<HTTPAuthenticationScheme> authScheme = new ArrayList<HTTPAuthenticationScheme>();    
        private boolean overlaps;
        /**
         * Starts as true, but existingState and newState overwrite it with the source's value.
         */
        private boolean securityOverridable = true;
    }
}
