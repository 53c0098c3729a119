// Part of the example host: reads the plug-in's descriptor, atlassian-plugin.xml, from the class
// path, as the host's plug-in system does, for the host's stand-ins that serve its modules.
package examplehost;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PluginDescriptor {
    private final Element root;

    public PluginDescriptor(String resource) throws Exception {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    public String getKey() {
        return root.getAttribute("key");
    }

    public List<Element> getModules(String type) {
        return children(root, type);
    }

    /** The module with the complete key "pluginKey:moduleKey", or null. */
    public Element getModule(String completeKey) {
        for (Element module : children(root, null)) {
            if (completeKey.equals(getKey() + ":" + module.getAttribute("key"))) {
                return module;
            }
        }
        return null;
    }

    /**
     * This stub loads only the base .properties file of each i18n resource and no locale variants,
     * unlike the Atlassian plugin framework, which resolves such resources as resource bundles per
     * locale.
     */
    public Properties getI18n() throws IOException {
        Properties messages = new Properties();
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.getAttribute("location").replace('.', '/') + ".properties")) {
                    messages.load(in);
                }
            }
        }
        return messages;
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tag == null || tag.equals(node.getNodeName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }
}
