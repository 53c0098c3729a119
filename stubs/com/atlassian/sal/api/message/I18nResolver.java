// Stand-in for SAL's i18n resolver: the plug-in's i18n properties, formatted with MessageFormat.
package com.atlassian.sal.api.message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nResolver {
    private final Properties messages;

    public I18nResolver(Properties messages) {
        this.messages = messages;
    }

    public String getText(String key) {
        return messages.getProperty(key, key);
    }

    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
