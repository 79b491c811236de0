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

import javax.swing.JFrame;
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
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.editors.EditorFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.features.Features;

/**
 * A service component for creating {@linkplain EditSupport}s and
 * {@linkplain Editor}s for editing data objects.
 */
public class DataObjectEditorFactory implements EditorFactory {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<WidgetFactory> widgets = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> contentSelector = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<Binder> binder = new AtomicReference<>();
    private final AtomicReference<RendererService> rendererService = new AtomicReference<>();
    /**
     * This is null until activate has run its task, so the add and remove methods check it before
     * forwarding. It is assigned only on the event dispatch thread.
     */
    private DataObjectEditor editor;
    private final AtomicReference<RepositoryConfiguration> repoConfig = new AtomicReference<>();
    private final AtomicReference<Configuration> config = new AtomicReference<>();
    /**
     * These lists are changed directly on the binding thread, not on the event dispatch thread,
     * which is why copy-on-write lists are used.
     */
    private final List<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
    private final List<ModelingRules> modelingRules = new CopyOnWriteArrayList<>();
    /**
     * This is a fixed value, so getUUID returns the same identifier on every run.
     */
    private final UUID uuid = UUID.fromString("6e36a3f0-8af9-11e1-b0c4-0800200c9a66");
    private final List<DocumentService> docServices = new CopyOnWriteArrayList<>();
    private final List<UploadService> uploadServices = new CopyOnWriteArrayList<>();
    private final List<AttributeEditor> attributeEditors = new CopyOnWriteArrayList<>();
    private final Set<CSSStyleSheets> styleProviders = new CopyOnWriteArraySet<>();
    /**
     * A plain HashSet is used here. Every access in this class happens inside a task run on the
     * event dispatch thread, through invokeOrWait or deactivate.
     */
    private final Set<AttributeDataType> attributeDataTypes = new HashSet<>();
    private final AtomicReference<ProductTicket> productTicket = new AtomicReference<>();
    private final AtomicReference<Features> features = new AtomicReference<>();

