/*
 * Tests how DataObjectEditorFactory behaves when driven through a TestHost: its identity, the
 * flags activation puts in the editor's use map, the configuration written back on deactivate, the
 * saving and closing of open dialogs and pages, the spread of document services, the routing of
 * requests to edit supports and editors, and the caching selector wrapper. Each test builds its
 * host inside try-with-resources, sometimes with a callback that adjusts the host's settings
 * first. The helpers read and write the configuration stored under PID, so the tests can see what
 * deactivate wrote.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JLabel;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.model.GeneralPropertyModel;
import se.pelrabex.dataobject.editor.revisions.RevisionsEditor;
import se.pelrabex.dataobject.editor.revisions.RevisionsModel;
import se.pelrabex.dataobject.editor.revisions.RevisionsSupport;
import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersEditor;
import se.pelrabex.dataobject.editor.revisions.notifications.SubscribersSupport;
import se.pelrabex.dataobject.editor.view.PropertiesDialog;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.selectors.SingleSelector;
import se.pelrabex.host.HostTypes;
import se.pelrabex.host.MemoryDocumentService;
import se.pelrabex.host.MemoryModel;
import se.pelrabex.host.MemorySymbol;

/** The factory as the host calls it. */
class DataObjectEditorFactoryTest {

    /**
     * The configuration key shared by config and storeConfig; both helpers address the same stored
     * configuration through it.
     */
    private static final String PID = "se.pelrabex.dataobject.editor";

    /**
     * Reads the stored properties directly, so it still works after the TestHost is closed; the
     * tests use it to check what deactivate wrote back.
     */
    private static Dictionary<String, Object> config(HostExample host) throws Exception {
        return host.configAdmin.getConfiguration(PID).getProperties();
    }

