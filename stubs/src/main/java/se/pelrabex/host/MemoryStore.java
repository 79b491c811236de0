// Stand-in for the host program: an in-memory model repository with its user, workspace and stores (the real host can't be had).
package se.pelrabex.host;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTUserStore;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * The store: one repository with one workspace, its users and languages, and every revision of every
 * symbol and model. All data is guarded by this object's monitor; store listeners are told of each
 * change after it is made, on the calling thread.
 */
public class MemoryStore implements MTStore {

    /** How long a lock lives without renewal. */
    public static final long LOCK_TIMEOUT_MS = 30_000;

    private record Lock(String userId, long expires) {
    }

    private record Placement(String symbolUUID, String modelUUID, boolean home) {
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final MemoryRepository repository = new MemoryRepository(this);
    private final MemoryWorkspace workspace = new MemoryWorkspace(this);
    private final MemorySymbolStore symbolStore = new MemorySymbolStore(this);
    private final MemoryModelStore modelStore = new MemoryModelStore(this);
    private final MemoryNotificationStore notificationStore = new MemoryNotificationStore(this);
    private final Map<String, MemoryUser> users = new LinkedHashMap<>();
    private final List<MemoryLanguage> languages = new ArrayList<>();
    private MemoryLanguage currentLanguage;
    private MemoryUser currentUser;
    private boolean local;
    private final Map<Long, MemoryObject> objects = new LinkedHashMap<>();
    private final Map<String, Lock> locks = new HashMap<>();
    private final List<MemoryEdge> edges = new ArrayList<>();
    private final List<Placement> placements = new ArrayList<>();
    private final List<MemoryExtensionDocument> extensionDocuments = new ArrayList<>();
    private final List<Runnable> changeHooks = new CopyOnWriteArrayList<>();

    /** A store with one default language, "English", and no current user. */
    public MemoryStore() {
        currentLanguage = addLanguage("English", true);
    }

    long nextId() {
        return ids.incrementAndGet();
    }

    // --- MTStore

    /** False unless set: the store counts as a server store. */
    @Override
    public synchronized boolean isLocal() {
        return local;
    }

    @Override
    public MemoryRepository getCurrentRepository() {
        return repository;
    }

    @Override
    public MemoryWorkspace getCurrentWorkspace() {
        return workspace;
    }

    @Override
    public synchronized MemoryUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void setCurrentUser(MemoryUser user) {
        currentUser = user;
    }

    @Override
    public synchronized MTLanguage getCurrentLanguage() {
        return currentLanguage;
    }

    public synchronized void setCurrentLanguage(MemoryLanguage language) {
        currentLanguage = language;
    }

    @Override
    public synchronized List<MTLanguage> getCurrentLanguages() {
        return new ArrayList<>(languages);
    }

