// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

public interface MTRevisionOperation {
}
