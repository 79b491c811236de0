/*
 * Builds and hands out editors for symbols, model vertices and model headers, keeping one shared
 * DataObjectEditor and creating revisions and subscriber editors on demand. The bind and unbind
 * methods keep single collaborators in atomic references, and the add and remove methods gather
 * services in collections. activate reads repository settings and a stored "documents.showmore"
 * flag into a use map, then builds the shared editor on the Swing event thread and passes it every
 * service gathered so far. getSupport turns the edited object and the requested context into a
 * support object, and getEditor maps that support to an editor. deactivate writes the flag back to
 * configuration, stops and disposes the editor, and closes open revision pages.
 */
package se.pelrabex.dataobject.editor;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.dataobject.editor.revisions.RevisionsEditor;
import se.pelrabex.dataobject.editor.revisions.RevisionsModel;
import se.pelrabex.dataobject.editor.revisions.RevisionsSupport;
import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersEditor;
import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersSupport;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadService;

public class DataObjectEditorFactory implements EditorFactory {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
    private final AtomicReference<WidgetFactory> widgets = new AtomicReference<WidgetFactory>();
    private final AtomicReference<ContentSelectorFactory> contentSelector = new AtomicReference<ContentSelectorFactory>();
    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<DrawableIconFactory>();
    private final AtomicReference<Shell> shell = new AtomicReference<Shell>();
    private final AtomicReference<Binder> binder = new AtomicReference<Binder>();
    private final AtomicReference<RendererService> rendererService = new AtomicReference<RendererService>();

    /**
     * Null until activate's Swing runnable has run. It is written and changed only inside
     * runnables on the Swing event thread. The add and remove methods check it for null, so
     * services that arrive before activation are only recorded, and activate passes them on later.
     */
    private DataObjectEditor editor;
    private final AtomicReference<RepositoryConfiguration> repoConfig = new AtomicReference<RepositoryConfiguration>();
    private final AtomicReference<Configuration> config = new AtomicReference<Configuration>();
    private final List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<ModelExtension>();
    private final List<ModelingRules> modelingRules = new CopyOnWriteArrayList<ModelingRules>();
    /**
     * Fixed identifier returned by getUUID. It stays the same from one run to the next, unlike a
     * randomly generated UUID.
     */
    private final UUID uuid = UUID.fromString("6e36a3f0-8af9-11e1-b0c4-0800200c9a66");
    private final List<DocumentService> docServices = new CopyOnWriteArrayList<DocumentService>();
    private final List<UploadService> uploadServices = new CopyOnWriteArrayList<UploadService>();
    private final List<AttributeEditor> attributeEditors = new CopyOnWriteArrayList<AttributeEditor>();
    private final Set<CSSStyleSheets> styleProviders = new CopyOnWriteArraySet<CSSStyleSheets>();
    /**
     * A plain HashSet, unlike the other service collections. Every add, remove, iteration and
     * clear of it happens inside a runnable on the Swing event thread.
     */
    private final Set<AttributeDataType> attributeDataTypes = new HashSet<AttributeDataType>();
    private final AtomicReference<ProductTicket> productTicket = new AtomicReference<ProductTicket>();

    /**
     * Reads repoConfig and store without null checks, so both must be bound before activation. The
     * settings are read once here, and changes made after activation do not reach the editor that
     * is built.
     */
    protected void activate(ComponentContext context) {
        final Map<String, Boolean> useMap = new HashMap<String, Boolean>();
        final boolean useRevision = repoConfig.get().isRevisionsEnabled();
        final boolean useRefID = repoConfig.get().isReferenceIDEnabled();
        final boolean forceRefIDModel = repoConfig.get().isModelReferenceIDForced();
        final boolean forceRefIDSymbol = repoConfig.get().isSymbolReferenceIDForced();
        final boolean descriptionFontsEditable = repoConfig.get().isDescriptionFontsEditable();
        final boolean usePermissions = store.get().getCurrentRepository().isEnablePermissions();
        // Short-circuit order matters: with revisions disabled or no current user,
        // getCurrentUser().hasPrivileges is never called and the flag is false. It is true only
        // when revisions are on and the user holds MANAGE_WORKFLOW.
        boolean hasWorkflowPrivilege = repoConfig.get().isRevisionsEnabled()
                && (store.get().getCurrentUser() != null)
                && (store.get().getCurrentUser().hasPrivileges(
                        new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW}));

