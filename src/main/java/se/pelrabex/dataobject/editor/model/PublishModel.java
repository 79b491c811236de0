/*
 * Holds the editable publishing settings of one symbol: two icon-hiding flags and a follow-links
 * mode, read from the symbol's properties under one fixed provider key when constructed. Each
 * setter changes the working value and then notifies two kinds of listener in turn: bean
 * PropertyChangeListeners with the property name and the old and new values, then plain
 * ChangeListeners. The values read at construction are kept as originals, so isChanged reports any
 * difference from them. persist writes the working values back to the symbol and makes them the
 * new originals.
 */
package se.pelrabex.dataobject.editor.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import se.pelrabex.extensions.store.MTCompleteSymbol;

public class PublishModel implements PropertyModel {
  /**
   * Namespace passed with every key to the symbol's getProperty and setProperty, so all three
   * settings live under the same provider.
   */
  private static final String propertyProviderUUID = "18107794-3d99-40d1-b37c-f7918339410d";
  private static final String hideBreakdownProperty = "hide.breakdown.icon";
  private static final String hideInfoProperty = "hide.information.icon";
  private static final String followLinksProperty = "follow.links";

  /**
   * Working values edited through the setters; the original* fields hold the last loaded or
   * persisted values, for isChanged to compare against.
   */
  private boolean hideBreakdownIcon;
  private boolean hideInfoIcon;
  private PublishModel.FollowLinks followLinks;
  private boolean originalHideBreakdownIcon;
  private boolean originalHideInfoIcon;
  private PublishModel.FollowLinks originalFollowLinks;

  private final List<ChangeListener> listeners;
  private final MTCompleteSymbol symbol;
  private final boolean isEditable;
  private final PropertyChangeSupport pcs;

  public static enum FollowLinks {FOLLOW_BREAKDOWN, OPEN_DOCUMENT, NONE}

  public PublishModel(MTCompleteSymbol symbol, boolean isEditable) {
    this.symbol = symbol;
    this.isEditable = isEditable;
    pcs = new PropertyChangeSupport(this);
    String bdProp = symbol.getProperty(propertyProviderUUID, hideBreakdownProperty);
    String infoProp = symbol.getProperty(propertyProviderUUID, hideInfoProperty);
    String followProp = symbol.getProperty(propertyProviderUUID, followLinksProperty);
    originalHideBreakdownIcon = Boolean.parseBoolean(bdProp);
    originalHideInfoIcon = Boolean.parseBoolean(infoProp);
    // A missing follow property gives NONE, just as Boolean.parseBoolean gives false above for a
    // missing flag; a stored text that names no constant makes valueOf throw
    // IllegalArgumentException.
    originalFollowLinks = followProp==null?FollowLinks.NONE:FollowLinks.valueOf(followProp);
    hideBreakdownIcon = originalHideBreakdownIcon;
    hideInfoIcon = originalHideInfoIcon;
    followLinks = originalFollowLinks;

    listeners = new ArrayList<>();
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    pcs.addPropertyChangeListener(l);
  }

  public void addPropertyChangeListener(String name, PropertyChangeListener l) {
    pcs.addPropertyChangeListener(name, l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    pcs.removePropertyChangeListener(l);
  }

  public void removePropertyChangeListener(String name, PropertyChangeListener l) {
    pcs.removePropertyChangeListener(name, l);
  }

  public void setHideBreakdownIcon(boolean hideBreakdownIcon) {
    // Returning on an unchanged value keeps both listener kinds silent, which ends the round trip
    // when the panel writes a model value into a checkbox and that checkbox's item listener calls
    // this setter again with the same value.
    if(this.hideBreakdownIcon == hideBreakdownIcon) return;
    boolean old = this.hideBreakdownIcon;
    this.hideBreakdownIcon = hideBreakdownIcon;
    pcs.firePropertyChange("hideBreakdownIcon", old, hideBreakdownIcon);
    fireChange();
  }

  public void setHideInfoIcon(boolean hideInfoIcon) {
    if(this.hideInfoIcon == hideInfoIcon) return;
    boolean old = this.hideInfoIcon;
    this.hideInfoIcon = hideInfoIcon;
    pcs.firePropertyChange("hideInfoIcon", old, hideInfoIcon);
    fireChange();
  }

  public void setFollowLinks(PublishModel.FollowLinks followLinks) {
    if(this.followLinks == followLinks) return;
    PublishModel.FollowLinks old = this.followLinks;
    this.followLinks = followLinks;
    pcs.firePropertyChange("followLinks", old, followLinks);
    fireChange();
  }

  public boolean isHideBreakdownIcon() {
    return hideBreakdownIcon;
  }

  public boolean isHideInfoIcon() {
    return hideInfoIcon;
  }

  public PublishModel.FollowLinks getFollowLinks() {
    return followLinks;
  }

  /**
   * @return true if any part of this {@link PublishModel} is edited
   */
  @Override
  public boolean isChanged() {
    // Compares against the values captured in the constructor or written by the last persist().
    return originalHideBreakdownIcon != hideBreakdownIcon || originalHideInfoIcon != hideInfoIcon || originalFollowLinks != followLinks;
  }

  @Override
  public boolean isEditable() {
    return isEditable;
  }

  @Override
  public boolean isLoaded() {
    return true;
  }

  @Override
  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  @Override
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }

  @Override
  public String getLogID() {
    return null;
  }

  @Override
  public void fireChange() {
    // A fresh ChangeEvent is built for each listener, and listeners are called in the order they
    // were added.
    listeners.forEach(listener->listener.stateChanged(new ChangeEvent(this)));
  }

  public void persist() {
    symbol.setProperty(propertyProviderUUID, hideBreakdownProperty, Boolean.toString(hideBreakdownIcon));
    symbol.setProperty(propertyProviderUUID, hideInfoProperty, Boolean.toString(hideInfoIcon));
    // The enum is stored by name(), the form the constructor reads back with valueOf.
    symbol.setProperty(propertyProviderUUID, followLinksProperty, followLinks.name());
    originalHideBreakdownIcon = hideBreakdownIcon;
    originalHideInfoIcon = hideInfoIcon;
    originalFollowLinks = followLinks;
  }
}
