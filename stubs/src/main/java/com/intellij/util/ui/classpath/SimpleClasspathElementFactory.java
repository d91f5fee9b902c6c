// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.ui.classpath;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import org.jdom.Element;

import java.util.*;

public class SimpleClasspathElementFactory {
  private static final String URL_ELEMENT = "url";

  /** One entry per url. */
  public static List<SimpleClasspathElement> createElements(String... urls) {
    List<SimpleClasspathElement> result = new ArrayList<>();
    for (String url : urls) {
      if (url != null) result.add(new UrlElement(Collections.singletonList(url)));
    }
    return result;
  }

  /** The entry that serialize wrote into the element (none when it holds no url). */
  public static List<SimpleClasspathElement> createElements(Project project, Element element) {
    // The project argument is ignored in this stub, and only url children and a url attribute are
    // read; the platform also reads library references from name and level attributes and looks
    // them up through the project.
    List<String> urls = new ArrayList<>();
    for (Object o : element.getChildren(URL_ELEMENT)) {
      String url = ((Element)o).getTextTrim();
      if (!url.isEmpty()) urls.add(url);
    }
    String single = element.getAttributeValue(URL_ELEMENT);
    if (single != null && !single.isEmpty()) urls.add(single);
    return urls.isEmpty() ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(new UrlElement(urls)));
  }

  /** The files of the entries' roots that exist. */
  public static List<VirtualFile> convertToFiles(List<? extends SimpleClasspathElement> elements) {
    List<VirtualFile> result = new ArrayList<>();
    VirtualFileManager manager = VirtualFileManager.getInstance();
    for (SimpleClasspathElement element : elements) {
      for (String url : element.getClassesRootUrls()) {
        VirtualFile file = manager.findFileByUrl(url);
        if (file != null && !result.contains(file)) result.add(file);
      }
    }
    return result;
  }

  private static class UrlElement implements SimpleClasspathElement {
    private final List<String> myUrls;

    UrlElement(List<String> urls) {
      myUrls = Collections.unmodifiableList(new ArrayList<>(urls));
    }

    @Override
    public String getPresentableName() {
      if (myUrls.isEmpty()) return "";
      String url = myUrls.get(0);
      if (url.endsWith("!/")) url = url.substring(0, url.length() - 2);
      return url.substring(url.lastIndexOf('/') + 1);
    }

    @Override
    public List<String> getClassesRootUrls() {
      return myUrls;
    }

    @Override
    public void serialize(Element element) {
      for (String url : myUrls) element.addContent(new Element(URL_ELEMENT).setText(url));
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof UrlElement && ((UrlElement)o).myUrls.equals(myUrls);
    }

    @Override
    public int hashCode() {
      return myUrls.hashCode();
    }

    @Override
    public String toString() {
      return String.join(";", myUrls);
    }
  }
}