    /**
     * The arguments alternate key and value, so ("other", 7) stores one entry other=7; an odd
     * count fails with an index error at i + 1, and a null key or value is rejected by Hashtable.
     */
    private static void storeConfig(HostExample host, Object... keyValues) {
        Hashtable<String, Object> values = new Hashtable<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Checked configuration exceptions are rethrown unchecked, so callers such as the setup
        // callbacks need no throws clause.
        try {
            host.configAdmin.getConfiguration(PID).update(values);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gets the editor through a data-object support for the task with an empty context, then casts
     * it; this works because every data-object support shares one DataObjectEditor, as
     * routesRequestsAndHandsOutEditors checks.
     */
    private static Map<String, Boolean> useMap(TestHost t) {
        return ((DataObjectEditor) t.factory.getEditor(t.factory.getSupport(t.host.task, ""))).getUseMap();
    }

    /**
     * Looks the symbol up in the store by UUID instead of using the passed instance, so the result
     * is the saved title; orElseThrow fails the test if the symbol is gone.
     */
    private static String storedRawTitle(HostExample host, MemorySymbol symbol) {
        return host.store.getSymbols().stream().filter(o -> o.getUUID().equals(symbol.getUUID())).findFirst().orElseThrow().getRawTitle();
    }

    @Test
    void identifiesItselfByBundleNameAndFixedUuid() {
        // The second factory instance reports the same UUID, so the UUID is fixed and not
        // generated per instance.
        DataObjectEditorFactory factory = new DataObjectEditorFactory();
        assertEquals("Data Object Editor", factory.getName());
        assertEquals(UUID.fromString("6e36a3f0-8af9-11e1-b0c4-0800200c9a66"), factory.getUUID());
        assertEquals(factory.getUUID(), new DataObjectEditorFactory().getUUID());
    }

    @Test
    void activateHandsSettingsToTheEditorAndReplaysEarlierServices() throws Exception {
        // The callback sets host flags and one configuration key before the test body reads the
        // editor's use map.
        try (TestHost t = new TestHost(h -> {
            h.config.setReferenceIDEnabled(false);
            h.config.setModelReferenceIDForced(true);
            h.config.setDescriptionFontsEditable(true);
            h.store.getCurrentRepository().setEnablePermissions(true);
            h.user.setAdmin(true);
            storeConfig(h, "documents.showmore", Boolean.TRUE);
        })) {
            // The map lists every expected key, so assertEquals fails on a missing key and also on
            // an extra one.
            Map<String, Boolean> expected = new HashMap<>();
            expected.put("useRevision", true);
            expected.put("useReferenceID", false);
            expected.put("usePermissions", true);
            expected.put("usePrefix", true);
            expected.put("forceReferenceIDModel", true);
            expected.put("forceReferenceIDSymbol", false);
            expected.put("useWorkflow", true);
            expected.put("documents.showmore", true);
            expected.put("descriptionFontsEditable", true);
            assertEquals(expected, useMap(t));

            // The flags and the document service bound before activate reach a dialog's model, once.
            GeneralPropertyModel model = t.openProperties(t.host.process, "").getModel();
            // The model is read on the event dispatch thread; onEdt runs the lambda there and
            // returns its result.
            assertTrue(TestHost.onEdt(() -> model.isWorkflowVisible() && model.isRevisionVisible()
                    && !model.isReferenceIDVisible() && model.isDescriptionFontsEditable()));
            // List.copyOf takes a snapshot of the services on the event dispatch thread, and the
            // comparison also checks that the one service appears only once.
            assertEquals(List.of(t.host.documentService), TestHost.onEdt(() -> List.copyOf(model.getDocumentServices())));
        }
    }

    @Test
    void workflowNeedsRevisionsAndPrivilegeAndShowMoreNeedsARealBoolean() throws Exception {
        // Revisions off (user still has MANAGE_WORKFLOW), show-more stored as the String "true".
        HostExample first;
        // The String "true" is not a Boolean, so showmore ends up false; "other" is a key the
        // editor does not use.
        try (TestHost t = new TestHost(h -> {
            h.config.setRevisionsEnabled(false);
            storeConfig(h, "documents.showmore", "true", "other", 7);
        })) {
            first = t.host;
            assertFalse(useMap(t).get("useWorkflow"));
            assertFalse(useMap(t).get("useRevision"));
            assertFalse(useMap(t).get("documents.showmore"));
        }
        // Deactivate writes the editor's Boolean back and keeps the other keys.
        assertEquals(Boolean.FALSE, config(first).get("documents.showmore"));
        assertEquals(7, config(first).get("other"));

        // Revisions on but no MANAGE_WORKFLOW; configuration without the key.
        try (TestHost t = new TestHost(h -> {
            // Only the privilege is removed, so useRevision stays true while useWorkflow turns
            // false.
            h.user.revoke(RepositoryPrivilege.MANAGE_WORKFLOW);
            storeConfig(h, "other", 7);
        })) {
            assertFalse(useMap(t).get("useWorkflow"));
            assertTrue(useMap(t).get("useRevision"));
            assertFalse(useMap(t).get("documents.showmore"));
        }
    }

    @Test
    void deactivateSavesOpenDialogsTopFirstAndClosesRevisionPages() throws Exception {
        try (TestHost t = new TestHost()) {
            // A page that is not a revision page; it must survive deactivate, which closes only
            // the revisions page.
            Page other = new Page() {
                final JComponent label = new JLabel("other");

                @Override
                public Object getContent() {
                    return "other";
                }

                @Override
                public JComponent getComponent() {
                    return label;
                }
            };
            t.host.binder.openPage(other);
            // Opening revisions for the swimlanes model adds a page whose content is a
            // RevisionsModel; the test waits until that page appears.
            t.host.shell.edit(t.host.swimlanes, "revisions");
            TestHost.waitFor(() -> t.host.binder.findAllPages().stream().anyMatch(p -> p.getContent() instanceof RevisionsModel),
                    "revisions page");

            // Filled by window listeners on the event dispatch thread, so its order records the
            // order in which the dialogs closed.
            List<String> closed = new ArrayList<>();
            PropertiesDialog taskDialog = t.openProperties(t.host.task, "");
            // The role dialog is opened last, so it is on top and is expected to close first.
            PropertiesDialog roleDialog = t.openProperties(t.host.role, "");
            for (PropertiesDialog d : List.of(taskDialog, roleDialog)) {
                // Changing each title marks the dialog as edited, so the saved title in the store
                // shows whether deactivate saved it.
                TestHost.edt(() -> {
                    d.getModel().setTitle(d.getModel().getTitle() + " (saved)");
                    d.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosed(WindowEvent e) {
                            closed.add(d == taskDialog ? "task" : "role");
                        }
                    });
                });
            }

            // Deactivated with a null context and no properties; it must still save, close and
            // write back the configuration.
            t.factory.deactivate(null, Map.of());

            TestHost.waitFor(() -> closed.size() == 2, "both dialogs closed");
            // Top first: the role dialog, opened last, closes before the task dialog.
            assertEquals(List.of("role", "task"), closed);
            assertEquals("Writer (saved)", storedRawTitle(t.host, t.host.role));
            // The stored raw title keeps the soft hyphen U+00AD that is in the task's title.
            assertEquals("Write\u00ADreport (saved)", storedRawTitle(t.host, t.host.task));
            TestHost.waitFor(() -> t.host.binder.findAllPages().equals(List.of(other)), "only the other page left");
            // No showmore value was configured, so the editor's default false is written back.
            assertEquals(Boolean.FALSE, config(t.host).get("documents.showmore"));
        }
    }

