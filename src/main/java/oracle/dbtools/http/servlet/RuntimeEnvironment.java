/*
 * Reports whether a servlet context was flagged as standalone through the
 * oracle.dbtools.standalone attribute.
 */
package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@ApplicationScoped
@Provides
public class RuntimeEnvironment {

    public static final String STANDALONE_ATTRIBUTE = "oracle.dbtools.standalone";

    @Inject
    RuntimeEnvironment() {
    }

    public boolean isStandalone(ServletContext context) {
        // Only a Boolean TRUE counts; the string "true", any other value, or a null context gives
        // false.
        return context != null && Boolean.TRUE.equals(context.getAttribute(STANDALONE_ATTRIBUTE));
    }

}
