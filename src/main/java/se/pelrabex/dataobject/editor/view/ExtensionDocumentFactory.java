package se.pelrabex.dataobject.editor.view;

import java.util.Date;

import se.pelrabex.extensions.store.MTExtensionDocument;

/**
 * Creates an extension document, a reference to an item of a document service.
 */
@FunctionalInterface
public interface ExtensionDocumentFactory {

    MTExtensionDocument create(String uuid, String href, String name, String provider, Date created, boolean isLeaf, byte[] icon);
}
