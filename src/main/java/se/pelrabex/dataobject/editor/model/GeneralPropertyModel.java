/*
 * Holds the editable general properties of one model or one symbol (title, reference ID, prefix,
 * prefix lock, translated flag and attribute descriptions), and drives their loading, validation,
 * saving and lock upkeep against the store. initModel or initSymbol picks the target, copies its
 * header values, registers a RevisionListener and calls loadMe. loadMe clears state and starts a
 * LoadWorker, which loads the complete object, attributes, users, groups, RACI edges and documents
 * off the event thread and takes an edit lock; its done() then installs the result and builds the
 * sub-models on the event thread. Each edited value is a Property pair of baseline and current, so
 * isChanged and the save methods act only on differences, and resetChanges makes the saved values
 * the new baseline. Edit permissions are published through AllowanceModel as bound properties,
 * startLockTimer renews the edit lock every ten seconds, and save and validate return SwingWorkers
 * as Futures.
 */
package se.pelrabex.dataobject.editor.model;

import com.jgoodies.binding.beans.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.dataobject.editor.view.ExtensionDocumentFactory;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTSymbolStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.ModelType;

/**
 * Property model for the general properties of a model or symbol.
 */
public class GeneralPropertyModel extends Model implements se.pelrabex.dataobject.editor.model.PropertyModel {

    /**
     * Outcome of validate: a message and dialog title plus a validity flag. The constructor is
     * private, so only this class creates results: "NOT_LOADED" in both texts when nothing is
     * loaded, empty texts with isValid true on success.
     */
    public static class ValidationResult {

        private final String message;
        private final String title;
        private final boolean isValid;

        private ValidationResult(String message, String title, boolean isValid) {
            this.message = message;
            this.title = title;
            this.isValid = isValid;
        }

        public String getMessage() {
            return message;
        }

        public String getTitle() {
            return title;
        }

        public boolean isValid() {
            return isValid;
        }

    }

    private final MTStore store;
    private final MTUser personEditing;
    /**
     * Error key set by LoadWorker.done when loading fails: "error.type.1" after an interrupt,
     * "error.type.2" when the background load threw. getError hides it while something is loaded,
     * and loadMe clears it to "" before each new load.
     */
    private String error = "";

    /**
     * If set, the data object may be edited even if fixed.
     */
    private final boolean editLockedRevision;

    /**
     * Guards writes of loadedModel, loadedSymbol and loadedDocuments, so an object and its
     * document list are replaced together. save also holds it while choosing which worker to
     * build, so that choice cannot interleave with a setLoaded call.
     */
    private final Object writeLoadLock = new Object();

    /**
     * Header of the symbol being edited. initSymbol and initModel each clear the other header when
     * given a non-null argument, so code such as setAttributes and isWebComponent tells the kind
     * of target by which header is null.
     */
    private MTSymbolHeader symbol;
    /**
     * Complete symbol installed by LoadWorker.done. It is null until then and is nulled again by
     * loadMe, by a failed load and by a failed lock renewal; background workers (save, validate,
     * lock timer) read it through the AtomicReference.
     */
    private final AtomicReference<MTCompleteSymbol> loadedSymbol = new AtomicReference<>();
    private PermissionsModel permissionsModel;
    private SwimlanesModel swimlaneModel;
    private UsedInModel usedInModel;

    private MTModelHeader model;
    private final AtomicReference<MTCompleteModel> loadedModel = new AtomicReference<>();
    /**
     * Documents connected to the loaded object, overwritten by whichever of setLoadedSymbol or
     * setLoadedModel runs last. done() passes the same list to both calls, so the order does not
     * matter there.
     */
    private AtomicReference<List<Document>> loadedDocuments = new AtomicReference<>();
    private DocumentModel documentModel;
    private ExtensionDocumentModel extensionDocumentModel;
    private WorkflowModel workflowModel;
    private RepositoryConfiguration repoConfig;
    /**
     * When true, setReferenceIDValid accepts only a non-empty reference ID that matches
     * REFERENCE_ID_PATTERN; otherwise every reference ID counts as valid.
     */
    private boolean refIDForced;

    /**
     * Stays false until the first setReferenceID call; setHeaderValuesFrom calls setReferenceID,
     * so each init recomputes it.
     */
    private boolean referenceIDValid = false;

    /**
     * matches() requires the whole reference ID to consist of the listed characters. For example,
     * "PRC01.a" passes, while "PRC 01" fails because of the space.
     */
    private final Pattern REFERENCE_ID_PATTERN = Pattern.compile("[\\w-\\.]+");
    /**
     * Wider character set than for reference IDs: it also admits the letters Å, Ä, Ö, colon,
     * slash, §, #, parentheses and angle brackets. It is handed out through getPrefixPattern.
     */
    private final Pattern PREFIX_PATTERN = Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");
    private RevisionListener revisionListener;
    /**
     * Shown revision as text. It is "1" before the first load; LoadWorker.done sets it from the
     * loaded object's revision, or to "0" when nothing was loaded.
     */
    private String revisionNumber = "1";
    /**
     * Set only by LoadWorker.done, so substitute needs a finished load.
     */
    private MTVariableSubstitution substitution;
    /**
     * Data types keyed by ID; setAttributes skips any attribute whose data type ID has no entry
     * here.
     */
    private final Map<String, AttributeDataType> dataTypes;
    /**
     * Kept sorted by service name, and the nullsLast wrapper sorts a null service after the rest.
     * TreeSet treats two services that compare equal by name as duplicates, so adding a second
     * service with an existing name leaves the set unchanged.
     */
    private final Set<DocumentService> documentServices = new TreeSet<>((Comparator.nullsLast(Comparator.comparing(DocumentService::getServiceName))));

    /**
     * Starts true so that isEditable is false until a load result reports whether another user
     * holds the lock.
     */
    private boolean lockedByOtherUser = true;
    private final boolean updateLocks;
    private Timer updateLockTimer;
    private final List<ChangeListener> listeners = new ArrayList<>();
    /**
     * One shared instance that forwards permissions-model changes to this model's ChangeListeners;
     * initPermissionsModel needs the same reference to detach it from the previous permissions
     * model.
     */
    private final ChangeListener otherChanges = e -> _fireChange();
    /**
     * While true, isEditable returns false whatever else holds, which also keeps the lock timer
     * from starting.
     */
    private boolean editingNewModel = false;

    /**
     * Creates a property model.
     *
     * @param personEditing the user editing the properties
     * @param store the store to load from and save to
     * @param updateLocks should lock timeouts be updated regularly?
     * @param dataTypes the available attribute data types
     */
    public GeneralPropertyModel(MTUser personEditing, MTStore store, boolean updateLocks, Collection<AttributeDataType> dataTypes) {
        // Same as the full constructor with editLockedRevision set to false.
        this(personEditing, store, updateLocks, dataTypes, false);
    }

    /**
     * Creates a property model.
     *
     * @param personEditing the user editing the properties
     * @param store the store to load from and save to
     * @param updateLocks should lock timeouts be updated regularly?
     * @param dataTypes the available attribute data types
     * @param editLockedRevision if the data object may be edited even if fixed
     */
    public GeneralPropertyModel(MTUser personEditing, MTStore store, boolean updateLocks, Collection<AttributeDataType> dataTypes, boolean editLockedRevision) {
        this.personEditing = personEditing;
        this.editLockedRevision = editLockedRevision;
        this.updateLocks = updateLocks;
        this.store = store;
        // Collectors.toMap throws IllegalStateException if two data types share an ID.
        this.dataTypes = dataTypes.stream().collect(Collectors.toMap(AttributeDataType::getID, type -> type));
        // Instance field initializers run before this body, so the Property fields declared
        // further down already exist here. The map gives each Property its bound-property name;
        // isChanged scans it and resetChanges resets every key.
        properties.put(title, "title");
        properties.put(refID, "referenceID");
        properties.put(prefix, "prefix");
        properties.put(prefixLocked, "prefixLocked");
        properties.put(prefixEditable, "prefixEditable");
        properties.put(summary, "summary");
        properties.put(translated, "translated");
        properties.put(availableUsers, "availableUsers");
        properties.put(availableGroups, "availableGroups");
    }

    /**
     *
     * @return true if the data object may be edited even if fixed.
     */
    public boolean isEditLockedRevision() {
        return editLockedRevision;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        // The list allows duplicates: a listener added twice is notified twice per change, and
        // each remove drops one occurrence.
        listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }

