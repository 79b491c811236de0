/*
 * Shows one rich-text WebEditor tab for each model attribute whose input type is
 * "rich-text-editor", and writes edits back to those attributes. Tabs appear only after setModel,
 * whose "loaded" listener triggers load. load rebuilds the tabbed pane, reads the texts on a
 * SwingWorker background thread and creates the editors in done on the event thread. Each editor's
 * change listener stores the text in its AttributeModel; dispose runs the chained disposer to
 * detach those listeners, and flush waits on every editor's pending changes. Stored HTML passes
 * through reformatStyles, which turns pt font sizes into px, before it reaches an editor.
 */
package se.pelrabex.dataobject.editor.view;

import java.awt.Window;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import se.pelrabex.dataobject.editor.model.AttributeModel;
import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.extensions.publish.CSSStyleSheets;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.jseditor.WebEditor;
import se.pelrabex.mt.tools.text.StringUtil;

/**
 * Aggregate all descriptions in one tabbed pane.
 * 
 * This tabbed pane will contains one WebEditor per attribute which is a rich text editor.
 *
 */
public class DescriptionPanel extends PropertyPanel<GeneralPropertyModel> {

    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private GeneralPropertyModel model;
    private final MTStore store;
    private final Shell shell;
    /**
     * Holds the constructor's copy of the caller's style sheets, so later changes to the caller's
     * set do not reach the editors.
     */
    private final Set<CSSStyleSheets> styles;
    private final ContentSelectorFactory selectors;
    /**
     * Chain of listener removals built up in load; it stays null until the first editor is
     * created.
     */
    private Runnable disposer;
    private Window parent;
    
    private JTabbedPane jTabbedPane1;
    private JLabel jLabel1;
    
    public DescriptionPanel(Window parent, MTStore store, ContentSelectorFactory selectors, Set<CSSStyleSheets> styles, Shell shell) {
        super("description");
        this.styles = new HashSet<>();
        this.store = store;
        this.selectors = selectors;
        this.styles.addAll(styles);
        this.shell = shell;
        this.parent = parent;
    }

