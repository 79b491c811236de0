// Stand-in for the host program: the repository's settings, kept in memory (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;

/** Plain settings; revisions, reference IDs and swimlane editing are on until set otherwise, the rest off. */
public class HostRepositoryConfiguration implements RepositoryConfiguration {

    private volatile boolean revisionsEnabled = true;
    private volatile boolean referenceIDEnabled = true;
    private volatile boolean modelReferenceIDForced;
    private volatile boolean symbolReferenceIDForced;
    private volatile boolean descriptionFontsEditable;
    private volatile boolean editLockedRevisionsEnabled;
    private volatile boolean swimlaneSettingsEditable = true;
    private volatile boolean edgeRecommendationsForced;
    private final Map<String, List<String>> recommendedEdgeTypes = new HashMap<>();

    @Override
    public boolean isRevisionsEnabled() {
        return revisionsEnabled;
    }

    public void setRevisionsEnabled(boolean value) {
        revisionsEnabled = value;
    }

    @Override
    public boolean isReferenceIDEnabled() {
        return referenceIDEnabled;
    }

    public void setReferenceIDEnabled(boolean value) {
        referenceIDEnabled = value;
    }

    @Override
    public boolean isModelReferenceIDForced() {
        return modelReferenceIDForced;
    }

    public void setModelReferenceIDForced(boolean value) {
        modelReferenceIDForced = value;
    }

    @Override
    public boolean isSymbolReferenceIDForced() {
        return symbolReferenceIDForced;
    }

    public void setSymbolReferenceIDForced(boolean value) {
        symbolReferenceIDForced = value;
    }

    @Override
    public boolean isDescriptionFontsEditable() {
        return descriptionFontsEditable;
    }

    public void setDescriptionFontsEditable(boolean value) {
        descriptionFontsEditable = value;
    }

    @Override
    public boolean isEditLockedRevisionsEnabled() {
        return editLockedRevisionsEnabled;
    }

    public void setEditLockedRevisionsEnabled(boolean value) {
        editLockedRevisionsEnabled = value;
    }

    @Override
    public boolean isSwimlaneSettingsEditable() {
        return swimlaneSettingsEditable;
    }

    @Override
    public boolean isEdgeRecommendationsForced() {
        return edgeRecommendationsForced;
    }

    public void setEdgeRecommendationsForced(boolean value) {
        edgeRecommendationsForced = value;
    }

    /** The edge type IDs recommended from one symbol type to another; empty when none are set. */
    @Override
    public synchronized List<String> getRecommendedEdgeTypes(String fromSymbolTypeID, String toSymbolTypeID) {
        return new ArrayList<>(recommendedEdgeTypes.getOrDefault(fromSymbolTypeID + "->" + toSymbolTypeID, List.of()));
    }

    public synchronized void setRecommendedEdgeTypes(String fromSymbolTypeID, String toSymbolTypeID, List<String> edgeTypeIDs) {
        recommendedEdgeTypes.put(fromSymbolTypeID + "->" + toSymbolTypeID, List.copyOf(edgeTypeIDs));
    }
}