    @Override
    public synchronized MTLanguage getLanguage(String uuid) {
        return languages.stream().filter(l -> l.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    public synchronized MemoryLanguage addLanguage(String name, boolean defaultLanguage) {
        MemoryLanguage language = new MemoryLanguage(UUID.randomUUID().toString(), name, defaultLanguage);
        languages.add(language);
        return language;
    }

    @Override
    public MemoryModelStore getModelStore() {
        return modelStore;
    }

    @Override
    public MemorySymbolStore getSymbolStore() {
        return symbolStore;
    }

    @Override
    public MemoryNotificationStore getNotificationStore() {
        return notificationStore;
    }

    /** Creates subscribers; they are stored only when saved. */
    @Override
    public MTServer getServer() {
        return notificationStore::newSubscriber;
    }

    @Override
    public MTUserStore getUserStore() {
        return this::findUsers;
    }

    // --- users

    /** Adds a user who has access to the repository. */
    public synchronized MemoryUser addUser(String userId, String fullName, String email, MTUserHeader.RepositoryPrivilege... privileges) {
        MemoryUser user = new MemoryUser(userId, fullName, email);
        user.grant(privileges);
        users.put(userId, user);
        repository.grantAccess(user);
        return user;
    }

    public synchronized MemoryUser user(String userId) {
        return userId == null ? null : users.get(userId);
    }

    synchronized List<MTUserHeader> users(Collection<String> userIds) {
        return userIds.stream().map(users::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The known users among the IDs, in the order given. */
    public synchronized List<MTUserHeader> findUsers(List<String> userIds) {
        return users(userIds);
    }

    // --- objects: seeding and inspection

    /** Adds a symbol (its first revision) to the workspace; the title may hold soft hyphens. */
    public MemorySymbol addSymbol(SymbolType type, String rawTitle) {
        MemorySymbol copy;
        synchronized (this) {
            MemorySymbol s = new MemorySymbol(this);
            s.type = type;
            s.variant = type.getVariants().isEmpty() ? null : type.getVariants().get(0);
            copy = add(s, rawTitle);
        }
        symbolStore.fire(l -> l.symbolAdded(copy, workspace, repository));
        changed();
        return copy;
    }

    /** Adds a model (its first revision); a SWIMLANE_MODEL becomes a MemorySwimlaneModel. */
    public MemoryModel addModel(ModelType type, String title) {
        MemoryModel copy;
        synchronized (this) {
            MemoryModel m = "SWIMLANE_MODEL".equals(type.getID()) ? new MemorySwimlaneModel(this) : new MemoryModel(this);
            m.type = type;
            copy = add(m, title);
        }
        modelStore.fire(l -> l.modelAdded(copy, workspace, repository));
        changed();
        return copy;
    }

    private <T extends MemoryObject> T add(T o, String rawTitle) {
        o.id = nextId();
        o.uuid = UUID.randomUUID().toString();
        o.referenceID = o.uuid;
        o.rawTitle = rawTitle;
        o.ownerId = currentUser == null ? null : currentUser.getUserId();
        o.createdBy = o.ownerId;
        objects.put(o.id, o);
        return o.copy();
    }

    /**
     * Changes the stored revision of obj directly (no lock, no listeners) and returns a fresh copy.
     * For example {@code store.seed(model, m -> m.setWorkflowState(WorkflowState.APPROVED))}.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends MemoryObject> T seed(T obj, Consumer<? super T> edit) {
        T master = (T) master(obj);
        edit.accept(master);
        return master.copy();
    }

    /** Fresh copies of the latest revision of every symbol and model. */
    public synchronized List<MemoryObject> getObjects() {
        return objects.values().stream().filter(this::isLatest).map(o -> (MemoryObject) o.copy()).collect(Collectors.toList());
    }

    public synchronized List<MemorySymbol> getSymbols() {
        return getObjects().stream().filter(MemoryObject::isSymbol).map(o -> (MemorySymbol) o).collect(Collectors.toList());
    }

    /** The revision with this ID, or null. */
    synchronized MemoryObject find(long id) {
        MemoryObject o = objects.get(id);
        return o == null ? null : o.copy();
    }

    /** The latest revision of the object with this UUID, or null. */
    synchronized MemoryObject findLatest(String uuid) {
        return objects.values().stream().filter(o -> o.uuid.equals(uuid) && isLatest(o)).findFirst()
                .map(o -> (MemoryObject) o.copy()).orElse(null);
    }

    synchronized <T extends MemoryObject> List<T> findLatest(Class<T> kind, Predicate<T> test) {
        return objects.values().stream().filter(kind::isInstance).map(kind::cast).filter(this::isLatest).filter(test)
                .map(o -> kind.cast(o.copy())).collect(Collectors.toList());
    }

    private MemoryObject master(MTDataObject obj) {
        MemoryObject o = obj instanceof MemoryObject mo ? objects.get(mo.id) : null;
        if (o == null) {
            throw new IllegalArgumentException("Not in this store: " + obj);
        }
        return o;
    }

    private boolean isLatest(MemoryObject o) {
        return objects.values().stream().noneMatch(other -> other.uuid.equals(o.uuid) && other.revision > o.revision);
    }

    // --- loading, locking and saving

    /** A fresh copy; fails when the current user may not read the object. */
    synchronized <T extends MemoryObject> T load(T obj) {
        MemoryObject master = master(obj);
        if (!allowed(master, false)) {
            throw new SecurityException("No read access to " + master.getTitle());
        }
        return master.copy();
    }

    public synchronized boolean canWrite(MemoryObject obj) {
        return allowed(master(obj), true);
    }

    /** Without permissions enabled everyone may; admins always may; otherwise the object's flags decide. */
    private boolean allowed(MemoryObject o, boolean write) {
        if (!repository.isEnablePermissions() || (currentUser != null && currentUser.isAdmin())) {
            return true;
        }
        MemoryObject.Permissions p = o.permissions;
        String userId = currentUser == null ? null : currentUser.getUserId();
        boolean owner = userId != null && userId.equals(o.ownerId);
        boolean member = userId != null && o.group != null && repository.isMember(o.group, userId);
        return write ? (p.allWrite() || (owner && p.ownerWrite()) || (member && p.groupWrite()))
                : (p.allRead() || (owner && p.ownerRead()) || (member && p.groupRead()));
    }

    synchronized void lock(MemoryObject obj) throws MTRemoteChangeException {
        String holder = lockHolder(obj.uuid);
        String me = currentUser == null ? null : currentUser.getUserId();
        if (holder != null && !holder.equals(me)) {
            throw new MTRemoteChangeException(obj.getTitle() + " is locked by " + holder);
        }
        locks.put(obj.uuid, new Lock(me, System.currentTimeMillis() + LOCK_TIMEOUT_MS));
    }

    synchronized void releaseLock(MemoryObject obj) {
        String me = currentUser == null ? null : currentUser.getUserId();
        if (Objects.equals(lockHolder(obj.uuid), me)) {
            locks.remove(obj.uuid);
        }
    }

    /** Lets another user hold the object's lock until releaseLockOf is called. */
    public synchronized void lockAs(MTDataObject obj, MTUserHeader user) {
        locks.put(obj.getUUID(), new Lock(user.getUserId(), Long.MAX_VALUE));
    }

    public synchronized void releaseLockOf(MTDataObject obj) {
        locks.remove(obj.getUUID());
    }

    /** The ID of the user holding a live lock on the object. */
    public synchronized Optional<String> getLockHolder(MTDataObject obj) {
        return Optional.ofNullable(lockHolder(obj.getUUID()));
    }

    private String lockHolder(String uuid) {
        Lock lock = locks.get(uuid);
        if (lock != null && lock.expires() < System.currentTimeMillis()) {
            locks.remove(uuid);
            lock = null;
        }
        return lock == null ? null : lock.userId();
    }

    /** Stores the copy's changes; fails while another user holds the lock. */
    void save(MemoryObject copy) throws MTRemoteChangeException {
        MemoryObject fresh;
        synchronized (this) {
            MemoryObject master = master(copy);
            String holder = lockHolder(master.uuid);
            if (holder != null && (currentUser == null || !holder.equals(currentUser.getUserId()))) {
                throw new MTRemoteChangeException(master.getTitle() + " is locked by " + holder);
            }
            copy.replayOn(master);
            fresh = master.copy();
        }
        tellChanged(fresh);
    }

    private void tellChanged(MemoryObject fresh) {
        if (fresh instanceof MemorySymbol s) {
            symbolStore.fire(l -> l.symbolChanged(s, new SymbolChangeEvent()));
        } else {
            modelStore.fire(l -> l.modelChanged((MemoryModel) fresh, new ModelChangeEvent()));
        }
        changed();
    }

    // --- revisions

    synchronized MTRevisionInfo revisionInfo(MemoryObject obj) {
        MemoryObject o = objects.getOrDefault(obj.id, obj);
        boolean first = objects.values().stream().noneMatch(other -> other.uuid.equals(o.uuid) && other.revision < o.revision);
        return new MemoryRevisionInfo(o.id, o.revision, first, o.created, o.createdBy);
    }

    /** Every revision of the object, oldest first. */
    synchronized List<MTRevisionInfo> revisions(MemoryObject obj) {
        return objects.values().stream().filter(o -> o.uuid.equals(obj.uuid)).sorted(Comparator.comparingInt(o -> o.revision))
                .map(this::revisionInfo).collect(Collectors.toList());
    }

    /**
     * Adds the next revision of the object, a copy of its latest revision, and locks the earlier one.
     * Listeners hear revisionCreated. Returns a copy of the new revision.
     */
    @SuppressWarnings("unchecked")
    public <T extends MemoryObject> T createRevision(T obj) {
        MemoryObject fresh;
        synchronized (this) {
            MemoryObject latest = objects.values().stream().filter(o -> o.uuid.equals(obj.uuid) && isLatest(o)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Not in this store: " + obj));
            latest.revisionLocked = true;
            MemoryObject next = latest.copy();
            next.master = null;
            next.id = nextId();
            next.revision = latest.revision + 1;
            next.revisionLocked = false;
            next.created = new Date();
            next.createdBy = currentUser == null ? null : currentUser.getUserId();
            objects.put(next.id, next);
            fresh = next.copy();
        }
        if (fresh instanceof MemorySymbol s) {
            symbolStore.fire(l -> l.revisionCreated(s, List.of(), workspace, repository));
        } else {
            modelStore.fire(l -> l.revisionCreated((MemoryModel) fresh, workspace, repository));
        }
        changed();
        return (T) fresh;
    }

    /** Locks the revision (as approving it would); listeners hear revisionLocked. */
    public void lockRevision(MemoryObject obj) {
        MemoryObject fresh;
        synchronized (this) {
            MemoryObject master = master(obj);
            master.revisionLocked = true;
            fresh = master.copy();
        }
        if (fresh instanceof MemorySymbol s) {
            symbolStore.fire(l -> l.revisionLocked(s, workspace, repository));
        } else {
            modelStore.fire(l -> l.revisionLocked((MemoryModel) fresh, workspace, repository));
        }
        changed();
    }

    // --- relations between objects

    /** Places the symbol in the model; its home model is the one it was created in. */
    public synchronized MemoryVertex place(MTSymbolHeader symbol, MTModelHeader model, boolean home) {
        placements.add(new Placement(symbol.getUUID(), model.getUUID(), home));
        return new MemoryVertex(findLatest(model.getUUID()) instanceof MemoryModel m ? m : null, symbol);
    }

    /** Makes the model a breakdown of the symbol. */
    public synchronized void setBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        master(model);
        objects.values().stream().filter(o -> o.uuid.equals(model.getUUID()))
                .forEach(o -> ((MemoryModel) o).breakdownOf = symbol.getUUID());
    }

    public synchronized MemoryEdge addEdge(MemorySymbol from, MemorySymbol to, EdgeType type) {
        MemoryEdge edge = new MemoryEdge(nextId(), from.getID(), to.getID(), type);
        edges.add(edge);
        return edge;
    }

    synchronized Map<MTModelHeader, Boolean> participatesIn(MemorySymbol symbol) {
        Map<MTModelHeader, Boolean> result = new LinkedHashMap<>();
        for (Placement p : placements) {
            if (p.symbolUUID().equals(symbol.uuid) && findLatest(p.modelUUID()) instanceof MemoryModel m) {
                result.merge(m, p.home(), Boolean::logicalOr);
            }
        }
        return result;
    }

    synchronized Collection<MTModel> breakdowns(MemorySymbol symbol) {
        return new ArrayList<>(findLatest(MemoryModel.class, m -> symbol.uuid.equals(m.breakdownOf)));
    }

    synchronized List<Long> edgeIDs(MemorySymbol symbol) {
        return edges.stream().filter(e -> e.getFromSymbolID() == symbol.id || e.getToSymbolID() == symbol.id)
                .map(MemoryEdge::getID).collect(Collectors.toList());
    }

    synchronized List<MemoryEdge> edges(List<Long> edgeIDs) {
        return edges.stream().filter(e -> edgeIDs.contains(e.getID())).collect(Collectors.toList());
    }

    // --- extension documents

    synchronized void saveExtensionDocument(MemoryExtensionDocument doc) {
        if (doc.id == 0) {
            doc.id = nextId();
        }
        extensionDocuments.removeIf(d -> d.id == doc.id);
        extensionDocuments.add(doc.copy());
    }

    synchronized void removeExtensionDocument(MemoryExtensionDocument doc) {
        extensionDocuments.removeIf(d -> d.id == doc.id);
    }

    synchronized Collection<String> extensionDocumentProviders(String targetUUID) {
        return extensionDocuments.stream().filter(d -> targetUUID.equals(d.targetUUID))
                .map(MemoryExtensionDocument::getProvider).distinct().collect(Collectors.toList());
    }

    synchronized List<MTExtensionDocument> extensionDocuments(String targetUUID, String provider) {
        return extensionDocuments.stream().filter(d -> targetUUID.equals(d.targetUUID) && d.getProvider().equals(provider))
                .map(MemoryExtensionDocument::copy).collect(Collectors.toList());
    }

    /** Copies of every stored extension document. */
    public synchronized List<MemoryExtensionDocument> getExtensionDocuments() {
        return extensionDocuments.stream().map(MemoryExtensionDocument::copy).collect(Collectors.toList());
    }

    // --- queries

    /** Evaluates a workspace query over the users with access or the stored subscribers. */
    MTQueryResult evaluate(MTQuery query) {
        List<Object> items = new ArrayList<>();
        Function<Object, Object> idOf;
        Function<Object, String> title;
        Function<Object, String> searchText;
        if (query.getItemType() == MTUser.class) {
            items.addAll(repository.findAllUsersWithAccess());
            idOf = u -> ((MTUserHeader) u).getUserId();
            title = u -> ((MTUserHeader) u).getFullName();
            searchText = u -> ((MTUserHeader) u).getFullName() + " " + ((MTUserHeader) u).getGlobalID().orElse("") + " "
                    + ((MTUserHeader) u).getUserId();
        } else if (query.getItemType() == MTSubscriber.class) {
            items.addAll(notificationStore.allSubscribers());
            idOf = s -> ((MTSubscriber) s).getId();
            title = s -> query.getSortColumn() == MTQuery.SortColumn.TITLE_OR_EMAIL
                    ? ((MTSubscriber) s).getFullName().orElse(((MTSubscriber) s).getEmail())
                    : ((MTSubscriber) s).getFullName().orElse("");
            searchText = s -> ((MTSubscriber) s).getFullName().orElse("") + " " + ((MTSubscriber) s).getEmail();
        } else {
            return new MemoryQueryResult(List.of(), x -> x);
        }
        if (query.getSelectedIDs() != null) {
            List<?> selected = query.getSelectedIDs();
            items.removeIf(item -> !selected.contains(idOf.apply(item)));
        }
        if (query.getPattern() != null) {
            String pattern = query.isCaseSensitive() ? query.getPattern() : query.getPattern().toLowerCase();
            items.removeIf(item -> {
                String text = query.isCaseSensitive() ? searchText.apply(item) : searchText.apply(item).toLowerCase();
                return query.isPartialMatch() ? !text.contains(pattern) : !text.equals(pattern);
            });
        }
        if (query.getSortColumn() != null) {
            Collator collator = Collator.getInstance(query.getSortLocale() == null ? Locale.getDefault() : query.getSortLocale());
            Comparator<Object> order = Comparator.comparing(title, collator);
            items.sort(query.isAscending() ? order : order.reversed());
        }
        return new MemoryQueryResult(items, idOf);
    }

    private record MemoryQueryResult(List<Object> items, Function<Object, Object> idOf) implements MTQueryResult {
        @Override
        @SuppressWarnings("unchecked")
        public <K> List<K> getIDs(Class<?> type) {
            return items.stream().filter(type::isInstance).map(item -> (K) idOf.apply(item)).collect(Collectors.toList());
        }

        @Override
        public <T> Iterable<T> getIterator(Class<T> type) {
            return items.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }

    // --- change hooks for the shell

    /** Runs the hook after every change made through the store. */
    public void onChange(Runnable hook) {
        changeHooks.add(hook);
    }

    void changed() {
        changeHooks.forEach(Runnable::run);
    }

    /** The subscriber IDs of a stored model revision; empty for an unknown ID. */
    synchronized Set<Long> subscriberIDs(long modelID) {
        return objects.get(modelID) instanceof MemoryModel m ? Set.copyOf(m.subscribers) : Set.of();
    }

    /** Changes stored models directly, as the model store's role and subscriber setters do. */
    void updateModels(Collection<? extends MTModelHeader> models, Consumer<MemoryModel> edit) {
        List<MemoryModel> fresh = new ArrayList<>();
        synchronized (this) {
            for (MTModelHeader header : models) {
                MemoryModel master = (MemoryModel) master(header);
                edit.accept(master);
                fresh.add(master.copy());
            }
        }
        fresh.forEach(this::tellChanged);
    }

    /** Removes a deleted subscriber from every model. */
    synchronized void forgetSubscriber(long subscriberID) {
        objects.values().stream().filter(o -> o instanceof MemoryModel).forEach(o -> ((MemoryModel) o).subscribers.remove(subscriberID));
    }
}
