package oracle.dbtools.http.auth;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

/**
 * Answers the user name and password callbacks with given credentials, and hands every other
 * callback on to its parent.
 */
public class UserNamePasswordHandler extends CallbackHandlerBase {
    private final String username;
    /**
     * Held as given, not copied, so later changes to the caller's array are what callbacks
     * receive.
     */
    private final char[] password;

    /**
     * @param parent the handler of the other callbacks, may be null
     * @param username the user name, may be null
     * @param password the password, may be null
     */
    public UserNamePasswordHandler(final CallbackHandler parent, final String username, final char[] password) {
        super(parent);
        this.username = username;
        this.password = password;
    }

    @Override
    protected boolean handle(final Callback callback) {
        // Returns true only for the two callbacks it answers; false hands the callback to the
        // parent. Null names or passwords are passed on as they are.
        if (callback instanceof NameCallback) {
            ((NameCallback) callback).setName(username);
            return true;
        }
        if (callback instanceof PasswordCallback) {
            ((PasswordCallback) callback).setPassword(password);
            return true;
        }
        return false;
    }
}
