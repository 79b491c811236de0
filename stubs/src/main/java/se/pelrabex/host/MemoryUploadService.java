// Stand-in for the host program: an upload service whose profiles are kept in memory (the real host can't be had).
package se.pelrabex.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

public class MemoryUploadService implements UploadService {

    public record Profile(String id, String name) implements UploadProfile {
        @Override
        public String getID() {
            return id;
        }
    }

    private final List<UploadProfile> profiles = new ArrayList<>();

    public synchronized Profile addProfile(String id, String name) {
        Profile profile = new Profile(id, name);
        profiles.add(profile);
        return profile;
    }

    @Override
    public synchronized Collection<UploadProfile> loadProfiles() {
        return new ArrayList<>(profiles);
    }
}
