/*
 * Wraps another selector factory and forwards every request to it unchanged, except for the
 * document-source single selector. That selector is built by the wrapped factory on the first
 * request through either createSingleDocumentSourceSelector overload, kept in one field, and
 * returned on every later request instead of a new one. Because of that, only the arguments of the
 * very first such call shape the instance, and later arguments have no effect. The one-argument
 * overload clears the shared selector's selection before returning it, while the overload taking a
 * language returns it as it stands.
 */
package se.pelrabex.dataobject.editor;

import java.util.List;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.selectors.ContentFilter;
import se.pelrabex.extensions.ui.selectors.ContentSelector;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.extensions.xml.PluginContent;

public class WrappedCachingSelectorFactory
    implements ContentSelectorFactory {

  /**
   * Null until the first createSingleDocumentSourceSelector call of either overload. After that it
   * holds the one instance that both overloads return for the rest of this factory's life. Nothing
   * in this class resets it.
   */
  private SingleSelector<Document> cachedDocumentSelector;

  /**
   * The factory that every other call is forwarded to. It also builds the instance cached in
   * cachedDocumentSelector.
   */
  private final ContentSelectorFactory selector;

  /**
   * The wrapped factory is stored without a check. If it is null, the first forwarded call throws
   * NullPointerException.
   */
  public WrappedCachingSelectorFactory(final ContentSelectorFactory toWrap) {
    this.selector = toWrap;
  }

  /**
   * Language selectors come straight from the wrapped factory on each call, and this class adds
   * nothing to them.
   */
  @Override
  public ContentSelector<List<MTLanguage>> createLanguageSelector(final boolean selectionMandatory) {
    return selector.createLanguageSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<List<MTLanguage>> createLanguageSelector(final boolean selectionMandatory,
      final List<MTLanguage> selectedLanguages) {
    return selector.createLanguageSelector(selectionMandatory, selectedLanguages);
  }

  @Override
  public ContentSelector<MTQuery> createDescriptionTypeSelector(final boolean selectionMandatory) {
    return selector.createDescriptionTypeSelector(selectionMandatory);
  }

  /**
   * Each query overload passes its query through untouched. The one-flag overloads leave the
   * starting query to the wrapped factory.
   */
  @Override
  public ContentSelector<MTQuery> createDescriptionTypeSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createDescriptionTypeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentSelector(final boolean selectionMandatory) {
    return selector.createDocumentSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createDocumentSelector(selectionMandatory, query);
  }

  /**
   * Unlike createSingleDocumentSourceSelector, this query-based document-source selector is not
   * cached. Each call returns whatever the wrapped factory produces for that call.
   */
  @Override
  public ContentSelector<MTQuery> createDocumentSourceSelector(final boolean selectionMandatory) {
    return selector.createDocumentSourceSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentSourceSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createDocumentSourceSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentTypeSelector(final boolean selectionMandatory) {
    return selector.createDocumentTypeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createDocumentTypeSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createDocumentTypeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createLayerTypeSelector(final boolean selectionMandatory) {
    return selector.createLayerTypeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createLayerTypeSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createLayerTypeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createListSelector(final boolean selectionMandatory) {
    return selector.createListSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createListSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createListSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(final boolean selectionMandatory) {
    return selector.createModelSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createModelSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createSymbolSelector(final boolean selectionMandatory) {
    return selector.createSymbolSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createSymbolSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createSymbolSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createColorSchemeSelector(final boolean selectionMandatory) {
    return selector.createColorSchemeSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createColorSchemeSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createColorSchemeSelector(selectionMandatory, query);
  }

  @Override
  public ContentSelector<MTQuery> createPublishProfileSelector(final boolean selectionMandatory) {
    return selector.createPublishProfileSelector(selectionMandatory);
  }

  @Override
  public ContentSelector<MTQuery> createPublishProfileSelector(final boolean selectionMandatory,
      final MTQuery query) {
    return selector.createPublishProfileSelector(selectionMandatory,
        query);
  }

  /**
   * Plugin data selectors forward the plugin content and, in the second overload, the query as
   * well.
   */
  @Override
  public ContentSelector<MTQuery> createPluginDataSelector(final boolean selectionMandatory,
      final PluginContent content) {
    return selector.createPluginDataSelector(selectionMandatory,
        content);
  }

  @Override
  public ContentSelector<MTQuery> createPluginDataSelector(final boolean selectionMandatory,
      final PluginContent content, final MTQuery query) {
    return selector.createPluginDataSelector(selectionMandatory,
        content, query);
  }

  /**
   * The single symbol and model selectors forward the type, the multi-selection flag and, where
   * one is given, the language, with no caching.
   */
  @Override
  public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(final SymbolType type,
      final boolean allowMultiSelection) {
    return selector.createSingleSymbolSelector(type, allowMultiSelection);
  }

  @Override
  public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(final SymbolType type,
      final boolean allowMultiSelection, final MTLanguage selectedLanguage) {
    return selector.createSingleSymbolSelector(type, allowMultiSelection,
        selectedLanguage);
  }

  @Override
  public SingleSelector<MTModelHeader> createSingleModelSelector(final ModelType type,
      final boolean allowMultiSelection) {
    return selector.createSingleModelSelector(type, allowMultiSelection);
  }

  @Override
  public SingleSelector<MTModelHeader> createSingleModelSelector(final ModelType type,
      final boolean allowMultiSelection, final MTLanguage selectedLanguage) {
    return selector.createSingleModelSelector(type, allowMultiSelection,
        selectedLanguage);
  }

  /**
   * Only the Document-typed source selector is cached. This header selector goes to the wrapped
   * factory on every call.
   */
  @Override
  public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(final boolean allowMultiSelection) {
    return selector.createSingleDocumentSelector(allowMultiSelection);
  }

  /**
   * Returns the cached document-source selector, and asks the wrapped factory to create it only
   * when none exists yet. Example: a first call with true creates the selector with
   * allowMultiSelection true. A later call with false still gets that same instance, because the
   * flag is read only on creation.
   */
  @Override
  public SingleSelector<Document> createSingleDocumentSourceSelector(final boolean allowMultiSelection) {
    if (cachedDocumentSelector == null) {
      cachedDocumentSelector = selector.createSingleDocumentSourceSelector(
          allowMultiSelection);
    }

    // Clearing here means every caller of this overload starts from an empty selection, even
    // though the instance itself is shared with earlier callers.
    cachedDocumentSelector.clearSelection();
    return cachedDocumentSelector;
  }

  /**
   * Shares the same cached instance as the one-argument overload. selectedLanguage, like
   * allowMultiSelection, takes effect only if this call is the one that creates the selector.
   */
  @Override
  public SingleSelector<Document> createSingleDocumentSourceSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    if (cachedDocumentSelector == null) {
      cachedDocumentSelector = selector.createSingleDocumentSourceSelector(
          allowMultiSelection, selectedLanguage);
    }

    // There is no clearSelection here, so a selection made through an earlier caller is still
    // present in what this returns.
    return cachedDocumentSelector;
  }

  /**
   * The description, field and custom-relation selectors from here on are forwarded on every call,
   * without caching.
   */
  @Override
  public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(final boolean allowMultiSelection) {
    return selector.createSingleModelDescriptionSelector(allowMultiSelection);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleModelDescriptionSelector(allowMultiSelection,
        selectedLanguage);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(final boolean allowMultiSelection) {
    return selector.createSingleObjectDescriptionSelector(allowMultiSelection);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleObjectDescriptionSelector(allowMultiSelection,
        selectedLanguage);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleModelFieldSelector(final boolean allowMultiSelection) {
    return selector.createSingleModelFieldSelector(allowMultiSelection);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleModelFieldSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleModelFieldSelector(allowMultiSelection,
        selectedLanguage);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(final boolean allowMultiSelection) {
    return selector.createSingleObjectFieldSelector(allowMultiSelection);
  }

  @Override
  public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleObjectFieldSelector(allowMultiSelection,
        selectedLanguage);

  }

  @Override
  public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(final boolean allowMultiSelection) {
    return selector.createSingleCustomRelationForModelsSelector(allowMultiSelection);

  }

  @Override
  public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleCustomRelationForModelsSelector(allowMultiSelection,
        selectedLanguage);
  }

  @Override
  public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(final boolean allowMultiSelection) {
    return selector.createSingleCustomRelationForObjectSelector(allowMultiSelection);
  }

  @Override
  public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(final boolean allowMultiSelection,
      final MTLanguage selectedLanguage) {
    return selector.createSingleCustomRelationForObjectSelector(allowMultiSelection,
        selectedLanguage);
  }

  /**
   * Whether a content filter exists for a class, and the filter itself, are both decided by the
   * wrapped factory.
   */
  @Override
  public boolean isContentFilterAvailable(final Class contentType) {
    return selector.isContentFilterAvailable(contentType);
  }

  @Override
  public ContentFilter createContentFilter(final Class contentType) {
    return selector.createContentFilter(contentType);
  }

  /**
   * The locked-revisions overloads of createModelSelector forward the extra flag unchanged.
   */
  @Override
  public ContentSelector<MTQuery> createModelSelector(final boolean selectionMandatory,
      final boolean enabledLockedRevisions) {
    return selector.createModelSelector(selectionMandatory, enabledLockedRevisions);
  }

  @Override
  public ContentSelector<MTQuery> createModelSelector(final boolean selectionMandatory,
      final boolean enableLockedRevisions, final MTQuery query) {
    return selector.createModelSelector(selectionMandatory, enableLockedRevisions,
        query);
  }
}
