/*
 * Swing panel showing a symbol's publishing settings and binding them both ways to a PublishModel;
 * the settings are two hide-icon checkboxes and a follow-links checkbox with two radio choices.
 * The panel is given a GeneralPropertyModel and waits for its "loaded" property. On true it
 * fetches the publish model, fills the widgets from it and subscribes to its property changes; on
 * any other value it disables its controls. Widget item listeners push user edits into the publish
 * model, model property events set the widgets, and dispose drops both subscriptions.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.PublishModel;

public class PublishingPanel extends PropertyPanel<GeneralPropertyModel> {
  // Models ---------------------------------------------------------------------------------------
  private GeneralPropertyModel generalModel;
  private PublishModel publishModel;

  // Components -----------------------------------------------------------------------------------
  private final JCheckBox hideBreakdown, hideInformation, followLink;
  private final JRadioButton followBreakdown, followDocument;
  private final ButtonGroup radioGroup;

  // Listeners ------------------------------------------------------------------------------------
  private final PropertyChangeListener propertyChangeListener;
  /**
   * Children are shown again in both branches, because setModel hid them while waiting for the
   * load.
   */
  private final PropertyChangeListener loadListener = evt -> {
    setChildrenVisible(true);
    if(Boolean.TRUE.equals(evt.getNewValue())) {
      setPublishModel(generalModel.getPublishModel());
    } else {
      disableUI();
    }
  };

  // Initialization -------------------------------------------------------------------------------

  public PublishingPanel() {
    super("publish");
    String followLinkBD = ResourceBundle.getBundle("i18n").getString("publishing.panel.follow.links.breakdown");
    String followLinkDoc = ResourceBundle.getBundle("i18n").getString("publishing.panel.follow.links.open.document");

    // Components
    hideBreakdown = new JCheckBox();
    hideInformation = new JCheckBox();
    followLink = new JCheckBox();
    followBreakdown = new JRadioButton(followLinkBD);
    followDocument = new JRadioButton(followLinkDoc);
    radioGroup = new ButtonGroup();

    // Listeners

    propertyChangeListener = evt->{
      if(evt.getPropertyName().equals("hideBreakdownIcon")) {
        hideBreakdown.setSelected((Boolean)evt.getNewValue());
      }else if(evt.getPropertyName().equals("hideInfoIcon")) {
        hideInformation.setSelected((Boolean)evt.getNewValue());
      } else if(evt.getPropertyName().equals("followLinks")) {
        PublishModel.FollowLinks newValue = (PublishModel.FollowLinks)evt.getNewValue();
        switch(newValue) {
          case FOLLOW_BREAKDOWN -> {
            followLink.setSelected(true);
            followBreakdown.setSelected(true);
          }
          case OPEN_DOCUMENT -> {
            followLink.setSelected(true);
            followDocument.setSelected(true);
          }
          // NONE unchecks the follow box and empties the radio group; a ButtonGroup is emptied
          // only through clearSelection, not by deselecting a member.
          default -> {
            followLink.setSelected(false);
            radioGroup.clearSelection();
          }
        }
      }
    };

    initComponents();
  }

  // Overrides ------------------------------------------------------------------------------------

  @Override
  public void dispose() {
    // Both subscriptions are removed so that neither model keeps calling into this panel after
    // disposal.
    if(generalModel != null) {
      generalModel.removePropertyChangeListener("loaded", loadListener);
    }
    if(publishModel != null) {
      publishModel.removePropertyChangeListener(propertyChangeListener);
    }
  }

  @Override
  public void setModel(GeneralPropertyModel model) {
    // The old model is unsubscribed first, so a replaced model's load events no longer reach this
    // panel.
    if(generalModel != null) {
      generalModel.removePropertyChangeListener("loaded", loadListener);
    }
    generalModel = model;
    // Hides every descendant until a "loaded" event arrives; the panel itself stays visible.
    setChildrenVisible(false);
    if(generalModel != null) {
      generalModel.addPropertyChangeListener("loaded", loadListener);
    }
  }

  @Override
  public boolean hasOwnLeftBorder() {
    return false;
  }

  @Override
  public void setActive(boolean active) {

  }

  @Override
  public String getTitle() {
    return ResourceBundle.getBundle("i18n").getString("publishing.panel.title");
  }

  @Override
  public String getIconName() {
    return "window_earth.png";
  }

  // Private --------------------------------------------------------------------------------------

  private void initComponents() {
    // Insets are 0 at the top, 14 left and right, and 15 at the bottom. Column 0 is fixed at
    // preferred size for the checkboxes and column 1 grows for the labels and radios. Gaps of 15
    // separate the first four rows, and 10 comes above each radio row.
    setLayout(new MigLayout("ins 0 14 15 14", "[pref!][fill, grow]", "[]15[]15[]15[]10[]10[]"));
    String mainLabelText = ResourceBundle.getBundle("i18n").getString("publishing.panel.main.label");
    String hideBreakdownText = ResourceBundle.getBundle("i18n").getString("publishing.panel.hide.breakdown.icon");
    String hideInfoText = ResourceBundle.getBundle("i18n").getString("publishing.panel.hide.information.icon");
    String followLinkText = ResourceBundle.getBundle("i18n").getString("publishing.panel.follow.links");

    // Components
    JLabel mainLabel = new JLabel(mainLabelText);
    mainLabel.setFont(mainLabel.getFont().deriveFont(Font.BOLD));
    JLabel bdLabel = new JLabel(hideBreakdownText);
    JLabel infoLabel = new JLabel(hideInfoText);
    JLabel followLabel = new JLabel(followLinkText);

    radioGroup.add(followBreakdown);
    radioGroup.add(followDocument);

    // Layout
    add(mainLabel, "cell 0 0, span 2");
    add(hideBreakdown, "cell 0 1");
    add(bdLabel, "cell 1 1");
    add(hideInformation, "cell 0 2");
    add(infoLabel, "cell 1 2");
    add(followLink, "cell 0 3");
    add(followLabel, "cell 1 3");
    add(followBreakdown, "cell 1 4");
    add(followDocument, "cell 1 5");

    // Listeners
    MouseListener checkboxLabelClick = new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // Clicking a label toggles its checkbox, unless that checkbox is disabled. The else branch
        // is followLabel, the only other label given this listener.
        if(e.getComponent()==bdLabel) {
          if(hideBreakdown.isEnabled()) hideBreakdown.setSelected(!hideBreakdown.isSelected());
        } else if(e.getComponent()==infoLabel) {
          if(hideInformation.isEnabled()) hideInformation.setSelected(!hideInformation.isSelected());
        } else {
          if(followLink.isEnabled()) followLink.setSelected(!followLink.isSelected());
        }
      }
    };
    Stream.of(bdLabel, infoLabel, followLabel).forEach(label -> label.addMouseListener(checkboxLabelClick));

    // Item listeners fire on programmatic changes as well as on clicks, and each reads
    // publishModel, which setPublishModel assigns before setupComponents fills the widgets.
    hideBreakdown.addItemListener(evt -> publishModel.setHideBreakdownIcon(hideBreakdown.isSelected()));
    hideInformation.addItemListener(evt -> publishModel.setHideInfoIcon(hideInformation.isSelected()));
    // Checking the follow box picks FOLLOW_BREAKDOWN as the default mode; unchecking sets NONE,
    // which the mirror listener turns into a cleared radio group.
    followLink.addItemListener(evt -> publishModel.setFollowLinks(followLink.isSelected()? PublishModel.FollowLinks.FOLLOW_BREAKDOWN: PublishModel.FollowLinks.NONE));
    followBreakdown.addItemListener(evt->{
      // Only the selecting event is acted on; the deselect event fired for the other button when
      // the group switches is ignored, so a switch sets the mode once.
      if(followBreakdown.isSelected())
        publishModel.setFollowLinks(PublishModel.FollowLinks.FOLLOW_BREAKDOWN);
    });

    followDocument.addItemListener(evt->{
      if(followDocument.isSelected())
        publishModel.setFollowLinks(PublishModel.FollowLinks.OPEN_DOCUMENT);
    });
  }

  /**
   * Widgets are filled before the new subscription is added, so the fill is not echoed back
   * through propertyChangeListener.
   */
  private void setPublishModel(PublishModel publishModel) {
    if(this.publishModel != null) {
      this.publishModel.removePropertyChangeListener(propertyChangeListener);
    }
    this.publishModel = publishModel;
    setupComponents();
    publishModel.addPropertyChangeListener(propertyChangeListener);
  }

  private void setupComponents() {
    hideBreakdown.setSelected(publishModel.isHideBreakdownIcon());
    hideInformation.setSelected(publishModel.isHideInfoIcon());
    switch(publishModel.getFollowLinks()) {
      case FOLLOW_BREAKDOWN -> {
        followLink.setSelected(true);
        followBreakdown.setSelected(true);
      }
      case OPEN_DOCUMENT -> {
        followLink.setSelected(true);
        followDocument.setSelected(true);
      }
      default -> {
        followLink.setSelected(false);
        radioGroup.clearSelection();
      }
    }

    // Re-enables what an earlier disableUI or read-only model turned off, before disabling again.
    Stream.of(getComponents()).forEach(component -> component.setEnabled(true));
    // A read-only model leaves only the labels enabled. Because the label click handler checks
    // isEnabled, label clicks cannot edit the settings either.
    if(!publishModel.isEditable()) {
      hideBreakdown.setEnabled(false);
      hideInformation.setEnabled(false);
      followLink.setEnabled(false);
      followBreakdown.setEnabled(false);
      followDocument.setEnabled(false);
    }
  }

  private void disableUI() {
    // Only direct children are disabled; initComponents adds every widget straight to this panel,
    // so that covers all of them.
    Stream.of(getComponents()).forEach(component -> component.setEnabled(false));
  }

  // Utility
  private void setChildrenVisible(boolean b) {
    // The list ends with this panel itself, so hiding also hides the panel, and setVisible(true)
    // shows it again.
    getAllChildren(this, new ArrayList<>()).forEach(comp->comp.setVisible(b));
    setVisible(true);
  }

  /**
   * Post-order walk: a container's descendants are added before the container, and one list is
   * passed down and returned, so it collects the whole tree.
   */
  private List<Component> getAllChildren(Component root, List<Component> start) {
    if(root instanceof Container c) {
      for(Component c2 : c.getComponents()) {
        getAllChildren(c2, start);
      }
    }
    start.add(root);
    return start;
  }
}