    /**
     * Service component activation.
     *
     * @param context service component context
     */
    protected void activate(ComponentContext context) {

        final Map<String, Boolean> useMap = new HashMap<>();
        // Activation requires the repository configuration and the store to be bound already. Both
        // are dereferenced without a null check.
        final boolean useRevision = repoConfig.get().isRevisionsEnabled();
        final boolean useRefID = repoConfig.get().isReferenceIDEnabled();
        final boolean forceRefIDModel = repoConfig.get().isModelReferenceIDForced();
        final boolean forceRefIDSymbol = repoConfig.get().isSymbolReferenceIDForced();
        final boolean descriptionFontsEditable = repoConfig.get().isDescriptionFontsEditable();
        final boolean usePermissions = store.get().getCurrentRepository().isEnablePermissions();
        // This is false when revisions are disabled or there is no current user. The short-circuit
        // keeps hasPrivileges from being called on a null user.
        final boolean hasWorkflowPrivilege = repoConfig.get().isRevisionsEnabled()
                && store.get().getCurrentUser() != null
                && store.get().getCurrentUser().hasPrivileges(
                        new MTUserHeader.RepositoryPrivilege[]{MTUserHeader.RepositoryPrivilege.MANAGE_WORKFLOW});
        useMap.put("useRevision", useRevision);
        useMap.put("useReferenceID", useRefID);
        useMap.put("usePermissions", usePermissions);
        // Prefixes are always enabled and do not depend on any setting.
        useMap.put("usePrefix", true);
        useMap.put("forceReferenceIDModel", forceRefIDModel);
        useMap.put("forceReferenceIDSymbol", forceRefIDSymbol);
        useMap.put("useWorkflow", hasWorkflowPrivilege);

        boolean showMore = false;
        if (config.get() != null) {
            Dictionary dict = config.get().getProperties();
            if (dict != null) {
                // The flag is false when there is no configuration, no properties, no
                // "documents.showmore" key, or a value that is not a Boolean.
                showMore = dict.get("documents.showmore") instanceof Boolean
                        ? ((Boolean) dict.get("documents.showmore")).booleanValue() : false;
            } else {
                dict = new Properties();
                dict.put("documents.showmore", showMore);
            }
        }
        useMap.put("documents.showmore", showMore);

        useMap.put("descriptionFontsEditable", descriptionFontsEditable);

        // The editor is built on the event dispatch thread. Services bound before activation were
        // only collected, because the editor was still null. They are replayed into the new editor
        // here. Services bound later are pushed directly by the add and remove methods.
        final Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                editor = new DataObjectEditor(store.get(), widgets.get(), contentSelector.get(),
                        useMap, iconFactory.get(), modelExtensions, modelingRules, repoConfig.get(), shell.get(),
                        productTicket.get(), features.get());
                for (final DocumentService docService : docServices) {
                    editor.addDocumentService(docService);
                }
                for (final AttributeEditor attributeEditor : attributeEditors) {
                    editor.addAttributeEditor(attributeEditor);
                }
                for (final AttributeDataType attributeDataType : attributeDataTypes) {
                    editor.addAttributeDataType(attributeDataType);
                }
                for (final CSSStyleSheets style : styleProviders) {
                    editor.addCSSStyleSheets(style);
                }
            }
        };
        invokeOrWait(swingRunner);
    }

    /**
     * Service component deactivation.
     *
     * @param ctxt service component context
     * @param p properties
     */
    protected void deactivate(ComponentContext ctxt, Map p) {
        // This stage runs before the editor is disposed, so the editor's use map can still be
        // read. The editor's current "documents.showmore" value is written back to the
        // configuration so that the next activation starts with the same choice.
        final Runnable clearAndSaveRunner = () -> {
            attributeEditors.clear();
            attributeDataTypes.clear();
            styleProviders.clear();
            docServices.clear();
            // When config is null, for example after getConfiguration failed, nothing is saved.
            if (editor.getUseMap() != null && config.get() != null) {
                Boolean extendedDocument = editor.getUseMap().get("documents.showmore");
                Dictionary dict = config.get().getProperties();
                if (dict == null) {
                    dict = new Properties();
                }
                dict.put("documents.showmore", extendedDocument);
                try {
                    config.get().update(dict);
                } catch (IOException e) {
                    Logger.getLogger(DataObjectEditorFactory.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        };
        // This stage runs only after stopAllDeactivated() has completed, so the editor is stopped
        // before it is disposed. Every page whose content is a RevisionsModel is then closed.
        final Runnable disposeRunner = () -> {
            editor.dispose();
            binder.get().findAllPages().stream().filter((page) -> (page.getContent() instanceof RevisionsModel)).forEach((page) -> {
                binder.get().closePage(page, false, null);
            });
        };

        // Three stages run in order on the event dispatch thread. The first saves the
        // "documents.showmore" setting and clears the collected services. The second waits for the
        // future from editor.stopAllDeactivated() to finish. The third disposes the editor and
        // closes revision pages. join() blocks the deactivating thread until the last stage
        // completes, and an exception from any stage is rethrown by join() wrapped in a
        // CompletionException.
        CompletableFuture.runAsync(clearAndSaveRunner, SwingUtilities::invokeLater)
                .thenComposeAsync((nil) -> editor.stopAllDeactivated(), SwingUtilities::invokeLater).thenRunAsync(disposeRunner, SwingUtilities::invokeLater).join();
    }

    /**
     * Adds an attribute data type.
     *
     * @param attributeDataType the attribute data type to add
     */
    protected void addAttributeDataType(final AttributeDataType attributeDataType) {
        final Runnable swingRunner = new Runnable() {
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
     * Removes an attribute data type.
     *
     * @param attributeDataType the attribute data type to remove
     */
    protected void removeAttributeDataType(final AttributeDataType attributeDataType) {
        final Runnable swingRunner = new Runnable() {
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
     * Adds an attribute editor.
     *
     * @param attributeEditor the attribute editor to add
     */
    protected void addAttributeEditors(final AttributeEditor attributeEditor) {
        final Runnable swingRunner = new Runnable() {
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

    /**
     * Removes an attribute editor.
     *
     * @param attributeEditor the attribute editor to remove
     */
    protected void removeAttributeEditors(final AttributeEditor attributeEditor) {
        final Runnable swingRunner = new Runnable() {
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
     * Adds a CSS style sheet.
     *
     * @param style the CSS style sheet to add
     */
    protected void addCSSStyleSheets(final CSSStyleSheets style) {
        final Runnable swingRunner = () -> {
            styleProviders.add(style);
            if (editor != null) {
                editor.addCSSStyleSheets(style);
            }
        };
        invokeOrWait(swingRunner);
    }

    /**
     * Removes a CSS style sheet.
     *
     * @param style the CSS style sheet to remove
     */
    protected void removeCSSStyleSheets(final CSSStyleSheets style) {
        final Runnable swingRunner = () -> {
            styleProviders.remove(style);
            if (editor != null) {
                editor.removeCSSStyleSheets(style);
            }
        };
        invokeOrWait(swingRunner);
    }

    /**
     * Adds a document service.
     *
     * @param service the document service
     */
    protected void addDocumentService(final DocumentService service) {
        final Runnable swingRunner = new Runnable() {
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

    /**
     * Removes a document service.
     *
     * @param service the document service
     */
    protected void removeDocumentService(final DocumentService service) {
        final Runnable swingRunner = new Runnable() {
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
     * Adds a upload service.
     *
     * @param service the upload service
     */
    protected void addUploadService(final UploadService service) {
        // Upload services are only collected. They go to each new RevisionsEditor and are never
        // pushed to the data object editor.
        final Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                uploadServices.add(service);
            }
        };
        invokeOrWait(swingRunner);
    }

    /**
     * Removes a upload service.
     *
     * @param service the upload service
     */
    protected void removeUploadService(final UploadService service) {
        final Runnable swingRunner = new Runnable() {
            @Override
            public void run() {
                uploadServices.remove(service);
            }
        };
        invokeOrWait(swingRunner);
    }

    protected void bindConfiguration(final RepositoryConfiguration config) {
        this.repoConfig.set(config);
    }

    protected void unbindConfiguration(final RepositoryConfiguration config) {
        this.repoConfig.set(null);
    }

    protected void bindConfigurationAdmin(final ConfigurationAdmin admin) {
        try {
            // The configuration is looked up under this PID. If the lookup fails, config stays
            // null and activate falls back to showmore false.
            this.config.set(admin.getConfiguration("se.pelrabex.dataobject.editor"));
        } catch (IOException ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            this.config.set(null);
        }
    }

    protected void unbindConfigurationAdmin(final ConfigurationAdmin service) {
        this.config.set(null);
    }

    /**
     * Widget factory service binder method.
     *
     * @param w the factory
     */
    protected void bindWidgetFactory(final WidgetFactory w) {
        this.widgets.set(w);
    }

    /**
     * Widget factory service unbinder method.
     *
     * @param w the factory
     */
    protected void unbindWidgetFactory(final WidgetFactory w) {
        this.widgets.set(null);
    }

    /**
     * Content selector factory service binder method.
     *
     * @param selector the factory
     */
    protected void bindContentSelector(final ContentSelectorFactory selector) {
        // The editor and all other users receive the caching wrapper, never the bound factory
        // itself.
        this.contentSelector.set(new WrappedCachingSelectorFactory(selector));
    }

    /**
     * Content selector factory service unbinder method.
     *
     * @param selector the factory
     */
    protected void unbindContentSelector(final ContentSelectorFactory selector) {
        this.contentSelector.set(null);
    }

    /**
     * Drawable icon factory service binder method.
     *
     * @param factory the factory
     */
    protected void bindDrawableIconFactory(final DrawableIconFactory factory) {
        this.iconFactory.set(factory);
    }

    /**
     * Drawable icon factory service unbinder method.
     *
     * @param factory the factory
     */
    protected void unbindDrawableIconFactory(final DrawableIconFactory factory) {
        this.iconFactory.set(null);
    }

    /**
     * Store service binder method.
     *
     * @param store the store service
     */
    protected void bindStore(final MTStore store) {
        this.store.set(store);
    }

    /**
     * Store service unbinder method.
     *
     * @param store the store service
     */
    protected void unbindStore(final MTStore store) {
        this.store.set(null);
    }

    /**
     * Shell service binder method.
     *
     * @param shell the shell service
     */
    protected void bindShell(final Shell shell) {
        this.shell.set(shell);
    }

    /**
     * Shell service unbinder method.
     *
     * @param shell the shell service
     */
    protected void unbindShell(final Shell shell) {
        this.shell.set(null);
    }

    /**
     * Binder service binder method.
     *
     * @param binder the binder service
     */
    protected void bindBinder(final Binder binder) {
        this.binder.set(binder);
    }

    /**
     * Binder service unbinder method.
     *
     * @param binder the binder service
     */
    protected void unbindBinder(final Binder binder) {
        this.binder.set(null);
    }

    /**
     * Renderer service binder method.
     *
     * @param rendererService the renderer service
     */
    protected void bindRenderer(final RendererService rendererService) {
        this.rendererService.set(rendererService);
    }

    /**
     * Renderer service unbinder method.
     *
     * @param rendererService the renderer service
     */
    protected void unbindRenderer(final RendererService rendererService) {
        this.rendererService.set(null);
    }

    /**
     * Model extension service binder method.
     *
     * @param ext the extension
     */
    protected void addModelExtension(ModelExtension ext) {
        modelExtensions.add(ext);
    }

    /**
     * Model extension service unbinder method.
     *
     * @param ext the extension
     */
    protected void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    /**
     * Modeling rules service binder method.
     *
     * @param rules modeling rules
     */
    protected void addModelingRules(ModelingRules rules) {
        modelingRules.add(rules);
    }

    /**
     * Modeling rules service unbinder method.
     *
     * @param rules modeling rules
     */
    protected void removeModelingRules(ModelingRules rules) {
        modelingRules.remove(rules);
    }

    /**
     * Returns null when the model has no open page, or when that page is not inside a JFrame.
     */
    private JFrame getContainingFrame(MTModelHeader model) {
        Page page = (Page) binder.get().findPageByContent(model).orElse(null);
        if (page != null && page.getComponent().getTopLevelAncestor() instanceof JFrame) {
            return (JFrame) page.getComponent().getTopLevelAncestor();
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return langBundle.getString("DataObjectEditorFactory.name");
    }

    /**
     * {@inheritDoc}
     *
     * @param toEdit object to edit
     * @param requestedContext context to get support for
     * @return EditSupport
     */
    public EditSupport getSupport(Object toEdit, String requestedContext) {
        // A symbol header gets support without a vertex or frame. A vertex brings its own symbol
        // and the frame of the page showing its model.
        if (toEdit instanceof MTSymbolHeader) {
            return new DataObjectEditSupport((MTSymbolHeader) toEdit, null, null, requestedContext, null);
        } else if (toEdit instanceof MTCompleteVertex) {
            final MTCompleteVertex v = (MTCompleteVertex) toEdit;
            return new DataObjectEditSupport(v.getSymbol(), null, v, requestedContext, getContainingFrame(v.getModel()));
        } else if (toEdit instanceof MTModelHeader) {
            // "revisions" applies to any model header, while "subscribers" applies only to a full
            // MTModel. Every other context, or "subscribers" on a plain header, falls through to
            // data object support for the model.
            if ("revisions".equals(requestedContext)) {
                return new RevisionsSupport((MTModelHeader) toEdit);
            } else if (toEdit instanceof MTModel) {
                if ("subscribers".equals(requestedContext)) {
                    return new SubscribersSupport((MTModel) toEdit);
                }
            }
            return new DataObjectEditSupport(null, (MTModelHeader) toEdit, null, requestedContext, getContainingFrame((MTModelHeader) toEdit));
        } else {
            // Objects of any other type get a DataObjectEditSupport built with no arguments.
            return new DataObjectEditSupport();
        }
    }

    /**
     * {@inheritDoc}
     */
    public UUID getUUID() {
        return uuid;
    }

    /**
     * {@inheritDoc}
     *
     * @param support the EditSupport
     * @return Editor
     */
    public Editor getEditor(EditSupport support) {
        // One shared editor serves every data object edit. Its shell frame is refreshed on each
        // request, because the shell can be bound or rebound after activation.
        if (support instanceof DataObjectEditSupport && support.isSupporting()) {
            if (shell.get() != null) {
                editor.setShellFrame(shell.get().getShellFrame());
            }
            return editor;
        } else if (support instanceof RevisionsSupport && support.isSupporting()) {
            // Revision and subscriber editors are created anew on each call. They receive the
            // current service references, which may be null if unbound.
            return new RevisionsEditor(store.get(), binder.get(), shell.get(), rendererService.get(), widgets.get(), uploadServices);
        } else if (support instanceof SubscribersSupport && support.isSupporting()) {
            return new SubscribersEditor(store.get());
        }

        // Returns null when the support is of another type or does not support its object.
        return null;
    }

    /**
     * Runs the task on the event dispatch thread and waits for it to finish.
     */
    private void invokeOrWait(Runnable swingRunner) {
        // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
        // so the task runs inline there. On any other thread the caller blocks until the task is
        // done. Interruption or an exception from the task is logged, and the caller carries on.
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
     * Product ticket service binder method.
     *
     * @param ticket the ticket service
     */
    protected void bindProductTicket(final ProductTicket ticket) {
        this.productTicket.set(ticket);
    }

    /**
     * Product ticket service unbinder method.
     *
     * @param ticket the ticket service
     */
    protected void unbindProductTicket(final ProductTicket ticket) {
        this.productTicket.set(null);
    }

    /**
     * Features service binder method.
     *
     * @param features the features service
     */
    protected void bindFeatures(final Features features) {
        this.features.set(features);
    }

    /**
     * Features service unbinder method.
     *
     * @param features the features service
     */
    protected void unbindFeatures(final Features features) {
        this.features.set(null);
    }

}
