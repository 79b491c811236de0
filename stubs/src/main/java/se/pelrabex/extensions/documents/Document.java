// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documents;

import java.util.Optional;

public interface Document {

    String getTitle();

    Optional<MetaData> getMetaData(MetaDataType.ColumnType type);
}
