/*
 * Edits a web component's content type (image, linked HTML or embedded HTML), its content text and
 * its image link, and can preview that content below the fields. The panel stays hidden until the
 * general model reports "loaded" as true. load then fills the fields from the WebComponentModel,
 * and only afterwards attaches listeners that copy every edit back into it and call fireChange.
 * Switching content type stores the outgoing type's text and restores the incoming one's from
 * three per-type fields. Previews are fetched only when the load button is pressed.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.model.WebComponentModel;
import se.pelrabex.mt.ui.text.UIBoundedTextField;
import se.pelrabex.mt.ui.text.UIDocumentAdapter;

public class WebComponentPanel extends PropertyPanel<GeneralPropertyModel> {
    private ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private GeneralPropertyModel model;
    private WebComponentModel webComponent;
    /**
     * True only after load finishes without an exception. It drives isLoaded and the panel's
     * visibility.
     */
    private boolean loaded = false;
    /**
     * Per-type memory for the URL field. Each starts with a sample value and is overwritten with
     * the field text when its radio button is deselected. It is written back into the field when
     * that button is selected again.
     */
    private String imageContent = "http://www.example.com/image.png";
    private String htmlContent = "http://www.example.com";
    private String embeddedHtmlContent = "<html><body>Text</body></html>";

    /**
     * Constructor
     */
    public WebComponentPanel() {
        super("component");
        // The panel is hidden and its inputs disabled until load succeeds. The bundle texts set
        // below replace the fixed English labels from initComponents.
        setVisible(false);
        initComponents();
        setWebEnabled(false);
        lblContentType.setText(langBundle.getString("DOSettingsWebComponent.contentType"));
        rbImage.setText(langBundle.getString("DOSettingsWebComponent.image"));
        rbHTML.setText(langBundle.getString("DOSettingsWebComponent.html"));
        rbEmbeddedHTML.setText(langBundle.getString("DOSettingsWebComponent.htmlEmbedded"));
        lblURL.setText(langBundle.getString("DOSettingsWebComponent.contentURL"));
        btnLoadContent.setText(langBundle.getString("DOSettingsWebComponent.loadContent"));
        lblImageLink.setText(langBundle.getString("DOSettingsWebComponent.imageLink"));
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return false;
    }

    @Override
    public String getIconName() {
        // Before setModel, or after a failed load clears webComponent, the generic icon is shown.
        if (webComponent != null && webComponent.isIndicator()) {
            return "gauge.png";
        }
        return "piece.png";
    }

    @Override
    public String getTitle() {
        return langBundle.getString("DOSettingsWebComponent.webComponent");
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setModel(GeneralPropertyModel model) {
        this.model = model;
        // The web component is fetched once here, and later loads keep editing this same instance.
        this.webComponent = model.getWebComponent();
        this.model.addPropertyChangeListener("loaded", evt -> {
            if ((Boolean)evt.getNewValue()) {
                load();
            }
        });
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads the panel with the model data
     */
    public void load() {
        try {
            // Fields and radio buttons are set before any listener is attached, so loading neither
            // writes back into the model nor fires a change. Example: for a linked-HTML component
            // with empty text, HTML is selected and the field shows the HTML sample. The
            // component's stored text stays empty until the user edits it.
            tfURL.setText(webComponent.getText());

            if (webComponent.isWeb()) {
                rbHTML.setSelected(true);
                tfImageLink.setEnabled(false);
                if (webComponent.getText().isEmpty()) {
                    tfURL.setText(htmlContent);
                }
            }
            else if (webComponent.isEmbedded()) {
                rbEmbeddedHTML.setSelected(true);
                tfImageLink.setEnabled(false);
                if (webComponent.getText().isEmpty()) {
                    tfURL.setText(embeddedHtmlContent);
                }
            }
            else if (webComponent.isImage()) {
                rbImage.setSelected(true);
                tfImageLink.setEnabled(true);
                if (webComponent.getText().isEmpty()) {
                    tfURL.setText(imageContent);
                }
            }
            else {
                //default
                rbImage.setSelected(true);
                // When no content type flag is set, image is chosen and the field shows the image
                // sample even if the component has stored text.
                tfImageLink.setEnabled(true);
                tfURL.setText(imageContent);
            }

            // Every edit copies the whole field text into the component and fires a change. This
            // includes the setText calls made when switching type.
            tfURL.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    webComponent.setText(tfURL.getText());
                    model.fireChange();
                }
            });

            tfImageLink.setText(webComponent.getLink());
            tfImageLink.getDocument().addDocumentListener(new UIDocumentAdapter() {
                @Override
                protected void onChange(DocumentEvent e) {
                    webComponent.setLink(tfImageLink.getText());
                    model.fireChange();
                }
            });

            // Within the ButtonGroup, switching buttons deselects the old one before selecting the
            // new one, so the outgoing text is saved before the incoming text replaces it.
            // Example: with Image selected and the field holding a.png, choosing HTML stores a.png
            // in imageContent. It then puts htmlContent into the field, marks the component as web
            // and fires a change.
            ItemListener itemListener = new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getSource() == rbImage) {
                        // The image link is editable only while Image is selected.
                        tfImageLink.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
                    }
                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        if (e.getSource() == rbImage) {
                            //save image URL until selected again
                            imageContent = tfURL.getText();
                        }
                        else if (e.getSource() == rbHTML) {
                            //when HTML is deselected, keep the URL
                            htmlContent = tfURL.getText();
                        }
                        else {
                            //embedded html
                            embeddedHtmlContent = tfURL.getText();
                        }
                    }
                    else if (e.getSource() == rbImage) {
                        tfURL.setText(imageContent);
                        webComponent.setImage();
                        model.fireChange();
                    }
                    else if (e.getSource() == rbHTML) {
                        tfURL.setText(htmlContent);
                        webComponent.setWeb();
                        model.fireChange();
                    }
                    else {
                        tfURL.setText(embeddedHtmlContent);
                        webComponent.setEmbedded();
                        model.fireChange();
                    }
                }
            };

            rbImage.addItemListener(itemListener);
            rbHTML.addItemListener(itemListener);
            rbEmbeddedHTML.addItemListener(itemListener);
            // Edit controls follow the model's editable flag only at this point, after all values
            // are in place.
            setWebEnabled(model.isEditable());
            loaded = true;
        }
        catch (Exception ex) {
            // Any failure hides the panel: loaded is cleared and webComponent is set to null,
            // which also reverts the icon.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            loaded = false;
            webComponent = null;
        }
        setVisible(isLoaded());
    }

    private void setWebEnabled(boolean enabled) {
        tfURL.setEnabled(enabled);
        rbHTML.setEnabled(enabled);
        rbImage.setEnabled(enabled);
        rbEmbeddedHTML.setEnabled(enabled);
        // The image link field needs both edit permission and the Image type. The load button is
        // not touched here, so previews stay available on read-only models.
        tfImageLink.setEnabled(enabled && rbImage.isSelected());
    }

    private void loadContent() {
        // The preview is cleared first, so a failed load leaves an empty area instead of the
        // previous content.
        spContent.setViewportView(new JPanel());
        if (rbImage.isSelected()) {
            loadImage();
        } else if (rbHTML.isSelected()) {
            loadHTML();
        } else {
            // Embedded HTML is the fallback when neither Image nor linked HTML is selected.
            loadEmbeddedHTML();
        }
    }

    private void loadImage() {
        try {
            // ImageIO.read returns null when no installed reader recognizes the data, and the
            // preview then stays empty. Malformed URLs and read errors are logged as warnings.
            final BufferedImage img = ImageIO.read(new URL(tfURL.getText()));
            if (img != null) {
                spContent.setViewportView(new JPanel() {
                    @Override
                    protected void paintComponent(Graphics g) {
                        // Drawing on a copy of the graphics context, disposed afterwards, leaves
                        // the passed-in context's color unchanged.
                        Graphics2D g2 = (Graphics2D) g.create();
                        g2.setColor(Color.WHITE);
                        g2.fillRect(0, 0, getWidth(), getHeight());
                        // Centers the image. In a 400-pixel-wide panel a 100-pixel image starts at
                        // x = 150, while an image wider than the panel gets a negative offset and
                        // is cropped evenly on both sides.
                        int x = (getWidth() - img.getWidth()) / 2;
                        int y = (getHeight() - img.getHeight()) / 2;
                        g2.drawImage(img, x, y, null);
                        g2.dispose();
                    }
                });
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    private void loadHTML() {
        try {
            String href = tfURL.getText();
            if (href.indexOf("://") == -1) {
                //missing protocol
                href = "http://" + href;
            }
            // The JEditorPane loads and renders the page from the URL, and is made read-only so
            // the preview cannot be edited.
            JEditorPane editor = new JEditorPane(new URL(href));
            editor.setEditable(false);
            spContent.setViewportView(editor);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    private void loadEmbeddedHTML() {
        try {
            String content = tfURL.getText();
            // The field text itself is parsed and rendered as HTML markup rather than fetched from
            // a URL.
            JEditorPane editor = new JEditorPane("text/html", content);
            editor.setEditable(false);
            spContent.setViewportView(editor);
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        buttonGroup1 = new ButtonGroup();
        lblURL = new JLabel();
        tfURL = new UIBoundedTextField(1024);
        btnLoadContent = new JButton();
        lblContentType = new JLabel();
        rbImage = new JRadioButton();
        rbHTML = new JRadioButton();
        spContent = new JScrollPane();
        lblImageLink = new JLabel();
        tfImageLink = new JTextField();
        rbEmbeddedHTML = new JRadioButton();

        lblURL.setText("Content URL:");

        btnLoadContent.setText("Load content");
        btnLoadContent.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnLoadContentActionPerformed(evt);
            }
        });

        lblContentType.setText("Content type:");

        // The ButtonGroup keeps the three content types mutually exclusive. Image starts selected,
        // which matches the load fallback and the image link check in setWebEnabled.
        buttonGroup1.add(rbImage);
        rbImage.setSelected(true);
        rbImage.setText("Image");

        buttonGroup1.add(rbHTML);
        rbHTML.setText("HTML (link)");

        lblImageLink.setText("Image link:");

        buttonGroup1.add(rbEmbeddedHTML);
        rbEmbeddedHTML.setText("HTML (embedded)");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the two labels right-align in one column beside the stretching text
        // fields, while the preview scroll pane spans the full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addComponent(lblContentType)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbImage)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(rbHTML)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(rbEmbeddedHTML))
                            .addComponent(btnLoadContent, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(229, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(lblImageLink)
                            .addComponent(lblURL))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(tfImageLink, GroupLayout.DEFAULT_SIZE, 475, Short.MAX_VALUE)
                            .addComponent(tfURL)))
                    .addComponent(spContent)))
        );
        // Vertically, the rows stack as type selector, URL, image link and load button, and the
        // preview takes all remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblContentType)
                    .addComponent(rbImage)
                    .addComponent(rbHTML)
                    .addComponent(rbEmbeddedHTML))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblURL)
                    .addComponent(tfURL, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tfImageLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblImageLink))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(btnLoadContent)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spContent, GroupLayout.DEFAULT_SIZE, 248, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Previews are loaded only on this click, never automatically when the text or type changes.
     */
    private void btnLoadContentActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btnLoadContentActionPerformed
        loadContent();
    }//GEN-LAST:event_btnLoadContentActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    private JButton btnLoadContent;
    private JLabel lblContentType;
    private JLabel lblImageLink;
    private JLabel lblURL;
    private JRadioButton rbEmbeddedHTML;
    private JRadioButton rbHTML;
    private JRadioButton rbImage;
    private JScrollPane spContent;
    private JTextField tfImageLink;
    private JTextField tfURL;
    // End of variables declaration//GEN-END:variables
}
