// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.type;

import java.util.List;

public interface SymbolType extends Type {

    List<SymbolVariant> getVariants();
}