        useMap.put("useRevision", useRevision);
        useMap.put("useReferenceID", useRefID);
        useMap.put("usePermissions", usePermissions);
        // Set to true without condition, unlike the other entries, which come from configuration
        // or the store.
        useMap.put("usePrefix", true);
        useMap.put("forceReferenceIDModel", forceRefIDModel);
        useMap.put("forceReferenceIDSymbol", forceRefIDSymbol);
        useMap.put("useWorkflow", hasWorkflowPrivilege);
        // Defaults to false. Only a stored Boolean is accepted, so a stored String "true" still
        // gives false, and a missing configuration leaves it false.
        boolean showMore = false;
        if (config.get() != null) {
            Dictionary dict = config.get().getProperties();
            if (dict != null) {
                showMore = (dict.get("documents.showmore") instanceof Boolean) ? (Boolean) dict.get("documents.showmore") : false;
            } else {
                dict = new Properties();
                dict.put("documents.showmore", showMore);
            }
        }
        useMap.put("documents.showmore", showMore);
        useMap.put("descriptionFontsEditable", descriptionFontsEditable);
        // Construction and the replay of buffered services both run inside one Swing runnable. A
        // service added meanwhile through invokeOrWait then either sees editor as null and is
        // replayed by the loops below, or sees the new editor and is forwarded directly.
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                editor =
                        new DataObjectEditor(store.get(), widgets.get(), contentSelector.get(),
                        useMap, iconFactory.get(), modelExtensions, modelingRules, repoConfig.get(),
                        shell.get(), productTicket.get());
                for (DocumentService docService : docServices) {
                    editor.addDocumentService(docService);
                }
                for (AttributeEditor attributeEditor : attributeEditors) {
                    editor.addAttributeEditor(attributeEditor);
                }
                for (AttributeDataType attributeDataType : attributeDataTypes) {
                    editor.addAttributeDataType(attributeDataType);
                }
                for(CSSStyleSheets style : styleProviders) {
                    editor.addCSSStyleSheets(style);
                }
            }
        };
        // Blocks the calling thread until the editor exists, unless the caller is already on the
        // event thread.
        invokeOrWait(swingRunner);
    }

    /**
     * Runs three stages in order, each on the Swing event queue. First the service collections are
     * cleared and the flag is saved. Then the future from editor.stopAllDeactivated() must
     * complete. Only after that is the editor disposed and its revision pages closed. join() makes
     * the caller wait for all three stages.
     */
    protected void deactivate(ComponentContext ctxt, Map props) {
        Runnable clearAndSaveRunner = () -> {
            attributeEditors.clear();
            attributeDataTypes.clear();
            styleProviders.clear();
            docServices.clear();
            // Saving is skipped when there is no configuration, for example when getConfiguration
            // failed in bindConfigurationAdmin.
            if (editor.getUseMap() != null && config.get() != null) {
                // Read back from the editor's use map, not from the local showMore, so a value
                // changed through the editor during the session is the one that gets stored.
                Boolean extendedDocument = editor.getUseMap().get("documents.showmore");
                Dictionary dict = config.get().getProperties();
                if (dict == null) {
                    dict = new Properties();
                }
                dict.put("documents.showmore", extendedDocument);
                try {
                    // An IOException is logged and swallowed, so the later shutdown stages still
                    // run.
                    config.get().update(dict);
                } catch (IOException e) {
                    Logger.getLogger(DataObjectEditorFactory.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        };
        // Further cleanup work. Done asynchronously.
        Runnable disposeRunner = () -> {
            editor.dispose();
            // close all pages showing a RevisionsModel
            binder.get().findAllPages().stream()
                    .filter(page -> (page.getContent() instanceof RevisionsModel))
                    .forEach(page -> {
                        binder.get().closePage(page, false, null);
                    });
        }; 

        CompletableFuture
        .runAsync(clearAndSaveRunner, SwingUtilities::invokeLater) // first step ...
        .thenComposeAsync(nil -> editor.stopAllDeactivated(), SwingUtilities::invokeLater) // async and chained further processing. 
        .thenRunAsync(disposeRunner, SwingUtilities::invokeLater)
        .join();
    }

    /**
     * Records the data type for later activations and forwards it at once if the editor already
     * exists. Running this on the event thread keeps the HashSet and the editor free of concurrent
     * changes.
     */
    protected void addAttributeDataType(final AttributeDataType attributeDataType) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                attributeDataTypes.add(attributeDataType);
                if (editor != null) {
                    editor.addAttributeDataType(attributeDataType);
                }
            }
        };

        invokeOrWait(swingRunner);
    }

    /**
     * Mirrors addAttributeDataType: removes the type from the set and from a live editor.
     */
    protected void removeAttributeDataType(final AttributeDataType attributeDataType) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                attributeDataTypes.remove(attributeDataType);
                if (editor != null) {
                    editor.removeAttributeDataType(attributeDataType);
                }
            }
        };

        invokeOrWait(swingRunner);
    }

    /**
     * Same record-and-forward pattern, using the copy-on-write list of attribute editors.
     */
    protected void addAttributeEditors(final AttributeEditor attributeEditor) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                attributeEditors.add(attributeEditor);
                if (editor != null) {
                    editor.addAttributeEditor(attributeEditor);
                }
            }
        };

        invokeOrWait(swingRunner);
    }

    protected void removeAttributeEditors(final AttributeEditor attributeEditor) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                attributeEditors.remove(attributeEditor);
                if (editor != null) {
                    editor.removeAttributeEditor(attributeEditor);
                }
            }
        };

        invokeOrWait(swingRunner);
    }
    
    /**
     * Style providers are kept in a set, so adding the same provider twice stores it only once.
     * The editor still receives every call.
     */
    protected void addCSSStyleSheets(final CSSStyleSheets style) {
        Runnable swingRunner = () -> {
            styleProviders.add(style);
            if (editor != null) {
                editor.addCSSStyleSheets(style);
            }
        };
        invokeOrWait(swingRunner);
    }
    
    protected void removeCSSStyleSheets(final CSSStyleSheets style) {
        Runnable swingRunner = () -> {
            styleProviders.remove(style);
            if (editor != null) {
                editor.removeCSSStyleSheets(style);
            }
        };
        invokeOrWait(swingRunner);
    }

    /**
     * Document services are recorded for replay in activate and forwarded to a live editor.
     */
    protected void addDocumentService(final DocumentService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                docServices.add(service);
                if (editor != null) {
                    editor.addDocumentService(service);
                }
            }
        };

        invokeOrWait(swingRunner);
    }

    protected void removeDocumentService(final DocumentService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                docServices.remove(service);
                if (editor != null) {
                    editor.removeDocumentService(service);
                }
            }
        };

        invokeOrWait(swingRunner);
    }

    /**
     * Upload services are not given to the shared editor. The live list is passed to each
     * RevisionsEditor that getEditor creates.
     */
    protected void addUploadService(final UploadService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                uploadServices.add(service);
            }
        };

        invokeOrWait(swingRunner);
    }

    protected void removeUploadService(final UploadService service) {
        Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                uploadServices.remove(service);
            }
        };

        invokeOrWait(swingRunner);
    }

    protected void bindConfiguration(RepositoryConfiguration config) {
        repoConfig.set(config);
    }

    protected void unbindConfiguration(RepositoryConfiguration config) {
        // Clears the reference whatever instance is passed, so it depends on only one
        // configuration being bound at a time.
        repoConfig.set(null);
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin admin) {
        try {
            // Looks up the configuration under this fixed name. On IOException the reference stays
            // null, which makes activate use false for showmore and makes deactivate skip saving.
            config.set(admin.getConfiguration("se.pelrabex.dataobject.editor"));
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            config.set(null);
        }
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        config.set(null);
    }

    protected void bindWidgetFactory(WidgetFactory w) {
        widgets.set(w);
    }

    protected void unbindWidgetFactory(WidgetFactory w) {
        widgets.set(null);
    }

    protected void bindContentSelector(ContentSelectorFactory selector) {
        // Each bind stores a new WrappedCachingSelectorFactory around the given selector. Unbind
        // drops the wrapper as well.
        contentSelector.set(new WrappedCachingSelectorFactory(selector));
    }

    protected void unbindContentSelector(ContentSelectorFactory selector) {
        contentSelector.set(null);
    }

    protected void bindDrawableIconFactory(DrawableIconFactory factory) {
        iconFactory.set(factory);
    }

    protected void unbindDrawableIconFactory(DrawableIconFactory factory) {
        iconFactory.set(null);
    }

    protected void bindStore(MTStore store) {
        this.store.set(store);
    }

    protected void unbindStore(MTStore store) {
        this.store.set(null);
    }

    protected void bindShell(Shell shell) {
        this.shell.set(shell);
    }

    protected void unbindShell(Shell shell) {
        this.shell.set(null);
    }

    protected void bindBinder(Binder binder) {
        this.binder.set(binder);
    }

    protected void unbindBinder(Binder binder) {
        this.binder.set(null);
    }

    protected void bindRenderer(RendererService rendererService) {
        this.rendererService.set(rendererService);
    }

    protected void unbindRenderer(RendererService rendererService) {
        this.rendererService.set(null);
    }

    protected void addModelExtension(ModelExtension ext) {
        // These lists are handed to the DataObjectEditor constructor, so extensions added after
        // activation change the list object the editor received.
        modelExtensions.add(ext);
    }

    protected void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    protected void addModelingRules(ModelingRules rules) {
        modelingRules.add(rules);
    }

    protected void removeModelingRules(ModelingRules rules) {
        modelingRules.remove(rules);
    }

    @Override
    public String getName() {
        // ResourceBundle.getString throws MissingResourceException if the "i18n" bundle lacks this
        // key.
        return langBundle.getString("DataObjectEditorFactory.name");
    }

    /**
     * Chooses the support by type, checking symbol headers first, then vertices, then model
     * headers. For a vertex whose model is in DRAFT state, the two flags become true and false,
     * and for NEW they become false and true. A model header asked for "subscribers" that is not
     * an MTModel falls through to a DataObjectEditSupport. Any other object, including null, gets
     * a default DataObjectEditSupport.
     */
    @Override
    public EditSupport getSupport(Object toEdit, String requestedContext) {
        if (toEdit instanceof MTSymbolHeader) {
            MTSymbolHeader symbol = (MTSymbolHeader) toEdit;
            return new DataObjectEditSupport(symbol, null, false, false, requestedContext);
        } else if (toEdit instanceof MTCompleteVertex) {
            MTCompleteVertex vertex = (MTCompleteVertex) toEdit;
            return new DataObjectEditSupport(vertex.getSymbol(), null,
                    vertex.getModel().getWorkflowState() == WorkflowState.DRAFT,
                    vertex.getModel().getWorkflowState() == WorkflowState.NEW,
                    requestedContext);
        } else if (toEdit instanceof MTModelHeader) {
            MTModelHeader model = (MTModelHeader) toEdit;
            if ("revisions".equals(requestedContext)) {
                return new RevisionsSupport(model);
            } else if ((model instanceof MTModel) && ("subscribers".equals(requestedContext))) {
                return new SubscribersSupport((MTModel) model);
            } else {
                return new DataObjectEditSupport(null, model,
                        false,
                        (model.getWorkflowState() == WorkflowState.NEW),
                        requestedContext);
            }
        } else {
            return new DataObjectEditSupport();
        }
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public Editor getEditor(EditSupport support) {
        // Returns the single shared editor, null before activation, and refreshes its shell frame
        // on each request. Revisions and subscriber editors are new on every call, and a support
        // that is not supporting gives null.
        if ((support instanceof DataObjectEditSupport) && (support.isSupporting())) {
            if (shell.get() != null) {
                editor.setShellFrame(shell.get().getShellFrame());
            }
            return editor;
        } else if ((support instanceof RevisionsSupport)
                && (support.isSupporting())) {
            return new RevisionsEditor(store.get(), binder.get(), shell.get(), rendererService.get(),
                   widgets.get(), uploadServices);
        } else if ((support instanceof SubscribersSupport)
                && (support.isSupporting())) {
            return new SubscribersEditor(store.get());
        } else {
            return null;
        }
    }

    /**
     * Runs the task directly when already on the event thread, because
     * SwingUtilities.invokeAndWait throws an Error if called from that thread. Otherwise it blocks
     * until the task finishes. InterruptedException and InvocationTargetException are logged and
     * not rethrown, so the caller continues even if the task failed.
     */
    private void invokeOrWait(Runnable swingRunner) {
        if (SwingUtilities.isEventDispatchThread()) {
            swingRunner.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(swingRunner);
            } catch (Exception ex) {
                Logger.getLogger(DataObjectEditorFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The ticket is read only when activate builds the editor, so binding a different ticket later
     * does not reach an existing DataObjectEditor.
     */
    protected void bindProductTicket(ProductTicket ticket) {
        productTicket.set(ticket);
    }

    protected void unbindProductTicket(ProductTicket ticket) {
        productTicket.set(null);
    }
}
