// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import com.intellij.ui.SimpleTextAttributes;

import java.util.Objects;

/** A node descriptor whose look is filled into a {@link PresentationData} by the subclass. */
public abstract class PresentableNodeDescriptor<E> extends NodeDescriptor<E> {
  private PresentationData myPresentation;

  protected PresentableNodeDescriptor(Project project, NodeDescriptor parentDescriptor) {
    super(project, parentDescriptor);
  }

  @Override
  public final boolean update() {
    PresentationData presentation = new PresentationData();
    update(presentation);
    boolean changed = myPresentation == null || !myPresentation.equals(presentation);
    myPresentation = presentation;
    myName = presentation.getText();
    myClosedIcon = presentation.getIcon(false);
    myOpenIcon = presentation.getIcon(true);
    myColor = presentation.getForcedTextForeground();
    return changed;
  }

  protected abstract void update(PresentationData presentation);

  public PresentationData getPresentation() {
    if (myPresentation == null) update();
    return myPresentation;
  }

  /** The child whose presentation should be highlighted at the given index, or null. */
  public PresentableNodeDescriptor getChildToHighlightAt(int index) {
    return null;
  }

  public boolean isContentHighlighted() {
    return false;
  }

  /** One piece of a node's text, with its own attributes. */
  public static class ColoredFragment {
    private final String myText;
    private final String myToolTip;
    private final SimpleTextAttributes myAttributes;

    public ColoredFragment(String text, SimpleTextAttributes attributes) {
      this(text, null, attributes);
    }

    public ColoredFragment(String text, String toolTip, SimpleTextAttributes attributes) {
      myText = text == null ? "" : text;
      myToolTip = toolTip;
      myAttributes = attributes;
    }

    public String getText() {
      return myText;
    }

    public String getToolTip() {
      return myToolTip;
    }

    public SimpleTextAttributes getAttributes() {
      return myAttributes;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ColoredFragment)) return false;
      ColoredFragment that = (ColoredFragment)o;
      return myText.equals(that.myText) && Objects.equals(myToolTip, that.myToolTip) && Objects.equals(myAttributes, that.myAttributes);
    }

    @Override
    public int hashCode() {
      return myText.hashCode();
    }

    @Override
    public String toString() {
      return myText;
    }
  }
}
