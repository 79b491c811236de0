// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.repoconfig;

import java.util.List;

public interface RepositoryConfiguration {

    boolean isRevisionsEnabled();

    boolean isReferenceIDEnabled();

    boolean isModelReferenceIDForced();

    boolean isSymbolReferenceIDForced();

    boolean isDescriptionFontsEditable();

    boolean isEditLockedRevisionsEnabled();

    boolean isSwimlaneSettingsEditable();

    boolean isEdgeRecommendationsForced();

    List<String> getRecommendedEdgeTypes(String fromSymbolTypeID, String toSymbolTypeID);
}
