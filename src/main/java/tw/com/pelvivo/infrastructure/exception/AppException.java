/*
 * Checked exception with an optional message and no state of its own.
 */
package tw.com.pelvivo.infrastructure.exception;

public class AppException extends java.lang.Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