    @Test
    void documentServicesBoundAfterActivateReachOpenAndLaterDialogs() {
        // Services bound after activation must reach both dialogs that are already open and
        // dialogs opened later.
        try (TestHost t = new TestHost()) {
            PropertiesDialog open = t.openProperties(t.host.task, "");
            MemoryDocumentService more = new MemoryDocumentService("More");
            t.factory.addDocumentService(more);
            // The service bound at start comes first and the new one is appended after it.
            assertEquals(List.of(t.host.documentService, more), TestHost.onEdt(() -> List.copyOf(open.getModel().getDocumentServices())));

            PropertiesDialog later = t.openProperties(t.host.role, "");
            assertTrue(TestHost.onEdt(() -> later.getModel().getDocumentServices().contains(more)));

            // Removal also reaches every open dialog, whether it was opened before or after the
            // service was added.
            t.factory.removeDocumentService(t.host.documentService);
            assertEquals(List.of(more), TestHost.onEdt(() -> List.copyOf(open.getModel().getDocumentServices())));
            assertEquals(List.of(more), TestHost.onEdt(() -> List.copyOf(later.getModel().getDocumentServices())));
        }
    }

    @Test
    void routesRequestsAndHandsOutEditors() {
        try (TestHost t = new TestHost()) {
            DataObjectEditorFactory f = t.factory;
            HostExample h = t.host;
            // seed applies the callback to the new model, here to set its workflow state.
            MemoryModel draft = h.store.seed(h.store.addModel(HostTypes.PROCESS_MODEL, "Draft"),
                    m -> m.setWorkflowState(WorkflowState.DRAFT));
            MemoryModel fresh = h.store.seed(h.store.addModel(HostTypes.PROCESS_MODEL, "New"),
                    m -> m.setWorkflowState(WorkflowState.NEW));

            // A plain symbol request gives a support with the symbol and context set, no model,
            // and neither draft nor new flag.
            DataObjectEditSupport symbol = (DataObjectEditSupport) f.getSupport(h.task, "documents");
            assertSame(h.task, symbol.getSymbol());
            assertNull(symbol.getModel());
            assertEquals("documents", symbol.getContext());
            assertFalse(symbol.isVertexInDraftSelected() || symbol.isVertexInNewModelSelected());

            // For the placed role, the support reports the role as its symbol and no model, and
            // takes the draft flag from the model it was placed in.
            DataObjectEditSupport inDraft = (DataObjectEditSupport) f.getSupport(h.store.place(h.role, draft, false), "");
            assertEquals(h.role, inDraft.getSymbol());
            assertNull(inDraft.getModel());
            assertTrue(inDraft.isVertexInDraftSelected());
            assertFalse(inDraft.isVertexInNewModelSelected());
            DataObjectEditSupport inNew = (DataObjectEditSupport) f.getSupport(h.store.place(h.role, fresh, false), "");
            assertFalse(inNew.isVertexInDraftSelected());
            assertTrue(inNew.isVertexInNewModelSelected());

            // For a model the support holds the model, not a symbol, and the flag comes from the
            // model's own NEW state.
            DataObjectEditSupport newModel = (DataObjectEditSupport) f.getSupport(fresh, "description");
            assertSame(fresh, newModel.getModel());
            assertNull(newModel.getSymbol());
            assertTrue(newModel.isVertexInNewModelSelected());
            assertFalse(((DataObjectEditSupport) f.getSupport(h.process, "")).isVertexInNewModelSelected());

            // On a real model, the contexts "revisions" and "subscribers" give dedicated supports
            // that hold that model.
            EditSupport revisions = f.getSupport(h.swimlanes, "revisions");
            assertSame(h.swimlanes, assertInstanceOf(RevisionsSupport.class, revisions).getModel());
            EditSupport subscribers = f.getSupport(h.swimlanes, "subscribers");
            assertSame(h.swimlanes, assertInstanceOf(SubscribersSupport.class, subscribers).getModel());
            // "subscribers" on a header that is no MTModel is a data-object request.
            MTModelHeader header = (MTModelHeader) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {MTModelHeader.class},
                    (p, m, a) -> m.getName().equals("getWorkflowState") ? WorkflowState.EDITABLE : null);
            // The proxy answers EDITABLE to getWorkflowState and null to every other call.
            assertSame(header, assertInstanceOf(DataObjectEditSupport.class, f.getSupport(header, "subscribers")).getModel());

            // An object the factory cannot edit still gets a support, but one that supports
            // nothing and has no editor.
            EditSupport nothing = f.getSupport("a string", "");
            assertFalse(nothing.isSupporting());
            assertNull(f.getEditor(nothing));

            // One shared editor for data objects; a new one each call for revisions and subscribers.
            DataObjectEditor shared = assertInstanceOf(DataObjectEditor.class, f.getEditor(symbol));
            // The same editor instance serves a symbol support and a model support.
            assertSame(shared, f.getEditor(newModel));
            // Two calls with the same support give different editor instances.
            assertNotSame(assertInstanceOf(RevisionsEditor.class, f.getEditor(revisions)), f.getEditor(revisions));
            assertNotSame(assertInstanceOf(SubscribersEditor.class, f.getEditor(subscribers)), f.getEditor(subscribers));
        }
    }

    @Test
    void cachingSelectorMakesTheDocumentSourceSelectorOnceAndPassesTheRestThrough() {
        // Counts calls keyed by method name and argument count, such as
        // "createSingleDocumentSourceSelector/1", so the overloads are counted apart.
        Map<String, Integer> calls = new ConcurrentHashMap<>();
        List<String> selectorCalls = new ArrayList<>();
        // isContentFilterAvailable answers true only for String.class; every other method returns
        // a new proxy of its return type that logs each call and returns null.
        ContentSelectorFactory counting = (ContentSelectorFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContentSelectorFactory.class}, (p, m, a) -> {
                    calls.merge(m.getName() + "/" + a.length, 1, Integer::sum);
                    if (m.getName().equals("isContentFilterAvailable")) {
                        return a[0] == String.class;
                    }
                    // A new selector for each call, so assertSame and assertNotSame show whether
                    // the wrapper reused one.
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {m.getReturnType()},
                            (sp, sm, sa) -> {
                                selectorCalls.add(sm.getName());
                                return null;
                            });
                });
        // The wrapper under test sits in front of the counting factory, so every call it forwards
        // is counted.
        WrappedCachingSelectorFactory wrapper = new WrappedCachingSelectorFactory(counting);

        // The first call creates the selector; the later one-argument call and the two-argument
        // call both get it back, with one underlying one-argument call and no two-argument call.
        SingleSelector<?> first = wrapper.createSingleDocumentSourceSelector(true);
        assertSame(first, wrapper.createSingleDocumentSourceSelector(false));
        assertSame(first, wrapper.createSingleDocumentSourceSelector(true, null));
        assertEquals(1, calls.get("createSingleDocumentSourceSelector/1"));
        assertNull(calls.get("createSingleDocumentSourceSelector/2"));
        // The one-argument overload clears the reused selector's selection each time; the other does not.
        assertEquals(List.of("clearSelection", "clearSelection"), selectorCalls);

        // Other selector methods are forwarded each time, so two calls give two distinct
        // selectors.
        assertNotSame(wrapper.createSingleDocumentSelector(true), wrapper.createSingleDocumentSelector(true));
        assertNotSame(wrapper.createSingleModelSelector(HostTypes.PROCESS_MODEL, false),
                wrapper.createSingleModelSelector(HostTypes.PROCESS_MODEL, false, null));
        assertTrue(wrapper.isContentFilterAvailable(String.class));
        assertFalse(wrapper.isContentFilterAvailable(Integer.class));
        // Every forwarded call is counted: two document selectors, one call to each model-selector
        // overload, and two filter checks.
        assertEquals(2, calls.get("createSingleDocumentSelector/1"));
        assertEquals(1, calls.get("createSingleModelSelector/2"));
        assertEquals(1, calls.get("createSingleModelSelector/3"));
        assertEquals(2, calls.get("isContentFilterAvailable/1"));
    }
}
