/*
 * Builds the property providers that apply to one data object.
 */
package se.pelrabex.dataobject.editor.extensions;

import java.util.List;

public interface PropertyProviderFactory {

    public List<PropertyProvider> createProviders(Object object);

}
