// Stand-in for SAL's plug-in settings factory: one global settings store.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
