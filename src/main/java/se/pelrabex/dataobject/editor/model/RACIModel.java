/*
 * Bean holder on the JGoodies Model base for a map from string keys to symbol lists, returned
 * unchanged by getRaci.
 */
package se.pelrabex.dataobject.editor.model;

import com.jgoodies.binding.beans.Model;

import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.MTSymbol;

public class RACIModel extends Model {
    Map<String, List<MTSymbol>> raci;
    Map<String, List<MTSymbol>> raciOutputs;

    public RACIModel(Map<String, List<MTSymbol>> raci) {
        this.raci = raci;
    }

    public Map<String, List<MTSymbol>> getRaci() {
        return raci;
    }
}