    /**
     * Replaces the layout with a fresh tabbed pane that fills the panel, preferring 656 by 332 and
     * growing without limit; load calls it after removeAll so old tabs are dropped.
     */
    private void initComponents() {

        jTabbedPane1 = new JTabbedPane();

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 656, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
        );
    }

    @Override
    public boolean hasOwnLeftBorder() {
        return true;
    }

    @Override
    public void setModel(GeneralPropertyModel model) {
        this.model = model;
        // A "loaded" value of true enables the panel and rebuilds the tabs, and false disables it.
        this.model.addPropertyChangeListener("loaded", evt -> {
            if ((boolean) evt.getNewValue()) {
                setEnabled(true);
                load();
            } else {
                setEnabled(false);
            }
        });
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public String getTitle() {
        return langBundle.getString("description.panel.title");
    }

    @Override
    public String getIconName() {
        return "text.png";
    }

    @Override
    public void dispose() {
        // Null when no editor has been created, so there is nothing to detach.
        if (disposer != null) {
            disposer.run();
        }
    }

    @Override
    public CompletableFuture<Void> flush() {
        // Null until load has run with at least one attribute, so no editor can hold unsaved
        // changes.
        if (jTabbedPane1 == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Folds each editor's flushChanges future into allOf pairwise, starting from a completed
        // future; the result completes once every editor has flushed and completes exceptionally
        // if any flush fails. With no editors it is already complete. Tab contents are child
        // components of the pane, so filtering getComponents finds the editors.
        return Stream.of(jTabbedPane1.getComponents())
                .filter(comp -> comp instanceof WebEditor)
                .map(WebEditor.class::cast)
                .map(WebEditor::flushChanges)
                .reduce(CompletableFuture.completedFuture(null), (first, second) -> CompletableFuture.allOf(first, second));
    }

    private void load() {
        // A supplier, so each editor checks the store's current language when it asks, not once at
        // load time; translation is on for any language other than the default.
        Supplier<Boolean> translationEnabled = () -> !store.getCurrentLanguage().isDefaultLanguage();
        // With no attributes the empty-description label is shown instead; with attributes but
        // none of type rich-text-editor, the tabbed pane stays empty.
        if (model.getAttributes().size() > 0) {
            removeAll();
            initComponents();
            List<AttributeModel> richTexts = model.getAttributes().stream().
                    filter(attrModel -> attrModel.getInputType().equals("rich-text-editor")).
                    collect(Collectors.toList());
            SwingWorker<List<String>, Void> worker = new SwingWorker<>() {

                @Override
                protected List<String> doInBackground() throws Exception {
                    // Reads every attribute's text off the event thread; done then builds the
                    // Swing components back on the event thread.
                    return richTexts.stream().map(AttributeModel::getText).collect(Collectors.toList());
                }

                @Override
                protected void done() {
                    try {
                        List<String> texts = get();
                        // Both the background read and this loop index the same richTexts list, so
                        // texts.get(pos) always belongs to richTexts.get(pos).
                        for (int pos = 0; pos < richTexts.size(); pos++) {
                            // The default description of a symbol whose type ID is "TEXT" gets an
                            // empty style sheet set; every other editor shares the panel's styles.
                            Set<CSSStyleSheets> styleSheets = styles;
                            AttributeModel attributeModel = richTexts.get(pos);
                            if (model.getDataObject() instanceof MTSymbolHeader
                                    && ((MTSymbolHeader) model.getDataObject()).getTypeID().equals("TEXT")
                                    && attributeModel.isDefaultDescriptionType()) {
                                styleSheets = new HashSet<>();
                            }
                            WebEditor webEditor = new WebEditor(parent, store, selectors, reformatStyles(texts.get(pos)), attributeModel.isEditable(),
                                    styleSheets, translationEnabled, attributeModel::setTranslated, attributeModel::isTranslated,
                                    model.isDescriptionFontsEditable());
                            // The text is stored on every change, but fireChange runs only when it
                            // differs from the original, so an unchanged text does not flag the
                            // model.
                            WebEditor.ContentChangeListener listener = (original, text) -> {
                                attributeModel.setText(text);
                                if (!original.equals(text)) {
                                    model.fireChange();
                                }
                            };
                            // Chained onto the earlier editors' removals, so dispose detaches
                            // every editor's listener.
                            Runnable previous = disposer;
                            disposer = () -> {
                                if (previous != null) {
                                    previous.run();
                                }
                                webEditor.removeContentChangeListener(listener);
                            };
                            webEditor.addContentChangeListener(listener);
                            // Inserting at pos keeps the tabs in the attributes' order.
                            jTabbedPane1.insertTab(attributeModel.getTitle(), attributeModel.getIcon(), webEditor, null, pos);
                            jTabbedPane1.setToolTipTextAt(pos, attributeModel.getTitle());
                        }
                    } catch (InterruptedException | ExecutionException ex) {
                        // If reading the texts fails, get throws before the loop, so no tab is
                        // built and the error is only logged.
                        Logger.getLogger(DescriptionPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            };
            worker.execute();
        } else {
            initEmptyDescription();
        }
    }

    /**
     * Expects non-null HTML. Content that already carries data-editor-version is returned
     * unchanged. Otherwise, empty paragraphs and headings get " &nbsp; " so they keep their
     * height. For example, "<p>  </p>" becomes "<p> &nbsp; </p>".
     */
    public static String getFixedContent(String html) {
        if (html.contains("data-editor-version")) {
            //No fix needed
            return html;
        }
        // Normalises &#160; to &nbsp;, then pads paragraphs and headings whose body is only
        // whitespace, for example "<h1>\n</h1>" becomes "<h1> &nbsp; </h1>".
        String text = html
                .replaceAll("&#160;", "&nbsp;")
                .replaceAll("(<p.*?>)[ \\t\\r\\n\\v\\f]*(</p>)", "$1 &nbsp; $2")
                .replaceAll("(<h\\d.*?>)[ \\t\\r\\n\\v\\f]*(</h\\d>)", "$1 &nbsp; $2");
        // DOTALL lets a body span lines; the loop walks the text as it stood before its own
        // replacements, because the matcher keeps the string it was created on.
        Pattern p = Pattern.compile("<\\s*p[^>]*>(.*?)<\\s*/\\s*p>", Pattern.DOTALL);
        Matcher matcher = p.matcher(text);
        // Paragraphs whose content is only tags also count as empty, so "<p><br></p>" becomes "<p>
        // &nbsp; </p>". Paragraphs starting with an image are kept. Bodies already filled above
        // reduce to "&nbsp;" and are skipped.
        while (matcher.find()) {
            String group = matcher.group(1);
            if (group.trim().startsWith("<img")) {
                continue;
            }
            // Tags are stripped and the rest trimmed; only a body with no text left outside tags
            // is padded.
            if (!group.replaceAll("<(.|\\n)*?>", "").trim().isEmpty()) {
                continue;
            }
            text = text.replaceFirst(String.format("(<p.*?>)%s(</p>)", Pattern.quote(group)), "$1 &nbsp; $2");
        }

        // Headings follow the same rules, matched as "h" followed by any single digit.
        p = Pattern.compile("<\\s*h\\d[^>]*>(.*?)<\\s*/\\s*h\\d>", Pattern.DOTALL);
        matcher = p.matcher(text);
        while (matcher.find()) {
            String group = matcher.group(1);
            if (group.trim().startsWith("<img")) {
                continue;
            }
            if (!group.replaceAll("<(.|\\n)*?>", "").trim().isEmpty()) {
                continue;
            }
            text = text.replaceFirst(String.format("(<h\\d.*?>)%s(</h\\d>)", Pattern.quote(group)), "$1 &nbsp; $2");
        }

        return StringUtil.stripInvalidXMLCharacters(text);
    }

    /**
     * Rewrites pt to px inside font-size declarations of inline style attributes, and returns null
     * or blank input as is. Example: style "color:red;font-size:12pt;" becomes
     * "color:red;font-size:12px", since split drops the trailing empty part. Jsoup.parse wraps the
     * fragment in html, head and body, and toString returns that whole document.
     */
    private String reformatStyles(String html) {
        if (html == null || html.isEmpty() || html.trim().isEmpty()) {
            return html;
        }
        Document doc = Jsoup.parse(html, "");
        doc.select("[style*=font-size]").forEach(elem -> {
            String style = elem.attr("style");
            String newStyle = Stream.of(style.split(";")).
                    map(stylePart -> {
                        if (stylePart.toLowerCase().trim().startsWith("font-size")) {
                            if (stylePart.toLowerCase().contains("pt")) {
                                return stylePart.replace("pt", "px");
                            }
                        }
                        return stylePart;
                    }).
                    collect(Collectors.joining(";"));
            elem.attr("style", newStyle);
        });
        return doc.toString();
    }

    /**
     * Removes the tabbed pane and shows only the description.panel.empty label, inset by container
     * gaps and followed by space that can grow.
     */
    private void initEmptyDescription() {
        removeAll();
        jLabel1 = new JLabel();

        jLabel1.setText(langBundle.getString("description.panel.empty"));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addContainerGap(200, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addContainerGap(200, Short.MAX_VALUE))
        );
    }

}
