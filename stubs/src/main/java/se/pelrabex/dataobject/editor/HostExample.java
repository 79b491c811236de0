// Stand-in for the host program: a short example that plays the host, seeds its in-memory repository and opens this plug-in's editors.
package se.pelrabex.dataobject.editor;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import se.pelrabex.extensions.store.MTUserHeader.RepositoryPrivilege;
import se.pelrabex.host.HostBinder;
import se.pelrabex.host.HostProductTicket;
import se.pelrabex.host.HostRepositoryConfiguration;
import se.pelrabex.host.HostServices;
import se.pelrabex.host.HostShell;
import se.pelrabex.host.HostTypes;
import se.pelrabex.host.MemoryAttributeType;
import se.pelrabex.host.MemoryConfigurationAdmin;
import se.pelrabex.host.MemoryContentSelectorFactory;
import se.pelrabex.host.MemoryDocumentService;
import se.pelrabex.host.MemoryModel;
import se.pelrabex.host.MemoryNotificationStore;
import se.pelrabex.host.MemoryRepository;
import se.pelrabex.host.MemoryStore;
import se.pelrabex.host.MemorySubscriber;
import se.pelrabex.host.MemorySymbol;
import se.pelrabex.host.MemoryUploadService;
import se.pelrabex.host.MemoryUser;
import se.pelrabex.host.PlainTextAttributes;

/**
 * Plays the host: seeds the repository, binds every service into the real DataObjectEditorFactory
 * as the component runtime does, activates it and shows the shell window.
 */
public class HostExample {

    public final MemoryStore store = new MemoryStore();
    public final HostShell shell = new HostShell(store);
    public final HostBinder binder = new HostBinder(shell);
    public final HostRepositoryConfiguration config = new HostRepositoryConfiguration();
    public final MemoryConfigurationAdmin configAdmin = new MemoryConfigurationAdmin();
    public final MemoryDocumentService documentService = new MemoryDocumentService("Files");
    public final MemoryUploadService uploadService = new MemoryUploadService();
    public final MemoryUser user;
    public final MemoryUser otherUser;
    public final MemoryAttributeType note;
    public final MemoryAttributeType description;
    public final MemorySymbol task;
    public final MemorySymbol role;
    public final MemorySymbol webComponent;
    public MemoryModel process;
    public MemoryModel swimlanes;
    public final MemorySubscriber subscriber;

    public HostExample() {
        user = store.addUser("anna", "Anna Andersson", "anna@example.com",
                RepositoryPrivilege.MANAGE_WORKFLOW, RepositoryPrivilege.EDIT_APPROVED, RepositoryPrivilege.LOCK_PREFIX);
        otherUser = store.addUser("bo", "Bo Berg", "bo@example.com");
        MemoryUser carl = store.addUser("carl", "Carl Carlsson", "carl@example.com");
        store.setCurrentUser(user);
        MemoryRepository repo = store.getCurrentRepository();
        repo.addPermissionGroup("Editors", user, otherUser);
        repo.addPermissionGroup("Readers", carl);
        description = repo.addAttributeType("Description", PlainTextAttributes.RICH_TEXT, PlainTextAttributes.RICH_TEXT_EDITOR)
                .connectTo(HostTypes.TASK, 0).connectTo(HostTypes.ROLE, 0).connectTo(HostTypes.WEB_COMPONENT, 0)
                .connectToModels(0, HostTypes.PROCESS_MODEL, HostTypes.SWIMLANE_MODEL);
        note = repo.addAttributeType("Note", PlainTextAttributes.TEXT, PlainTextAttributes.TEXT_FIELD)
                .connectTo(HostTypes.TASK, 1).connectToModels(1, HostTypes.PROCESS_MODEL);
        repo.addDocument("Handbook", URI.create("https://example.com/handbook"));
        repo.addDocument("Checklist", URI.create("https://example.com/checklist"));
        documentService.getRoot().addFolder("Contracts").addDocument("Contract.pdf", "files/contracts/contract.pdf");
        documentService.getRoot().addDocument("Policy.pdf", "files/policy.pdf");
        uploadService.addProfile("web", "Web site");

        task = store.addSymbol(HostTypes.TASK, "Write\u00ADreport");
        role = store.addSymbol(HostTypes.ROLE, "Writer");
        store.addSymbol(HostTypes.EVENT, "Report requested");
        webComponent = store.addSymbol(HostTypes.WEB_COMPONENT, "Dashboard");
        process = store.addModel(HostTypes.PROCESS_MODEL, "Reporting process");
        store.place(task, process, true);
        store.place(role, process, false);
        store.addEdge(role, task, HostTypes.RACI_RESPONSIBLE);

        swimlanes = store.addModel(HostTypes.SWIMLANE_MODEL, "Reporting lanes");
        swimlanes = store.createRevision(swimlanes);
        MemoryNotificationStore notifications = store.getNotificationStore();
        subscriber = notifications.addSubscriber("dora@example.com", "Dora", "Dahl");
        MemorySubscriber erik = notifications.addSubscriber("erik@example.com", "Erik", "Ek");
        notifications.addUserSubscriber(otherUser);
        store.getModelStore().setSubscribers(Map.of(swimlanes, Set.of(subscriber, erik)));
        MemoryNotificationStore.Publication publication = notifications.addPublication("web", new Date());
        MemoryNotificationStore.Notification sent = notifications.addNotification(publication, swimlanes);
        sent.addReceipt(subscriber, new Date());
        sent.addReceipt(erik, null);
    }

    /**
     * Creates the real factory and binds every service it takes, as the component runtime does
     * before activate. The licence ticket is the host's own, which refuses.
     */
    public DataObjectEditorFactory bindAll() {
        DataObjectEditorFactory factory = new DataObjectEditorFactory();
        factory.bindConfiguration(config);
        factory.bindConfigurationAdmin(configAdmin);
        factory.bindWidgetFactory(new HostServices.Widgets());
        factory.bindContentSelector(new MemoryContentSelectorFactory(store));
        factory.bindDrawableIconFactory(new HostServices.BlankIcons());
        factory.bindStore(store);
        factory.bindShell(shell);
        factory.bindBinder(binder);
        factory.bindRenderer(new HostServices.Renderer());
        factory.bindProductTicket(new HostProductTicket());
        factory.addModelExtension(HostServices.Extension.standard());
        factory.addModelingRules(new HostServices.Rules().allow(HostTypes.SWIMLANE_MODEL, HostTypes.ROLE, HostTypes.TASK, HostTypes.EVENT));
        factory.addAttributeEditors(new PlainTextAttributes.TextEditor());
        factory.addAttributeDataType(new PlainTextAttributes.DataType(PlainTextAttributes.TEXT));
        factory.addAttributeDataType(new PlainTextAttributes.DataType(PlainTextAttributes.RICH_TEXT));
        factory.addCSSStyleSheets(new HostServices.StyleSheets());
        factory.addDocumentService(documentService);
        factory.addUploadService(uploadService);
        return factory;
    }

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample();
        // The role's current revision is locked, as approving it would, so it offers "Edit locked revision".
        host.config.setEditLockedRevisionsEnabled(true);
        host.store.lockRevision(host.role);
        DataObjectEditorFactory factory = host.bindAll();
        factory.activate(null);
        host.shell.addEditorFactory(factory);
        SwingUtilities.invokeAndWait(() -> {
            host.shell.getShellFrame().addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // deactivate queues its steps on the event thread, so it runs off it.
                    new Thread(() -> {
                        factory.deactivate(null, Map.of());
                        System.exit(0);
                    }).start();
                }
            });
            host.shell.getShellFrame().setVisible(true);
        });
    }
}
