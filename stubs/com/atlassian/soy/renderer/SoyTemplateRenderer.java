// Stand-in for the maker's soy renderer: compiles the soy files of the named web-resource with
// Google's soy library and renders a template of them.
package com.atlassian.soy.renderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import examplehost.PluginDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

public class SoyTemplateRenderer {
    private final PluginDescriptor descriptor;
    private final Map<String, SoyTofu> compiled = new ConcurrentHashMap<>();

    public SoyTemplateRenderer(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public void render(Appendable appendable, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException {
        try {
            compiled.computeIfAbsent(completeModuleKey, this::compile).newRenderer(templateName).setData(data).render(appendable);
        } catch (RuntimeException e) {
            throw new SoyException(e);
        }
    }

    private SoyTofu compile(String completeModuleKey) {
        SoyFileSet.Builder files = SoyFileSet.builder();
        for (Element resource : PluginDescriptor.children(descriptor.getModule(completeModuleKey), "resource")) {
            if (resource.getAttribute("location").endsWith(".soy")) {
                files.add(getClass().getClassLoader().getResource(resource.getAttribute("location")));
            }
        }
        return files.build().compileToTofu();
    }
}
