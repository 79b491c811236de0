/*
 * Backs a property editor for one repository symbol or one model. initSymbol or initModel takes a
 * header, fills the editable header fields from it, registers a revision listener and starts a
 * LoadWorker. The worker loads the complete object off the event thread, tries to take its edit
 * lock, and gathers attributes, users, groups and (for symbols) RACI edges. Its done step, on the
 * event thread, installs the result, builds the sub-models, grants allowances and starts a timer
 * that renews the lock. Each edit is kept as an old/current Property pair: isChanged compares
 * them, save writes the changes back in a background worker, and dispose stops the timer and
 * releases the lock.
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
import java.util.function.Supplier;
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
import se.pelrabex.extensions.store.MTCompleteVertex;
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
import se.pelrabex.features.Features;

/**
 * JGoodies Model supplies the bean property-change support behind every firePropertyChange call
 * here; ChangeListeners registered through addChangeListener are kept and notified separately.
 */
public class GeneralPropertyModel extends Model implements PropertyModel
{
    /**
     * Supplies the current repository, workspace, language, user and the symbol and model stores;
     * it is read both on the event thread and inside background workers.
     */
    private final MTStore store;
    /**
     * Handed to PermissionsModel and SwimlanesModel, and its EDIT_APPROVED privilege is one of the
     * conditions in isEditableAsLockedRevision.
     */
    private final MTUser personEditing;

    /**
     * Outcome of validate(). The private constructor means only this class creates results: a
     * passing result has an empty message and title, a failing one carries localized text, and the
     * not-loaded case carries "NOT_LOADED" in both.
     */
    public static class ValidationResult
    {
        private final String message;
        private final String title;
        private final boolean isValid;
        
        private ValidationResult(String message, String title, boolean isValid)
        {
            this.message = message;
            this.title = title;
            this.isValid = isValid;
        }

        public String getMessage()
        {
            return message;
        }

        public String getTitle()
        {
            return title;
        }

        public boolean isValid()
        {
            return isValid;
        }
    }
    
    /**
     * Resource key of the last load failure. LoadWorker.done sets it in its catch blocks and
     * loadMe clears it; getError hides it whenever something is loaded.
     */
    private String error = "";
    /**
     * When true, isEditable switches to isEditableAsLockedRevision, so editing then needs a locked
     * revision rather than an unlocked one.
     */
    private final boolean editLockedRevision;
    /**
     * Keeps each write of a loaded object and its document supplier together, and save holds it
     * while choosing between the symbol worker and the model worker. The worker itself runs after
     * the lock is released.
     */
    private final Object writeLoadLock = new Object();
    private MTCompleteVertex vertex;
    private MTSymbolHeader symbol;
    /**
     * The complete symbol after a load. It is null while loading, after a failed or expired lock,
     * or while a model is loaded. An AtomicReference because save, validate and the lock timer
     * read it from worker threads while the event thread writes it.
     */
    private final AtomicReference<MTCompleteSymbol> loadedSymbol = new AtomicReference<>();
    private PermissionsModel permissionsModel;
    private SwimlanesModel swimlaneModel;
    private UsedInModel usedInModel;
    private MTModelHeader model;
    /**
     * The complete model counterpart of loadedSymbol, with the same null cases and the same
     * cross-thread reads.
     */
    private final AtomicReference<MTCompleteModel> loadedModel = new AtomicReference<>();
    /**
     * Lazy supplier of connected documents for whichever object is loaded. Both setLoadedModel and
     * setLoadedSymbol overwrite it, so it belongs to the last setter called.
     */
    private AtomicReference<Supplier<List<Document>>> loadedDocuments = new AtomicReference<>();
    private DocumentModel documentModel;
    private ExtensionDocumentModel extensionDocumentModel;
    private WorkflowModel workflowModel;
    /**
     * Must be installed through installRepoConfig before isEditableAsLockedRevision runs, because
     * that method dereferences it. It is also passed to SwimlanesModel.
     */
    private RepositoryConfiguration repoConfig;
    /**
     * When true, setReferenceIDValid requires a non-empty reference ID that matches
     * REFERENCE_ID_PATTERN. When false, any reference ID counts as valid.
     */
    private boolean refIDForced;
    private boolean referenceIDValid = false;
    /**
     * Used with matches(), so every character of the reference ID must belong to this class. An ID
     * containing a space, such as "AB 1", fails.
     */
    private final Pattern REFERENCE_ID_PATTERN = Pattern.compile("[\\w-\\.]+");
    /**
     * A wider character class than the reference ID pattern; among other things it adds Swedish
     * letters, colon, slash and brackets. This class only hands it out through getPrefixPattern.
     */
    private final Pattern PREFIX_PATTERN = Pattern.compile("[\\w-\\.ÅÄÖåäö:/§#\\(\\)<>]+");
    /**
     * Listens for revisions of the object being edited. Each initSymbol or initModel call
     * unregisters the previous instance through removeListeners before creating and registering a
     * new one.
     */
    private RevisionListener revisionListener;
    /**
     * Revision text shown to the user. It is "1" before the first load, then the loaded object's
     * revision number, or "0" when a load yielded neither object. Each change is published as
     * "revision".
     */
    private String revisionNumber = "1";
    /**
     * Set only in LoadWorker.done, so substitute() must not be called before a load has completed.
     */
    private MTVariableSubstitution substitution;
    /**
     * Data types keyed by ID. Collectors.toMap throws IllegalStateException if two types share an
     * ID. setAttributes skips any attribute whose data type is missing from this map.
     */
    private final Map<String,AttributeDataType> dataTypes;
    /**
     * Sorted and deduplicated by service name through the comparator. A second service with the
     * same name as one already present is not added, and remove matches by name. nullsLast only
     * orders null service elements, not null names.
     */
    private final Set<DocumentService> documentServices = new TreeSet<>(Comparator.nullsLast(Comparator.comparing(DocumentService::getServiceName)));
    /**
     * Starts true, so isEditable is false until a load result arrives. done() then copies the
     * result's flag, which is true only when taking the edit lock threw MTRemoteChangeException.
     */
    private boolean lockedByOtherUser = true;
    private final boolean updateLocks;
    /**
     * Swing timer that renews the edit lock every 10000 ms. startLockTimer replaces it and dispose
     * stops it.
     */
    private Timer updateLockTimer;
    private final List<ChangeListener> listeners = new ArrayList<>();
    /**
     * Forwards PermissionsModel changes to this model's ChangeListeners. It is held in a field so
     * that initPermissionsModel can detach the same instance from the previous permissions model.
     */
    private final ChangeListener otherChanges = e -> _fireChange();
    /**
     * When non-null, isEditableExcludingRevisionLock checks writability and workflow rules against
     * this vertex's model, even when a symbol is loaded.
     */
    private MTCompleteVertex selectedVertex = null;
    private final Features features;

    public GeneralPropertyModel(MTUser personEditing, MTStore store, boolean updateLocks, Collection<AttributeDataType> dataTypes,
        Features features)
    {
        this(personEditing, store, updateLocks, dataTypes, false, features);
    }

