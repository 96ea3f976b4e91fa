package oracle.dbtools.http.servlet;

import oracle.dbtools.common.di.FallbackLog;

/**
 * Marks servlet API methods that a synthetic request or response does not support; the caller
 * then returns an empty value.
 */
final class Unimplemented {
    private Unimplemented() {
    }

    static void unimplemented() {
        // skip(1) drops this method's own frame, so the log names its caller, or "?" when there is
        // none.
        String method = StackWalker.getInstance().walk(s -> s.skip(1).findFirst().map(f -> f.getClassName() + "." + f.getMethodName()).orElse("?"));
        FallbackLog.log().fine(method + " is not supported without a servlet container");
    }
}
