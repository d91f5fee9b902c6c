// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.awt.Color;

/** What a tree node shows for one element of a tree structure: its name, icon and colour. */
public abstract class NodeDescriptor<E> {
  public static final NodeDescriptor[] EMPTY_ARRAY = new NodeDescriptor[0];
  public static final int DEFAULT_WEIGHT = 30;

  protected final Project myProject;
  private final NodeDescriptor myParentDescriptor;
  protected String myName;
  protected Icon myClosedIcon;
  protected Icon myOpenIcon;
  protected Color myColor;
  private int myIndex = -1;

  public NodeDescriptor(Project project, NodeDescriptor parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  public NodeDescriptor getParentDescriptor() {
    return myParentDescriptor;
  }

  public Project getProject() {
    return myProject;
  }

  public int getIndex() {
    return myIndex;
  }

  public void setIndex(int index) {
    myIndex = index;
  }

  /** Recomputes the presentation; returns whether it changed. */
  public abstract boolean update();

  public abstract E getElement();

  public Icon getIcon() {
    return myClosedIcon;
  }

  public Icon getOpenIcon() {
    return myOpenIcon;
  }

  public Icon getClosedIcon() {
    return myClosedIcon;
  }

  public Color getColor() {
    return myColor;
  }

  public int getWeight() {
    return DEFAULT_WEIGHT;
  }

  public boolean expandOnDoubleClick() {
    return true;
  }

  public boolean isWasDeclaredAlwaysLeaf() {
    return false;
  }

  @Override
  public String toString() {
    return myName;
  }
}