    /**
     * The properties map filled here decides which Property fields isChanged inspects and
     * resetChanges resets. A Property missing from this map is never reported as changed. The
     * Property fields are declared further down but are initialised before this constructor body
     * runs.
     */
    public GeneralPropertyModel(MTUser personEditing, MTStore store, boolean updateLocks, Collection<AttributeDataType> dataTypes,
        boolean editLockedRevision, Features features)
    {
        this.personEditing = personEditing;
        this.editLockedRevision = editLockedRevision;
        this.updateLocks = updateLocks;        
        this.store = store;
        // Turns the collection into an ID lookup, which setAttributes uses to find each
        // attribute's data type.
        this.dataTypes = dataTypes.stream().collect(Collectors.toMap(AttributeDataType::getID, type -> type));
        this.features = features;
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

    public boolean isEditLockedRevision()
    {
        return editLockedRevision;
    }
    
    @Override
    public void addChangeListener(ChangeListener l)
    {
        listeners.add(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l)
    {
        listeners.remove(l);
    }

    @Override
    public String getLogID()
    {
        return "General";
    }

    @Override
    public void fireChange()
    {
        _fireChange();
    }

    /**
     * Builds a new ChangeEvent for each listener, in registration order. otherChanges and the
     * attribute listeners call this method directly.
     */
    private void _fireChange()
    {
        listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
    }
    
    public boolean isDefaultLanguage()
    {
        return store.getCurrentLanguage().isDefaultLanguage();
    }

    /**
     * Returns false when no user is signed in to the store, instead of dereferencing null.
     */
    public boolean hasPrivilege(MTUserHeader.RepositoryPrivilege privilege)
    {
        return store.getCurrentUser() != null && store.getCurrentUser().hasPrivileges(privilege);
    }

    public void installRepoConfig(RepositoryConfiguration repoConfig)
    {
        this.repoConfig = repoConfig;
    }
    
    /**
     * Prefers the complete loaded object, symbol before model. Before a load finishes it falls
     * back to the model header if one is set, otherwise to the symbol header. initSymbol and
     * initModel clear the other header, so only one is set after either has run with a non-null
     * argument.
     */
    public MTDataObject getDataObject()
    {
        return isLoaded() ?
            (isLoadedSymbol() ?
                getLoadedSymbol() :
                getLoadedModel()) :
            (model == null ? symbol : model);
    }
    
    /**
     * A null argument only clears the model field; listeners, loaded objects and sub-models stay
     * as they were.
     */
    public void initModel(MTModelHeader model)
    {
        this.model = model;
        if (model != null) {
            // The old listener is removed before revisionListener is replaced; otherwise it could
            // no longer be unregistered.
            removeListeners();
            // Clearing the symbol header makes isWebComponent, setAttributes and getDataObject
            // treat the object as a model.
            symbol = null;
            // Fills the fields from the header at once, so the editor shows title and IDs while
            // the full load runs. isEditable is still false at this point, so every allowance is
            // false.
            setHeaderValuesFrom(model);
            revisionListener = new RevisionListener(model);
            store.getModelStore().addMTModelStoreListener(revisionListener);
            // Must come last, since loadMe reads both the symbol and model header fields.
            loadMe();
        }
    }
    
    /**
     * Checks a loaded model first, then a loaded symbol. It throws IllegalStateException when
     * neither is loaded.
     */
    public MTRevisionOperation getNewMessageRevisionOperation()
    {
        if (isLoadedModel()) {
            return getLoadedModel().changeRevision();
        }
        else if (isLoadedSymbol()) {
            return getLoadedSymbol().changeRevision();
        }
        else {
            throw new IllegalStateException("Not loaded");
        }
    }
    
    /**
     * Retrieve a model to manage extension documents while editing the current
     * symbol or model
     * 
     * @return extension document model or <code>null</code> no symbol or model is loaded
     */
    public ExtensionDocumentModel getExtensionDocumentModel()
    {
        // Both complete objects are passed below, and one of them is null. The instance is cached
        // until loadMe clears the field for the next load.
        if (!isLoadedSymbol() && !isLoadedModel()) {            
            return null;
        }
        if (extensionDocumentModel != null) {
            return extensionDocumentModel;
        }
        // Adapts the repository's createExtensionDocument to the factory interface, so new
        // extension documents are created in the repository that is current when the factory is
        // called.
        ExtensionDocumentFactory factory = (uuid, href, name, provider, created, isLeaf, icon) -> store.getCurrentRepository().createExtensionDocument(uuid, href, name, provider, created, isLeaf, icon);
        return extensionDocumentModel = new ExtensionDocumentModel(getLoadedModel(), getLoadedSymbol(), factory);
    }
    
    /**
     * Unlike the extension document model, a new DocumentModel is built on every call and replaces
     * the field. isChanged and save only consult the instance from the most recent call.
     */
    public DocumentModel getDocumentModel()
    {
        if (isLoadedModel()) {
            documentModel = new DocumentModel(getLoadedModel(), loadedDocuments.get());
        }
        else if (isLoadedSymbol()) {
            documentModel = new DocumentModel(getLoadedSymbol(), loadedDocuments.get());
        }
        else {
            documentModel = null;
        }
        return documentModel;
    }
    
    /**
     * Only models get a workflow model; for a symbol, or when nothing is loaded, the field becomes
     * null. isEditable is evaluated once, at the time of the call.
     */
    public WorkflowModel getWorkflowModel()
    {
        if (isLoadedModel()) {
            workflowModel = new WorkflowModel(store, getLoadedModel(), isEditable());
        }
        else {
            workflowModel = null;
        }
        return workflowModel;
    }
    
    public List<DocumentService> getDocumentServices()
    {
        // Returns a copy in service-name order, so callers cannot change the set through it.
        return new ArrayList<>(documentServices);
    }
    
    public void removeDocumentService(DocumentService service)
    {
        // TreeSet uses the comparator for membership, so this removes whichever stored service has
        // the same service name.
        documentServices.remove(service);
    }
    
    public void addDocumentService(DocumentService service)
    {
        documentServices.add(service);
    }
    
    /**
     * Create a new extension document
     * 
     * @param uuid optional UUID to use
     * @param href URI for extension document
     * @param name human friendly name for extension document
     * @param provider name for provider of extension document
     * @param created time extension document was created
     * @param leaf understand the document as a container of documents
     * @param icon icon of extension document
     * 
     * @return new extension document, or <code>null</code> if there is no store
     */
    public MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider, Date created,
        boolean leaf, byte[] icon)
    {
        // store is final and assigned in the constructor, so the null branch is only reached if
        // the constructor was given null.
        if (store != null) {
            return store.getCurrentRepository().createExtensionDocument(uuid, href, name, provider, created, leaf, icon);
        }
        else {
            return null;
        }
    }
    
    /**
     * doInBackground runs on a worker thread and done on the event thread. The worker works on the
     * store and headers captured at construction, so a later initSymbol or initModel does not
     * change what this worker loads.
     */
    private class LoadWorker extends SwingWorker<GeneralLoadResult, Void>
    {
        private final MTSymbolHeader mySymbol;
        private final MTModelHeader myModel;
        private final MTStore myStore;
        /**
         * Edge type IDs collected as RACI relations. Edges of any other type are ignored.
         */
        private final String[] RACI_TYPES = {"RACI_RESPONSIBLE", "RACI_ACCOUNTABLE", "RACI_CONSULTANT", "RACI_INFORMED"};

        public LoadWorker(MTStore store, MTSymbolHeader symbol, MTModelHeader model)
        {
            this.mySymbol = symbol;
            this.myModel = model;
            this.myStore = store;
        }
        
        /**
         * Users are filtered to enabled accounts, and the default permission group is placed ahead
         * of the repository's groups. Any exception other than the lock failure escapes this
         * method and reaches done() as an ExecutionException.
         */
        @Override
        protected GeneralLoadResult doInBackground()
        {
            List<MTAttribute> descs = new ArrayList<>();
            MTVariableSubstitution substitution = myStore.getCurrentRepository().createVariableSubstitution();
            List<MTUserHeader> users = new ArrayList<>();
            myStore.getCurrentRepository().findAllUsersWithAccess().stream()
                .filter(MTUserHeader::isEnabled)
                .forEach(users::add);
            List<MTPermissionGroup> groups = new ArrayList<>();
            groups.add(MTPermissionGroup.getDefault());
            myStore.getCurrentRepository().findPermissionGroups().stream().
                forEach(groups::add);
            // The symbol branch is taken whenever a symbol header was captured; otherwise the
            // model header must be non-null.
            if (mySymbol != null) {// A symbol
                MTCompleteSymbol symbol = mySymbol.load();
                // One attribute is collected for every attribute type the repository defines for
                // this symbol type, including empty ones.
                List<MTAttributeType> attributeTypes = myStore.getCurrentRepository().findAttributeTypes(symbol.getType());
                for (MTAttributeType attributeType : attributeTypes) {
                    descs.add(symbol.getAttribute(attributeType));
                }
                // Used later to build UsedInModel, which lists the models this symbol takes part
                // in.
                Map<MTModelHeader, Boolean> participatesIn = mySymbol.findParticipatesInModels();
                List<Long> edgeIDs = symbol.findEdgeIDs();
                Map<String, List<MTSymbol>> raci = new HashMap<>();
                // Without edges the map stays empty, and done() then leaves raciModel null.
                if (!edgeIDs.isEmpty()) {
                    MTSymbolStore symbolStore = store.getSymbolStore();
                    for (MTEdgeHeader edge : store.getModelStore().findEdgeHeaders(edgeIDs)) {
                        for (String type : RACI_TYPES) {
                            if (type.equals(edge.getTypeID())) {
                                MTSymbol otherSymbol;
                                String relation;
                                // The relation is named from this symbol's point of view. If this
                                // symbol is not the edge's from end, the other symbol is the from
                                // end and gets the reverse name. Otherwise it is the to end and
                                // gets the forward name. Example: an edge from this symbol to P
                                // yields P under the forward name.
                                if (edge.getFromSymbolID() != symbol.getID()) {
                                    otherSymbol = symbolStore.findSymbol(edge.getFromSymbolID());
                                    relation = edge.getType().getReverseName();
                                }
                                else {
                                    otherSymbol = symbolStore.findSymbol(edge.getToSymbolID());
                                    relation = edge.getType().getForwardName();
                                }
                                // Grouped by relation name rather than type ID, so two RACI types
                                // with the same display name end up in one list.
                                raci.computeIfAbsent(relation, k -> new ArrayList<>()).add(otherSymbol);
                            }
                        }
                    }
                }
                // A failed lock does not abort the load. The exception is handed to
                // GeneralLoadResult, which turns it into lockedByOtherUser, and the object then
                // loads read-only.
                MTRemoteChangeException lockException = null;
                try {
                    symbol.lock();
                }
                catch (MTRemoteChangeException ex) {
                    lockException = ex;
                }
                // findConnectedDocuments is not called here. The supplier defers it until a
                // DocumentModel asks, on whatever thread that happens.
                return new GeneralLoadResult(symbol, lockException, descs, users, groups, participatesIn, raci, substitution,
                    attributeTypes, () -> symbol.findConnectedDocuments());
            }
            else {// A model
                // The model branch gathers no participation or RACI data, and the model
                // constructor of GeneralLoadResult leaves those fields null.
                MTCompleteModel model = myModel.load();
                List<MTAttributeType> attributeTypes = myStore.getCurrentRepository().findAttributeTypes(model.getType());
                for (MTAttributeType attributeType : attributeTypes) {
                    descs.add(model.getAttribute(attributeType));
                }                
                MTRemoteChangeException lockException = null;
                try {
                    model.lock();
                }
                catch (MTRemoteChangeException ex) {
                    lockException = ex;
                }
                return new GeneralLoadResult(model, lockException, descs, users, groups, substitution, attributeTypes,
                    () -> model.findConnectedDocuments());
            }
        }

        @Override
        protected void done()
        {
            // When no workspace is open the model is disposed and the result is not applied.
            if (store.getCurrentWorkspace() == null) {
                dispose();
                return;
            }
            try {
                // Captured before anything is applied, so the "loaded" event below carries the
                // real transition.
                boolean oldLoaded = isLoaded();
                // get() rethrows a failure from doInBackground as ExecutionException, which the
                // catch blocks below handle.
                GeneralLoadResult result = get();
                // Must be set before isEditable is called below, because
                // isEditableExcludingRevisionLock reads it.
                lockedByOtherUser = result.isLockedByOtherUser();
                // The result holds either a symbol or a model with the other null, so these two
                // calls also clear whichever kind is not loaded. Both receive the same document
                // supplier, so their order does not matter.
                setLoadedSymbol(result.getSymbol(), result.getDocuments());
                setLoadedModel(result.getModel(), result.getDocuments());
                // setAttributes calls isEditable for each attribute model, so it has to follow the
                // lock flag and the loaded objects set above.
                setAttributes(result.getAttributes());
                setAvailableUsers(result.getUsers());
                setAvailableGroups(result.getGroups());
                // Resetting makes the freshly loaded lists the baseline, so isChanged does not
                // report them as edits.
                availableUsers.reset();
                availableGroups.reset();
                substitution = result.getSubstitution();
                if (isLoadedSymbol()) {
                    // Re-reading the header from the complete object runs the allowances again,
                    // now that isEditable can return true.
                    setHeaderValuesFrom(getLoadedSymbol());
                    initPermissionsModel(new PermissionsModel(getLoadedSymbol(), personEditing, getAvailableGroups(), isEditable()));
                    usedInModel = new UsedInModel(result.getParticipatesIn());
                    if (webComponentModel != null) {
                        webComponentModel.loadComplete(getLoadedSymbol(), isEditable());
                    }
                    Map<String,List<MTSymbol>> raci = result.getRaci();
                    // raciModel is only created when at least one RACI edge was found; otherwise
                    // getRACI keeps returning the null set by loadMe.
                    if (!raci.isEmpty()) {
                        raciModel = new RACIModel(raci);
                    }
                }
                else if (isLoadedModel()) {
                    setHeaderValuesFrom(getLoadedModel());
                    initPermissionsModel(new PermissionsModel(getLoadedModel(), personEditing, getAvailableGroups(), isEditable()));
                    // Swimlane settings exist only for models of the swimlane type.
                    if (getLoadedModel() instanceof MTSwimlaneModel) {
                        swimlaneModel = new SwimlanesModel((MTSwimlaneModel)getLoadedModel(), repoConfig, personEditing, isEditable());
                    }
                }
                // Sets allowSummary and allowEditRevision from the editability that is now known.
                setCompleteValuesFrom(getLoadedModel(), getLoadedSymbol());
                GeneralPropertyModel.this.firePropertyChange("loaded", oldLoaded, isLoaded());
                String oldRevision = revisionNumber;
                if (isLoadedSymbol()) {
                    revisionNumber = Integer.toString(getLoadedSymbol().getRevision().getRevision());
                }
                else if (isLoadedModel()) {
                    revisionNumber = Integer.toString(getLoadedModel().getRevision().getRevision());
                }
                else {
                    revisionNumber = "0";
                }
                GeneralPropertyModel.this.firePropertyChange("revision", oldRevision, revisionNumber);
                // Started only after the lock flag and loaded objects are in place, since
                // startLockTimer checks isEditable.
                startLockTimer();
            }
            catch (InterruptedException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load model/symbol", ex);
                allowance.disallowAll();
                setLoadedSymbol(null, null);
                setLoadedModel(null, null);
                String old = error;
                error = "error.type.1";
                GeneralPropertyModel.this.firePropertyChange("error", old, "error.type.1");
            }
            catch (ExecutionException ex) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to load model/symbol", ex);
                allowance.disallowAll();
                setLoadedSymbol(null, null);
                setLoadedModel(null, null);
                String old = error;
                error = "error.type.2";
                GeneralPropertyModel.this.firePropertyChange("error", old, "error.type.2");
            }
        }
    }
    
