// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

/** The repository server, as returned by {@link MTStore#getServer()}. */
public interface MTServer {

    MTSubscriber createSubscriber(String email);
}
