// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Text;

import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns paths into macro form and back: $PROJECT_DIR$ (the project's folder, for a project),
 * $APPLICATION_HOME_DIR$, $USER_HOME$. A macro replaces a folder path only where the path ends,
 * or goes on with '/'.
 */
public class PathMacroManager {
  private final Map<String, String> myMacros = new LinkedHashMap<>();

  public PathMacroManager(ComponentManager componentManager) {
    if (componentManager instanceof Project && ((Project)componentManager).getBasePath() != null) {
      myMacros.put("$PROJECT_DIR$", ((Project)componentManager).getBasePath());
    }
    myMacros.put("$APPLICATION_HOME_DIR$", PathManager.getHomePath());
    myMacros.put("$USER_HOME$", System.getProperty("user.home").replace('\\', '/'));
  }

  public static PathMacroManager getInstance(ComponentManager componentManager) {
    return new PathMacroManager(componentManager);
  }

  /** The macros, longest value first, so that the most specific folder wins. */
  private List<Map.Entry<String, String>> byLength() {
    List<Map.Entry<String, String>> list = new ArrayList<>(myMacros.entrySet());
    list.removeIf(e -> e.getValue() == null || e.getValue().length() <= 1);
    list.sort((a, b) -> b.getValue().length() - a.getValue().length());
    return list;
  }

  public String expandPath(String path) {
    if (path == null) return null;
    for (Map.Entry<String, String> e : myMacros.entrySet()) {
      if (e.getValue() != null) path = path.replace(e.getKey(), e.getValue());
    }
    return path;
  }

  /** Collapses the path when it begins with a macro's folder. */
  public String collapsePath(String path) {
    if (path == null) return null;
    for (Map.Entry<String, String> e : byLength()) {
      String value = e.getValue();
      if (path.equals(value) || path.startsWith(value + "/")) return e.getKey() + path.substring(value.length());
    }
    return path;
  }

  /** Collapses every place in the text where a macro's folder stands. */
  public String collapsePathsRecursively(String text) {
    if (text == null) return null;
    for (Map.Entry<String, String> e : byLength()) {
      Pattern p = Pattern.compile(Pattern.quote(e.getValue()) + "(?=/|$|[^A-Za-z0-9_.\\-])");
      text = p.matcher(text).replaceAll(Matcher.quoteReplacement(e.getKey()));
    }
    return text;
  }

  public void collapsePaths(Element element) {
    walk(element, true);
  }

  public void expandPaths(Element element) {
    walk(element, false);
  }

  private void walk(Element element, boolean collapse) {
    if (element == null) return;
    for (Object o : element.getAttributes()) {
      Attribute a = (Attribute)o;
      a.setValue(collapse ? collapsePathsRecursively(a.getValue()) : expandPath(a.getValue()));
    }
    for (Object o : element.getContent()) {
      if (o instanceof Text) ((Text)o).setText(collapse ? collapsePathsRecursively(((Text)o).getText()) : expandPath(((Text)o).getText()));
      else if (o instanceof Element) walk((Element)o, collapse);
    }
  }
}
