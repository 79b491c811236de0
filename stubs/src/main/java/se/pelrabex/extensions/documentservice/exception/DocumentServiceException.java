// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documentservice.exception;

public class DocumentServiceException extends Exception {

    public DocumentServiceException(String message) {
        super(message);
    }

    public DocumentServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
