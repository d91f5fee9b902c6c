// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.*;

/**
 * What the host reads from every META-INF/plugin.xml on the class path (and from the stand-in's own
 * META-INF/host.xml, which declares the platform's extension points, and META-INF/host-plugins.xml,
 * that of the stand-ins of the host's other plug-ins): components, services, extension points,
 * extensions and actions.
 */
public class PluginDescriptor {
  public static class ComponentSpec {
    public final String interfaceClass;
    public final String implementationClass;

    ComponentSpec(String interfaceClass, String implementationClass) {
      this.interfaceClass = interfaceClass == null ? implementationClass : interfaceClass;
      this.implementationClass = implementationClass;
    }
  }

  public static class ExtensionPointSpec {
    public final String name;
    public final String interfaceClass;
    public final String beanClass;
    public final boolean projectArea;

    ExtensionPointSpec(String name, String interfaceClass, String beanClass, boolean projectArea) {
      this.name = name;
      this.interfaceClass = interfaceClass;
      this.beanClass = beanClass;
      this.projectArea = projectArea;
    }
  }

  public final List<ComponentSpec> applicationComponents = new ArrayList<>();
  public final List<ComponentSpec> projectComponents = new ArrayList<>();
  public final List<ComponentSpec> applicationServices = new ArrayList<>();
  public final List<ComponentSpec> projectServices = new ArrayList<>();
  public final Map<String, ExtensionPointSpec> extensionPoints = new LinkedHashMap<>();
  /** qualified extension point name -> the extension elements, in descriptor order */
  public final Map<String, List<Element>> extensions = new LinkedHashMap<>();
  public final List<Element> actions = new ArrayList<>();
  public final List<String> pluginIds = new ArrayList<>();

  private static PluginDescriptor ourInstance;

  public static synchronized PluginDescriptor getInstance() {
    if (ourInstance == null) {
      PluginDescriptor descriptor = new PluginDescriptor();
      try {
        ClassLoader loader = PluginDescriptor.class.getClassLoader();
        // Only these three resource names are read here: neither the config files named by depends
        // elements nor xi:include are followed, unlike the IntelliJ Platform, which merges them
        // into the plug-in's descriptor.
        for (String name : new String[]{"META-INF/host.xml", "META-INF/plugin.xml", "META-INF/host-plugins.xml"}) {
          for (URL url : Collections.list(loader.getResources(name))) {
            try (InputStream in = url.openStream()) {
              descriptor.read(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
            }
          }
        }
      }
      catch (Exception e) {
        throw new IllegalStateException("cannot read the plug-in descriptor", e);
      }
      ourInstance = descriptor;
    }
    return ourInstance;
  }

  public static List<Element> children(Element element, String tag) {
    List<Element> result = new ArrayList<>();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tag == null || tag.equals(((Element)n).getTagName()))) result.add((Element)n);
    }
    return result;
  }

  private static String childText(Element element, String tag) {
    List<Element> list = children(element, tag);
    return list.isEmpty() ? null : list.get(0).getTextContent().trim();
  }

  private static String attr(Element element, String name) {
    String value = element.getAttribute(name);
    return value.isEmpty() ? null : value;
  }

  private void read(Element root) {
    String id = childText(root, "id");
    if (id == null) id = childText(root, "name");
    if (id != null) pluginIds.add(id);
    for (Element group : children(root, "application-components")) {
      for (Element c : children(group, "component")) applicationComponents.add(new ComponentSpec(childText(c, "interface-class"), childText(c, "implementation-class")));
    }
    // Module-components are not read in this stub, unlike the IntelliJ Platform, which creates
    // them for each module.
    for (Element group : children(root, "project-components")) {
      for (Element c : children(group, "component")) projectComponents.add(new ComponentSpec(childText(c, "interface-class"), childText(c, "implementation-class")));
    }
    for (Element group : children(root, "extensionPoints")) {
      for (Element ep : children(group, "extensionPoint")) {
        String name = attr(ep, "qualifiedName");
        if (name == null) name = id + "." + attr(ep, "name");
        extensionPoints.put(name, new ExtensionPointSpec(name, attr(ep, "interface"), attr(ep, "beanClass"), "IDEA_PROJECT".equals(attr(ep, "area"))));
      }
    }
    for (Element group : children(root, "extensions")) {
      String ns = attr(group, "defaultExtensionNs");
      if (ns == null) ns = attr(group, "xmlns");
      for (Element e : children(group, null)) {
        String name = ns + "." + e.getTagName();
        if (name.equals("com.intellij.applicationService")) {
          applicationServices.add(new ComponentSpec(attr(e, "serviceInterface"), attr(e, "serviceImplementation")));
        }
        else if (name.equals("com.intellij.projectService")) {
          projectServices.add(new ComponentSpec(attr(e, "serviceInterface"), attr(e, "serviceImplementation")));
        }
        else {
          // Every other element, com.intellij.moduleService included, becomes a plain extension
          // here, unlike the IntelliJ Platform, which registers moduleService entries as services
          // of each module.
          extensions.computeIfAbsent(name, k -> new ArrayList<>()).add(e);
        }
      }
    }
    actions.addAll(children(root, "actions"));
  }
}
