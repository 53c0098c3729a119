// Stand-in for SAL's plug-in settings: values by key, kept for the host's lifetime.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        // This stub takes any value type, unlike SAL, which restricts the types it stores.
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
