package oracle.dbtools.apex.security;

import com.google.common.base.Objects;

/**
 * Hash map key for {@link ValidatedProceduresCache}.
 * The request URL and procedure name are compared case insensitively, the PL/SQL version exactly.
 */
public class ValidateProcedureRequest {
    final String plsqlVersion;
    final String requestUrl;
    final String resolvedProcedureName;

    /**
     * Creates a new procedure lookup request.
     *
     * @param requestUrl             original request's URL
     * @param resolvedProcedureName  resolved procedure name from the URL
     * @param plsqlVersion           version of PL/SQL configured for the application
     */
    public ValidateProcedureRequest(String requestUrl, String resolvedProcedureName, String plsqlVersion) {
        // The version is kept as given, so "4" and "4.0" are different keys.
        this.plsqlVersion = plsqlVersion;
        // URL and name are upper-cased once, so equals and hashCode compare them
        // case-insensitively. A null argument throws NullPointerException here.
        this.requestUrl = requestUrl.toUpperCase();
        this.resolvedProcedureName = resolvedProcedureName.toUpperCase();
    }

    /** Stable human readable string representation, to facilitate diagnostics. {@inheritDoc} */
    @Override
    public String toString() {
        // For example "/APEX/F->F[v4]" for URL "/apex/f", name "f" and version "4".
        String version = "[v" + this.plsqlVersion + "]";
        String separator = "->";
        return requestUrl + separator + resolvedProcedureName + version;
    }

    /**
     * Overrides equality check for this wrapper object so that we can determine a happy path if we've processed this request before. {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes keeps equals symmetric if a subclass adds fields.
        if (getClass() != obj.getClass())
            return false;
        ValidateProcedureRequest other = (ValidateProcedureRequest) obj;
        if (!Objects.equal(this.requestUrl, other.requestUrl))
            return false;
        if (!Objects.equal(this.resolvedProcedureName, other.resolvedProcedureName))
            return false;
        if (!Objects.equal(this.plsqlVersion, other.plsqlVersion))
            return false;
        return true;
    }

    /** Hash is consistent with {@link com.google.common.base.Objects#equal(Object, Object)} carried out on a field by field basis. {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, with null hashing to 0, to stay consistent with
        // it.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((requestUrl == null) ? 0 : requestUrl.hashCode());
        result = prime * result + ((resolvedProcedureName == null) ? 0 : resolvedProcedureName.hashCode());
        result = prime * result + ((plsqlVersion == null) ? 0 : plsqlVersion.hashCode());
        return result;
    }

}
