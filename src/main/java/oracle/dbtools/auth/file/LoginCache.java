package oracle.dbtools.auth.file;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import oracle.dbtools.common.util.Pair;

/**
 * Failed sign-in attempts per user name, shared by the whole process: the number of consecutive
 * failures and the time (epoch milliseconds) the user was locked out, or -1 when not locked.
 */
final class LoginCache {

    private LoginCache() {
    }

    /**
     * Bounded to 10,000 user names. Evicting an entry also drops its failure count and any lockout
     * it held.
     */
    static final Cache<String, Pair<Integer, Long>> LOGIN_CACHE = CacheBuilder.newBuilder().maximumSize(10_000).build();
}
