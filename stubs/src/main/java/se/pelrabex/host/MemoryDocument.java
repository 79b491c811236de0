// Stand-in for the host program: a document of the in-memory repository's document source (the real host can't be had).
package se.pelrabex.host;

import java.net.URI;
import java.util.Optional;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;

/** A document with a title and, as its LINK metadata, an optional URI. */
public record MemoryDocument(long id, String title, URI link) implements Document {

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Optional<MetaData> getMetaData(MetaDataType.ColumnType type) {
        if (type == MetaDataType.ColumnType.LINK && link != null) {
            MetaData.UrlValue value = () -> Optional.of(link);
            return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return title;
    }
}
