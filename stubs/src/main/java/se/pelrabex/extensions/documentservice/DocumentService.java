// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documentservice;

import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

public interface DocumentService {

    String getServiceName();

    DocumentHierarchy createHierarchy() throws DocumentServiceException;
}
