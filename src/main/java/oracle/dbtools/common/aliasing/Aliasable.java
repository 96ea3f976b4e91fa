package oracle.dbtools.common.aliasing;

/**
 * Something named that may be known by an alias, e.g. a parameter whose name a payload renders
 * under another name.
 */
public interface Aliasable {
}
