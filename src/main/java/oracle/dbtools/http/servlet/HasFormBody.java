package oracle.dbtools.http.servlet;

/**
 * A request whose body has been read as a form.
 */
public interface HasFormBody {
    /**
     * The body of this request, as already read into form fields.
     */
    FormBody formBody();
}