    /**
     * Detaches the shared listener from the previous permissions model, so edits in a replaced
     * model no longer reach this model's ChangeListeners.
     */
    private void initPermissionsModel(PermissionsModel pm)
    {
        if (permissionsModel != null) {
            permissionsModel.removeChangeListener(otherChanges);
        }
        permissionsModel = pm;
        permissionsModel.addChangeListener(otherChanges);
    }
    
    /**
     * The loaded objects are cleared first, so isLoaded is false while the worker runs and the
     * "loaded" event reports the drop. disallowAll makes the fields read-only until done() grants
     * allowances again.
     */
    private void loadMe()
    {
        String oldError = error;
        boolean oldLoaded = isLoaded();
        setLoadedModel(null, null);
        setLoadedSymbol(null, null);
        raciModel = null;
        // isWebComponent reads the symbol header, so for a model the web component model is null.
        if (isWebComponent()) {
            webComponentModel = new WebComponentModel(symbol);
        }
        else {
            webComponentModel = null;
        }
        // A new empty map; setAttributes fills it in done(). Until then isChanged and
        // getAttributes see no attributes.
        descriptions = new LinkedHashMap<>();
        extensionDocumentModel = null;
        documentModel = null;
        workflowModel = null;
        error = "";
        firePropertyChange("error", oldError, "");
        firePropertyChange("loaded", oldLoaded, isLoaded());
        allowance.disallowAll();
        // Each call starts a new worker, and earlier workers are not cancelled.
        new LoadWorker(store, symbol, model).execute();        
    }
    
