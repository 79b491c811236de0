// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.type.rule;

import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public interface ModelingRules {

    boolean applyTo(ModelType modelType);

    RuleResult acceptSymbol(ModelType modelType, SymbolType symbolType);

    interface RuleResult {

        boolean isOk();
    }
}
