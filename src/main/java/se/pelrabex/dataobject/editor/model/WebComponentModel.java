/*
 * Holds the display settings of a web component or indicator symbol: a content mode, a URL text
 * and an on-click link. The constructor only records the symbol's kind from its type ID, and
 * loadComplete then reads the content type, URL, link and edit flag from the full symbol. The web,
 * embedded and image modes are kept mutually exclusive, with each setter clearing the other two.
 * Every setter that actually changes something marks the model changed and fires a JGoodies
 * property change.
 */
package se.pelrabex.dataobject.editor.model;

import com.jgoodies.binding.beans.Model;

import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;

public class WebComponentModel extends Model{

    private boolean web = false;
    private boolean embedded = false;
    /**
     * Image is on by default, so a model that has not been loaded reports image mode.
     */
    private boolean image = true;
    private boolean webComponent = false;
    private boolean indicator = false;
    private boolean isEditable = false;

    private String text;

    //on click link
    private String link;

    //nothing has changed yet
    private boolean changed = false;
    
    public WebComponentModel(MTSymbolHeader symbol) {
        this.webComponent = symbol.getType().getID().equals("WEB_COMPONENT");
        this.indicator = symbol.getType().getID().equals("INDICATOR");
    }
    
    public void loadComplete(MTSymbol symbol, boolean isEditable) {
        this.isEditable = isEditable;

        // All three modes are cleared first so that exactly one ends up true. For example, a
        // content type of "html" selects web, "html-embedded" selects embedded, and any other or
        // missing value falls through to image.
        image = false;
        embedded = false;
        web = false;
        if ("html".equals(symbol.getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.contentType"))) {
            web = true;
        } else if ("html-embedded".equals(symbol.getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.contentType"))) {
            embedded = true;
        } else {
            image = true;
        }

        text = symbol.getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.url");
        link = symbol.getProperty("3e47e390-7b90-11df-8c4a-0800200c9a66", "WebComponent.onClickUrl");
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded() {
        // Choosing the mode that is already active does nothing. Otherwise only the newly active
        // mode fires a false-to-true event, and the modes switched off fire none.
        if(!embedded) {
            embedded = true;
            image = false;
            web = false;
            changed();
            firePropertyChange("embedded", false, true);
        }
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        // Events fire only when the value differs. The argument must not be null, because equals
        // is called on it.
        if(!link.equals(this.link)) {
            String old = this.link;
            this.link = link;
            changed();
            firePropertyChange("link", old, link);
        }
    }

    public String getText() {
        // A missing URL is shown as an empty string, although the field itself stays null until
        // setText is called.
        return text == null ? "" : text;
    }

    public void setText(String text) {
        if(!text.equals(this.text)) {
            String old = this.text;
            this.text = text;
            changed();
            firePropertyChange("text", old, text);
        }
    }

    public boolean isImage() {
        return image;
    }

    public void setImage() {
        if(!image) {
            image = true;
            web = false;
            embedded = false;
            changed();
            firePropertyChange("image", false, true);
        }
    }

    public boolean isWeb() {
        return web;
    }

    public void setWeb() {
        if(!web) {
            web = true;
            image = false;
            embedded = false;
            changed();
            firePropertyChange("web", false, true);
        }
    }

    public boolean isIndicator() {
        return indicator;
    }
    
    public boolean isWebComponent() {
        return webComponent;
    }

    public boolean isChanged() {
        return changed;
    }

    private void changed() {
        changed = true;
    }
}
