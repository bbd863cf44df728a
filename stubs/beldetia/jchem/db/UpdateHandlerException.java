/*
 * Stand-in for the chemistry library's UpdateHandlerException.
 */
package beldetia.jchem.db;

public class UpdateHandlerException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
