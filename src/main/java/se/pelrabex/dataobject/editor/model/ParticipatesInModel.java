/*
 * Wraps a fixed map of model headers to boolean flags as a read-only property model: callers read
 * the entries as a list copy, and registered listeners are notified only when fireChange is
 * called.
 */
package se.pelrabex.dataobject.editor.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTModelHeader;

public class ParticipatesInModel implements PropertyModel {
  private boolean loaded = false;
  private Map<MTModelHeader, Boolean> models;
  private final List<ChangeListener> listeners = new ArrayList<>();

  public ParticipatesInModel(Map<MTModelHeader, Boolean> models) {
    this.models = models;
  }

  public List<Map.Entry<MTModelHeader, Boolean>> getModels() {
    // A new list is built on each call, so adding or removing items in it leaves the map
    // unchanged.
    return new ArrayList<>(models.entrySet());
  }

  @Override
  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  @Override
  public void fireChange() {
    // Each listener gets its own ChangeEvent with this model as source, in registration order.
    listeners.forEach(listener -> listener.stateChanged(new ChangeEvent(this)));
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public boolean isEditable() {
    // No edits are possible, so isChanged below also always reports false.
    return false;
  }

  @Override
  public boolean isChanged() {
    return false;
  }

  @Override
  public String getLogID() {
    return "Participates in";
  }

  @Override
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }
}
