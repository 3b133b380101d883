// Stand-in for the Paper API: only the members Lanridor calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration: values in insertion order, paths separated by '.'. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** For the root (a MemoryConfiguration). */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }


    /** The value set at path in this section, defaults not consulted. */
    protected Object getOwn(String path) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return null;
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private Object getDefault(String path) {
        MemoryConfiguration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.getOwn(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        Object v = getOwn(path);
        return v != null ? v : getDefault(path);
    }

    @Override
    public Object get(String path, Object def) {
        Object v = getOwn(path);
        return v != null ? v : def;
    }

    private MemorySection sectionFor(String[] parts) {
        MemorySection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    @Override
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        // A null value still creates any missing parent sections along the path here, while
        // Bukkit's set returns without creating them.
        MemorySection section = sectionFor(parts);
        String key = parts[parts.length - 1];
        // In these branches a Map value is turned into a nested section, whereas Bukkit's set
        // stores the Map object itself.
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> m) section.createSection(key, m);
        else section.map.put(key, value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.", -1);
        MemorySection parent = sectionFor(parts);
        MemorySection s = new MemorySection(parent, parts[parts.length - 1]);
        parent.map.put(parts[parts.length - 1], s);
        return s;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection s = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) s.createSection(key, m);
            else s.set(key, e.getValue());
        }
        return s;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults hold a section at path, this returns the defaults' section
        // itself, while Bukkit creates an empty section at path in this configuration and returns
        // that.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    private static boolean scalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character;
    }

    @Override public String getString(String path) { return getString(path, null, get(path)); }
    @Override public String getString(String path, String def) { return getString(path, def, get(path, def)); }
    /**
     * A list or section value gives def here, while Bukkit's getString returns the toString of any
     * non-null value.
     */
    private String getString(String path, String def, Object v) { return scalar(v) ? v.toString() : def; }

    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    @Override public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    @Override public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (scalar(o)) out.add(o.toString());
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }

    /** This section as nested plain maps (for saving). */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toMap() : e.getValue());
        }
        return out;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
