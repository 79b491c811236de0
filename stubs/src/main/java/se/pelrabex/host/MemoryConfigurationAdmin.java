// Stand-in for the host program: OSGi configuration admin, with configurations kept in memory (the real host can't be had).
package se.pelrabex.host;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/** One configuration per PID, made on first request; only the plain get/update calls are kept. */
public class MemoryConfigurationAdmin implements ConfigurationAdmin {

    private final Map<String, MemoryConfiguration> configurations = new HashMap<>();

    @Override
    public synchronized Configuration getConfiguration(String pid) {
        // A new configuration gets no bundle location here, while OSGi binds it to the calling
        // bundle.
        return configurations.computeIfAbsent(pid, MemoryConfiguration::new);
    }

    @Override
    public Configuration getConfiguration(String pid, String location) {
        // The location is ignored; OSGi binds a new configuration to it.
        return getConfiguration(pid);
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration createFactoryConfiguration(String factoryPid, String location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getFactoryConfiguration(String factoryPid, String name, String location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration getFactoryConfiguration(String factoryPid, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Configuration[] listConfigurations(String filter) {
        // OSGi returns the matching configurations or null; this stub throws.
        throw new UnsupportedOperationException();
    }

    /** Its properties are null until the first update, and a copy on every read. */
    public static class MemoryConfiguration implements Configuration {
        private final String pid;
        private Hashtable<String, Object> properties;
        private String bundleLocation;
        private long changeCount;

        MemoryConfiguration(String pid) {
            this.pid = pid;
        }

        @Override
        public String getPid() {
            return pid;
        }

        @Override
        public synchronized Dictionary<String, Object> getProperties() {
            return properties == null ? null : new Hashtable<>(properties);
        }

        @Override
        public synchronized void update(Dictionary<String, ?> values) {
            Hashtable<String, Object> copy = new Hashtable<>();
            for (Enumeration<String> keys = values.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                copy.put(key, values.get(key));
            }
            copy.put("service.pid", pid);
            properties = copy;
            changeCount++;
        }

        @Override
        public synchronized void update() {
            // Only counts a change; OSGi also calls managed services back.
            changeCount++;
        }

        @Override
        public synchronized void delete() {
            properties = null;
            changeCount++;
        }

        @Override
        public String getFactoryPid() {
            return null;
        }

        @Override
        public synchronized void setBundleLocation(String location) {
            bundleLocation = location;
        }

        @Override
        public synchronized String getBundleLocation() {
            return bundleLocation;
        }

        @Override
        public synchronized long getChangeCount() {
            return changeCount;
        }

        @Override
        public Dictionary<String, Object> getProcessedProperties(ServiceReference<?> reference) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean updateIfDifferent(Dictionary<String, ?> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void addAttributes(ConfigurationAttribute... attrs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Set<ConfigurationAttribute> getAttributes() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeAttributes(ConfigurationAttribute... attrs) {
            throw new UnsupportedOperationException();
        }
    }
}
