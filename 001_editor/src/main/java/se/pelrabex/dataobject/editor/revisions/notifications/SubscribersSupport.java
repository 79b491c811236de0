/*
 * Carries a model to an editor together with an optional onSave callback, which stays null until
 * setOnSave is called. Equality and hash use only the model, so two supports for the same model
 * are equal even when their callbacks differ. The callback is an untyped Consumer, so the code
 * that sets it and the code that calls it have to agree on the argument type.
 */
package se.pelrabex.dataobject.editor.revisions.notifications;

import java.util.function.Consumer;

import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.ui.editors.EditSupport;

public class SubscribersSupport implements EditSupport {

  private final MTModel model;
  private Consumer onSave;

  public SubscribersSupport(MTModel model) {
    this.model = model;
  }

  public MTModel getModel() {
    return model;
  }

  public Consumer getOnSave() {
    return onSave;
  }

  public void setOnSave(Consumer onSave) {
    this.onSave = onSave;
  }

  @Override
  public boolean isSupporting() {
    return true;
  }

  @Override
  public SupportReason getReason() {
    return EditSupport.SupportReason.Class;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final SubscribersSupport other = (SubscribersSupport) obj;
    // Matches when both models are the same reference, which includes both being null, or when
    // they are equal by equals.
    if (this.model != other.model
            && (this.model == null || !this.model.equals(other.model))) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 5;
    hash = 23 * hash + (this.model != null ? this.model.hashCode() : 0);
    return hash;
  }

}
