/*
 * Action that opens a popup holding a new SubscribersPanel for one model at a stored point. Its
 * name and icon come from the i18n bundle and an icon URL. Confirming calls the panel's
 * saveChanges with the given callback. Cancelling and hiding do nothing, so an unconfirmed
 * selection is simply dropped with the panel, and isInputValid always lets confirmation through.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SubscribersPopupAction extends AbstractAction {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final MTStore store;
    private final MTModel model;
    private final Point p;
    private final Consumer onSave;

    public SubscribersPopupAction(MTStore store, MTModel model, Point p, Consumer onSave) {
        // Uses the same label key as the checklist's selected-items title in SubscribersPanel.
        super(langBundle.getString("WorkflowModel.subscribers"), new HiDpiIcon(URLS.createURL("icon:t24/user_earth.png")));
        this.store = store;
        this.model = model;
        this.p = p;
        this.onSave = onSave;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // A new panel is built on each invocation, so every popup starts from the model's current
        // subscriber list.
        SubscribersPanel editor = new SubscribersPanel(store, model);
        UIPopup popup = new UIPopup(true, false) {

            @Override
            protected void onCancel() {

            }

            @Override
            protected void onConfirm() {
                // saveChanges returns at once; the store write and the onSave call happen later,
                // and the returned Future is not kept.
                editor.saveChanges(onSave);
            }

            @Override
            protected void onHide() {

            }

            @Override
            protected boolean isInputValid() {
                return true;
            }

        };
        popup.add(editor);
        // The popup opens at the coordinates fixed when the action was constructed.
        popup.show(p.x, p.y);
    }

}