    @Override
    public String getLogID() {
        return "General";
    }

    @Override
    public void fireChange() {
        _fireChange();
    }

    /**
     * Each listener gets its own ChangeEvent whose source is this model. Property edits, attribute
     * content edits and permissions changes all arrive here.
     */
    private void _fireChange() {
        listeners.forEach((listener) -> {
            listener.stateChanged(new ChangeEvent(this));
        });
    }

    public boolean isDefaultLanguage() {
        return store.getCurrentLanguage().isDefaultLanguage();
    }

    public boolean hasPrivilege(MTUserHeader.RepositoryPrivilege privilege) {
        // Returns false when the store has no current user, instead of dereferencing null.
        return store.getCurrentUser() != null && (store.getCurrentUser().hasPrivileges(privilege));
    }

    public void installRepoConfig(RepositoryConfiguration repoConfig) {
        // isEditableAsLockedRevision reads repoConfig, so it must be installed before editability
        // is checked on an instance built with editLockedRevision. Swimlane models also receive it
        // when a load completes.
        this.repoConfig = repoConfig;
    }

    /**
     * @return the open object if it has been loaded, otherwise the identified
     * object.
     */
    public MTDataObject getDataObject() {
        // Precedence: loaded symbol, then loaded model, then model header, then symbol header. A
        // finished load therefore yields the complete object in place of its header.
        return isLoaded() ? (isLoadedSymbol() ? getLoadedSymbol() : getLoadedModel()) : (model == null ? symbol : model);
    }

    /**
     * Loads a model.
     *
     * @param model the model to load
     */
    public void initModel(MTModelHeader model) {
        // The model is stored even when null, but a null argument leaves the symbol, the listeners
        // and any loaded object as they are and starts no load.
        this.model = model;
        if (model != null) {
            // Unregisters the previous RevisionListener before it is replaced, so events about the
            // former target no longer trigger reloads.
            removeListeners();
            this.symbol = null;

            // Shows header values at once. The allowance flags set here may still reflect an
            // earlier loaded object, but loadMe switches them all off until the new load finishes.
            setHeaderValuesFrom(model);

            revisionListener = new RevisionListener(model);
            store.getModelStore().addMTModelStoreListener(revisionListener);

            // Starts the asynchronous load, whose results arrive in LoadWorker.done.
            loadMe();
        }
    }

    /**
     * Prefers the loaded model over the loaded symbol and throws IllegalStateException when
     * neither is loaded.
     */
    public MTRevisionOperation getNewMessageRevisionOperation() {
        if (isLoadedModel()) {
            return getLoadedModel().changeRevision();
        } else if (isLoadedSymbol()) {
            return getLoadedSymbol().changeRevision();
        } else {
            throw new IllegalStateException("Not loaded");
        }
    }

    public ExtensionDocumentModel getExtensionDocumentModel() {
        // Returns null before a load completes, and nothing is cached in that case.
        if (!isLoadedSymbol() && !isLoadedModel()) {
            return null;
        }

        // Cached until loadMe clears it, so edits made through one instance survive repeated calls
        // and are seen by isChanged and save.
        if (extensionDocumentModel != null) {
            return extensionDocumentModel;
        }

        // The factory reads the current repository each time it is called, not when this model is
        // built.
        ExtensionDocumentFactory factory = (uuid, href, name, provider, created, isLeaf, icon) -> store.getCurrentRepository().createExtensionDocument(uuid, href, name, provider, created, isLeaf, icon);
        // One of the two loaded objects is null, so ExtensionDocumentModel gets either a model or
        // a symbol.
        return extensionDocumentModel = new ExtensionDocumentModel(getLoadedModel(), getLoadedSymbol(), factory);
    }

    /**
     * Creates a new anchoring model for documents.
     *
     * @return a data model for document anchoring
     */
    public DocumentModel getDocumentModel() {
        // Builds a fresh DocumentModel on every call and replaces the field. isChanged and save
        // consult only that latest instance, so edits must be made on the most recently returned
        // one.
        if (isLoadedModel()) {
            documentModel = new DocumentModel(getLoadedModel(), loadedDocuments.get());
        } else if (isLoadedSymbol()) {
            documentModel = new DocumentModel(getLoadedSymbol(), loadedDocuments.get());
        } else {
            documentModel = null;
        }
        return documentModel;
    }

    public WorkflowModel getWorkflowModel() {
        // Workflow exists only for models; with a symbol loaded this returns and stores null. A
        // new instance replaces the field on each call, as with getDocumentModel.
        if (isLoadedModel()) {
            workflowModel = new WorkflowModel(store, getLoadedModel(), isEditable());
        } else {
            workflowModel = null;
        }
        return workflowModel;
    }

    public PublishModel getPublishModel() {
        // Only symbols get a PublishModel. It is created per call and is not tracked by isChanged
        // or the save methods.
        return isLoadedSymbol() ? new PublishModel(getLoadedSymbol(), isEditable()) : null;
    }

    public List<DocumentService> getDocumentServices() {
        // Returns a copy, so callers cannot change the set or its order through the list.
        return new ArrayList<>(documentServices);
    }

    public void removeDocumentService(DocumentService service) {
        documentServices.remove(service);
    }

    public void addDocumentService(DocumentService service) {
        documentServices.add(service);
    }

