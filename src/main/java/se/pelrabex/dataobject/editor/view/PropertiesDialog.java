/*
 * A modal properties editor window for one data object held in a GeneralPropertyModel: a title
 * field bound to the model, a round toggle for the model's translated flag, and a side button bar
 * whose buttons switch between property panels added with addPanel. The glass pane covers the
 * window until the model reports it is loaded, and model events update the window title, reveal
 * the locked-revision button or close the dialog on a load error. OK, Cancel and the close box all
 * first flush the visible panels and ask the model whether it changed; editable models are then
 * validated and saved, non-editable ones saved without validation. Dispose releases every added
 * panel and then the model, after which the model field is null.
 */
package se.pelrabex.dataobject.editor.view;

import com.jgoodies.binding.PresentationModel;
import com.jgoodies.binding.adapter.Bindings;
import com.jgoodies.binding.adapter.ToggleButtonAdapter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel.ValidationResult;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.buttons.UIButtonBarContainer;
import se.pelrabex.mt.ui.dialog.CloseWindowDialog;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIGrayscaleIcon;
import se.pelrabex.mt.ui.laf.PelrabexLookAndFeel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

public class PropertiesDialog extends UIDialog {

	private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
	private final Shell shell;
	/**
	 * Panels that are currently visible, kept in step by the listeners installed in addPanel and
	 * used for switching, flushing and context lookup. Being a HashSet, it has no order and
	 * ignores repeated adds.
	 */
	private final Set<PropertyPanel<?>> propertyPanels = new HashSet<>();
	/** Every added panel, hidden ones too, so that dispose reaches each. */
	private final Set<PropertyPanel<?>> addedPanels = new HashSet<>();
	private final UIButtonBarContainer buttonBarContainer;
	private final Icon translateIcon;
	private final DrawableIconFactory iconFactory;
	/**
	 * Set while a cancel round is in progress, so a second close-box click or Cancel press during
	 * the asynchronous change check returns at once; cleared when that check's continuation
	 * finishes.
	 */
	private final AtomicBoolean tryingToCancel = new AtomicBoolean(false);

	/**
	 * Set to null by dispose, so code running after disposal must not rely on it.
	 */
	private GeneralPropertyModel model;
	/**
	 * Runs once the window has actually closed; it defaults to doing nothing so windowClosed never
	 * needs a null check.
	 */
	private Runnable closeCallback = () -> {};
	/**
	 * The panel last shown by showPanel; null until the first panel is shown, which setContext
	 * uses to decide whether to fall back to a default.
	 */
	private PropertyPanel<?> currentPanel;

	private JButton btnEditLockedRevision;
	private JButton cancelButton;
	private JButton okButton;
	private JPanel pnlMain;
	private JTextField titleField;
	private JToggleButton translatedButton;

	private JLabel typeLabel;

