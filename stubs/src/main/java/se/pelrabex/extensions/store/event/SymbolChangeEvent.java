// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store.event;

/** Tells a {@link MTSymbolStoreListener} that a symbol was changed. */
public class SymbolChangeEvent {
}
