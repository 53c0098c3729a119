// Stand-in for the maker's web-resource URL provider: the example host serves a plug-in module's
// resources under /download/resources/MODULE-KEY/.
package com.atlassian.plugin.webresource;

public class WebResourceUrlProvider {
    public static final String PREFIX = "/download/resources/";

    public String getStaticPluginResourceUrl(String completeModuleKey, String resourceName, UrlMode urlMode) {
        // This stub ignores urlMode, which the real provider honours.
        return PREFIX + completeModuleKey + "/" + resourceName;
    }
}
