/*
 * Holds one model's revision history for the revisions viewer. The state is a current header,
 * revision infos sorted newest first, a cache of fully loaded models keyed by revision number,
 * notification models keyed by revision and then publication id, and upload profiles gathered from
 * every upload service. loadRevisions must run before the getters return meaningful data. It
 * refreshes the header from the workspace, fills the other collections, and resets the cache to
 * just the current revision. Other revisions are loaded into the cache on demand, and
 * reloadRevision and addRevision keep the cache and info list in step after changes.
 */
package se.pelrabex.dataobject.editor.revisions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNotificationModel;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

public class RevisionsModel {

    private final MTStore store;
    /**
     * Not final because loadRevisions and addRevision replace it; replacing it also changes equals
     * and hashCode.
     */
    private MTModelHeader currentRevision;
    private final List<UploadService> uploadServices;

    /**
     * Cache of fully loaded models, keyed by revision number.
     */
    private final Map<Integer, MTCompleteModel> revisions;
    private final List<MTRevisionInfo> revisionInfos;
    /**
     * The outer key is the revision number and the inner key is the publication id; a later
     * notification with the same pair overwrites the earlier one.
     */
    private final Map<Integer, Map<Long, MTNotificationModel>> notificationModels;
    /**
     * Stays null until loadRevisions runs, so getUploadProfiles throws a NullPointerException
     * before that.
     */
    private List<UploadProfile> uploadProfiles;

    public RevisionsModel(MTStore store, MTModelHeader model, List<UploadService> uploadServices) {
        this.store = store;
        this.currentRevision = model;
        this.uploadServices = uploadServices;
        revisionInfos = new ArrayList<>();
        revisions = new HashMap<>();
        notificationModels = new HashMap<>();
    }

    public void dispose() {

    }

    public MTModelHeader getCurrentRevisionHeader() {
        return currentRevision;
    }

    public MTModel getCurrentRevision() {
        // Goes through the cache using the current header's revision number, so after
        // loadRevisions this is a cache hit.
        return loadModelWithRevisionNo(currentRevision.getRevision().getRevision());
    }

    public List<MTRevisionInfo> getRevisionInfos() {
        // Read-only view backed by the live list, so it reflects later loads and additions.
        return Collections.unmodifiableList(revisionInfos);
    }

    public MTCompleteModel loadModelWithRevisionNo(int revisionNo) {
        if (revisions.containsKey(revisionNo)) {
            return revisions.get(revisionNo);
        }
        // Throws if the number is not in revisionInfos, for example when loadRevisions has not run
        // yet.
        MTRevisionInfo unloadedRevision = findRevisionInfoByRevisionNo(revisionNo);
        MTModel halfLoadedRevision = store.getModelStore().findModel(unloadedRevision.getID());
        // A model missing from the store yields null and nothing is cached, so a later call tries
        // the store again.
        if (halfLoadedRevision == null) {
            return null;
        }
        MTCompleteModel loadedRevision = halfLoadedRevision.load();
        // A null result from load() raises a NullPointerException naming the model id, and nothing
        // is cached.
        revisions.put(revisionNo, Objects.requireNonNull(loadedRevision, String.format("Could not load model with id=" + unloadedRevision.getID())));
        return loadedRevision;
    }

    public Map<Integer, Map<Long, MTNotificationModel>> getNotificationModels() {
        // Returns the live map, not a copy.
        return notificationModels;
    }

    public List<UploadProfile> getUploadProfiles() {
        return Collections.unmodifiableList(uploadProfiles);
    }

    public void loadRevisions() {
        // Replaces the header with the workspace's current model for the same UUID before the
        // remaining steps use it.
        currentRevision = store.getCurrentWorkspace().findModel(currentRevision.getUUID());
        uploadProfiles = new ArrayList<>();
        uploadProfiles.addAll(uploadServices.stream().
                flatMap(s -> s.loadProfiles().stream()).
                collect(Collectors.toList()));
        // This map is not cleared, so entries from earlier calls remain and matching keys are
        // overwritten.
        store.getNotificationStore().findNotificationModels(currentRevision.getUUID()).forEach(notificationModel -> {
            notificationModels.computeIfAbsent(notificationModel.getRevision(), key -> new HashMap<>()).
                    put(notificationModel.getPublicationId(), notificationModel);
        });
        revisionInfos.clear();
        // Sorted by revision number descending; for revisions 1, 2 and 3 the list becomes 3, 2, 1,
        // so index 0 is the newest.
        revisionInfos.addAll(currentRevision.findRevisions().stream().sorted(Comparator.comparing(MTRevisionInfo::getRevision).reversed()).collect(Collectors.toList()));
        revisions.clear();
        // The cache is reset and seeded only with the current revision, loaded by its model id.
        revisions.put(currentRevision.getRevision().getRevision(), store.getModelStore().findModel(currentRevision.getID()).load());
    }

    public void reloadRevision(MTModel modelAtRevision) {
        MTCompleteModel reloadedModelAtRevision = modelAtRevision.load();
        MTRevisionInfo reloadedRevisionInfo = reloadedModelAtRevision.getRevision();
        // The reloaded model is cached under the revision number the caller's model reports.
        revisions.put(modelAtRevision.getRevision().getRevision(), reloadedModelAtRevision);
        // Every info with the same id is replaced in place, which keeps the list order; if no id
        // matches, the list is unchanged.
        for (int i = 0; i < revisionInfos.size(); i++) {
            if (revisionInfos.get(i).getID() == reloadedRevisionInfo.getID()) {
                revisionInfos.set(i, reloadedRevisionInfo);
            }
        }
    }

    public void addRevision(MTModel modelAtRevision) {
        MTCompleteModel loadedModelAtRevision = modelAtRevision.load();
        revisions.put(loadedModelAtRevision.getRevision().getRevision(), loadedModelAtRevision);
        // The new model becomes current, so equals and hashCode change from here on.
        currentRevision = modelAtRevision;
        // The matching info is put at index 0 to keep newest-first order; if none matches, the
        // list is unchanged.
        currentRevision.findRevisions().stream().
                filter(info -> info.getRevision() == currentRevision.getRevision().getRevision()).findAny().
                ifPresent(info -> revisionInfos.add(0, info));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Hashes only the current header, matching equals.
        hash = 53 * hash + Objects.hashCode(this.currentRevision);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RevisionsModel other = (RevisionsModel) obj;
        if (!Objects.equals(this.currentRevision, other.currentRevision)) {
            return false;
        }
        return true;
    }

    private MTRevisionInfo findRevisionInfoByRevisionNo(int revision) {
        // Linear search over the sorted infos.
        for (MTRevisionInfo info : getRevisionInfos()) {
            if (info.getRevision() == revision) {
                return info;
            }
        }
        // The error message uses -1 as the id when there is no header.
        long modelID = currentRevision != null ? currentRevision.getID() : -1;
        throw new RuntimeException("No revision " + revision + " found in model with id=" + modelID);
    }

}
