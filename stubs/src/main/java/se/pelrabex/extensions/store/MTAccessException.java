// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

public class MTAccessException extends Exception {

    public MTAccessException(String message) {
        super(message);
    }
}
