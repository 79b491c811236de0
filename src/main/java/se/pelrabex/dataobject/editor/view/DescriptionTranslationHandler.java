/*
 * Adapts an AttributeModel to the TranslationHandler interface by forwarding translation flags and
 * text reads to the wrapped model.
 */
package se.pelrabex.dataobject.editor.view;

import se.pelrabex.dataobject.editor.model.AttributeModel;
import se.pelrabex.mt.ui.htmleditor.TranslationHandler;

/**
 * {@link TranslationHandler} implementation that delegates to an
 * {@link AttributeModel}.
 */
public class DescriptionTranslationHandler implements TranslationHandler{
	/**
	 * The wrapped model; every method except masterLanguageChanged calls it, so a null model fails
	 * on first use.
	 */
	private AttributeModel	descriptionModel;
	
	/**
	 * {@link AttributeModel} constructor
	 * @param descriptionModel the model to translate
	 */
	public DescriptionTranslationHandler(AttributeModel descriptionModel)
	{
		this.descriptionModel = descriptionModel;
	}
	
	@Override
	public boolean isTranslated() {
		return descriptionModel.isTranslated();
	}

	@Override
	public void setTranslated(boolean translated) {
		descriptionModel.setTranslated(translated);
	}

	/**
	 * Left empty, so a master-language change never reaches the model.
	 */
	@Override
	public void masterLanguageChanged() {
	}

	@Override
	public String getText() {
		return descriptionModel.getText();
	}

	/**
	 * The language code is passed through unchanged.
	 */
	@Override
	public void setTranslated(String lang, boolean translated) {
		descriptionModel.setTranslated(lang, translated);
	}

}
