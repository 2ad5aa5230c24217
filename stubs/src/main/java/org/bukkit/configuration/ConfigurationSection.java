// Stand-in for the Paper server API (org.bukkit): only what PrivaLio calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of values under dotted paths. Reads fall back to the root's defaults, then to the given
 * default; with copyDefaults on, keys and saved values include the defaults, as in Bukkit.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    protected final ConfigurationSection root;
    private final String path;
    protected ConfigurationSection defaults;
    protected boolean copyDefaults;

    /** A root section. */
    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    protected ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    private String fullPath(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    private ConfigurationSection defaultSection() {
        if (root.defaults == null) return null;
        return path.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(path);
    }

    /** Turns maps read from YAML into sections. */
    protected void fill(Map<?, ?> values) {
        values.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) {
                ConfigurationSection s = new ConfigurationSection(root, fullPath(key));
                s.fill(m);
                map.put(key, s);
            } else {
                map.put(key, v);
            }
        });
    }

    /** Nested maps for saving, defaults first when copyDefaults is on. */
    protected Map<String, Object> values() {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection d = root.copyDefaults ? defaultSection() : null;
        if (d != null) out.putAll(d.values());
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.values() : v));
        return out;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection d = root.copyDefaults ? defaultSection() : null;
        if (d != null) keys.addAll(d.getKeys(deep));
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(k + "." + sub);
            }
        });
        return keys;
    }

    public Object get(String path, Object def) {
        // An empty path looks up the key "" instead of returning this section as Bukkit does. The
        // separator is always '.', whereas Bukkit lets options() change it.
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) return v != null ? v : def;
        return v instanceof ConfigurationSection s ? s.get(path.substring(dot + 1), def) : def;
    }

    public Object get(String path) { return get(path, getDefault(path)); }

    private Object getDefault(String path) {
        return root.defaults == null ? null : root.defaults.get(fullPath(path));
    }

    public boolean contains(String path) { return get(path) != null; }

    /** Sets the value, creating sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        ConfigurationSection s;
        if (map.get(key) instanceof ConfigurationSection existing) {
            s = existing;
        } else {
            if (value == null) return;
            s = new ConfigurationSection(root, fullPath(key));
            map.put(key, s);
        }
        s.set(path.substring(dot + 1), value);
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0L); }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0.0); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults comes back as the defaults' own section, so set()
        // on it changes the defaults. Bukkit instead creates an empty section at this path.
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Strings and primitive values of the list, as strings. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Any Number counts here, including BigInteger and BigDecimal, whereas Bukkit
                // takes only the primitive wrapper types.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) out.add(m);
            }
        }
        return out;
    }
}
