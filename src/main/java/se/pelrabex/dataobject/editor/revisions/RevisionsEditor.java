/*
 * Opens a revisions page for the model header carried by a RevisionsSupport. It first builds a
 * RevisionsModel only to ask the binder whether a page with equal content is already open, and
 * reopens that page if so. Otherwise it marks the shell busy and loads a fresh RevisionsModel on a
 * SwingWorker background thread. When loading finishes, it clears the busy state and opens a
 * RevisionViewer on the event thread. The remaining edit lifecycle methods do nothing, so this
 * editor never holds an edit in progress.
 */
package se.pelrabex.dataobject.editor.revisions;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.editors.EditSupport;
import se.pelrabex.extensions.ui.editors.Editor;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.uploadservice.UploadService;

public class RevisionsEditor implements Editor {

    private final MTStore store;
    private final Binder binder;
    private final Shell shell;
    private final RendererService rendererService;
    private final WidgetFactory widgets;
    private final List<UploadService> uploadServices;

    public RevisionsEditor(MTStore store, Binder binder, Shell shell, RendererService rendererService, WidgetFactory widgets, List<UploadService> uploadServices) {
        this.store = store;
        this.binder = binder;
        this.shell = shell;
        this.rendererService = rendererService;
        this.widgets = widgets;
        this.uploadServices = uploadServices;
    }

    @Override
    public void startEdit(EditSupport support, int x, int y) {
        // The cast assumes the caller passes a RevisionsSupport; any other EditSupport fails here
        // with a ClassCastException.
        MTModelHeader model = ((RevisionsSupport) support).getModel();
        // This instance is only a lookup key and is never loaded. RevisionsModel equality and hash
        // depend only on its current revision header, so an empty instance is enough to compare.
        RevisionsModel revisionsModel = new RevisionsModel(store, model, uploadServices);
        Page existingPage = binder.findPageByContent(revisionsModel);
        if (existingPage == null) {
            // Busy is set on the calling thread before the worker starts, and is cleared only in
            // done().
            shell.setBusy(true);
            new SwingWorker<RevisionsModel, Void>() {
                @Override
                protected RevisionsModel doInBackground() throws Exception {
                    // A second instance is built so that loadRevisions, with its store and
                    // upload-service calls, runs off the event dispatch thread.
                    RevisionsModel newRevisionsModel = new RevisionsModel(store, model, uploadServices);
                    newRevisionsModel.loadRevisions();
                    return newRevisionsModel;
                }

                @Override
                protected void done() {
                    try {
                        // Busy is cleared before get(), so the shell leaves the busy state even
                        // when loading failed.
                        shell.setBusy(false);
                        binder.openPage(new RevisionViewer(get(), store, shell, rendererService, widgets));
                    } catch (ExecutionException | InterruptedException ex) {
                        // A failure in loadRevisions surfaces here unchecked on the event thread,
                        // and no page is opened.
                        throw new RuntimeException(ex);
                    }
                }
            }.execute();
        } else {
            // The open page is shown again without reloading its revisions.
            binder.openPage(existingPage);
        }
    }

    @Override
    public boolean isEditing() {
        // Opening a page completes the edit at once, so there is never an edit to cancel or stop.
        return false;
    }

    @Override
    public void cancelEdit() {

    }

    @Override
    public boolean stopEdit() {
        return true;
    }

    @Override
    public void stopAll() {

    }

}
