/*
 * Holds the editable state of one attribute value: its text, a translated flag for the current
 * language, and a map of translated flags keyed by language UUID, alongside fixed display data
 * taken from the attribute type. A baseline of text and translation state is taken at
 * construction, or on the first non-null setText when no original text was given, and isChanged
 * compares the current state against it. Only text changes fire a "content" event; the translation
 * setters and setValidation fire none. Equality and hash code depend on the attribute UUID alone.
 */
package se.pelrabex.dataobject.editor.model;

import com.jgoodies.binding.beans.Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AttributeModel extends Model {

    private final String uuid;
    private final String title;
    /**
     * Keyed by language UUID and built only from the given languages; each listed language needs
     * an entry in the incoming map, since Collectors.toMap rejects null values.
     */
    private final Map<String, Boolean> translationMap;
    private final boolean editable;
    private final MTLanguage currentLanguage;
    private final AttributeDataType dataType;
    private final int position;
    private final Icon icon;
    private final MTAttributeType type;

    private boolean translated;
    private String text;
    private String validationCause;

    private final boolean unalteredTranslated;
    private final Map<String, Boolean> unalteredTranslationMap;
    /**
     * A null reference means no original text is known yet; setText fills it with the first
     * non-null text it receives.
     */
    private final AtomicReference<String> unalteredText;

    /**
     * @param useDataAsOriginal true if comparisons to data should register change, false if text is the original value.
     */
    public AttributeModel(
        MTAttributeType type,
        String data,
        boolean useDataAsOriginal,
        String attrUUID,
        Map<MTLanguage, Boolean> translationMap,
        int position,
        List<MTLanguage> languages,
        boolean isEditable,
        MTLanguage currentLanguage,
        AttributeDataType dataType) {

        this.type = type;
        this.uuid = attrUUID;
        this.text = data;
        this.title = type.getTitle();
        // Unboxed from the map, so the current language must have an entry there.
        this.translated = translationMap.get(currentLanguage);
        this.currentLanguage = currentLanguage;
        this.translationMap = languages.stream()
            .collect(Collectors.toMap(MTLanguageHeader::getUUID, translationMap::get));
        this.editable = isEditable;
        this.dataType = dataType;
        this.position = position;
        this.icon = new HiDpiIcon(type.getIconURL());
        if (useDataAsOriginal) {
            this.unalteredText = new AtomicReference<>(data);
        } else {
            this.unalteredText = new AtomicReference<>(null);
        }
        this.unalteredTranslated = this.translated;
        // Copied so that later setTranslated(lang, ...) calls change only the live map and leave
        // the baseline intact.
        this.unalteredTranslationMap = new HashMap<>(this.translationMap);
    }

    public int getTypePosition() {
        return position;
    }

    public long getTypeID() {
        return type.getID();
    }

    public synchronized Optional<String> getValidation() {
        return Optional.ofNullable(validationCause);
    }

    public synchronized void setValidation(String validation) {
        this.validationCause = validation;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getInputType() {
        return type.getInputType();
    }

    public AttributeDataType getDataType() {
        return dataType;
    }

    public boolean isDefaultDescriptionType() {
        // Compares the type's UUID, ignoring case, with one fixed UUID.
        return type.getUUID().equalsIgnoreCase("f21aef69-9772-49bd-b6c1-4f3e55fc3887");
    }

    public String getRefinement() {
        return type.getRefinement(currentLanguage);
    }

    public boolean isTranslated() {
        return translated;
    }

    public void setTranslated(boolean translated) {
        this.translated = translated;
    }

    public void setTranslated(String lang, boolean translated) {
        translationMap.put(lang, translated);
    }

    public Map<String, Boolean> getTranslationMap() {
        return translationMap;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setText(String newText) {
        if (newText != null) {
            // Sets the original only while it is still null and returns it, so with no original
            // given the first text passed in becomes the baseline.
            String originalText = unalteredText.updateAndGet(c -> {
                return Objects.requireNonNullElse(c, newText);
            });
            // Reverting to the original sets text directly and fires "content". The following
            // check then sees no difference, so that revert fires no second event.
            if (originalText.equals(newText) && !newText.equals(this.text)) {
                String old = this.text;
                text = originalText;
                firePropertyChange("content", old, text);
            }
            // An empty string and an empty HTML body count as the same text: going from "" to
            // "<html><body></body></html>", or the other way, keeps the current text and fires
            // nothing.
            if (!newText.equals(this.text) &&
                !(this.text.isEmpty() && newText.equals("<html><body></body></html>")) &&
                ! (this.text.equals("<html><body></body></html>") && newText.isEmpty())) {
                String old = this.text;
                this.text = newText;
                firePropertyChange("content", old, this.text);
            }
        }
    }

    public boolean isChanged() {
        String originalText = unalteredText.get();
        // With no original recorded, the text is compared with itself, so only translation changes
        // can report a change.
        originalText = originalText == null ? this.text : originalText;
        return (unalteredTranslated != this.translated ||
            (!unalteredTranslationMap.equals(this.translationMap)) ||
            !originalText.equals(this.text));
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Two models for the same attribute UUID are equal even when their texts differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AttributeModel) {
            return this.uuid.equals(((AttributeModel) obj).uuid);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.uuid.hashCode();
    }

}
