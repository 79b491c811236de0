// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.List;

import se.pelrabex.extensions.type.ModelType;

public interface MTModelHeader extends MTDataObject {

    long getID();

    ModelType getType();

    String getTypeID();

    WorkflowState getWorkflowState();

    MTRevisionInfo getRevision();

    List<MTRevisionInfo> findRevisions();

    MTCompleteModel load();
}
