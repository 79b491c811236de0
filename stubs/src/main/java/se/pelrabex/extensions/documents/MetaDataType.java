// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documents;

public final class MetaDataType {

    public enum ColumnType {
        TEXT, LINK
    }

    private MetaDataType() {
    }
}