    /**
     * Returns null when there is no store.
     */
    public MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider, Date created, boolean leaf, byte icon[]) {
        if (store != null) {
            return store.getCurrentRepository().createExtensionDocument(uuid, href, name, provider, created, leaf, icon);
        }
        return null;
    }

    /**
     * Loads everything needed for editing in doInBackground, off the event thread, and applies it
     * to the outer model in done, on the event thread. The headers are captured at construction,
     * so a later init cannot change what a running worker loads.
     */
    private class LoadWorker extends SwingWorker<GeneralLoadResult, Void> {

        private final MTSymbolHeader mySymbol;
        private final MTModelHeader myModel;
        private final MTStore myStore;
        /**
         * Edge type IDs whose edges are gathered into the RACI map.
         */
        private final String[] RACI_TYPES = {"RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED"};

        public LoadWorker(MTStore store, MTSymbolHeader symbol, MTModelHeader model) {
            this.mySymbol = symbol;
            this.myModel = model;
            this.myStore = store;
        }

        @Override
        protected GeneralLoadResult doInBackground() {
            // One attribute per attribute type of the loaded object; GeneralLoadResult later pairs
            // each with its type.
            List<MTAttribute> descs = new ArrayList<>();
            MTVariableSubstitution substitution = myStore.getCurrentRepository().createVariableSubstitution();
            //all enabled users with access to the repository
            List<MTUserHeader> users = new ArrayList<>();
            // Only enabled users with repository access become candidates for permissions.
            myStore.getCurrentRepository().findAllUsersWithAccess().stream().filter(MTUserHeader::isEnabled).forEach(users::add);

            List<MTPermissionGroup> groups = new ArrayList<>();
            // The default group always comes first, followed by the repository's groups.
            groups.add(MTPermissionGroup.getDefault());
            myStore.getCurrentRepository().findPermissionGroups().stream().forEach(groups::add);

            // The symbol branch runs when a symbol header was given; otherwise the model header
            // must be non-null.
            if (mySymbol != null) {
                MTCompleteSymbol symbolResult = mySymbol.load();
                List<MTAttributeType> attributeTypes = myStore.getCurrentRepository().findAttributeTypes(symbolResult.getType());
                for (MTAttributeType attributeType : attributeTypes) {
                    descs.add(symbolResult.getAttribute(attributeType));
                }
                Map<MTModelHeader, Boolean> participatesIn = mySymbol.findParticipatesInModels();
                List<Long> edgeIDs = symbolResult.findEdgeIDs();
                Map<String, List<MTSymbol>> raci = new HashMap<>();
                // Only symbols with edges trigger the edge lookup, which keeps that query from
                // running for unconnected symbols.
                if (!edgeIDs.isEmpty()) {
                    MTSymbolStore symbolStore = store.getSymbolStore();
                    for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                        // Edge type IDs are compared exactly, so an edge matches at most one entry
                        // of RACI_TYPES.
                        for (String type : RACI_TYPES) {
                            if (type.equals(edge.getTypeID())) {
                                MTSymbol otherSymbol;
                                String relation;
                                // The relation is named as seen from this symbol. For example, an
                                // edge of type RACI_RESPONSIBLE from symbol 7 to this symbol 12
                                // files symbol 7 under the edge type's reverse name; if this
                                // symbol were the source, the target would be filed under the
                                // forward name.
                                if (edge.getFromSymbolID() != symbolResult.getID()) {
                                    otherSymbol = symbolStore.findSymbol(edge.getFromSymbolID());
                                    relation = edge.getType().getReverseName();
                                } else {
                                    otherSymbol = symbolStore.findSymbol(edge.getToSymbolID());
                                    relation = edge.getType().getForwardName();
                                }
                                // Several symbols in the same relation are collected in one list
                                // under that relation name.
                                raci.computeIfAbsent(relation, k -> new ArrayList<>()).add(otherSymbol);
                            }
                        }
                    }
                }
                // A lock refused with MTRemoteChangeException does not abort the load. The
                // exception is handed to the result, which marks the object as locked by another
                // user and thereby makes it read-only; any other exception ends the worker and
                // reaches done as an ExecutionException.
                MTRemoteChangeException lockException = null;
                try {
                    symbolResult.lock();
                } catch (MTRemoteChangeException ex) {
                    lockException = ex;
                }
                return new GeneralLoadResult(symbolResult, lockException, descs, users, groups, participatesIn, raci, substitution, attributeTypes, symbolResult.findConnectedDocuments());
            } else {
                // Model branch: same attribute collection and lock attempt as for symbols, but no
                // participation or RACI data.
                MTCompleteModel modelResult = myModel.load();
                List<MTAttributeType> attributeTypes = myStore.getCurrentRepository().findAttributeTypes(modelResult.getType());
                for (MTAttributeType attributeType : attributeTypes) {
                    descs.add(modelResult.getAttribute(attributeType));
                }
                MTRemoteChangeException lockException = null;
                try {
                    modelResult.lock();
                } catch (MTRemoteChangeException ex) {
                    lockException = ex;
                }
                return new GeneralLoadResult(modelResult, lockException, descs, users, groups, substitution, attributeTypes, modelResult.findConnectedDocuments());
            }
        }

        @Override
        protected void done() {
            // Without a current workspace the result is discarded and the model disposed before
            // anything is installed.
            if (store.getCurrentWorkspace() == null) {
                dispose();
                return;
            }
            try {
                // Captured before installing the result, so the "loaded" event below carries the
                // true previous state.
                boolean oldLoaded = isLoaded();
                // get rethrows a failure from doInBackground as ExecutionException, which the
                // handlers below turn into an error key.
                GeneralLoadResult result = get();
                // Must be set before the isEditable calls that follow, because editability reads
                // it.
                lockedByOtherUser = result.isLockedByOtherUser();
                // Exactly one of symbol and model is non-null in the result, so these two calls
                // install it and clear the other kind.
                setLoadedSymbol(result.getSymbol(), result.getDocuments());
                setLoadedModel(result.getModel(), result.getDocuments());
                // Fills the descriptions map, which loadMe replaced with an empty one before the
                // load.
                setAttributes(result.getAttributes());
                setAvailableUsers(result.getUsers());
                setAvailableGroups(result.getGroups());
                // Resets the baselines so the freshly loaded user and group lists do not count as
                // unsaved changes.
                availableUsers.reset();
                availableGroups.reset();
                substitution = result.getSubstitution();
                if (isLoadedSymbol()) {
                    // Re-reads the header values from the complete object; now that it is loaded,
                    // the allowance flags reflect real editability.
                    setHeaderValuesFrom(getLoadedSymbol());

                    initPermissionsModel(new PermissionsModel(getLoadedSymbol(), personEditing, getAvailableGroups(), isEditable()));
                    usedInModel = new UsedInModel(result.getParticipatesIn());
                    // A WebComponentModel exists only when loadMe found a web component or
                    // indicator symbol.
                    if (webComponentModel != null) {
                        webComponentModel.loadComplete(getLoadedSymbol(), isEditable());
                    }
                    Map<String, List<MTSymbol>> raci = result.getRaci();
                    // Without RACI edges, raciModel stays null from loadMe.
                    if (!raci.isEmpty()) {
                        raciModel = new RACIModel(raci);
                    }
                } else if (isLoadedModel()) {
                    setHeaderValuesFrom(getLoadedModel());
                    initPermissionsModel(new PermissionsModel(getLoadedModel(), personEditing, getAvailableGroups(), isEditable()));
                    // Only swimlane models get a SwimlanesModel.
                    if (getLoadedModel() instanceof MTSwimlaneModel) {
                        swimlaneModel = new SwimlanesModel((MTSwimlaneModel) getLoadedModel(), repoConfig, personEditing, isEditable());
                    }
                }
                // Sets the summary and edit-revision allowances, which need the complete object.
                setCompleteValuesFrom(getLoadedModel(), getLoadedSymbol());
                GeneralPropertyModel.this.firePropertyChange("loaded", oldLoaded, isLoaded());
                // The revision is shown as text, so revision 3 becomes "3"; "0" appears only when
                // neither kind is loaded.
                String oldRevision = revisionNumber;
                if (isLoadedSymbol()) {
                    revisionNumber = Integer.toString(getLoadedSymbol().getRevision().getRevision());
                } else if (isLoadedModel()) {
                    revisionNumber = Integer.toString(getLoadedModel().getRevision().getRevision());
                } else {
                    revisionNumber = "0";
                }
                GeneralPropertyModel.this.firePropertyChange("revision", oldRevision, revisionNumber);
                // Lock renewal starts only if the loaded object is editable, see startLockTimer.
                startLockTimer();
            } catch (InterruptedException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load model/symbol", ex);
                allowance.disallowAll();
                setLoadedSymbol(null, null);
                setLoadedModel(null, null);
                String old = error;
                error = "error.type.1";
                GeneralPropertyModel.this.firePropertyChange("error", old, error);
            } catch (ExecutionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load model/symbol", ex);
                allowance.disallowAll();
                setLoadedSymbol(null, null);
                setLoadedModel(null, null);
                String old = error;
                error = "error.type.2";
                GeneralPropertyModel.this.firePropertyChange("error", old, error);
            }
        }
    }

    /**
     * Moves the shared forwarding listener from the previous permissions model to the new one, so
     * changes in a replaced model no longer fire.
     */
    private void initPermissionsModel(PermissionsModel pm) {
        if (permissionsModel != null) {
            permissionsModel.removeChangeListener(otherChanges);
        }
        permissionsModel = pm;
        permissionsModel.addChangeListener(otherChanges);
    }

    /**
     * Resets everything tied to the previous target before starting a new LoadWorker. The old
     * error and loaded state are captured first so the events below report real transitions. All
     * loaded objects and sub-model caches are cleared, which makes isLoaded false and the getters
     * return null until done runs. A WebComponentModel is built from the header for web components
     * only, and all allowances are switched off until the load completes.
     */
    private void loadMe() {
        String oldError = error;
        boolean oldLoaded = isLoaded();
        setLoadedModel(null, null);
        setLoadedSymbol(null, null);
        raciModel = null;
        if (isWebComponent()) {
            webComponentModel = new WebComponentModel(symbol);
        } else {
            webComponentModel = null;
        }
        descriptions = new LinkedHashMap<>();
        extensionDocumentModel = null;
        documentModel = null;
        workflowModel = null;
        error = "";

        firePropertyChange("error", oldError, "");
        firePropertyChange("loaded", oldLoaded, isLoaded());
        allowance.disallowAll();
        // The worker receives whichever header the last init set; the other is null.
        new LoadWorker(store, symbol, model).execute();
    }

    public void initSymbol(MTSymbolHeader symbol) {
        // Must run on the event dispatch thread, otherwise it throws IllegalThreadStateException;
        // RevisionListener marshals its calls accordingly. A null symbol only clears the field.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalThreadStateException("not the edt");
        }
        this.symbol = symbol;
        if (symbol != null) {
            removeListeners();
            this.model = null;
            setHeaderValuesFrom(symbol);

            // The listener registers with the symbol store here, so it reacts to symbol revision
            // events for this object.
            revisionListener = new RevisionListener(symbol);
            store.getSymbolStore().addMTSymbolStoreListener(revisionListener);

            loadMe();
        }
    }

    @Override
    public boolean isChanged() {
        // prefixEditable is left out because it is derived from prefixLocked and the allowance
        // rather than typed in by the user. The checks stop at the first changed part, starting
        // with the plain properties and then moving through the sub-models and attribute models.
        boolean propertiesChanged = properties.entrySet().stream().filter(entry -> !entry.getValue().equals("prefixEditable")).map(Map.Entry::getKey).anyMatch(Property::isChanged);
        if (propertiesChanged) {
            return true;
        }
        if (documentModel != null && documentModel.isChanged()) {
            return true;
        }
        if (extensionDocumentModel != null && extensionDocumentModel.isChanged()) {
            return true;
        }
        if (workflowModel != null && workflowModel.isChanged()) {
            return true;
        }
        // Any attribute model whose content was edited marks the whole model as changed.
        boolean descriptionsChanged = descriptions.values().stream().anyMatch(AttributeModel::isChanged);
        if (descriptionsChanged) {
            return true;
        }
        if (permissionsModel != null && permissionsModel.isChanged()) {
            return true;
        }
        if (webComponentModel != null && webComponentModel.isChanged()) {
            return true;
        }
        return (swimlaneModel != null && swimlaneModel.isChanged());
    }

    public String substitute(String string) {
        // Uses the substitution loaded by the last completed load.
        return substitution.substituteVariables(string);
    }

    @Override
    public boolean isLoaded() {
        return isLoadedModel() || isLoadedSymbol();
    }

    public String getError() {
        // Once something is loaded, an earlier error key is hidden and "" is returned.
        if (isLoaded()) {
            return "";
        }
        return error;
    }

    /**
     * Determines if the model/symbol is currently revision-locked, or not.
     * Always true if nothing is loaded.
     *
     * @return true if revision locked.
     */
    public boolean isRevisionLocked() {
        // Checks the loaded model first. With nothing loaded it reports true, which treats an
        // unloaded object as locked.
        if (isLoadedModel()) {
            return getLoadedModel().isRevisionLocked();
        } else if (isLoadedSymbol()) {
            return getLoadedSymbol().isRevisionLocked();
        } else {
            return true;
        }
    }

    public boolean isHistoryEnabled() {
        // Only models have history, and only past their first revision; symbols always return
        // false.
        return model != null && !model.getRevision().isFirst();
    }

    /**
     * @return <code>true</code> if editing the model is allowed.
     */
    @Override
    public boolean isEditable() {
        // editingNewModel overrides everything. With editLockedRevision set, only the
        // locked-revision rules apply, and nothing loaded falls through to false. Otherwise the
        // object is editable only if the normal rules hold and its revision is not locked. For
        // example, a writable model in APPROVED workflow state is read-only because the normal
        // rules fail.
        if (editingNewModel) {
            return false;
        } else if (editLockedRevision) {
            if (isLoadedModel() || isLoadedSymbol()) {
                return isEditableAsLockedRevision();
            }
        } else if (isLoadedModel()) {
            return isEditableExcludingRevisionLock() && !(getLoadedModel().isRevisionLocked());
        } else if (isLoadedSymbol()) {
            return isEditableExcludingRevisionLock() && !(getLoadedSymbol().isRevisionLocked());
        }
        return false;
    }

    /**
     * Reads the identity system property for models or objects, defaulting to
     * true.
     *
     * @return true if identity should be used
     */
    public boolean isUseIdentity() {
        // The property name depends on whether a model header is set. A missing property counts as
        // "true", and any value other than a case-insensitive "true" disables identity.
        String prop = model == null ? "applicationprofile.objectidentity" : "applicationprofile.modelidentity";
        return Boolean.parseBoolean(System.getProperty(prop, "true"));
    }

    public Pattern getReferenceIDPattern() {
        return REFERENCE_ID_PATTERN;
    }

    public Pattern getPrefixPattern() {
        return PREFIX_PATTERN;
    }

    /**
     * Disables editing and saving while a new model is being edited.
     *
     * @param editingNewModel <code>true</code> when editing a new model
     */
    public void setEditingNewModel(boolean editingNewModel) {
        this.editingNewModel = editingNewModel;
    }

    /**
     * Each Property starts with equal baseline and current values, so nothing counts as changed
     * until a setter is called.
     */
    private final Property<String> title = new Property<>("");
    private final Property<String> refID = new Property<>("");
    private final Property<String> prefix = new Property<>("");
    private final Property<Boolean> prefixLocked = new Property<>(false);
    private final Property<Boolean> prefixEditable = new Property<>(false);
    /**
     * summary starts null; Property.isChanged handles null on either side.
     */
    private final Property<String> summary = new Property<>(null);
    private final Property<Boolean> translated = new Property<>(false);
    /**
     * Keyed by attribute type UUID. getAttributes sorts by type position, so the insertion order
     * here does not decide the display order.
     */
    private Map<String, AttributeModel> descriptions = new LinkedHashMap<>();
    private WebComponentModel webComponentModel;
    private RACIModel raciModel;
    private Property<List<? extends MTUserHeader>> availableUsers = new Property<>(new ArrayList<MTUserHeader>());
    private Property<List<MTPermissionGroup>> availableGroups = new Property<>(new ArrayList<MTPermissionGroup>());
    /**
     * Raw Property keys use identity hashing, since Property does not override equals or hashCode.
     */
    private final Map<Property, String> properties = new HashMap<>();
    private boolean descriptionFontsEditable;
    /**
     * Both helpers fire their flags as bound properties of this model.
     */
    private final AllowanceModel allowance = new AllowanceModel(this);
    private final VisibilityModel visibility = new VisibilityModel(this);

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        // Fires the bound "title" property for bound editors, then notifies ChangeListeners.
        String old = this.title.getCurrent();
        this.title.setCurrent(title);
        firePropertyChange("title", old, this.title.getCurrent());
        fireChange();
    }

    public String getTitle() {
        return title.getCurrent();
    }

    /**
     * Returns the revision number of the loaded model/symbol.
     *
     * @return revision number
     */
    public String getRevision() {
        return revisionNumber;
    }

    public boolean isAllowTitle() {
        return allowance.getAllow("allowTitle");
    }

    /**
     * @param refID the referenceID to set
     */
    public void setReferenceID(String refID) {
        String old = this.refID.getCurrent();
        this.refID.setCurrent(refID);
        firePropertyChange("referenceID", old, this.refID.getCurrent());
        fireChange();
        // Validity is recomputed after the new value is stored and announced.
        setReferenceIDValid();
    }

    /**
     * @return the referenceID
     */
    public String getReferenceID() {
        return refID.getCurrent();
    }

    public boolean isAllowReferenceID() {
        return allowance.getAllow("allowReferenceID");
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(String prefix) {
        String old = this.prefix.getCurrent();
        this.prefix.setCurrent(prefix);
        firePropertyChange("prefix", old, this.prefix.getCurrent());
        fireChange();
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return prefix.getCurrent();
    }

    /**
     * @param locked the prefixLocked to set
     */
    public void setPrefixLocked(boolean locked) {
        boolean old = prefixLocked.getCurrent();
        this.prefixLocked.setCurrent(locked);
        // Unboxed so the event carries a primitive boolean like the old value.
        firePropertyChange("prefixLocked", old, prefixLocked.getCurrent().booleanValue());
        fireChange();
        // The prefix field's editability depends on the lock, so it is recomputed.
        updatePrefixEditable();
    }

    /**
     * @return the prefixLocked
     */
    public boolean isPrefixLocked() {
        return prefixLocked.getCurrent();
    }

    public boolean isAllowPrefix() {
        return allowance.getAllow("allowPrefix");
    }

    public boolean isPrefixEditable() {
        return prefixEditable.getCurrent();
    }

    private void updatePrefixEditable() {
        boolean old = prefixEditable.getCurrent();
        // The prefix is editable only when it is unlocked and editing is allowed; for example,
        // locked false and allowPrefix true gives true.
        prefixEditable.setCurrent(!isPrefixLocked() && isAllowPrefix());
        firePropertyChange("prefixEditable", old, prefixEditable.getCurrent().booleanValue());

    }

    /**
     * @param translated the translated flag to set
     */
    public void setTranslated(boolean translated) {
        boolean old = this.translated.getCurrent();
        this.translated.setCurrent(translated);
        // Boxes the old value so both event values are Boolean objects.
        firePropertyChange("translated", Boolean.valueOf(old), this.translated.getCurrent());
        fireChange();
    }

    public boolean isTranslated() {
        return translated.getCurrent();
    }

    public boolean isAllowTranslated() {
        return allowance.getAllow("allowTranslated");
    }

    public PermissionsModel getPermissionsModel() {
        return permissionsModel;
    }

    public SwimlanesModel getSwimlanesModel() {
        return swimlaneModel;
    }

    public UsedInModel getParticipatesInModel() {
        return usedInModel;
    }

    public WebComponentModel getWebComponent() {
        return webComponentModel;
    }

    public RACIModel getRACI() {
        return raciModel;
    }

    /**
     * @return true if this object represents a web component or an indicator
     */
    public boolean isWebComponent() {
        // Symbol type IDs "WEB_COMPONENT" and "INDICATOR" both count; models never qualify because
        // symbol is then null.
        return symbol != null && ("WEB_COMPONENT".equals(symbol.getTypeID()) || "INDICATOR".equals(symbol.getTypeID()));
    }

    public List<AttributeModel> getAttributes() {
        // Returns a new sorted list on each call, ascending by attribute type position.
        return descriptions.values().stream().sorted(Comparator.comparing(AttributeModel::getTypePosition)).collect(Collectors.toList());
    }

    /**
     * Wraps each loaded attribute in an AttributeModel with its position, translation flags per
     * language, editability and data type. Attributes whose data type ID is not among the known
     * data types are skipped, so they are neither shown nor saved. Every model listens for
     * "content" changes so that typing marks this model as changed.
     */
    private void setAttributes(Map<MTAttribute, MTAttributeType> attributes) {
        for (MTAttribute mtAttribute : attributes.keySet()) {
            AttributeDataType dataType = dataTypes.get(mtAttribute.getType().getDataType());
            int position;
            // A null symbol header here means a model is loaded.
            if (symbol == null) {
                //model attributes only have one position
                position = attributes.get(mtAttribute).getConnectedToModelPosition();
            } else {
                //symbol attribute types have a position per symbol type
                position = attributes.get(mtAttribute).getConnectedSymbolTypes().get(symbol.getType());
            }
            if (dataType != null) {
                // Records for every current language whether the attribute counts as translated in
                // it.
                Map<MTLanguage, Boolean> translationMap = new HashMap<>();
                List<MTLanguage> langs = store.getCurrentLanguages();
                for (MTLanguage lang : langs) {
                    translationMap.put(lang, mtAttribute.isTranslated(lang));
                }
                // The boolean passed here is false only for the "se.pelrabex.rich.text" data
                // type.
                AttributeModel am = new AttributeModel(attributes.get(mtAttribute), mtAttribute.getData(), !dataType.getID().equals("se.pelrabex.rich.text"), mtAttribute.getUUID(), translationMap, position, langs, isEditable(), store.getCurrentLanguage(), dataType);
                am.addPropertyChangeListener("content", evt -> _fireChange());

                // One entry per attribute type; the load supplies one attribute per type, so keys
                // do not collide.
                descriptions.put(mtAttribute.getType().getUUID(), am);
            }
        }
    }

    public List<MTUserHeader> getAvailableUsers() {
        // Returns a copy, so callers cannot change the stored list.
        return new ArrayList<>(availableUsers.getCurrent());
    }

    private void setAvailableUsers(List<? extends MTUserHeader> users) {
        List<? extends MTUserHeader> old = availableUsers.getCurrent();
        availableUsers.setCurrent(new ArrayList<>(users));
        // The trailing true asks the JGoodies Model to compare by identity, so the event fires for
        // a new list even when it equals the old one.
        firePropertyChange("availableUsers", old, availableUsers.getCurrent(), true);
    }

    public List<MTPermissionGroup> getAvailableGroups() {
        return new ArrayList<>(availableGroups.getCurrent());
    }

    private void setAvailableGroups(List<MTPermissionGroup> groups) {
        List<? extends MTGroupHeader> old = availableGroups.getCurrent();
        availableGroups.setCurrent(new ArrayList<>(groups));
        firePropertyChange("availableGroups", old, availableGroups.getCurrent(), true);
    }

    public void setDescriptionFontsEditable(boolean editable) {
        this.descriptionFontsEditable = editable;
    }

    public boolean isDescriptionFontsEditable() {
        return descriptionFontsEditable;
    }

    public void setRevisionVisible(boolean visible) {
        // Keys never set report visible, see VisibilityModel.getVisible.
        visibility.setVisible("revisionVisible", visible);
    }

    public boolean isRevisionVisible() {
        return visibility.getVisible("revisionVisible");
    }

    public void setWorkflowVisible(boolean visible) {
        visibility.setVisible("workflowVisible", visible);
    }

    public boolean isWorkflowVisible() {
        return visibility.getVisible("workflowVisible");
    }

    public void setReferenceIDVisible(boolean visible) {
        visibility.setVisible("referenceIDVisible", visible);
    }

    public boolean isReferenceIDVisible() {
        return visibility.getVisible("referenceIDVisible");
    }

    public void setPrefixVisible(boolean visible) {
        visibility.setVisible("prefixVisible", visible);
    }

    public boolean isPrefixVisible() {
        return visibility.getVisible("prefixVisible");
    }

    /**
     * Only stores the flag; it takes effect at the next setReferenceID call, not immediately.
     */
    public void setForceReferenceID(boolean forced) {
        if (model != null) {
            refIDForced = forced;
        } else if (symbol != null) {
            refIDForced = forced;
        } else {
            refIDForced = forced;
        }
    }

    public boolean isReferenceIDValid() {
        return referenceIDValid;
    }
    
    public boolean isAllowEditRevision() {
        return allowance.getAllow("allowEditRevision");
    }

    /**
     * With refIDForced, "" gives false, "A-1" gives true and "A 1" gives false; without it the
     * result is always true. The event fires with the previous value.
     */
    private void setReferenceIDValid() {
        boolean old = referenceIDValid;
        if (refIDForced) {
            referenceIDValid = !refID.getCurrent().isEmpty() && REFERENCE_ID_PATTERN.matcher(refID.getCurrent()).matches();
        } else {
            referenceIDValid = true;
        }
        firePropertyChange("referenceIDValid", old, referenceIDValid);
    }

    /**
     * Stops lock renewal and store listening. If this user could edit, the lock is released on a
     * new thread so the event thread does not block. The loaded objects are captured first, so a
     * later reload cannot change what is released, and a loaded model is released in preference to
     * a symbol.
     */
    public void dispose() {
        if (updateLockTimer != null) {
            updateLockTimer.stop();
        }
        removeListeners();
        MTCompleteModel lockedModel = getLoadedModel();
        MTCompleteSymbol lockedSymbol = getLoadedSymbol();
        if (isEditable()) {
            new Thread(() -> {
                try {
                    if (lockedModel != null) {
                        lockedModel.releaseLock();
                    } else if (lockedSymbol != null) {
                        lockedSymbol.releaseLock();
                    }
                } catch (Exception ex) {
                    Logger.getLogger(GeneralPropertyModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
        }
    }

    /**
     * Checks the symbol first. A locked revision yields a create-revision operation and an
     * unlocked one a lock operation; with nothing loaded it throws IllegalStateException.
     */
    public MTRevisionOperation getLockableRevisionOperation() {
        if (isLoadedSymbol()) {
            if (getLoadedSymbol().isRevisionLocked()) {
                return getLoadedSymbol().createRevision();
            } else {
                return getLoadedSymbol().lockRevision();
            }
        } else if (isLoadedModel()) {
            if (getLoadedModel().isRevisionLocked()) {
                return getLoadedModel().createRevision();
            } else {
                return getLoadedModel().lockRevision();
            }
        } else {
            throw new IllegalStateException("Not loaded");
        }
    }

    /**
     * Checks, in order, a duplicate reference ID, a duplicate prefix and the first attribute
     * validation message, and stops at the first failure. The duplicate checks query the workspace
     * only when the value changed and is non-empty, and ignore a match with the object's own ID.
     * For example, a reference ID changed to "X1" that another symbol already has gives the
     * "referenceIDInUse" message.
     */
    public Future<ValidationResult> validate() {
        BooleanSupplier duplicatedReference = () -> {
            String id = refID.getCurrent();
            if (isLoadedSymbol() && refID.isChanged() && !id.isEmpty()) {
                MTSymbol other = store.getCurrentWorkspace().findSymbolByReferenceID(id);
                return other != null && other.getID() != getLoadedSymbol().getID();
            } else if (isLoadedModel() && refID.isChanged() && !id.isEmpty()) {
                MTModel other = store.getCurrentWorkspace().findModelByReferenceID(id);
                return other != null && other.getID() != getLoadedModel().getID();
            } else {
                return false;
            }
        };

        BooleanSupplier duplicatePrefix = () -> {
            String _prefix = prefix.getCurrent();
            if (isLoadedSymbol() && prefix.isChanged() && !_prefix.isEmpty()) {
                MTSymbol other = store.getCurrentWorkspace().findSymbolByPrefix(_prefix);
                return other != null && other.getID() != getLoadedSymbol().getID();
            } else if (isLoadedModel() && prefix.isChanged() && !_prefix.isEmpty()) {
                MTModel other = store.getCurrentWorkspace().findModelByPrefix(_prefix);
                return other != null && other.getID() != getLoadedModel().getID();
            } else {
                return false;
            }
        };

        // Without a loaded object the future is completed at once with an invalid NOT_LOADED
        // result and no worker starts.
        if (!isLoadedSymbol() && !isLoadedModel()) {
            CompletableFuture<ValidationResult> future = new CompletableFuture<>();
            future.complete(new ValidationResult("NOT_LOADED", "NOT_LOADED", false));
            return future;
        }
        SwingWorker<ValidationResult, Void> worker = new SwingWorker<ValidationResult, Void>() {

            @Override
            protected ValidationResult doInBackground() {
                // Texts come from the "i18n" bundle for the default locale.
                ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
                if (duplicatedReference.getAsBoolean()) {
                    return new ValidationResult(langBundle.getString("PropertiesDialog.referenceIDInUse"), langBundle.getString("PropertiesDialog.validationError"), false);
                } else if (duplicatePrefix.getAsBoolean()) {
                    return new ValidationResult(langBundle.getString("PropertiesDialog.prefixInUse"), langBundle.getString("PropertiesDialog.validationError"), false);
                } else {
                    // Attributes are visited in position order, so the message comes from the
                    // first attribute with a problem.
                    return getAttributes().stream()
                            .flatMap(attributeModel -> attributeModel.getValidation().stream())
                            .findFirst()
                            .map(msg -> new ValidationResult(msg, langBundle.getString("PropertiesDialog.validationError"), false))
                            .orElseGet(() -> new ValidationResult("", "", true));
                }
            }

        };
        worker.execute();
        // SwingWorker implements Future, so callers can wait on the result with get.
        return worker;
    }

    /**
     * Returns null when nothing is loaded, so callers must check before waiting. The worker runs
     * after the lock is released. editable selects a full save or one that persists only workflow
     * changes, and exceptions thrown by the save surface through Future.get as ExecutionException.
     */
    public Future<Void> save(boolean editable) {
        synchronized (writeLoadLock) {
            SwingWorker<Void, Void> worker;
            if (isLoadedSymbol()) {
                worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        if (editable) {
                            saveSymbol();
                        } else {
                            saveSymbolNonEditable();
                        }
                        return null;
                    }
                };
            } else if (isLoadedModel()) {
                worker = new SwingWorker<Void, Void>() {
                    @Override
                    protected Void doInBackground() throws Exception {
                        if (editable) {
                            saveModel();
                        } else {
                            saveModelNonEditable();
                        }
                        return null;
                    }
                };
            } else {
                //alright - nothing to save
                return null;
            }
            worker.execute();
            return worker;
        }
    }

    void resetChanges() {
        // Resets only the plain Property values; attribute models and sub-models keep their own
        // change state.
        properties.keySet().forEach(Property::reset);
    }

    /**
     * Replaces any running timer. While editable, it fires every 10000 ms and starts a SwingWorker
     * that renews the lock in the background. If renewal fails, the loaded objects are dropped and
     * "loaded" fires false; later ticks then find nothing loaded and do nothing.
     */
    void startLockTimer() {
        if (updateLockTimer != null) {
            updateLockTimer.stop();
        }
        if (updateLocks && isEditable()) {
            updateLockTimer = new Timer(10000, e -> new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() throws Exception {
                    if (isLoadedModel()) {
                        getLoadedModel().lock();
                    } else if (isLoadedSymbol()) {
                        getLoadedSymbol().lock();
                    }
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to obtain new lock for model/symbol", ex);
                        boolean wasLoaded = isLoaded();
                        setLoadedSymbol(null, null);
                        setLoadedModel(null, null);
                        GeneralPropertyModel.this.firePropertyChange("loaded", wasLoaded, false);
                    }
                }
            }.execute());
            updateLockTimer.start();
        }
    }

    private MTCompleteModel getLoadedModel() {
        return loadedModel.get();
    }

    /**
     * Both values are set under the lock so the object and its documents change as a pair.
     */
    private void setLoadedModel(MTCompleteModel model, List<Document> documents) {
        synchronized (writeLoadLock) {
            loadedModel.set(model);
            loadedDocuments.set(documents);
        }
    }

    private MTCompleteSymbol getLoadedSymbol() {
        return loadedSymbol.get();
    }

    private void setLoadedSymbol(MTCompleteSymbol symbol, List<Document> documents) {
        synchronized (writeLoadLock) {
            loadedSymbol.set(symbol);
            loadedDocuments.set(documents);
        }
    }

    private boolean isLoadedModel() {
        return getLoadedModel() != null;
    }

    private boolean isLoadedSymbol() {
        return getLoadedSymbol() != null;
    }

    /**
     * All five conditions must hold. The workflow rule applies only to models: a model in
     * APPROVED, ARCHIVED, UNDER_APPROVAL or UNDER_REVIEW state is read-only, while symbols skip
     * that check. The revision lock is not considered here.
     */
    private boolean isEditableExcludingRevisionLock() {
        boolean loaded = isLoaded();
        boolean canWrite = false;
        boolean notLockedByOther = !lockedByOtherUser;
        boolean workspaceUnlocked = !store.getCurrentWorkspace().isLocked();
        boolean workflowAllowsEdit = true;
        if (isLoadedModel()) {
            canWrite = getLoadedModel().canUserWrite();
            workflowAllowsEdit = !Arrays.asList(new WorkflowState[]{WorkflowState.APPROVED, WorkflowState.ARCHIVED, WorkflowState.UNDER_APPROVAL, WorkflowState.UNDER_REVIEW}).
                    contains(getLoadedModel().getWorkflowState());

        } else if (isLoadedSymbol()) {
            canWrite = getLoadedSymbol().canUserWrite();
        }
        return loaded && canWrite && notLockedByOther && workspaceUnlocked && workflowAllowsEdit;
    }

    /**
     * Unlike the normal rules, this requires the revision to be locked. It also requires the
     * repository setting for editing locked revisions and the EDIT_APPROVED privilege of the
     * editing user, not of the store's current user. It reads repoConfig, which must already be
     * installed.
     */
    public boolean isEditableAsLockedRevision() {
        boolean loaded = isLoaded();
        boolean canWrite = false;
        boolean notLockedByOther = !lockedByOtherUser;
        boolean canEditLocked = repoConfig.isEditLockedRevisionsEnabled() && personEditing.hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED);
        boolean revisionLocked = false;
        if (isLoadedModel()) {
            canWrite = getLoadedModel().canUserWrite();
            revisionLocked = getLoadedModel().isRevisionLocked();
        } else if (isLoadedSymbol()) {
            canWrite = getLoadedSymbol().canUserWrite();
            revisionLocked = getLoadedSymbol().isRevisionLocked();
        }
        return loaded && canWrite && notLockedByOther && canEditLocked && revisionLocked;
    }

    private void setHeaderValuesFrom(MTDataObject obj) {
        String titleString;
        // Symbol titles use the raw title; saveSymbol turns the ¬ placeholders back into soft
        // hyphens.
        if (obj instanceof MTSymbolHeader) {
            //soft hyphens are shown as the ¬ placeholder
            titleString = ((MTSymbolHeader) obj).getRawTitle().replaceAll("\u00AD", "\u00AC");
        } else {
            titleString = obj.getTitle();
        }

        // The setters fire property events, so bound editors show the new values.
        setTitle(titleString);
        //a reference ID equal to the UUID is not shown to the user
        String presentedRefID = obj.getReferenceID().equals(obj.getUUID()) ? "" : obj.getReferenceID();
        setReferenceID(presentedRefID);
        setPrefix(obj.getPrefix());
        setPrefixLocked(obj.isPrefixLocked());
        setTranslated(obj.isTranslated());

        allowance.setAllow("allowTitle", isEditable());
        allowance.setAllow("allowReferenceID", isEditable());
        allowance.setAllow("allowPrefix", isEditable());
        // Translation may be flagged only when editing in a language other than the default.
        allowance.setAllow("allowTranslated", isEditable() && !store.getCurrentLanguage().isDefaultLanguage());

        // Resets after the setters so header values read from the store do not count as user
        // changes.
        title.reset();
        refID.reset();
        prefix.reset();
        prefixLocked.reset();
        translated.reset();
        // Runs again after allowPrefix is set above, because the call inside setPrefixLocked saw
        // the old allowance.
        updatePrefixEditable();
    }

    /**
     * Publishes the allowances that need a complete object. allowSummary follows isEditable, while
     * allowEditRevision ignores the revision lock so revision operations stay available on a
     * locked revision; the summary baseline is then reset.
     */
    private void setCompleteValuesFrom(MTModel mod, MTCompleteSymbol sym) {
        if (sym != null) {
            allowance.setAllow("allowSummary", isEditable());
            allowance.setAllow("allowEditRevision", isEditableExcludingRevisionLock());
        } else {
            allowance.setAllow("allowSummary", isEditable());
            allowance.setAllow("allowEditRevision", isEditableExcludingRevisionLock());
        }
        summary.reset();
    }

    /**
     * Writes changed attribute texts and translation flags, then permissions, swimlanes, reference
     * ID, prefix and prefix lock, documents and workflow. Title and translated flag are written
     * every time, then the model is saved and the Property baselines are reset. It runs on a
     * SwingWorker thread from save, and exceptions propagate to the Future.
     */
    private void saveModel() throws MTAccessException, MTRemoteChangeException {
        for (Map.Entry<String, AttributeModel> entry : descriptions.entrySet()) {
            AttributeModel descriptionModel = entry.getValue();
            if (descriptionModel.isChanged()) {
                String text = descriptionModel.getText();
                MTAttributeType descriptionType = store.getCurrentRepository().findAttributeType(entry.getKey());
                MTAttribute description = getLoadedModel().getAttribute(descriptionType);
                description.setData(text);
                // Translation flags are written only for non-empty attributes. The current
                // language is written last, so its flag overrides the map's entry for that
                // language.
                if (!description.isEmpty()) {
                    for (Map.Entry<String, Boolean> translation : descriptionModel.getTranslationMap().entrySet()) {
                        description.setTranslated(store.getLanguage(translation.getKey()), translation.getValue());
                    }
                    description.setTranslated(store.getCurrentLanguage(), descriptionModel.isTranslated());
                }
            }
        }
        if ((permissionsModel != null) && permissionsModel.isChanged()) {
            permissionsModel.saveChanges();
        }
        if ((swimlaneModel != null) && swimlaneModel.isChanged()) {
            swimlaneModel.saveSettings();
        }
        if (refID.isChanged()) {
            getLoadedModel().setReferenceID(refID.getCurrent());
        }
        if (prefix.isChanged()) {
            // A stored prefix lock is lifted around setPrefix and restored afterwards, so the new
            // prefix is written whatever the lock state.
            boolean locked = getLoadedModel().isPrefixLocked();
            if (locked) {
                getLoadedModel().setPrefixLocked(false);
            }
            getLoadedModel().setPrefix(prefix.getCurrent());
            if (locked) {
                getLoadedModel().setPrefixLocked(true);
            }
        }
        // A change of the lock itself is applied after the prefix, so locking and changing the
        // prefix in one edit writes the prefix first.
        if (prefixLocked.isChanged()) {
            getLoadedModel().setPrefixLocked(prefixLocked.getCurrent());
        }
        if (documentModel != null && documentModel.isChanged()) {
            documentModel.persist();
        }
        if (extensionDocumentModel != null && extensionDocumentModel.isChanged()) {
            extensionDocumentModel.persist();
        }
        if (workflowModel != null && workflowModel.isChanged()) {
            workflowModel.persist();
        }
        // Title and translated flag are written even when unchanged.
        getLoadedModel().setTitle(title.getCurrent());
        getLoadedModel().setTranslated(store.getCurrentLanguage(), translated.getCurrent());
        getLoadedModel().save();
        resetChanges();
    }

    /**
     * When the properties are not editable, only workflow changes are persisted.
     */
    private void saveModelNonEditable() {
        if (workflowModel != null && workflowModel.isChanged()) {
            workflowModel.persist();
        }
    }

    /**
     * Same order as saveModel for attributes, permissions, reference ID and prefix, plus web
     * component properties and breakdown renaming. Breakdown models whose title equals the
     * symbol's old title are collected before the new title is set, and are renamed only after the
     * symbol is saved.
     */
    private void saveSymbol() throws MTAccessException, MTRemoteChangeException {
        for (Map.Entry<String, AttributeModel> entry : descriptions.entrySet()) {
            AttributeModel descriptionModel = entry.getValue();
            if (descriptionModel.isChanged()) {
                String text = descriptionModel.getText();
                MTAttributeType descriptionType = store.getCurrentRepository().findAttributeType(entry.getKey());
                MTAttribute description = getLoadedSymbol().getAttribute(descriptionType);
                description.setData(text);
                if (!description.isEmpty()) {
                    for (Map.Entry<String, Boolean> translation : descriptionModel.getTranslationMap().entrySet()) {
                        description.setTranslated(store.getLanguage(translation.getKey()), translation.getValue());
                    }
                    description.setTranslated(store.getCurrentLanguage(), descriptionModel.isTranslated());
                }
            }
        }
        if ((webComponentModel != null) && webComponentModel.isChanged()) {
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.url", webComponentModel.getText());
            // The content type is "image" for images, "html" for web pages and "html-embedded"
            // otherwise, and the click URL is kept only for images.
            String type = webComponentModel.isImage() ? "image" : webComponentModel.isWeb() ? "html" : "html-embedded";
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.contentType", type);
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.onClickUrl", webComponentModel.isImage() ? webComponentModel.getLink() : "");
        }
        if ((permissionsModel != null) && permissionsModel.isChanged()) {
            permissionsModel.saveChanges();
        }
        if (refID.isChanged()) {
            getLoadedSymbol().setReferenceID(refID.getCurrent());
        }
        if (prefix.isChanged()) {
            boolean locked = getLoadedSymbol().isPrefixLocked();
            if (locked) {
                getLoadedSymbol().setPrefixLocked(false);
            }
            getLoadedSymbol().setPrefix(prefix.getCurrent());
            if (locked) {
                getLoadedSymbol().setPrefixLocked(true);
            }
        }
        if (prefixLocked.isChanged()) {
            getLoadedSymbol().setPrefixLocked(prefixLocked.getCurrent());
        }
        Set<MTModel> renamedModels = new HashSet<>();
        if (title.isChanged()) {
            String oldTitleString = title.getOld().replace("\u00AC", "\u00AD");
            String titleString = title.getCurrent().replace("\u00AC", "\u00AD");
            //breakdown models still carrying the old title are renamed after the symbol is saved
            renamedModels = getLoadedSymbol().findBreakdowns().stream().filter(m -> m.getTitle().equals(oldTitleString)).collect(Collectors.toSet());
            getLoadedSymbol().setTitle(titleString);
        }
        getLoadedSymbol().setTranslated(store.getCurrentLanguage(), translated.getCurrent());
        if (documentModel != null && documentModel.isChanged()) {
            documentModel.persist();
        }
        if (extensionDocumentModel != null && extensionDocumentModel.isChanged()) {
            extensionDocumentModel.persist();
        }
        // Renaming runs after the symbol is saved and copies its saved title. A failed rename is
        // only logged, so resetChanges still runs.
        getLoadedSymbol().save();
        try {
            for (MTModel renamedModel : renamedModels) {
                renamedModel.setTitle(getLoadedSymbol().getTitle());
                renamedModel.save();
            }
        } catch (MTAccessException | MTRemoteChangeException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to rename breakdown models", ex);
        }
        resetChanges();
    }

    private void saveSymbolNonEditable() {
        // Writes nothing; it only logs at SEVERE level.
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Should never get here, no data to save for non-editable symbol.");
    }

    /**
     * Removes the listener from both stores because it may be registered with either, depending on
     * which init ran.
     */
    private void removeListeners() {
        MTSymbolStore symStore = store.getSymbolStore();
        symStore.removeMTSymbolStoreListener(revisionListener);
        MTModelStore modStore = store.getModelStore();
        modStore.removeMTModelStoreListener(revisionListener);
    }

    /**
     * Reacts only to revisionCreated and revisionLocked; the other callbacks do nothing. Each
     * handler moves to the event thread, checks that the event concerns the current repository,
     * the current workspace and this object, then disallows all edits and re-runs init, which
     * replaces this listener and reloads. revisionCreated matches the object by UUID, while
     * revisionLocked matches it with equals.
     */
    private class RevisionListener implements MTSymbolStoreListener, MTModelStoreListener {

        /**
         * The header passed to init; events are compared against it.
         */
        private final MTDataObject listenTo;

        public RevisionListener(MTDataObject listenTo) {
            this.listenTo = listenTo;
        }

        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }

        public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }

        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event) {
        }

        public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo) {
        }

        public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo) {
        }

        public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
        }

        public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions, MTWorkspace workspace, MTRepository repo) {
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) && symbol.getUUID().equals(listenTo.getUUID())) {
                    allowance.disallowAll();
                    initSymbol(symbol);
                }
            };
            // initSymbol throws off the event thread, so a call from another thread is posted with
            // invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) && symbol.equals(listenTo)) {
                    allowance.disallowAll();
                    initSymbol(symbol);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo) {
        }

        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo) {
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) && model.getUUID().equals(listenTo.getUUID())) {
                    allowance.disallowAll();
                    initModel(model);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo) {
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) && model.equals(listenTo)) {
                    allowance.disallowAll();
                    initModel(model);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            } else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo) {
        }
    }

    /**
     * Pairs a baseline value with the edited value. reset makes the current value the baseline,
     * and isChanged compares them with equals.
     */
    private static class Property<T> {

        private T old;
        private T current;

        public Property(T current) {
            this.old = current;
            this.current = current;
        }

        public void reset() {
            this.old = this.current;
        }

        public void setCurrent(T current) {
            this.current = current;
        }

        public T getOld() {
            return old;
        }

        public T getCurrent() {
            return current;
        }

        public boolean isChanged() {
            // Null-safe comparison: null against null is unchanged, null against "" is changed,
            // and "a" against "a" is unchanged.
            return old != null ? !old.equals(current) : current != null;
        }

    }

    /**
     * Visibility flags keyed by property name. A key never set counts as visible, and events fire
     * only when the value actually changes; the first setVisible(key, true) therefore fires
     * nothing.
     */
    private static class VisibilityModel {

        private final Map<String, Boolean> isPropertyAvailable = new HashMap<>();
        private final GeneralPropertyModel fireOn;

        public VisibilityModel(GeneralPropertyModel fireOn) {
            this.fireOn = fireOn;
        }

        public void setVisible(String property, boolean value) {
            boolean old = getVisible(property);
            isPropertyAvailable.put(property, value);
            if (old != value) {
                fireOn.firePropertyChange(property, old, value);
            }
        }

        public boolean getVisible(String property) {
            Boolean result = isPropertyAvailable.get(property);
            return Objects.requireNonNullElse(result, true);
        }
    }

    /**
     * Permission flags keyed by property name. A key never set counts as not allowed. disallowAll
     * touches only keys that were set before and fires for each one that was not already FALSE.
     */
    private static class AllowanceModel {

        private final Map<String, Boolean> isPropertyAllowed = new HashMap<>();
        private final GeneralPropertyModel fireOn;

        public AllowanceModel(GeneralPropertyModel fireOn) {
            this.fireOn = fireOn;
        }

        public void disallowAll() {
            for (Map.Entry<String, Boolean> entry : isPropertyAllowed.entrySet()) {
                Boolean old = entry.getValue();
                entry.setValue(Boolean.FALSE);
                if (old != Boolean.FALSE) {
                    fireOn.firePropertyChange(entry.getKey(), old, Boolean.FALSE);
                }
            }
        }

        public void setAllow(String property, Boolean value) {
            Boolean old = getAllow(property);
            isPropertyAllowed.put(property, value);
            // Compared by reference, which works for autoboxed values because they are the
            // canonical Boolean.TRUE and Boolean.FALSE.
            if (old != value) {
                fireOn.firePropertyChange(property, old, value);
            }
        }

        public Boolean getAllow(String property) {
            return isPropertyAllowed.get(property) != null && isPropertyAllowed.get(property);
        }
    }

    /**
     * Carries the background load's output to LoadWorker.done. Exactly one of symbol and model is
     * set, depending on the constructor used.
     */
    private static class GeneralLoadResult {

        private final boolean loaded;
        private MTCompleteSymbol symbol;
        private MTCompleteModel model;
        private final List<MTUserHeader> users;
        private final List<MTPermissionGroup> groups;
        private final Map<MTAttribute, MTAttributeType> attributes;

        private Map<MTModelHeader, Boolean> participatesIn;
        private Map<String, List<MTSymbol>> raci;
        private final MTVariableSubstitution substitution;
        private List<Document> documents;
        private boolean lockedByOtherUser = false;

        public GeneralLoadResult(MTCompleteSymbol symbol, Exception error, List<MTAttribute> attributes, List<MTUserHeader> users, List<MTPermissionGroup> groups, Map<MTModelHeader, Boolean> participatesIn, Map<String, List<MTSymbol>> raci, MTVariableSubstitution substitution, Collection<MTAttributeType> attributeTypes, List<Document> documents) {
            // A lock refusal with MTRemoteChangeException marks the object as locked by another
            // user.
            this.loaded = error == null;
            this.symbol = symbol;
            if (error instanceof MTRemoteChangeException) {
                lockedByOtherUser = true;
            }

            this.users = users;
            this.groups = groups;
            this.attributes = new HashMap<>();
            this.participatesIn = participatesIn;
            this.raci = raci;
            this.substitution = substitution;
            this.documents = documents;
            // Pairs each attribute with the first attribute type equal to its own type. An
            // attribute with no matching type is left out of the map.
            for (MTAttribute key : attributes) {
                for (MTAttributeType value : attributeTypes) {
                    if (key.getType().equals(value)) {
                        this.attributes.put(key, value);
                        break;
                    }
                }
            }
        }

        public GeneralLoadResult(MTCompleteModel model, Exception error, List<MTAttribute> attributes, List<MTUserHeader> users, List<MTPermissionGroup> groups, MTVariableSubstitution substitution, Collection<MTAttributeType> attributeTypes, List<Document> documents) {
            this.loaded = error == null;
            this.model = model;
            if (error instanceof MTRemoteChangeException) {
                lockedByOtherUser = true;
            }
            this.users = users;
            this.groups = groups;
            this.substitution = substitution;
            this.attributes = new HashMap<>();
            this.documents = documents;
            // Same pairing as the symbol constructor; with n attributes and m types it makes at
            // most n times m comparisons.
            for (MTAttribute key : attributes) {
                for (MTAttributeType value : attributeTypes) {
                    if (key.getType().equals(value)) {
                        this.attributes.put(key, value);
                        break;
                    }
                }
            }
        }

        private boolean isLockedByOtherUser() {
            return lockedByOtherUser;
        }

        MTCompleteSymbol getSymbol() {
            return symbol;
        }

        MTCompleteModel getModel() {
            return model;
        }

        private MTVariableSubstitution getSubstitution() {
            return substitution;
        }

        public List<MTUserHeader> getUsers() {
            return users;
        }

        public List<MTPermissionGroup> getGroups() {
            return groups;
        }

        private Map<MTAttribute, MTAttributeType> getAttributes() {
            return attributes;
        }

        public Map<MTModelHeader, Boolean> getParticipatesIn() {
            return participatesIn;
        }

        public Map<String, List<MTSymbol>> getRaci() {
            return raci;
        }

        public List<Document> getDocuments() {
            return documents;
        }

    }
}
