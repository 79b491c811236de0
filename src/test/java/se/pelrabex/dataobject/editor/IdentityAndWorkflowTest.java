/*
 * Checks which tabs the properties dialog offers when the host's licence check refuses. The models
 * still report identity as used, and revision and workflow as visible, yet the tab buttons list
 * neither an identity tab nor a workflow tab.
 */
package se.pelrabex.dataobject.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.pelrabex.dataobject.editor.PropertiesDialogTest.tabs;
import static se.pelrabex.dataobject.editor.TestHost.edt;
import static se.pelrabex.dataobject.editor.TestHost.onEdt;

import java.util.Set;

import org.junit.jupiter.api.Test;

import se.pelrabex.dataobject.editor.view.PropertiesDialog;

/** The identity and workflow tabs stay behind the licence: the host's ticket refuses, so neither tab is offered. */
class IdentityAndWorkflowTest {

    @Test
    void theRefusingTicketHidesTheIdentityAndWorkflowTabs() {
        try (TestHost t = new TestHost()) {
            PropertiesDialog symbol = t.openProperties(t.host.task, "");
            assertTrue(onEdt(symbol.getModel()::isUseIdentity));
            assertEquals(Set.of("attributes", "description", "documents", "raci", "used-in"), tabs(symbol));
            // The first dialog is disposed before the process is opened, so each tab check sees
            // only its own dialog.
            edt(symbol::dispose);

            PropertiesDialog model = t.openProperties(t.host.process, "");
            assertTrue(onEdt(() -> model.getModel().isRevisionVisible() && model.getModel().isWorkflowVisible()));
            assertEquals(Set.of("attributes", "description", "documents"), tabs(model));
        }
    }
}
