/*
 * Opens and tracks properties dialogs for data objects, holding them as a stack of dialog and
 * edit-support pairs. startEdit builds a dialog from the support and the shared configuration
 * (useMap flags, product ticket, registered services, editors, style sheets and data types),
 * pushes it and shows it. cancelEdit, stopEdit, stopAll, stopAllDeactivated and each dialog's own
 * close action take dialogs off again, and each path clears the editing flag once the stack
 * empties. The package-private add and remove methods change the registered services at runtime.
 * The context a closed dialog last showed is reused when the next dialog opens.
 */
package se.pelrabex.dataobject.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.view.DescriptionPanel;
import se.pelrabex.dataobject.editor.view.DocumentPanel;
import se.pelrabex.dataobject.editor.view.GeneralPropertyPanel;
import se.pelrabex.dataobject.editor.view.GroupedDescriptionPanel;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.dataobject.editor.view.RACIPanel;
import se.pelrabex.dataobject.editor.view.SwimlanesPanel;
import se.pelrabex.dataobject.editor.view.UsedInPanel;
import se.pelrabex.dataobject.editor.view.WebComponentPanel;
import se.pelrabex.dataobject.editor.view.WorkflowPanel;
import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class DataObjectEditor  implements Editor {
    
    /**
     * Index 0 is the top, the most recently opened dialog; push, peek and pop all work at that
     * end.
     */
    private final List<DialogSupportPair> dialogStack = new ArrayList<>();
    private final Shell shell;
    private JFrame shellFrame;
    private boolean isEditing = false;
    private final MTStore store;
    private final DrawableIconFactory iconFactory;
    private final WidgetFactory widgets;
    private final ContentSelectorFactory contentSelector;
    private final Map<String, Boolean> useMap;
    private final List<ModelExtension> modelExtensions;
    private final List<ModelingRules> modelingRules;
    private final RepositoryConfiguration repoConfig;
    /**
     * Copy-on-write, so these three collections can be changed while their contents are being
     * iterated.
     */
    private final List<DocumentService> docServices = new CopyOnWriteArrayList<>();
    private final List<AttributeEditor> attributeEditors = new CopyOnWriteArrayList<>();
    private final Set<CSSStyleSheets> styleProviders = new CopyOnWriteArraySet<>();
    private final Set<AttributeDataType> attributeDataTypes;
    /**
     * Context a dialog showed when it closed; the next dialog opens there when its support brings
     * no usable context.
     */
    private String previousContext = "description";
    private ProductTicket productTicket;
    
    public DataObjectEditor(MTStore store, WidgetFactory widgets, 
            ContentSelectorFactory contentSelector,
            Map<String, Boolean> useMap, 
            DrawableIconFactory iconFactory,
            List<ModelExtension> modelExtensions, 
            List<ModelingRules> modelingRules, 
            RepositoryConfiguration repoConfig, Shell shell, 
            ProductTicket productTicket) {
        super();
        this.store = store;
        this.widgets = widgets;
        this.contentSelector = contentSelector;
        this.useMap = useMap;
        this.shell = shell;
        this.iconFactory = iconFactory;
        this.modelExtensions = modelExtensions;
        this.modelingRules = modelingRules;
        this.repoConfig = repoConfig;
        attributeDataTypes = new CopyOnWriteArraySet<>();
        this.productTicket = productTicket;
    }

    public void setShellFrame(JFrame shellFrame) {
        this.shellFrame = shellFrame;
    }
    
    @Override
    public void dispose() {
        
    }

    @Override
    public boolean isEditing() {
        return isEditing;
    }
    
    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // Other support types are ignored and leave the editing flag unchanged.
        if(!(support instanceof DataObjectEditSupport)) {
            return;
        }
        isEditing = true;
        DataObjectEditSupport sup = (DataObjectEditSupport) support;
        // Only the top dialog is checked: a support equal to it opens nothing new, while an equal
        // support deeper in the stack still gets a second dialog.
        if(!stackIsEmpty() && peek().getSupport().equals(sup)) {
            return;
        } 
        PropertiesDialog dialog = createAndInitializeNewDialog(sup);
        DialogSupportPair pair = new DialogSupportPair(dialog, sup);
        // The dialog's own close action removes its pair wherever it sits in the stack, not only
        // from the top, and ends editing once the stack is empty.
        dialog.setDefaultCloseAction( () -> {
            dialogStack.remove(pair);
            if(stackIsEmpty()) {
                isEditing = false;
            }
        });
        push(pair);
        dialog.setVisible(true);
    }

    @Override
    public void cancelEdit() {
        if(!stackIsEmpty()) {
            // Discards the top dialog without asking it to stop its edit; the flag is cleared
            // before the dialog is disposed.
            DialogSupportPair pair = pop();
            if(stackIsEmpty()) {
                isEditing = false;
            }
            pair.dialog.dispose();
        }
    }

    @Override
    public boolean stopEdit() {
        if(!stackIsEmpty()) {
            DialogSupportPair pair = peek();
            // The dialog may refuse to stop; it then stays on top and false tells the caller that
            // editing continues.
            if(!pair.dialog.stopEdit()) {
                return false;
            }
            pop();
            if(stackIsEmpty()) {
                isEditing = false;
            }
        }
        // Also true when no dialog was open.
        return true;
    }
    
    @Override
    public void stopAll() {
        // Walks from top to bottom; a dialog whose stopEdit returns false is disposed instead, and
        // every pair is dropped afterwards regardless of the outcome.
        for(DialogSupportPair pair : dialogStack) {
            if(!pair.dialog.stopEdit()) {
                pair.dialog.dispose();
            }
        }
        dialogStack.clear();
        isEditing = false;
    }
    
    @Override
    public CompletableFuture<Void> stopAllDeactivated() {
        CompletableFuture<Void> result = CompletableFuture.completedFuture(null);
        for(DialogSupportPair pair : dialogStack) {
            // Each step starts after the previous future completes and runs on the Swing event
            // thread through invokeLater, so the dialogs stop one after another, top first.
            result = result.thenComposeAsync(val -> pair.dialog.stopEditDeactivated(), 
                    SwingUtilities::invokeLater);
        }
        // The stack is cleared and editing ends at once, before the chained steps run; each lambda
        // holds its own pair, so every dialog is still reached. With an empty stack the already
        // completed future is returned.
        dialogStack.clear();
        isEditing = false;
        return result;
    }
    
    Map<String, Boolean> getUseMap() {
        return useMap;
    }
    
    private boolean stackIsEmpty() {
        return dialogStack.isEmpty();
    }
    
    private void push(DialogSupportPair pair) {
        dialogStack.add(0, pair);
    }
    
    /**
     * Throws IndexOutOfBoundsException on an empty stack, so every caller checks stackIsEmpty
     * first.
     */
    private DialogSupportPair peek() {
        return dialogStack.get(0);
    }
    
    private DialogSupportPair pop() {
        return dialogStack.remove(0);
    }
    
    
    
    private PropertiesDialog createAndInitializeNewDialog(
            DataObjectEditSupport sup) {
        // This context sets the model's locked-revision mode, and further down it is never used as
        // the opening tab.
        boolean editLockedRevision = "edit-locked-revision".equals(sup.getContext());
        GeneralPropertyModel model = new GeneralPropertyModel(store.getCurrentUser(), 
                store, true, attributeDataTypes, editLockedRevision);
        for(DocumentService ds : docServices) {
            model.addDocumentService(ds);
        }
        model.installRepoConfig(repoConfig);
        // Unboxing the useMap values requires each of these keys to be present, since a missing
        // one throws NullPointerException. Revision and workflow show only when a model is being
        // edited, not a lone symbol.
        model.setRevisionVisible(useMap.get("useRevision") && sup.getModel() != null);
        model.setReferenceIDVisible(useMap.get("useReferenceID"));
        model.setPrefixVisible(useMap.get("usePrefix"));
        model.setDescriptionFontsEditable(useMap.get("descriptionFontsEditable"));
        model.setWorkflowVisible(useMap.get("useWorkflow") && sup.getModel() != null);
        model.initSymbol(sup.getSymbol());
        model.initModel(sup.getModel());
        // Editing a model reads forceReferenceIDModel; editing a lone symbol reads
        // forceReferenceIDSymbol.
        if(sup.getModel() != null) {
            model.setForceReferenceID(useMap.get("forceReferenceIDModel"));
        }
        else {
            model.setForceReferenceID(useMap.get("forceReferenceIDSymbol"));
        }
        model.setEditingNewModel(sup.isVertexInNewModelSelected());
        PropertiesDialog result = new PropertiesDialog(shell, model, iconFactory);
        // Panels are added in display order. Description, document, grouped description and RACI
        // panels are always present; the rest depend on the product ticket and the state of the
        // model.
        result.addPanel(new DescriptionPanel(shellFrame, store, contentSelector, styleProviders, shell));
        result.addPanel(new DocumentPanel(model, shell, contentSelector));
        result.addPanel(new GroupedDescriptionPanel(attributeEditors));
        // Needs the ticket to allow ids and permissions, and the model to use identity or show the
        // revision.
        if(productTicket.isIdAndPermissionsEnabled()) {
            if(model.isUseIdentity() || model.isRevisionVisible()) {
                result.addPanel(new GeneralPropertyPanel(shell, widgets, useMap.get("usePermissions")));
            }
        }
        if(productTicket.isMaintenanceRolesEnabled()) {
            // A local store never gets the workflow panel, even when the ticket and the model
            // allow it.
            if(model.isWorkflowVisible() && !store.isLocal()) {
                result.addPanel(new WorkflowPanel());
            }
        }
        result.addPanel(new RACIPanel(shell, iconFactory));
        if(model.isWebComponent()) {
            result.addPanel(new WebComponentPanel());
        }
        
        // Skipped when the vertex selected is in a draft or when there is no symbol.
        if(!sup.isVertexInDraftSelected() && sup.getSymbol() != null) {
            result.addPanel(new UsedInPanel(shell, iconFactory));
        }
        // The model's type and some installed model extension must both carry the swimlane type
        // id; a swimlane model whose type no extension provides gets no panel.
        if(sup.getModel() != null && "SWIMLANE_MODEL".equals(sup.getModel().getType().getID()) && 
                modelExtensions.stream().flatMap(ext -> ext.getModelTypes().stream()).anyMatch(
                type -> "SWIMLANE_MODEL".equals(type.getID()))) {
            result.addPanel(new SwimlanesPanel(widgets, iconFactory, modelExtensions, modelingRules, repoConfig));
        }
        String initialContext = sup.getContext();
        // For example, a first dialog whose context is null opens at "description", because
        // previousContext starts with that value.
        if(initialContext == null || initialContext.isEmpty() || "edit-locked-revision".equals(initialContext)) {
            initialContext = previousContext == null ? "description" : previousContext;
        }
        result.setContext(initialContext);
        result.setLocationRelativeTo(shellFrame);
        result.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                // Removes itself so the context is saved once per dialog, then records the context
                // shown at closing for the next dialog.
                result.removeWindowListener(this);
                previousContext = result.getContext();
            }
        });
        return result;
    }
    
    /**
     * Changes reach the models of the open dialogs as well as those of dialogs created later.
     */
    void removeDocumentService(DocumentService service) {
        docServices.remove(service);
        for(DialogSupportPair pair : dialogStack) {
            pair.getDialog().getModel().removeDocumentService(service);
        }
    }
    
    void addDocumentService(DocumentService service) {
        docServices.add(service);
        for(DialogSupportPair pair : dialogStack) {
            pair.getDialog().getModel().addDocumentService(service);
        }
    }

    /**
     * The list itself is handed to each new GroupedDescriptionPanel.
     */
    void addAttributeEditor(AttributeEditor attributeEditor) {
        attributeEditors.add(attributeEditor);
    }
    
    void removeAttributeEditor(AttributeEditor attributeEditor) {
        attributeEditors.remove(attributeEditor);
    }

    void addCSSStyleSheets(CSSStyleSheets styleProvider) {
        styleProviders.add(styleProvider);
    }
    
    void removeCSSStyleSheets(CSSStyleSheets styleProvider) {
        styleProviders.remove(styleProvider);
    }
    
    /**
     * The set itself is passed to each new GeneralPropertyModel.
     */
    void addAttributeDataType(AttributeDataType attributeDataType) {
        attributeDataTypes.add(attributeDataType);
    }
    
    void removeAttributeDataType(AttributeDataType attributeDataType) {
        attributeDataTypes.remove(attributeDataType);
    }

    
    /**
     * Has no equals of its own and so uses identity, which lets the close action's remove take out
     * exactly its own pair even when another pair holds an equal support.
     */
    private static class DialogSupportPair {
        private final PropertiesDialog dialog;
        private final DataObjectEditSupport support;

        public DialogSupportPair(PropertiesDialog dialog, DataObjectEditSupport support) {
            this.dialog = dialog;
            this.support = support;
        }

        public DataObjectEditSupport getSupport() {
            return support;
        }

        public PropertiesDialog getDialog() {
            return dialog;
        }
    }
}
