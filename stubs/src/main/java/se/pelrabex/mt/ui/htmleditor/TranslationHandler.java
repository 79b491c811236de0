// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.ui.htmleditor;

/**
 * Lets an HTML editor read a text and keep its translation state, overall and per language.
 */
public interface TranslationHandler {

    String getText();

    boolean isTranslated();

    void setTranslated(boolean translated);

    void setTranslated(String language, boolean translated);

    void masterLanguageChanged();
}
