// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import com.intellij.openapi.project.Project;

import java.awt.Color;
import java.util.*;

/** The named colours a project offers for files and elements; a name may also be a hex colour. */
public class FileColorManager {
  private static final Map<String, Color> COLORS = new LinkedHashMap<>();
  static {
    COLORS.put("Blue", new Color(0xeaf6ff));
    COLORS.put("Green", new Color(0xeffae7));
    COLORS.put("Orange", new Color(0xf6e9dc));
    COLORS.put("Rose", new Color(0xf2dcda));
    COLORS.put("Violet", new Color(0xe6e0f1));
    COLORS.put("Yellow", new Color(0xffffe4));
  }
  private static final Map<Project, FileColorManager> ourInstances = new WeakHashMap<>();

  private final Project myProject;
  private boolean myEnabled = true;

  protected FileColorManager(Project project) {
    myProject = project;
  }

  public static FileColorManager getInstance(Project project) {
    synchronized (ourInstances) {
      return ourInstances.computeIfAbsent(project, FileColorManager::new);
    }
  }

  public Project getProject() {
    return myProject;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    myEnabled = enabled;
  }

  public boolean isEnabledForProjectView() {
    return myEnabled;
  }

  public boolean isEnabledForTabs() {
    return myEnabled;
  }

  /** The colour of a name, or of a hex value such as "a0b0c0"; null when it is neither. */
  public Color getColor(String name) {
    if (name == null) return null;
    Color color = COLORS.get(name);
    if (color != null) return color;
    try {
      return ColorUtil.fromHex(name);
    }
    catch (RuntimeException e) {
      return null;
    }
  }

  public Collection<String> getColorNames() {
    return Collections.unmodifiableSet(COLORS.keySet());
  }

  public String getColorName(Color color) {
    for (Map.Entry<String, Color> entry : COLORS.entrySet()) {
      if (entry.getValue().equals(color)) return entry.getKey();
    }
    return color == null ? null : ColorUtil.toHex(color);
  }
}
