package oracle.dbtools.common.aliasing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Gives database names (columns, parameters) the aliases under which payloads show them. Each
 * name gets the alias its naming rule proposes, unless another name already took it: then the
 * name keeps itself as alias, or failing that gets the proposal followed by {@code _2},
 * {@code _3}... Names are handled in sorted order, so the aliases do not depend on the order of
 * the map given.
 */
public final class AliasingGenerator {

    /** The shared generator */
    public static final AliasingGenerator ALIASINGGENERATOR = new AliasingGenerator();

    /**
     * The naming rule for database names: a name with no lower case letter (an identifier the
     * database folded to upper case) is proposed in lower case; any other name is kept as is.
     */
    public static final Function<String, String> NAME2ALIASING = name -> name.equals(name.toUpperCase(Locale.ROOT))
            ? name.toLowerCase(Locale.ROOT) : name;

    private AliasingGenerator() {
    }

    /**
     * @param naming  the rule proposing an alias for a name
     * @param aliases the names to alias (the map's values are ignored)
     * @return each name's alias, by name
     */
    public Map<String, String> generateAliasings(final Function<String, String> naming, final Map<String, String> aliases) {
        final List<String> names = new ArrayList<>(aliases.keySet());
        // Natural order makes the aliases independent of the map's order; a null name would throw.
        names.sort(null);
        final Map<String, String> generated = new HashMap<>();
        final Set<String> taken = new HashSet<>();
        for (final String name : names) {
            final String proposed = naming.apply(name);
            String alias = proposed;
            // E.g. when "id" is already taken, "ID" keeps "ID"; if that is taken too it gets
            // "id_2", then "id_3" and so on.
            if (taken.contains(alias)) {
                alias = name;
                // Ends because only a finite number of aliases are taken.
                for (int n = 2; taken.contains(alias); ++n) {
                    alias = proposed + "_" + n;
                }
            }
            taken.add(alias);
            generated.put(name, alias);
        }
        return generated;
    }

    /**
     * @param aliases aliases by name, as made by {@link #generateAliasings(Function, Map)}
     * @param name    a name
     * @return the name's alias, or the name itself when it has none
     */
    public static String getAlias(final Map<String, String> aliases, final String name) {
        // A null map is allowed and leaves every name unaliased.
        final String alias = aliases == null ? null : aliases.get(name);
        return alias == null ? name : alias;
    }
}
