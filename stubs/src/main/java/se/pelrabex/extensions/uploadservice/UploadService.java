// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.uploadservice;

import java.util.Collection;

public interface UploadService {

    Collection<UploadProfile> loadProfiles();
}
