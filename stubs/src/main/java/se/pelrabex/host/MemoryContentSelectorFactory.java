// Stand-in for the host program: its content selectors, of which the plug-in reaches only the document selector (the real host can't be had).
package se.pelrabex.host;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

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

/** Offers a selector over the repository's documents; the other selectors are not kept by this stand-in. */
public class MemoryContentSelectorFactory implements ContentSelectorFactory {

    private final MemoryStore store;

    public MemoryContentSelectorFactory(MemoryStore store) {
        this.store = store;
    }

    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection) {
        return new DocumentSelector(store.getCurrentRepository(), allowMultiSelection);
    }

    @Override
    public SingleSelector<Document> createSingleDocumentSourceSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        return new DocumentSelector(store.getCurrentRepository(), allowMultiSelection);
    }

    /** No content filters exist. */
    @Override
    public boolean isContentFilterAvailable(Class<?> contentType) {
        return false;
    }

    @Override
    public ContentFilter createContentFilter(Class<?> contentType) {
        throw new IllegalArgumentException("No content filter for " + contentType);
    }

    /**
     * Lists the repository's documents, read when the UI is asked for. Choosing (double click or the
     * Choose button) makes the content chosen and tells the change listeners; so does every change
     * of selection, with the content not chosen.
     */
    public static class DocumentSelector implements SingleSelector<Document> {
        private final MemoryRepository repository;
        private final JList<Document> list = new JList<>();
        private JPanel ui;
        private boolean chosen;
        private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();
        private final List<Consumer<LoadState>> loadListeners = new CopyOnWriteArrayList<>();

        DocumentSelector(MemoryRepository repository, boolean allowMultiSelection) {
            this.repository = repository;
            list.setSelectionMode(allowMultiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    chosen = false;
                    fireChange();
                }
            });
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2 && !list.isSelectionEmpty()) {
                        choose();
                    }
                }
            });
        }

        @Override
        public JComponent getSelectorUI() {
            if (ui == null) {
                ui = new JPanel(new BorderLayout());
                ui.add(new JScrollPane(list), BorderLayout.CENTER);
                JButton choose = new JButton("Choose");
                choose.addActionListener(e -> choose());
                ui.add(choose, BorderLayout.SOUTH);
            }
            loadListeners.forEach(l -> l.accept(LoadState.LOADING));
            list.setListData(repository.getDocuments().toArray(new Document[0]));
            loadListeners.forEach(l -> l.accept(LoadState.LOADED));
            return ui;
        }

        /** Chooses the selected documents, if any. */
        public void choose() {
            if (!list.isSelectionEmpty()) {
                chosen = true;
                fireChange();
            }
        }

        @Override
        public Collection<Document> getSelectedContent() {
            return new ArrayList<>(list.getSelectedValuesList());
        }

        @Override
        public boolean isContentChosen() {
            return chosen;
        }

        @Override
        public void clearSelection() {
            list.clearSelection();
            chosen = false;
        }

        @Override
        public void addChangeListener(ChangeListener listener) {
            changeListeners.add(listener);
        }

        @Override
        public void removeChangeListener(ChangeListener listener) {
            changeListeners.remove(listener);
        }

        @Override
        public void addLoadListener(Consumer<LoadState> listener) {
            loadListeners.add(listener);
        }

        @Override
        public void removeLoadListener(Consumer<LoadState> listener) {
            loadListeners.remove(listener);
        }

        private void fireChange() {
            changeListeners.forEach(l -> l.stateChanged(new ChangeEvent(this)));
        }
    }

    private static UnsupportedOperationException notKept() {
        return new UnsupportedOperationException("Not kept by the in-memory host: the plug-in only selects documents");
    }

    @Override
    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<List<MTLanguage>> createLanguageSelector(boolean selectionMandatory, List<MTLanguage> selectedLanguages) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDescriptionTypeSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentSourceSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createDocumentTypeSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createLayerTypeSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createListSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enabledLockedRevisions) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createModelSelector(boolean selectionMandatory, boolean enableLockedRevisions, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createSymbolSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createColorSchemeSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createPublishProfileSelector(boolean selectionMandatory, MTQuery query) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content) {
        throw notKept();
    }

    @Override
    public ContentSelector<MTQuery> createPluginDataSelector(boolean selectionMandatory, PluginContent content, MTQuery query) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTSymbolHeader> createSingleSymbolSelector(SymbolType type, boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTModelHeader> createSingleModelSelector(ModelType type, boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTDocumentHeader> createSingleDocumentSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectDescriptionSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleModelFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTAttributeType> createSingleObjectFieldSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForModelsSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection) {
        throw notKept();
    }

    @Override
    public SingleSelector<MTList> createSingleCustomRelationForObjectSelector(boolean allowMultiSelection, MTLanguage selectedLanguage) {
        throw notKept();
    }
}
