// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.type;

public interface EdgeType extends Type {

    String getForwardName();

    String getReverseName();
}
