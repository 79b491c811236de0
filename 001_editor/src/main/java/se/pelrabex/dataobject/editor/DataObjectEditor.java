/*
 * Opens stacked properties dialogs for symbols and models and tracks them until they are stopped,
 * cancelled or closed. startEdit builds a PropertiesDialog from a DataObjectEditSupport, fills a
 * GeneralPropertyModel from the useMap flags, adds panels according to features and the edited
 * object, then pushes the dialog onto dialogStack. cancelEdit, stopEdit and the stopAll variants
 * work on that stack and reset isEditing when it empties. Services, editors, style sheets and data
 * types registered through the package-level add and remove methods feed every dialog created
 * afterwards.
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
import se.pelrabex.features.Features;

public class DataObjectEditor implements Editor {

	/**
	 * Index 0 is the top; push, peek and pop all work at that end, so the most recently opened
	 * dialog is acted on first.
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
	 * Copy-on-write collections let dialog creation iterate a snapshot while registrations change,
	 * without ConcurrentModificationException.
	 */
	private final List<DocumentService> docServices = new CopyOnWriteArrayList<>();
	private final List<AttributeEditor> attributeEditors = new CopyOnWriteArrayList<>();
	private final Set<CSSStyleSheets> styleProviders = new CopyOnWriteArraySet<>();
	private final Set<AttributeDataType> attributeDataTypes;
	/**
	 * Context of the last closed dialog, reused when a request gives no usable context of its own.
	 */
	private String previousContext = "description";
	private ProductTicket productTicket;
	private final Features features;

	public DataObjectEditor(MTStore store, WidgetFactory widgets, ContentSelectorFactory contentSelector,
			Map<String, Boolean> useMap, DrawableIconFactory iconFactory, List<ModelExtension> modelExtensions,
			List<ModelingRules> modelingRules, RepositoryConfiguration repoConfig, Shell shell,
			ProductTicket productTicket, Features features) {
		this.store = store;
		this.widgets = widgets;
		this.contentSelector = contentSelector;
		this.useMap = useMap;
		this.shell = shell;
		this.iconFactory = iconFactory;
		this.modelExtensions = modelExtensions;
		this.modelingRules = modelingRules;
		this.repoConfig = repoConfig;
		this.attributeDataTypes = new CopyOnWriteArraySet<>();
		this.productTicket = productTicket;
		this.features = features;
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

		// Requests of any other EditSupport type are ignored and leave isEditing unchanged.
		if (support instanceof DataObjectEditSupport) {

			isEditing = true;

			DataObjectEditSupport sup =
					(DataObjectEditSupport) support;

			// Check if we already have a dialog to show
			if (!stackIsEmpty() && peek().getSupport().equals(sup)) {
				return;
			}

			PropertiesDialog dialog = createAndInitializeNewDialog(sup);

			DialogSupportPair pair = new DialogSupportPair(dialog, sup);
			// Closing the window removes this exact pair wherever it sits in the stack, and ends
			// editing once the stack is empty. Pairs compare by identity.
			dialog.setDefaultCloseAction(() -> {
				dialogStack.remove(pair);
				if (stackIsEmpty()) {
					isEditing = false;
				}
			});
			push(pair);

			dialog.setVisible(true);
		}
	}

	@Override
	public void cancelEdit() {
		// The top dialog is disposed without being asked to stop; an empty stack does nothing.
		if (!stackIsEmpty()) {
			DialogSupportPair pair = pop();

			if (stackIsEmpty()) {
				isEditing = false;
			}

			pair.dialog.dispose();
		}
	}

	@Override
	public boolean stopEdit() {
		// The top dialog may refuse to stop, in which case it stays on the stack and false is
		// returned; an empty stack counts as success.
		if (!stackIsEmpty()) {
			DialogSupportPair pair = peek();
			if (!pair.dialog.stopEdit()) {
				return false;
			}
			pop();
			if (stackIsEmpty()) {
				isEditing = false;
			}
		}
		return true;
	}

	@Override
	public void stopAll() {
		// Every dialog is asked to stop, top first; those refusing are disposed, and the stack is
		// cleared whatever the outcome.
		for (DialogSupportPair pair : dialogStack) {
			if (!pair.dialog.stopEdit()) {
				pair.dialog.dispose();
			}
		}
		dialogStack.clear();
		isEditing = false;

	}

	@Override
	public CompletableFuture<Void> stopAllDeactivated() {
		// Each dialog's deactivated stop is chained after the previous one finishes, and
		// invokeLater as executor runs every step on the Swing event thread. The stack is cleared
		// at once, before the chain completes, since each lambda holds its own pair. With three
		// open dialogs the returned future completes only after the third step's future does.
		CompletableFuture<Void> result = CompletableFuture.completedFuture(null);
		for (DialogSupportPair pair : dialogStack) {
            result = result.thenComposeAsync((val) -> pair.dialog.stopEditDeactivated(), SwingUtilities::invokeLater);
		}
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

	private DialogSupportPair peek() {
		return dialogStack.get(0);
	}

	private DialogSupportPair pop() {
		return dialogStack.remove(0);
	}

	private PropertiesDialog createAndInitializeNewDialog(DataObjectEditSupport sup) {
		// The locked-revision context puts the model into locked-revision editing and is never
		// kept as the dialog's starting context.
		boolean editLockedRevision = "edit-locked-revision".equals(sup.getContext());

		// The request's own frame wins; otherwise the frame given to setShellFrame is used, which
		// is null if it was never set.
		JFrame parent = sup.getContainer().orElse(shellFrame);

		GeneralPropertyModel model = new GeneralPropertyModel(
				store.getCurrentUser(), store, true, attributeDataTypes, editLockedRevision, features);
		for (DocumentService ds : docServices) {
			model.addDocumentService(ds);
		}
		model.installRepoConfig(repoConfig);

		// Each useMap key read here must be present, since a null Boolean throws
		// NullPointerException when unboxed. Revision and workflow sections appear only when a
		// model, not just a symbol, is being edited.
		model.setRevisionVisible(useMap.get("useRevision") && sup.getModel() != null);
		model.setReferenceIDVisible(useMap.get("useReferenceID"));
		model.setPrefixVisible(useMap.get("usePrefix"));
		model.setDescriptionFontsEditable(useMap.get("descriptionFontsEditable"));
		model.setWorkflowVisible(useMap.get("useWorkflow") && sup.getModel() != null);

		model.initSymbol(sup.getSymbol());
		model.initModel(sup.getModel());

		sup.getSelectedVertex().ifPresent(model::_setSelectedVertex);

		// Models and symbols read separate forced reference ID flags.
		if (sup.getModel() != null) {
			model.setForceReferenceID(useMap.get("forceReferenceIDModel"));
		} else {
			model.setForceReferenceID(useMap.get("forceReferenceIDSymbol"));
		}

		PropertiesDialog result = new PropertiesDialog(shell, parent, model, iconFactory);
		// Description, document, grouped-description and RACI panels are always added; the rest
		// depend on feature flags, useMap and the edited object, and appear in the order written.
		result.addPanel(new DescriptionPanel(shellFrame, store, contentSelector,
				styleProviders, shell));
		result.addPanel(new DocumentPanel(model, shell, contentSelector));
		result.addPanel(new GroupedDescriptionPanel(attributeEditors));
		if (features.isIdAndPermissionsEnabled()
				&& (model.isUseIdentity() || model.isRevisionVisible())) {
			result.addPanel(new GeneralPropertyPanel(shell, widgets,
					useMap.get("usePermissions")));
		}
		if (features.isMaintenanceRolesEnabled()
				&& model.isWorkflowVisible() && !store.isLocal()) {
			result.addPanel(new WorkflowPanel());
		}
		result.addPanel(new RACIPanel(shell, iconFactory));
		if (model.isWebComponent()) {
			result.addPanel(new WebComponentPanel());
		}
		// Drafts and requests without a symbol get no used-in panel.
		if (!sup.isDraft() && sup.getSymbol() != null) {
			result.addPanel(new UsedInPanel(shell, iconFactory));
		}
		// The swimlane panel needs both a SWIMLANE_MODEL model and a model extension that declares
		// that type.
		if (sup.getModel() != null && "SWIMLANE_MODEL".equals(sup.getModel().getType().getID())
				&& modelExtensions.stream()
						.flatMap(ext -> ext.getModelTypes().stream())
						.anyMatch(type -> "SWIMLANE_MODEL".equals(type.getID()))) {
			result.addPanel(new SwimlanesPanel(widgets, iconFactory,
					modelExtensions, modelingRules, repoConfig));
		}

		String initialContext = sup.getContext();
		// With context null, "" or "edit-locked-revision" and previousContext still at its initial
		// value, the dialog opens on "description"; any other context is passed through unchanged.
		if (initialContext == null || initialContext.isEmpty() || "edit-locked-revision".equals(initialContext)) {
			initialContext = previousContext == null ? "description" : previousContext;
		}
		result.setContext(initialContext);
		result.setLocationRelativeTo(parent);

		// On close the listener detaches itself and stores the dialog's current context, so the
		// next request with no context opens where this one was left.
		result.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				result.removeWindowListener(this);
				previousContext = result.getContext();
			}
		});
		return result;
	}

	void removeDocumentService(DocumentService service) {
		docServices.remove(service);

		// Open dialogs are updated as well, so adding or removing a service changes their models
		// immediately.
		for (DialogSupportPair pair : dialogStack) {
			pair.getDialog().getModel().removeDocumentService(service);
		}
	}

	void addDocumentService(DocumentService service) {
		docServices.add(service);

		for (DialogSupportPair pair : dialogStack) {
			pair.getDialog().getModel().addDocumentService(service);
		}
	}

	/**
	 * Attribute editors, style sheets and data types are only recorded here; dialogs built
	 * afterwards receive these collections in createAndInitializeNewDialog.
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

	void addAttributeDataType(AttributeDataType attributeDataType) {
		attributeDataTypes.add(attributeDataType);
	}

	void removeAttributeDataType(AttributeDataType attributeDataType) {
		attributeDataTypes.remove(attributeDataType);
	}

	/**
	 * Links a dialog to the request that opened it, so startEdit can compare requests and the
	 * close action can remove the right entry.
	 */
	private static class DialogSupportPair {
		private final PropertiesDialog dialog;
		private final DataObjectEditSupport support;

		public DialogSupportPair(PropertiesDialog dialog,
				DataObjectEditSupport support) {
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
