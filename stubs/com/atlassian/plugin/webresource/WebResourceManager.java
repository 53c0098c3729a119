// Stand-in for the maker's web-resource manager: writes the script and style tags of the
// descriptor's web-resources in the contexts that the current request required.
package com.atlassian.plugin.webresource;

import examplehost.PluginDescriptor;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class WebResourceManager {
    private final PluginDescriptor descriptor;
    private final WebResourceUrlProvider urlProvider;
    private final ThreadLocal<Set<String>> requiredContexts = ThreadLocal.withInitial(LinkedHashSet::new);

    public WebResourceManager(PluginDescriptor descriptor, WebResourceUrlProvider urlProvider) {
        this.descriptor = descriptor;
        this.urlProvider = urlProvider;
    }

    public void requireResourcesForContext(String context) {
        requiredContexts.get().add(context);
    }

    public void includeResources(Writer writer, UrlMode urlMode) throws IOException {
        Set<String> contexts = requiredContexts.get();
        requiredContexts.remove();
        // Only web-resources that name a required context are written, and their dependency
        // elements are not followed here, whereas the real manager also includes the web-resources
        // that a required one depends on.
        for (Element webResource : descriptor.getModules("web-resource")) {
            boolean required = false;
            for (Element context : PluginDescriptor.children(webResource, "context")) {
                required |= contexts.contains(context.getTextContent().trim());
            }
            if (!required) {
                continue;
            }
            for (Element resource : PluginDescriptor.children(webResource, "resource")) {
                String name = resource.getAttribute("name");
                String url = urlProvider.getStaticPluginResourceUrl(descriptor.getKey() + ":" + webResource.getAttribute("key"), name, urlMode);
                if (name.endsWith(".js")) {
                    writer.write("<script src=\"" + url + "\"></script>\n");
                } else if (name.endsWith(".css")) {
                    writer.write("<link rel=\"stylesheet\" href=\"" + url + "\">\n");
                }
            }
        }
    }
}
