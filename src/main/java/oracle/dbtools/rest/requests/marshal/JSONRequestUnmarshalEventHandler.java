package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Base of the handlers that build one value from the tokens of a request payload, fed until the
 * value is produced. A handler started for a property (with a scope provider) or allowing
 * fragments takes any value; otherwise the value must be a JSON object. Subclasses keep the open
 * tokens on a stack and publish the value with {@link #setResult(Object)}.
 */
public abstract class JSONRequestUnmarshalEventHandler extends JSONAbstractUnmarshalScopeProvider
        implements JSONUnmarshalEventHandler {
    private final Deque<JSONToken> tokens = new ArrayDeque<>();
    private final boolean allowFragment;
    private Object result;
    private boolean finished;

    /**
     * @param scopeProvider the scope of the tokens the handler takes
     */
    protected JSONRequestUnmarshalEventHandler(final JSONUnmarshalScopeProvider scopeProvider) {
        super(scopeProvider);
        // A handler started for a property always takes fragments, since a property's value may be
        // a scalar or an array.
        this.allowFragment = true;
    }

    /**
     * @param allowFragment true to take a value that is not a JSON object
     */
    protected JSONRequestUnmarshalEventHandler(final boolean allowFragment) {
        super(null);
        this.allowFragment = allowFragment;
    }

    @Override
    public Acceptance accept(final JSONToken event) {
        // Once a value is produced, every later token is answered FINISHED and never reaches
        // process.
        if (finished) {
            return Acceptance.FINISHED;
        }
        // Only the first token is checked, when the stack is empty. This relies on subclasses
        // pushing the opening token, or every token of a value would be checked.
        if (!hasToken() && !allowFragment && event.type() != JSONToken.Type.START_OBJECT) {
            return Acceptance.REJECTED;
        }
        // Subclasses receive ACCEPTED as the default answer and may change it. PRODUCED is what
        // ends the handler.
        final Acceptance acceptance = process(Acceptance.ACCEPTED, event);
        if (acceptance == Acceptance.PRODUCED) {
            finished = true;
        }
        return acceptance;
    }

    /**
     * Take a token
     * @param acceptance what the handler made of the token so far
     * @param event the token
     * @return what the handler made of it
     */
    protected abstract Acceptance process(Acceptance acceptance, JSONToken event);

    @Override
    public void abort() {
        tokens.clear();
        result = null;
    }

    @Override
    public Object getResult() {
        return result;
    }

    protected void setResult(final Object result) {
        this.result = result;
    }

    protected void pushToken(final JSONToken token) {
        tokens.push(token);
    }

    protected JSONToken popToken() {
        return tokens.pop();
    }

    protected JSONToken peekToken() {
        return tokens.peek();
    }

    protected boolean hasToken() {
        return !tokens.isEmpty();
    }

    protected int tokenStackSize() {
        return tokens.size();
    }
}