	public PropertiesDialog(Shell shell, GeneralPropertyModel model, DrawableIconFactory iconFactory) {
		super(shell.getShellFrame(), true);
		this.shell = shell;

		translateIcon = new HiDpiIcon(URLS.createURL("icon:t16/environment.png"));
		
		// Builds the child components first, because the button bar container is then added to
		// pnlMain, which initComponents creates.
		initComponents();
		// The glass pane covers the content while the model loads and while validation and saving
		// run.
		setGlassPane(new TickerPane());
		buttonBarContainer = new UIButtonBarContainer(true, true);
		pnlMain.add(buttonBarContainer, BorderLayout.CENTER);
		
		// With DO_NOTHING_ON_CLOSE set in initComponents, the close box only starts tryCancelEdit;
		// windowClosed fires after dispose and runs the caller's callback.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				tryCancelEdit();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				closeCallback.run();
			}
		});
		
		this.model = model;
		this.iconFactory = iconFactory;
		cancelButton.setText(langBundle.getString("cancel"));
		okButton.setText(langBundle.getString("ok"));
		// The marker character inserted by the title field's shortcut stays in the model's title
		// but is never shown in the window title.
		setTitle(model.getTitle().replace("\u00AC",""));
		model.addPropertyChangeListener("title", (evt) -> setTitle(((String)evt.getNewValue()).replace("\u00AC","")));
		// An already loaded model shows the content at once; otherwise the loaded listener below
		// hides the pane.
		getGlassPane().setVisible(!model.isLoaded());

		btnEditLockedRevision.setVisible(false);
		btnEditLockedRevision.setText(langBundle.getString("PropertiesDialog.editLockedRevision"));

		model.addPropertyChangeListener("loaded", (evt) -> {
			boolean loaded = (Boolean)evt.getNewValue();
			if (loaded) {
				getGlassPane().setVisible(false);
				// The locked-revision button appears only when the model can be edited as a locked
				// revision and is not already in that mode.
				if (!model.isEditLockedRevision() && model.isEditableAsLockedRevision()) {
					btnEditLockedRevision.setVisible(true);
				}
			}
		});
		model.addPropertyChangeListener("error", (evt) -> {
			// model failed to load correctly
			getGlassPane().setVisible(false);
			// The dialog is disposed first, so the message is the last thing shown; the message
			// box still takes this dialog as its parent component for placement.
			dispose();
			JOptionPane.showMessageDialog(PropertiesDialog.this, langBundle.getString("PropertiesDialog.AccessDenied"));
		});
		// Any model change re-derives the window title, adding a trailing asterisk while there are
		// unsaved changes; a title "Road¬map" with changes is shown as "Roadmap *".
		this.model.addChangeListener((evt) -> {
			String title = model.getTitle();
			if (model.isChanged()) {
				setTitle(title.replace("\u00AC","") + " *");
			} else {
				setTitle(title.replace("\u00AC",""));
			}
		});
		translatedButton.setBorderPainted(false);
		// The JGoodies presentation model exposes the model's bean properties as value models, so
		// the title text, the translated toggle state and the two enabled flags follow the model
		// without hand-written listeners.
		PresentationModel<?> presMod = new PresentationModel<>(this.model);
		Bindings.bind(titleField, presMod.getModel("title"));
		translatedButton.setModel(new ToggleButtonAdapter(presMod.getModel("translated")));
		Bindings.bind(titleField, "enabled", presMod.getModel("allowTitle"));
		Bindings.bind(translatedButton, "enabled", presMod.getModel("allowTranslated"));
		// In the default language the translated toggle is never shown.
		if (model.isDefaultLanguage()) {
			translatedButton.setVisible(false);
		}

		this.setSize(908, 655);
		setTypeIcon();
		// The shortcut is the platform menu modifier plus minus (Ctrl on most systems, Command on
		// macOS) and fires anywhere in the focused window, not only while the title field has
		// focus.
		int modifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, modifierMask);
		titleField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, "softh");
		// Replaces the selection, or inserts at the caret when nothing is selected, with the
		// marker character and puts the caret just after it. For "abcdef" selected from 2 to 4 the
		// text becomes "ab¬ef", sizeChange is 1 and the caret goes to 4 - 1 = 3; with no selection
		// at 2 the text grows by one and the caret goes to 2 + 1 = 3.
		titleField.getActionMap().put("softh", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				int dot = titleField.getCaret().getDot();
				int mark = titleField.getCaret().getMark();
				int start = Math.min(dot, mark);
				int end = Math.max(dot, mark);
				String oldText = titleField.getText();
				String prefix = oldText.substring(0, start);
				String replace = "\u00AC";
				String suffix = oldText.substring(end);
				String newText = prefix + replace + suffix;
				int caret;
				int sizeChange = oldText.length() - newText.length();
				if (sizeChange > 0) {
					// removed a char in new text
					caret = end - sizeChange;
				} else if (sizeChange < 0) {
					// added a char in new text
					caret = end + 1;
				} else {
					// One selected character replaced by one marker: the length is unchanged and
					// end already sits just after the marker.
					caret = end;
				}
				titleField.setText(newText);
				titleField.setCaretPosition(caret);
			}
		});
	}

	/**
	 * Rejects null so closeCallback can be run unconditionally from windowClosed.
	 */
	public void setDefaultCloseAction(Runnable closeAction) {
		if (closeAction == null) {
			throw new NullPointerException();
		}
		this.closeCallback = closeAction;
	}

	public GeneralPropertyModel getModel() {
		return model;
	}

	/**
	 * Ends editing from the OK button: editable models are flushed, checked, validated and saved;
	 * for non-editable ones only panels writing to non-editable models are flushed and the save
	 * skips validation. Returns true at once, before the asynchronous check finishes; with no
	 * changes the dialog is disposed, otherwise the committer decides whether it closes.
	 */
	public boolean stopEdit() {
		
		Supplier<CompletableFuture<Boolean>> check = 
				model.isEditable() ? this::checkChanges : this::checkChangesNonEditable;
		
		Runnable committer = 
				model.isEditable() ? this::validateAndCommit : () -> commit(false);
				
		// thenAccept runs on whichever thread completes the check future, or on this thread if it
		// is already complete.
		check.get().thenAccept(checkChanges -> {
			if (checkChanges) {
				committer.run();
			} else {
				dispose();
				
			}
		});
		return true;
	}
	
	/**
	 * Try to save changes if the dialog is editable and there are changes. Dispose the 
	 * dialog when the save process has completed.
	 * @return the {@link CompletableFuture} completed by the save operation (or 
	 * where the save operation fails exceptionally).
	 */
	public CompletableFuture<Void> stopEditDeactivated() {
		
		// Unlike stopEdit, the dialog is disposed whatever the outcome, including a failed save or
		// a rejected validation, once the commit future settles.
		Supplier<CompletableFuture<Boolean>> check = 
			model.isEditable() ? this::checkChanges : this::checkChangesNonEditable;
			
		Supplier<CompletableFuture<Void>> committer = 
			model.isEditable() ? 
				this::validateAndCommit : 
				() -> commit(false);
			
		return check.get()
			.thenCompose(checkChanges -> {
			
				CompletableFuture<Void> result;
				if (checkChanges) {
					result = committer.get();
				} else {
					result = CompletableFuture.completedFuture(null);
				}
				// dispose when saving completed
				return result.whenCompleteAsync((nil, err) -> dispose(), SwingUtilities::invokeLater);
			});
	}

	@Override
	public void dispose() {
		// A repeated dispose disposes each added panel again but skips the model, which is null by
		// then.
		super.dispose();
		for (PropertyPanel<?> p : addedPanels) {
			p.dispose();
		}
		if (model != null) {
			model.dispose();
		}
		model = null;
	}

	/**
	 * Hands the dialog's model to the panel and adds a button whose action command is the panel's
	 * context string; that string is also the key for the later show and hide calls on the button
	 * bar. Hidden panels are recorded for disposal but stay out of propertyPanels until they
	 * become visible.
	 */
	public void addPanel(PropertyPanel<GeneralPropertyModel> panel) {
		panel.setModel(model);
		addedPanels.add(panel);
		buttonBarContainer.getButtonBar().addButton(createButtonAction(panel, panel.getTitle(), panel.getIconName()));
		if (panel.isVisible()) {
			propertyPanels.add(panel);
		} else {
			buttonBarContainer.getButtonBar().hideButton(panel.getContextString());
		}
		// Both these component events and the visible property listener below update the same set
		// and button; only the property listener moves the display away from a panel that was
		// hidden while being shown.
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// called only if visible property is changed in this panel!
				propertyPanels.add(panel);
				buttonBarContainer.getButtonBar().showButton(panel.getContextString());
			}
			
			@Override
			public void componentHidden(ComponentEvent e) {
				// called only if visible property is changed in this panel!
				propertyPanels.remove(panel);
				buttonBarContainer.getButtonBar().hideButton(panel.getContextString());
			}
		});
		panel.addPropertyChangeListener("visible", (evt) -> {
			PropertyPanel<?> sourcePanel = (PropertyPanel<?>) evt.getSource();
			if ((Boolean) evt.getNewValue()) {
				
				propertyPanels.add(sourcePanel);
				buttonBarContainer.getButtonBar().showButton(sourcePanel.getContextString());
			} else {
				propertyPanels.remove(sourcePanel);
				buttonBarContainer.getButtonBar().hideButton(sourcePanel.getContextString());
				// When the shown panel disappears another visible panel takes over; which one
				// depends on HashSet order, and at least one other visible panel must exist for
				// next() to succeed.
				if (currentPanel == sourcePanel) {
					showPanel(propertyPanels.iterator().next(), null);
				}
			}
		});
	}

	/**
	 * Accepts "main" or "main|panel": for "general|title" the visible panel whose context string
	 * is "general" is shown and receives "title" as its own context. Only visible panels are
	 * searched, and null or empty input changes nothing.
	 */
	public void setContext(String requestedContext) {
		if (requestedContext != null && !requestedContext.isEmpty()) {

			String[] parts = requestedContext.split("\\|");
			String mainContext = parts[0];
			String panelContext = parts.length > 1 ? parts[1] : null;
			
			for (PropertyPanel<?> panel : propertyPanels) {
				String aContext = panel.getContextString();
				if (aContext.equals(mainContext)) {
					showPanel(panel, panelContext);
					return;
				}
			}

			// panel not found, show default panel (first in list)
			if (currentPanel == null) {
				showPanel(propertyPanels.iterator().next(), panelContext);
			}
		}
	}

	public String getContext() {
		return currentPanel == null ? null : currentPanel.getContextString();
	}

	/**
	 * Symbol headers take their icon from the variant and model headers from the type; any other
	 * data object keeps the blank label. The icon is also painted into a 24x24 ARGB image that
	 * becomes the window icon.
	 */
	private void setTypeIcon() {
		Icon icon = null;
		if (model.getDataObject() instanceof MTSymbolHeader) {
			MTSymbolHeader s = (MTSymbolHeader) model.getDataObject();
			icon = iconFactory.createDrawableIcon(s.getVariant(), new Dimension(24, 24));
		} else if (model.getDataObject() instanceof MTModelHeader) {
			MTModelHeader m = (MTModelHeader) model.getDataObject();
			icon = iconFactory.createDrawableIcon(m.getType(), new Dimension(24, 24));
		}
		
		if (icon != null) {
			BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			this.setIconImage(img);
			typeLabel.setIcon(icon);
			// Clears the single space that initComponents put into the label.
			typeLabel.setText("");
		}
	}

	/**
	 * Creates and lays out the fixed widgets: type icon, title field and translated toggle on top,
	 * pnlMain filling the middle, and the locked-revision, OK and Cancel buttons at the bottom,
	 * with a stretching gap pushing OK and Cancel to the right.
	 */
	private void initComponents() {

		pnlMain = new UIButtonBarContainer();
		cancelButton = new JButton();
		okButton = new JButton();
		titleField = new JTextField();
		// Must run after translateIcon is assigned in the constructor, since the button takes that
		// icon and derives its disabled icon from it.
		translatedButton = createTranslatedButton();
		typeLabel = new JLabel();
		btnEditLockedRevision = new JButton();

		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		pnlMain.setLayout(new BorderLayout());

		// Placeholder text; the constructor replaces the OK and Cancel labels with localized
		// strings.
		cancelButton.setText("cancel");
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText("ok");
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		typeLabel.setText(" ");

		btnEditLockedRevision.setText("Edit locked revision");
		btnEditLockedRevision.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnEditLockedRevisionActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup().addGap(5, 5, 5).addComponent(typeLabel,
										GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(titleField, GroupLayout.DEFAULT_SIZE, 807, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(translatedButton, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE))
								.addGroup(layout.createSequentialGroup().addContainerGap().addComponent(btnEditLockedRevision)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(okButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton)))
						.addGap(10, 10, 10)));

		// OK and Cancel are given the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] { cancelButton, okButton });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout
				.createSequentialGroup().addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addComponent(titleField, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE).addComponent(translatedButton, GroupLayout.DEFAULT_SIZE, 24, Short.MAX_VALUE)
						.addComponent(typeLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(cancelButton).addComponent(okButton).addComponent(btnEditLockedRevision))
				.addContainerGap()));

		cancelButton.getAccessibleContext().setAccessibleName("");
		okButton.getAccessibleContext().setAccessibleName("");
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		stopEdit();
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		tryCancelEdit();
	}

	private void btnEditLockedRevisionActionPerformed(ActionEvent evt) {
		// The data object is read before dispose, which sets model to null.
		MTDataObject editedObject = model.getDataObject();
		this.dispose();
		// Asked later, so this dialog's windowClosed has recorded its tab for the new dialog.
		SwingUtilities.invokeLater(() -> shell.edit(editedObject, "edit-locked-revision"));
	}

	/**
	 * Shared by the Cancel button and the close box. With changes present the user picks: YES
	 * saves (validation failure keeps the dialog open), CANCEL leaves everything as is, and any
	 * other answer disposes the dialog without saving.
	 */
	private void tryCancelEdit() {
		if (!tryingToCancel.compareAndSet(false, true)) {
			// already trying to cancel
			return;
		}
		
		Supplier<CompletableFuture<Boolean>> check = 
				model.isEditable() ? this::checkChanges : this::checkChangesNonEditable;
			
		Runnable committer = 
			model.isEditable() ? this::validateAndCommit : () -> commit(false);
		
		check.get().thenAccept(checkChanges -> {
			try {
				if (checkChanges) {
					Window w = SwingUtilities.getWindowAncestor(this);
					int response = CloseWindowDialog.showDialog(w);
					if (response == JOptionPane.YES_OPTION) {
						committer.run();
						return;
					} else if (response == JOptionPane.CANCEL_OPTION) {
						return;
					}
				}
				// model not changed or "NO_OPTION" of dialog
				dispose();
			} finally {
				// Cleared in finally so a later cancel attempt works after the user chose to stay
				// or validation kept the dialog open.
				tryingToCancel.set(false);
			}
		});
	}

	/**
	 * The action carries the panel's title as its name, an iconName entry and the context string
	 * as action command; pressing it shows the panel without a sub-context.
	 */
	private Action createButtonAction(final PropertyPanel<?> panel, String title, String iconName) {
		Action action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPanel(panel, null);
			}
		};
		action.putValue(Action.NAME, title);
		action.putValue("iconName", iconName);
		action.putValue(Action.ACTION_COMMAND_KEY, panel.getContextString());
		return action;
	}

	/**
	 * Deactivates every other visible panel, activates the chosen one and hands it to the
	 * container as the view. The separator is hidden when the panel draws its own left border, and
	 * a non-null panelContext reaches the panel before it becomes the view.
	 */
	private void showPanel(PropertyPanel<?> panel, String panelContext) {

		for (PropertyPanel<?> p : propertyPanels) {
			if (p != panel) {
				p.setActive(false);
			}
		}
		panel.setActive(true);

		buttonBarContainer.setSeparatorVisible(!panel.hasOwnLeftBorder());
		if (panelContext != null) {
			panel.setPanelContext(panelContext);
		}
		buttonBarContainer.setViewComponent(panel);
		buttonBarContainer.getButtonBar().setSelected(panel.getContextString());
		
		this.currentPanel = panel;
	}

	/**
	 * Waits for model.validate() on a SwingWorker thread so the event dispatch thread stays free;
	 * done() runs on the event dispatch thread. The returned future completes without saving when
	 * the model is not loaded or validation fails, the latter keeping the dialog open with an
	 * error box; it follows commit(true) when valid and completes exceptionally if validation
	 * throws.
	 */
	private CompletableFuture<Void> validateAndCommit() {
		getGlassPane().setVisible(true);
		Future<ValidationResult> validateFuture = model.validate();

		CompletableFuture<Void> result = new CompletableFuture<>();
		new SwingWorker<ValidationResult, Void>() {
				@Override
				protected ValidationResult doInBackground() throws Exception {
					return validateFuture.get();
				}

				@Override
				protected void done() {
					try {
						ValidationResult validationResult = get();
						
						if (validationResult.getMessage().equals("NOT_LOADED")) {
							Logger.getLogger(PropertiesDialog.class.getName()).log(
									Level.WARNING, 
									"Trying to commit changes in properties editor before loading is completed.");
							result.complete(null);
							
						} else if (validationResult.isValid()) {
							
							PropertiesDialog.this.commit(true)
								.whenComplete((nil, err) -> {
									if (err == null) {
										result.complete(nil);
									} else {
										result.completeExceptionally(err);
									}
								});
							
						} else {
							result.complete(null);
							PropertiesDialog.this.getGlassPane().setVisible(false);
							JOptionPane.showMessageDialog(
									PropertiesDialog.this, 
									validationResult.getMessage(), 
									validationResult.getTitle(), 
									JOptionPane.ERROR_MESSAGE);
						}
					} catch (Exception ex) {
						result.completeExceptionally(ex);
						PropertiesDialog.this.getGlassPane().setVisible(false);
						// Rethrowing after completing the future also reports the failure on the
						// event dispatch thread.
						throw new RuntimeException(ex);
					}
				}
			}.execute();
		
		return result;
	}

	/**
	 * Starts model.save and waits for it on a worker thread; a successful save disposes the
	 * dialog. A null save future means saving could not start: the error box is shown, the dialog
	 * closes, and the returned future still completes normally.
	 */
	private CompletableFuture<Void> commit(boolean editable) {
		Future<?> saveFuture = model.save(editable);

		CompletableFuture<Void> result = new CompletableFuture<>();
		if (saveFuture != null) {
			new SwingWorker<Object, Void>() {
				@Override
				protected Object doInBackground() throws Exception {
					return saveFuture.get();
				}

				@Override
				protected void done() {
					// A failed save completes result exceptionally before the exception is rethrown
					// here; the finally block then completes nothing more.
					try {
						get();
						PropertiesDialog.this.dispose();
					} catch (InterruptedException | ExecutionException ex) {
						result.completeExceptionally(ex);
						throw new RuntimeException(ex);
					} finally {
						PropertiesDialog.this.getGlassPane().setVisible(false);
						result.complete(null);
					}
				}
			}.execute();
		} else {
			JOptionPane.showMessageDialog(
					PropertiesDialog.this,
					langBundle.getString("PropertiesDialog.saveError"),
					langBundle.getString("Error"),
					JOptionPane.ERROR_MESSAGE);
			dispose();
			result.complete(null);
		}
		
		return result;
	}

	/**
	 * Flushes each visible panel and chains the flush futures with allOf, starting from a
	 * completed future so an empty set yields an already completed result. Busy is cleared however
	 * the flush ends. A flush failure is rethrown on the event dispatch thread and reported as
	 * changed (true), so the caller goes on to validate or ask; otherwise the model's changed flag
	 * decides.
	 */
	private CompletableFuture<Boolean> checkChanges() {
		this.setBusy(true);
		return propertyPanels.stream()
			.map(PropertyPanel::flush)
			.reduce(
				CompletableFuture.<Void>completedFuture(null), 
				(left, right) -> CompletableFuture.allOf(left, right))
			.handle((ignored, err) -> {
				this.setBusy(false);
				if (err != null) {
					SwingUtilities.invokeLater(() -> {
						throw new RuntimeException(err);
					});
					return true;
				}
				return model.isChanged();						
			})
			.whenComplete((ignored, err) -> {
				if (err != null) {
					SwingUtilities.invokeLater(() -> {
						throw new RuntimeException(err);
					});
				}
			});
	}
	
	/**
	 * Like checkChanges, but only panels reporting isWriteToNonEditable are flushed, so with none
	 * of them the check resolves straight to model.isChanged().
	 */
	private CompletableFuture<Boolean> checkChangesNonEditable() {
		this.setBusy(true);
		return propertyPanels.stream()
			.filter(PropertyPanel::isWriteToNonEditable)
			.map(PropertyPanel::flush)
			.reduce(
				CompletableFuture.<Void>completedFuture(null), 
				(left, right) -> CompletableFuture.allOf(left, right))
			.handle((ignored, err) -> {
				this.setBusy(false);
				if (err != null) {
					SwingUtilities.invokeLater(() -> {
						throw new RuntimeException(err);
					});
					return true;
				}
				return model.isChanged();						
			})
			.whenComplete((ignored, err) -> {
				if (err != null) {
					SwingUtilities.invokeLater(() -> {
						throw new RuntimeException(err);
					});
				}
			});
	}

	/**
	 * Builds the round translated toggle: a 24x24 ellipse in the selection colour, filled opaque
	 * while hovered or while selected and not pressed, with the icon centred on top and a grey
	 * variant used while disabled. HiDpiIcon sources get the look and feel's disabled icon, others
	 * a grayscale wrapper.
	 */
	private JToggleButton createTranslatedButton() {
		final Dimension size = new Dimension(24, 24);
		final Shape outerShape = new Ellipse2D.Double(0, 0, size.width, size.height);
		final Icon disabledIcon;
		if (translateIcon instanceof HiDpiIcon) {
			disabledIcon = PelrabexLookAndFeel.createDisabledIcon(translateIcon);
		} else {
			disabledIcon = new UIGrayscaleIcon(translateIcon);
		}

		return new JToggleButton(translateIcon) {
			// Alpha of the hover fill: 1 while the enabled button is under the mouse, 0 otherwise.
			private float fadeCycle = 0f;
			private boolean pressed;
			{
				MouseHandler mc = new MouseHandler();
				addMouseListener(mc);
				addMouseMotionListener(mc);
				setContentAreaFilled(false);
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				Composite oldComposite = g2.getComposite();
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, fadeCycle));
				if (pressed) {
					g2.setColor(UIColorScheme.PELRABEX_SELECTION_ACCENT);
				} else {
					g2.setColor(UIColorScheme.PELRABEX_SELECTION);
				}
				g2.fill(outerShape);

				// A selected button keeps its full fill when not hovered; while pressed, the
				// accent fill drawn above shows instead.
				if (!pressed && isEnabled() && isSelected()) {
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
					g2.setColor(UIColorScheme.PELRABEX_SELECTION);
					g2.fill(outerShape);
				}

				g2.setComposite(oldComposite);
				paintIcon(g2);
			}

			private void paintIcon(Graphics2D g2) {
				Icon icon = this.getIcon();
				// Centres the icon in the 24x24 area; a 16x16 icon lands at 12 - 8 = 4 on both
				// axes.
				int x = size.width / 2 - icon.getIconWidth() / 2;
				int y = size.height / 2 - icon.getIconHeight() / 2;
				if (isEnabled()) {
					icon.paintIcon(null, g2, x, y);
				} else {
					disabledIcon.paintIcon(null, g2, x, y);
				}
			}

			@Override
			public Dimension getPreferredSize() {
				// Reports 22x22, two pixels smaller than the ellipse painted in paintComponent,
				// with minimum and maximum returning the same value.
				return new Dimension(size.width - 2, size.height - 2);
			}

			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}

			@Override
			public Dimension getMaximumSize() {
				return getPreferredSize();
			}

			// Reacts only to enter, exit, press and release; pressed is cleared on release only
			// while the button is enabled.
			class MouseHandler implements MouseListener, MouseMotionListener {
				@Override
				public void mouseClicked(MouseEvent me) {
				}

				@Override
				public void mouseDragged(MouseEvent me) {
				}

				@Override
				public void mouseMoved(MouseEvent me) {
				}

				@Override
				public void mouseEntered(MouseEvent me) {
					if (isEnabled()) {
						fadeCycle = 1f;
						repaint();
					}
				}

				@Override
				public void mouseExited(MouseEvent me) {
					fadeCycle = 0f;
					repaint();
				}

				@Override
				public void mousePressed(MouseEvent me) {
					if (isEnabled()) {
						pressed = true;
						repaint();
					}
				}

				@Override
				public void mouseReleased(MouseEvent me) {
					if (isEnabled()) {
						pressed = false;
					}
				}
			}
		};
	}
}