    /**
     * Must run on the event thread and throws IllegalThreadStateException otherwise;
     * RevisionListener moves its calls onto that thread. A null argument clears only the symbol
     * field.
     */
    public void initSymbol(MTSymbolHeader symbol)
    {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalThreadStateException("not the edt");
        }
        this.symbol = symbol;
        if (symbol != null) {
            removeListeners();
            model = null;
            setHeaderValuesFrom(symbol);
            revisionListener = new RevisionListener(symbol);
            store.getSymbolStore().addMTSymbolStoreListener(revisionListener);
            loadMe();
        }
    }
    
    /**
     * prefixEditable is left out because updatePrefixEditable recomputes it without resetting its
     * baseline; comparing it would report a change the user never made. availableUsers and
     * availableGroups are compared, with baselines reset in done().
     */
    @Override
    public boolean isChanged()
    {
        boolean propertiesChanged = properties.entrySet().stream().
            filter(entry -> !entry.getValue().equals("prefixEditable")).
            map(Map.Entry::getKey).
            anyMatch(Property::isChanged);
        if (propertiesChanged) {
            return true;
        }
        // Sub-models are only checked when they exist, so null ones count as unchanged.
        if ((documentModel != null && documentModel.isChanged()) ||
            (extensionDocumentModel !=  null && extensionDocumentModel.isChanged()) ||
            (workflowModel != null && workflowModel.isChanged())) {
            return true;
        }
        // Each attribute model reports its own edits; the map is empty until a load completes.
        boolean descriptionsChanged = descriptions.values().stream().anyMatch(AttributeModel::isChanged);
        if (descriptionsChanged) {
            return true;
        }
        if ((permissionsModel != null && permissionsModel.isChanged()) ||
            (webComponentModel != null && webComponentModel.isChanged()) ||
            (swimlaneModel != null && swimlaneModel.isChanged())) {
            return true;
        }
        return false;
    }
    
    public String substitute(String string)
    {
        return substitution.substituteVariables(string);
    }
    
    @Override
    public boolean isLoaded()
    {
        return isLoadedModel() || isLoadedSymbol();
    }
    
    /**
     * While an object is loaded the stored error is hidden, so a stale key from an earlier failure
     * is not shown.
     */
    public String getError()
    {
        if (isLoaded()) {
            return "";
        }
        else {
            return error;
        }
    }
    
    /**
     * Reports true when nothing is loaded.
     */
    public boolean isRevisionLocked()
    {
        if (isLoadedModel()) {
            return getLoadedModel().isRevisionLocked();
        }
        else if (isLoadedSymbol()) {
            return getLoadedSymbol().isRevisionLocked();
        }
        else {
            return true;
        }
    }
    
    /**
     * Uses the model header's revision, so it is always false while a symbol, or nothing, is being
     * edited.
     */
    public boolean isHistoryEnabled()
    {
        return model != null && !model.getRevision().isFirst();
    }
    
    /**
     * Two modes. With editLockedRevision, editing depends on isEditableAsLockedRevision and is
     * false when nothing is loaded. Otherwise the object must pass isEditableExcludingRevisionLock
     * and its revision must not be locked. Example: normal mode, model loaded, revision locked →
     * false.
     */
    @Override
    public boolean isEditable()
    {
        if (editLockedRevision) {
            if (isLoadedModel() || isLoadedSymbol()) {
                return isEditableAsLockedRevision();
            }
        }
        else if (isLoadedModel()) {
            return isEditableExcludingRevisionLock() && !getLoadedModel().isRevisionLocked();
        }
        else if (isLoadedSymbol()) {
            return isEditableExcludingRevisionLock() && !getLoadedSymbol().isRevisionLocked();
        }
        return false;
    }
    
    /**
     * Reads a JVM system property that defaults to "true"; the object key is chosen whenever no
     * model header is set. Boolean.parseBoolean treats any value other than "true" (ignoring case)
     * as false, so -Dapplicationprofile.modelidentity=no yields false.
     */
    public boolean isUseIdentity()
    {
        String prop = model == null ? "applicationprofile.objectidentity" : "applicationprofile.modelidentity";
        return Boolean.parseBoolean(System.getProperty(prop, "true"));
    }
    
    public Pattern getReferenceIDPattern()
    {
        return REFERENCE_ID_PATTERN;
    }
    
    public Pattern getPrefixPattern()
    {
        return PREFIX_PATTERN;
    }
    
    public void _setSelectedVertex(MTCompleteVertex vertex)
    {
        this.selectedVertex = vertex;
    }
    
    /**
     * Each Property keeps a baseline (old) and an edited value (current). Unlike the others,
     * summary starts as null.
     */
    private final Property<String> title = new Property<>("");
    private final Property<String> refID = new Property<>("");
    private final Property<String> prefix = new Property<>("");
    private final Property<Boolean> prefixLocked = new Property<>(false);
    private final Property<Boolean> prefixEditable = new Property<>(false);
    private final Property<String> summary = new Property<>(null);
    private final Property<Boolean> translated = new Property<>(false);
    /**
     * Keyed by attribute type UUID, which saveModel and saveSymbol use to look the type up again.
     * getAttributes re-sorts by position, so insertion order is not what the editor shows.
     */
    private Map<String,AttributeModel> descriptions = new LinkedHashMap<>();
    private WebComponentModel webComponentModel;
    private RACIModel raciModel;    
    private Property<List<? extends MTUserHeader>> availableUsers = new Property<>(new ArrayList<>());
    private Property<List<MTPermissionGroup>> availableGroups = new Property<>(new ArrayList<>());
    /**
     * Property does not override equals or hashCode, so each field is its own key, even when two
     * fields hold equal values.
     */
    private final Map<Property,String> properties = new HashMap<>();
    private boolean descriptionFontsEditable;
    /**
     * Allowance flags are keyed by property name; a key that has never been set reads as false.
     */
    private final AllowanceModel allowance = new AllowanceModel(this);
    /**
     * Visibility flags are keyed by property name; a key that has never been set reads as true.
     */
    private final VisibilityModel visibility = new VisibilityModel(this);

    /**
     * Only current changes here; the baseline stays, so isChanged keeps comparing against the
     * loaded title.
     */
    public void setTitle(String title)
    {
        String old = this.title.getCurrent();
        this.title.setCurrent(title);
        firePropertyChange("title", old, this.title.getCurrent());
        fireChange();
    }

    public String getTitle()
    {
        return title.getCurrent();
    }

    public String getRevision()
    {
        return revisionNumber;
    }

    public boolean isAllowTitle()
    {
        return allowance.getAllow("allowTitle");
    }

    /**
     * Validity is recomputed after every change, using the refIDForced value current at that
     * moment.
     */
    public void setReferenceID(String refID)
    {
        String old = this.refID.getCurrent();
        this.refID.setCurrent(refID);
        firePropertyChange("referenceID", old, this.refID.getCurrent());
        fireChange();
        setReferenceIDValid();
    }

    public String getReferenceID()
    {
        return refID.getCurrent();
    }

    public boolean isAllowReferenceID()
    {
        return allowance.getAllow("allowReferenceID");
    }

    public void setPrefix(String prefix)
    {
        String old = this.prefix.getCurrent();
        this.prefix.setCurrent(prefix);
        firePropertyChange("prefix", old, this.prefix.getCurrent());
        fireChange();
    }

    public String getPrefix()
    {
        return prefix.getCurrent();
    }

    /**
     * prefixEditable depends on the lock flag, so it is recomputed after every change.
     */
    public void setPrefixLocked(boolean locked)
    {
        boolean old = prefixLocked.getCurrent();
        prefixLocked.setCurrent(locked);
        firePropertyChange("prefixLocked", old, prefixLocked.getCurrent().booleanValue());
        fireChange();
        updatePrefixEditable();
    }

    public boolean isPrefixLocked()
    {
        return prefixLocked.getCurrent();
    }

    public boolean isAllowPrefix()
    {
        return allowance.getAllow("allowPrefix");
    }

    public boolean isPrefixEditable()
    {
        return prefixEditable.getCurrent();
    }
    
    /**
     * Editable means not locked and allowed. Example: prefixLocked=false and allowPrefix=true →
     * true. It fires a property event but no ChangeEvent, and its baseline is never reset.
     */
    private void updatePrefixEditable()
    {
        boolean old = prefixEditable.getCurrent();
        prefixEditable.setCurrent(!isPrefixLocked() && isAllowPrefix());
        firePropertyChange("prefixEditable", old, prefixEditable.getCurrent().booleanValue());
    }
    
    public void setTranslated(boolean translated)
    {
        boolean old = this.translated.getCurrent();
        this.translated.setCurrent(translated);
        // Boxes the old value explicitly, so the Object overload of firePropertyChange receives
        // two Boolean values.
        firePropertyChange("translated", Boolean.valueOf(old), this.translated.getCurrent());
        fireChange();
    }

    public boolean isTranslated()
    {
        return translated.getCurrent();
    }

    public boolean isAllowTranslated()
    {
        return allowance.getAllow("allowTranslated");
    }
    
    public PermissionsModel getPermissionsModel()
    {
        return permissionsModel;
    }
    
    public SwimlanesModel getSwimlanesModel()
    {
        return swimlaneModel;
    }
    
    public UsedInModel getParticipatesInModel()
    {
        return usedInModel;
    }
    
    public WebComponentModel getWebComponent()
    {
        return webComponentModel;
    }
    
    public RACIModel getRACI()
    {
        return raciModel;
    }
    
    /**
     * Only symbol headers qualify, and only the two type IDs listed. A model header is never a web
     * component.
     */
    public boolean isWebComponent()
    {
        return symbol != null && ("WEB_COMPONENT".equals(symbol.getTypeID()) ||
            "INDICATOR".equals(symbol.getTypeID()));
    }
    
    /**
     * Builds a new list on each call, ordered by attribute type position.
     */
    public List<AttributeModel> getAttributes()
    {
        return descriptions.values().stream().
            sorted(Comparator.comparing(AttributeModel::getTypePosition)).
            collect(Collectors.toList());
    }
    
    /**
     * For a model (no symbol header) the position comes from the type's model position; for a
     * symbol it is looked up for this symbol's type. Attributes whose data type is not registered
     * get no AttributeModel, so they are neither shown, validated nor saved.
     */
    private void setAttributes(Map<MTAttribute,MTAttributeType> attributes) {
        for (MTAttribute mtAttribute : attributes.keySet()) {
            AttributeDataType dataType = dataTypes.get(mtAttribute.getType().getDataType());
            int position;
            if (symbol == null) {
                position = attributes.get(mtAttribute).getConnectedToModelPosition();
            }
            else {
                position = attributes.get(mtAttribute).getConnectedSymbolTypes().get(symbol.getType());                
            }
            if (dataType != null) {
                // Records each current language's translated flag for this attribute.
                Map<MTLanguage, Boolean> translationMap = new HashMap<>();
                List<MTLanguage> langs = store.getCurrentLanguages();
                for (MTLanguage lang : langs) {
                    translationMap.put(lang, mtAttribute.isTranslated(lang));
                }
                // The third argument is false only for the data type with ID
                // "se.pelrabex.rich.text" and true for all others. isEditable is captured once,
                // when the model is built.
                AttributeModel am = new AttributeModel(
                    attributes.get(mtAttribute),
                    mtAttribute.getData(),
                    !dataType.getID().equals("se.pelrabex.rich.text"),
                    mtAttribute.getUUID(),
                    translationMap,
                    position,
                    langs,
                    isEditable(),
                    store.getCurrentLanguage(),
                    dataType
                );
                // Content edits are forwarded as ChangeEvents, so listeners notice attribute
                // changes as well as header field changes.
                am.addPropertyChangeListener("content", evt -> _fireChange());
                descriptions.put(mtAttribute.getType().getUUID(), am);
            }
        }        
    }
    
    public List<MTUserHeader> getAvailableUsers()
    {
        return new ArrayList<>(availableUsers.getCurrent());
    }
    
    /**
     * The list is copied. The trailing true makes JGoodies compare old and new by identity, so a
     * fresh list with equal content still fires.
     */
    private void setAvailableUsers(List<? extends MTUserHeader> users)
    {
        List<? extends MTUserHeader> old = availableUsers.getCurrent();
        availableUsers.setCurrent(new ArrayList<>(users));
        firePropertyChange("availableUsers", old, availableUsers.getCurrent(), true);
    }
    
    public List<MTPermissionGroup> getAvailableGroups()
    {
        return new ArrayList<>(availableGroups.getCurrent());
    }
    
    /**
     * Same copy-and-fire pattern as setAvailableUsers.
     */
    private void setAvailableGroups(List<MTPermissionGroup> groups)
    {
        List<? extends MTGroupHeader> old = availableGroups.getCurrent();
        availableGroups.setCurrent(new ArrayList<>(groups));
        firePropertyChange("availableGroups", old, availableGroups.getCurrent(), true);
    }
    
    /**
     * Only stored here; nothing in this class reads it other than its getter.
     */
    public void setDescriptionFontsEditable(boolean editable) {
        this.descriptionFontsEditable = editable;
    }
    
    public boolean isDescriptionFontsEditable() {
        return descriptionFontsEditable;
    }
    
    /**
     * VisibilityModel fires only when the value differs; since the default is true, a first call
     * with true fires nothing.
     */
    public void setRevisionVisible(boolean visible)
    {
        visibility.setVisible("revisionVisible", visible);
    }
    
    public boolean isRevisionVisible()
    {
        return visibility.getVisible("revisionVisible");
    }
    
    public void setWorkflowVisible(boolean visible)
    {
        visibility.setVisible("workflowVisible", visible);
    }
    
    public boolean isWorkflowVisible()
    {
        return visibility.getVisible("workflowVisible");
    }
    
    public void setReferenceIDVisible(boolean visible)
    {
        visibility.setVisible("referenceIDVisible", visible);
    }
    
    public boolean isReferenceIDVisible()
    {
        return visibility.getVisible("referenceIDVisible");
    }
    
    public void setPrefixVisible(boolean visible)
    {
        visibility.setVisible("prefixVisible", visible);
    }
    
    public boolean isPrefixVisible()
    {
        return visibility.getVisible("prefixVisible");
    }
    
    /**
     * Every branch stores the flag the same way. It is not revalidated here; it takes effect on
     * the next setReferenceID, which setHeaderValuesFrom also triggers.
     */
    public void setForceReferenceID(boolean forced)
    {
        if (model != null) {
            refIDForced = forced;
        }
        else if (symbol != null) {
            refIDForced = forced;
        }
        else {
            refIDForced = forced;
        }
    }
    
    public boolean isReferenceIDValid()
    {
        return referenceIDValid;
    }
    
    public boolean isAllowEditRevision()
    {
        return allowance.getAllow("allowEditRevision");
    }
    
    /**
     * Example: forced with "" → invalid; forced with "AB 1" → invalid (space); forced with "AB1" →
     * valid; not forced → valid whatever the text.
     */
    private void setReferenceIDValid()
    {
        boolean old = referenceIDValid;
        if (refIDForced) {
            referenceIDValid = !refID.getCurrent().isEmpty() && REFERENCE_ID_PATTERN.matcher(refID.getCurrent()).matches();
        }
        else {
            referenceIDValid = true;
        }
        firePropertyChange("referenceIDValid", old, referenceIDValid);
    }
    
    /**
     * Stops lock renewal first and unregisters the revision listener. Loaded objects are captured
     * before the thread starts. The lock is released off the calling thread, and only when
     * isEditable reports this editor could edit, which implies it holds the lock. Failures are
     * logged, not thrown.
     */
    public void dispose()
    {        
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
                    }
                    else if (lockedSymbol != null) {
                        lockedSymbol.releaseLock();
                    }
                }
                catch (Exception ex) {
                    Logger.getLogger(GeneralPropertyModel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
        }
    }
    
    /**
     * Returns an operation that locks the current revision, or that creates
     * a new revision if the current revision is already locked.
     * 
     * @return a revision operation
     */
    public MTRevisionOperation getLockableRevisionOperation()
    {
        // A symbol is checked before a model. A locked revision produces a create-revision
        // operation and an unlocked one a lock operation. It throws IllegalStateException when
        // nothing is loaded.
        if (isLoadedSymbol()) {
            if (getLoadedSymbol().isRevisionLocked()) {
                return getLoadedSymbol().createRevision();
            }
            else {
                return getLoadedSymbol().lockRevision();
            }
        }
        else if (isLoadedModel()) {
            if (getLoadedModel().isRevisionLocked()) {
                return getLoadedModel().createRevision();
            }
            else {
                return getLoadedModel().lockRevision();
            }
        }
        else {
            throw new IllegalStateException("Not loaded");
        }
    }
    
    public Future<ValidationResult> validate()
    {
        // Flags a clash only when the reference ID was edited and is non-empty. A match is ignored
        // when its ID equals the loaded object's own ID. Example: ID edited to "X1" while another
        // symbol with a different ID already has "X1" → true.
        BooleanSupplier duplicatedReference = () -> {
            String id = refID.getCurrent();
            if (isLoadedSymbol() && refID.isChanged() && !id.isEmpty()) {
                MTSymbol other = store.getCurrentWorkspace().findSymbolByReferenceID(id);
                return other != null && other.getID() != getLoadedSymbol().getID();
            }
            else if (isLoadedModel() && refID.isChanged() && !id.isEmpty()) {
                MTModel other = store.getCurrentWorkspace().findModelByReferenceID(id);
                return other != null && other.getID() != getLoadedModel().getID();
            }
            return false;
        };
        // The same rule as the reference ID check, applied to the prefix through the workspace's
        // prefix lookups.
        BooleanSupplier duplicatePrefix = () -> {
            String _prefix = prefix.getCurrent();
            if (isLoadedSymbol() && prefix.isChanged() && !_prefix.isEmpty()) {
                MTSymbol other = store.getCurrentWorkspace().findSymbolByPrefix(_prefix);
                return other != null && other.getID() != getLoadedSymbol().getID();
            }
            else if (isLoadedModel() && prefix.isChanged() && !_prefix.isEmpty()) {
                MTModel other = store.getCurrentWorkspace().findModelByPrefix(_prefix);
                return other != null && other.getID() != getLoadedModel().getID();
            }
            return false;
        };
        if (isLoadedSymbol() || isLoadedModel()) {
            // The checks run in order on a worker thread and the first failure wins: reference ID
            // clash, then prefix clash, then the first message from the attributes in position
            // order. A result with isValid true is returned only if all of them pass.
            SwingWorker<ValidationResult,Void> worker = new SwingWorker<>() {
                @Override
                protected ValidationResult doInBackground()
                {
                    // Messages come from the "i18n" resource bundle, loaded on the worker thread.
                    ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
                    if (duplicatedReference.getAsBoolean()) {
                        return new ValidationResult(langBundle.getString("PropertiesDialog.referenceIDInUse"),
                            langBundle.getString("PropertiesDialog.validationError"), false);
                    }
                    else if (duplicatePrefix.getAsBoolean()) {
                        return new ValidationResult(langBundle.getString("PropertiesDialog.prefixInUse"),
                            langBundle.getString("PropertiesDialog.validationError"), false);
                    }
                    return getAttributes().stream().
                        flatMap(attributeModel -> attributeModel.getValidation().stream()).
                        findFirst().
                        map(msg -> new ValidationResult(msg, langBundle.getString("PropertiesDialog.validationError"), false)).
                        orElseGet(() -> new ValidationResult("", "", true));
                }
            };
            worker.execute();
            return worker;
        }
        // When nothing is loaded the caller gets an already completed future with the NOT_LOADED
        // marker, so get() does not block.
        CompletableFuture<ValidationResult> future = new CompletableFuture<>();
        future.complete(new ValidationResult("NOT_LOADED", "NOT_LOADED", false));
        return future;
    }
    
    /**
     * Returns null when nothing is loaded, so callers must check before calling get().
     * editable=true writes every change; false writes only permission and workflow changes. An
     * exception thrown while saving is kept in the returned future and rethrown by get().
     */
    public Future<Void> save(boolean editable)
    {
        synchronized (writeLoadLock) {
            SwingWorker<Void, Void> worker;
            if (isLoadedSymbol()) {
                worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground()
                        throws Exception
                    {
                        if (editable) {
                            saveSymbol();
                        }
                        else {
                            saveSymbolNonEditable();
                        }
                        return null;
                    }
                };
            }
            else if (isLoadedModel()) {
                worker = new SwingWorker<>() {
                    @Override
                    protected Void doInBackground()
                        throws Exception
                    {
                        if (editable) {
                            saveModel();
                        }
                        else {
                            saveModelNonEditable();
                        }
                        return null;
                    }
                };
            }
            else {
                return null;
            }
            worker.execute();
            return worker;
        }
    }
    
    /**
     * Moves the baseline of the registered header properties only; attribute models and sub-models
     * are not reset here.
     */
    void resetChanges()
    {
        properties.keySet().forEach(Property::reset);
    }

    /**
     * Any earlier timer is stopped first. A new one runs only when lock updates are enabled and
     * the object is currently editable. Each tick renews the lock in a SwingWorker so the remote
     * call stays off the event thread.
     */
    void startLockTimer()
    {
        if (updateLockTimer != null) {
            updateLockTimer.stop();
        }
        if (updateLocks && isEditable()) {
            updateLockTimer = new Timer(10000, e ->
                    new SwingWorker<Void, Void>() {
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
          	// If the lock could not be extended, the model and symbol are
          	// closed since no edit lock is in place any more.
          	try {
				get();//throws on failure
			} catch (Exception ex) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to obtain new lock for model/symbol", ex);
                // After a failed renewal both loaded objects are cleared, so isLoaded and
                // isEditable turn false and later ticks do nothing.
                boolean wasLoaded = isLoaded();
				setLoadedSymbol(null, null);
				setLoadedModel(null, null);
				GeneralPropertyModel.this.firePropertyChange("loaded", wasLoaded, false);
			}
          }
                    }
            .execute());
            updateLockTimer.start();
        }
    }
    
    private MTCompleteModel getLoadedModel()
    {
        return loadedModel.get();
    }
    
    /**
     * Both references change under writeLoadLock, so code holding that lock never sees a model
     * paired with another object's document supplier.
     */
    private void setLoadedModel(MTCompleteModel model, Supplier<List<Document>> documents)
    {
        synchronized (writeLoadLock) {
            loadedModel.set(model);
            loadedDocuments.set(documents);
        }
    }
    
    private MTCompleteSymbol getLoadedSymbol()
    {
        return loadedSymbol.get();
    }
    
    private void setLoadedSymbol(MTCompleteSymbol symbol, Supplier<List<Document>> documents)
    {
        synchronized (writeLoadLock) {
            loadedSymbol.set(symbol);
            loadedDocuments.set(documents);
        }
    }
    
    private boolean isLoadedModel()
    {
        return getLoadedModel() != null;
    }
    
    private boolean isLoadedSymbol()
    {
        return getLoadedSymbol() != null;
    }
    
    /**
     * Requires a load, no lock held by another user, and an unlocked workspace. For a model or
     * selected vertex, the user must be able to write, and in EDITABLE state must be a maintainer
     * unless the feature switch ignores that role. The five listed states always block editing.
     * Example: writable, EDITABLE, maintainer → true; state NEW → false.
     */
    private boolean isEditableExcludingRevisionLock()
    {
        if (isLoaded() && !lockedByOtherUser && !store.getCurrentWorkspace().isLocked()) {
            if (isLoadedModel() || selectedVertex != null) {
                MTCompleteModel model = selectedVertex != null ?
                    selectedVertex.getModel() : 
                    getLoadedModel();
                WorkflowState workflowState = model.getWorkflowState();
                if (!model.canUserWrite()) {
                    return false;
                }
                if (workflowState == WorkflowState.EDITABLE &&
                    !model.getMaintainers().contains(store.getCurrentUser()) && !features.isIgnoreMaintainerRoleEnabled()) {
                    return false;
                }
                return !Arrays.asList(new WorkflowState[]{
                    WorkflowState.APPROVED,
                    WorkflowState.ARCHIVED,
                    WorkflowState.UNDER_APPROVAL,
                    WorkflowState.UNDER_REVIEW,
                    WorkflowState.NEW
                }).contains(workflowState);
            }
            else if (isLoadedSymbol()) {
                // With no vertex selected, a symbol only needs write permission; workflow state is
                // not consulted.
                return getLoadedSymbol().canUserWrite();
            }
        }
        return false;
    }
    
    /**
     * All five conditions must hold: loaded, writable, not locked by another user, locked-revision
     * editing enabled in the repository configuration together with EDIT_APPROVED, and the
     * revision actually locked. Example: every condition met but the revision unlocked → false.
     */
    public boolean isEditableAsLockedRevision()
    {
        boolean
            loaded = isLoaded(),
            canWrite = false,
            notLockedByOther = !lockedByOtherUser,
            lockedRevisionEditAllowed = repoConfig.isEditLockedRevisionsEnabled() &&
            personEditing.hasPrivileges(MTUserHeader.RepositoryPrivilege.EDIT_APPROVED),
            revisionLocked = false;
        if (isLoadedModel()) {
            canWrite = getLoadedModel().canUserWrite();
            revisionLocked = getLoadedModel().isRevisionLocked();
        }
        else if (isLoadedSymbol()) {
            canWrite = getLoadedSymbol().canUserWrite();
            revisionLocked = getLoadedSymbol().isRevisionLocked();
        }
        return loaded && canWrite && notLockedByOther && lockedRevisionEditAllowed && revisionLocked;
    } 
    
    /**
     * Called with a bare header before loading and with the complete object afterwards. The fields
     * are set first and then reset, so loaded values become the baseline and do not count as
     * edits. The setters still send ChangeEvents.
     */
    private void setHeaderValuesFrom(MTDataObject obj)
    {
        String titleString;
        if (obj instanceof MTSymbolHeader) {
            // For symbol headers, U+00AD characters in the raw title are shown as U+00AC.
            // saveSymbol turns them back before writing.
            titleString = ((MTSymbolHeader)obj).getRawTitle().replaceAll("\u00ad", "\u00ac");
        }
        else {
            titleString = obj.getTitle();
        }
        setTitle(titleString);
        // A reference ID equal to the UUID is shown as empty. Because the baseline is reset to "",
        // an untouched field is not saved and the stored ID stays as it is.
        String presentedRefID = obj.getReferenceID().equals(obj.getUUID()) ? "" : obj.getReferenceID();
        setReferenceID(presentedRefID);
        setPrefix(obj.getPrefix());
        setPrefixLocked(obj.isPrefixLocked());
        setTranslated(obj.isTranslated());
        allowance.setAllow("allowTitle", isEditable());
        allowance.setAllow("allowReferenceID", isEditable());
        allowance.setAllow("allowPrefix", isEditable());
        // Translation flags can only be edited while working in a non-default language.
        allowance.setAllow("allowTranslated", isEditable() && !store.getCurrentLanguage().isDefaultLanguage());
        title.reset();
        refID.reset();
        prefix.reset();
        prefixLocked.reset();
        translated.reset();
        updatePrefixEditable();
    }
    
    /**
     * Only sets the summary and edit-revision allowances from editability and resets the summary
     * baseline.
     */
    private void setCompleteValuesFrom(MTModel mod, MTCompleteSymbol sym)
    {
        if (sym != null) {
            allowance.setAllow("allowSummary", isEditable());
            allowance.setAllow("allowEditRevision", isEditableExcludingRevisionLock());
        }
        else {
            allowance.setAllow("allowSummary", isEditable());
            allowance.setAllow("allowEditRevision", isEditableExcludingRevisionLock());
        }
        summary.reset();
    }
    
    /**
     * Writes changed attributes, permissions, swimlanes, reference ID, prefix and prefix lock,
     * then persists document and workflow sub-models. Title and translated flag are written every
     * time, and the model is saved last. If save() throws, resetChanges is skipped and the edits
     * stay marked as changed.
     */
    private void saveModel() throws MTAccessException, MTRemoteChangeException
    {
        for (Map.Entry<String, AttributeModel> entry : descriptions.entrySet()) {
            AttributeModel descriptionModel = entry.getValue();            
            if (descriptionModel.isChanged()) {
                String text = descriptionModel.getText();
                MTAttributeType descriptionType = store.getCurrentRepository().findAttributeType(entry.getKey());
                MTAttribute description = getLoadedModel().getAttribute(descriptionType);
                description.setData(text);
                // Translation flags are written only when the attribute still has content after
                // setData. The current language flag is written last, so it overrides that
                // language's entry from the map.
                if (!description.isEmpty()) {
                    for (Map.Entry<String, Boolean> translation : descriptionModel.getTranslationMap().entrySet()) {
                        description.setTranslated(store.getLanguage(translation.getKey()), translation.getValue());
                    }
                    description.setTranslated(store.getCurrentLanguage(), descriptionModel.isTranslated());
                }                
            }
        }
        if (permissionsModel != null && permissionsModel.isChanged()) {
            permissionsModel.saveChanges();
        }
        if (swimlaneModel != null && swimlaneModel.isChanged()) {
            swimlaneModel.saveSettings();
        }
        if (refID.isChanged()) {
            getLoadedModel().setReferenceID(refID.getCurrent());
        }
        // A locked prefix would not take the new value, so the lock is lifted around setPrefix and
        // then restored. A lock change made by the user is applied afterwards. Example: stored
        // locked, prefix edited and unlocked → the prefix is written and the model ends unlocked.
        if (prefix.isChanged()) {
            boolean locked = getLoadedModel().isPrefixLocked();
            if (locked) {
                getLoadedModel().setPrefixLocked(false);
            }
            getLoadedModel().setPrefix(prefix.getCurrent());
            if (locked) {
                getLoadedModel().setPrefixLocked(true);
            }
        }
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
        getLoadedModel().setTitle(title.getCurrent());
        getLoadedModel().setTranslated(store.getCurrentLanguage(), translated.getCurrent());
        getLoadedModel().save();
        resetChanges();
    }

    /**
     * Workflow changes are persisted through the workflow model; the model itself is saved only
     * when permissions changed.
     */
    private void saveModelNonEditable() throws MTRemoteChangeException
    {
        if (workflowModel != null && workflowModel.isChanged()) {
            workflowModel.persist();
        }
        if (permissionsModel != null && permissionsModel.isChanged()) {
            permissionsModel.saveChanges();
            getLoadedModel().save();
        }
    }
    
    /**
     * Follows the same order as saveModel, with web component properties instead of swimlanes and
     * with breakdown models renamed after the symbol is saved.
     */
    private void saveSymbol() throws MTAccessException, MTRemoteChangeException
    {        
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
        if (webComponentModel != null && webComponentModel.isChanged()) {
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66",
                "WebComponent.url", webComponentModel.getText());
            // Content type is "image" for an image, "html" for a web page and "html-embedded"
            // otherwise. The click URL is only kept for images and is cleared in the other cases.
            String type = webComponentModel.isImage() ? "image" :
                (webComponentModel.isWeb() ? "html" : "html-embedded");
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66",
                "WebComponent.contentType", type);
            getLoadedSymbol().setProperty("3e47e390-7b90-11df-8c4a-0800200c9a66",
                "WebComponent.onClickUrl", webComponentModel.isImage() ? webComponentModel.getLink() : "");
        }
        if (permissionsModel != null && permissionsModel.isChanged()) {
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
        // Breakdown models whose title equals the old title are collected before the symbol title
        // changes. After the symbol is saved they are given its new title. Example: symbol "Order"
        // renamed to "Order handling" also renames a breakdown titled "Order", but not one titled
        // "Other".
        Set<MTModel> renamedModels = new HashSet<>();
        if (title.isChanged()) {
            String oldTitleString = title.getOld().replace("\u00ac", "\u00ad");
            String titleString = title.getCurrent().replace("\u00ac", "\u00ad");
            renamedModels = getLoadedSymbol().findBreakdowns().stream().
                filter(m -> m.getTitle().equals(oldTitleString)).
                collect(Collectors.toSet());
            getLoadedSymbol().setTitle(titleString);
        }
        getLoadedSymbol().setTranslated(store.getCurrentLanguage(), translated.getCurrent());
        if (documentModel != null && documentModel.isChanged()) {
            documentModel.persist();
        }
        if (extensionDocumentModel != null && extensionDocumentModel.isChanged()) {
            extensionDocumentModel.persist();
        }
        getLoadedSymbol().save();
        // Rename failures are logged and not thrown, so the symbol save stands and the changes are
        // still reset.
        try {
            for (MTModel renamedModel : renamedModels) {
                renamedModel.setTitle(getLoadedSymbol().getTitle());
                renamedModel.save();
            }
        }
        catch (MTAccessException | MTRemoteChangeException ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to rename breakdown models", ex);
        }
        resetChanges();
    }
    
    /**
     * Only permission changes apply; the symbol is saved only when they are present.
     */
    private void saveSymbolNonEditable() throws MTRemoteChangeException
    {
        if (permissionsModel != null && permissionsModel.isChanged()) {
            permissionsModel.saveChanges();
            getLoadedSymbol().save();
        }
    }
    
    /**
     * Removes the listener from both stores, whichever one it was added to.
     */
    private void removeListeners()
    {
        MTSymbolStore symStore = store.getSymbolStore();
        symStore.removeMTSymbolStoreListener(revisionListener);
        MTModelStore modStore = store.getModelStore();
        modStore.removeMTModelStoreListener(revisionListener);
    }
    
    /**
     * Only the revisionCreated and revisionLocked callbacks react; all the others do nothing. A
     * reaction re-initialises the editor on the event thread when the event belongs to the current
     * repository and workspace and to the object being edited, which reloads it and takes the lock
     * again.
     */
    private class RevisionListener implements MTSymbolStoreListener, MTModelStoreListener
    {
        private final MTDataObject listenTo;
        
        public RevisionListener(MTDataObject listenTo)
        {
            this.listenTo = listenTo;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public void symbolAdded(MTSymbol symbol, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void symbolRemoved(MTSymbol symbol, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void symbolChanged(MTSymbol symbol, SymbolChangeEvent event)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void modelAdded(MTModel model, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void modelRemoved(String modelUUID, ModelType type, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void modelChanged(MTModelHeader model, ModelChangeEvent event)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionCreated(MTSymbol symbol, Collection<MTModel> newModelRevisions,
            MTWorkspace workspace, MTRepository repo)
        {
            // initSymbol requires the event thread, so the work runs directly when already there
            // and is queued otherwise.
            Runnable swingRunner = () -> {
                // A new revision is matched by UUID, since it may not be equal to the object
                // captured in listenTo.
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) &&
                    symbol.getUUID().equals(listenTo.getUUID())) {
                    // Disallowing first makes the fields read-only until the reload's done()
                    // grants allowances again.
                    allowance.disallowAll();
                    initSymbol(symbol);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            }
            else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionLocked(MTSymbol symbol, MTWorkspace workspace, MTRepository repo)
        {
            Runnable swingRunner = () -> {
                // Unlike revisionCreated, a locked revision is matched with equals against the
                // captured object.
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) &&
                    symbol.equals(listenTo)) {
                    allowance.disallowAll();
                    initSymbol(symbol);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            }
            else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionChanged(MTSymbol symbol, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repo)
        {
            // Same flow for models, matched by UUID and re-initialised through initModel.
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) &&
                    model.getUUID().equals(listenTo.getUUID())) {
                    allowance.disallowAll();
                    initModel(model);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            }
            else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionLocked(MTModel model, MTWorkspace workspace, MTRepository repo)
        {
            // Matched with equals against the captured object, as in the symbol case.
            Runnable swingRunner = () -> {
                if (repo.equals(store.getCurrentRepository()) && workspace.equals(store.getCurrentWorkspace()) &&
                    model.equals(listenTo)) {
                    allowance.disallowAll();
                    initModel(model);
                }
            };
            if (SwingUtilities.isEventDispatchThread()) {
                swingRunner.run();
            }
            else {
                SwingUtilities.invokeLater(swingRunner);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void revisionChanged(MTModel model, MTWorkspace workspace, MTRepository repo)
        {
            ;
        }
    }
    
    /**
     * A value with its baseline. reset moves the baseline to the current value, and isChanged
     * compares the two null-safely. Examples: old null and current "" → changed; old "a" and
     * current "a" → unchanged.
     */
    private static class Property<T>
    {
        private T old;
        private T current;
        public Property(T current)
        {
            this.old = current;
            this.current = current;
        }

        public void reset()
        {
            this.old = current;
        }

        public void setCurrent(T current)
        {
            this.current = current;
        }

        public T getOld()
        {
            return old;
        }

        public T getCurrent()
        {
            return current;
        }
        
        public boolean isChanged()
        {
            return old != null ? !old.equals(current) : current != null;
        }
    }
    
    /**
     * Visibility flags fire an event only when the value actually changes, and an unset flag
     * counts as true.
     */
    private static class VisibilityModel
    {
        private final Map<String,Boolean> isPropertyAvailable = new HashMap<>();
        private final GeneralPropertyModel fireOn;

        public VisibilityModel(GeneralPropertyModel fireOn)
        {
            this.fireOn = fireOn;
        }

        public void setVisible(String property, boolean value)
        {
            boolean old = getVisible(property);
            isPropertyAvailable.put(property, value);
            if (old != value) {
                fireOn.firePropertyChange(property, old, value);
            }
        }

        public boolean getVisible(String property)
        {
            Boolean result = isPropertyAvailable.get(property);
            return Objects.requireNonNullElse(result, true);
        }
    }
    
    /**
     * Allowance flags default to false when unset. Old and new values are compared by reference,
     * which matches value equality for the cached Boolean.TRUE and Boolean.FALSE that autoboxing
     * produces.
     */
    private static class AllowanceModel
    {
        private final Map<String,Boolean> isPropertyAllowed = new HashMap<>();
        private final GeneralPropertyModel fireOn;

        public AllowanceModel(GeneralPropertyModel fireOn)
        {
            this.fireOn = fireOn;
        }

        /**
         * Only properties that have already been set are touched; events fire just for entries
         * that were not already false.
         */
        public void disallowAll()
        {
            for (Map.Entry<String, Boolean> entry : isPropertyAllowed.entrySet()) {
                Boolean old = entry.getValue();
                entry.setValue(Boolean.FALSE);
                if (old != Boolean.FALSE) {
                    fireOn.firePropertyChange(entry.getKey(), old, Boolean.FALSE);
                }
            }
        }

        public void setAllow(String property, Boolean value)
        {
            Boolean old = getAllow(property);
            isPropertyAllowed.put(property, value);
            if (old != value) {
                fireOn.firePropertyChange(property, old, value);
            }
        }

        public Boolean getAllow(String property)
        {
            return isPropertyAllowed.get(property) != null && isPropertyAllowed.get(property);
        }
    }
    
    /**
     * Carries a LoadWorker's output from the background thread to done(). Each result holds either
     * a symbol or a model, never both.
     */
    private static class GeneralLoadResult
    {
        private final boolean loaded;
        private MTCompleteSymbol symbol;
        private MTCompleteModel model;
        private final List<MTUserHeader> users;
        private final List<MTPermissionGroup> groups;
        private final Map<MTAttribute,MTAttributeType> attributes;
        private Map<MTModelHeader,Boolean> participatesIn;
        private Map<String,List<MTSymbol>> raci;
        private final MTVariableSubstitution substitution;
        private Supplier<List<Document>> documents;
        private boolean lockedByOtherUser = false;
        
        public GeneralLoadResult(MTCompleteSymbol symbol, Exception error,
            List<MTAttribute> attributes, List<MTUserHeader> users,
            List<MTPermissionGroup> groups,
            Map<MTModelHeader,Boolean> participatesIn, Map<String,List<MTSymbol>> raci,
            MTVariableSubstitution substitution, Collection<MTAttributeType> attributeTypes,
            Supplier<List<Document>> documents)
        {
            // lockedByOtherUser becomes true only when the lock attempt threw
            // MTRemoteChangeException.
            loaded = error == null;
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
            // Each attribute is paired with the first type equal to its own type. An attribute
            // with no matching type is left out of the map and so gets no AttributeModel.
            for (MTAttribute key : attributes) {
                for (MTAttributeType value : attributeTypes) {
                    if (key.getType().equals(value)) {
                        this.attributes.put(key, value);
                        break;
                    }
                }
            }
        }

        public GeneralLoadResult(MTCompleteModel model, Exception error,
            List<MTAttribute> attributes, List<MTUserHeader> users,
            List<MTPermissionGroup> groups, MTVariableSubstitution substitution,
            Collection<MTAttributeType> attributeTypes, Supplier<List<Document>> documents)
        {
            // The model variant of the result leaves symbol, participatesIn and raci null; done()
            // only reads those fields when a symbol was loaded.
            loaded = error == null;
            this.model = model;
            if (error instanceof MTRemoteChangeException) {
                lockedByOtherUser = true;
            }
            this.users = users;
            this.groups = groups;
            this.substitution = substitution;
            this.attributes = new HashMap<>();
            this.documents = documents;
            for (MTAttribute key : attributes) {
                for (MTAttributeType value : attributeTypes) {
                    if (key.getType().equals(value)) {
                        this.attributes.put(key, value);
                        break;
                    }
                }
            }
        }

        private boolean isLockedByOtherUser()
        {
            return lockedByOtherUser;
        }
        
        MTCompleteSymbol getSymbol()
        {
            return symbol;
        }

        MTCompleteModel getModel()
        {
            return model;
        }
        
        private MTVariableSubstitution getSubstitution()
        {
            return substitution;
        }
        
        public List<MTUserHeader> getUsers()
        {
            return users;
        }
        
        public List<MTPermissionGroup> getGroups()
        {
            return groups;
        }
        
        private Map<MTAttribute, MTAttributeType> getAttributes()
        {
            return attributes;
        }
        
        public Map<MTModelHeader,Boolean> getParticipatesIn()
        {
            return participatesIn;
        }
        
        public Map<String,List<MTSymbol>> getRaci()
        {
            return raci;
        }
        
        public Supplier<List<Document>> getDocuments()
        {
            return documents;
        }
    }
 }
