// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.documents;

import java.net.URI;
import java.util.Optional;

public interface MetaData {

    interface UrlValue extends MetaData {

        Optional<URI> getURI();
    }
}
