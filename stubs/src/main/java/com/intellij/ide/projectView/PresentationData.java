// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.projectView;

import com.intellij.ide.util.treeView.PresentableNodeDescriptor.ColoredFragment;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The look of one tree node: an icon, coloured text fragments and a tooltip. */
public class PresentationData {
  private final List<ColoredFragment> myColoredText = new ArrayList<>();
  private Icon myIcon;
  private String myPresentableText;
  private String myLocationString;
  private String myTooltip;
  private Color myForcedTextForeground;
  private boolean myChanged;

  public PresentationData() {
  }

  public PresentationData(String presentableText, String locationString, Icon icon, Icon ignoredOpenIcon) {
    myPresentableText = presentableText;
    myLocationString = locationString;
    myIcon = icon;
  }

  public Icon getIcon(boolean open) {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    myIcon = icon;
  }

  public String getPresentableText() {
    return myPresentableText;
  }

  public void setPresentableText(String text) {
    myPresentableText = text;
  }

  public String getLocationString() {
    return myLocationString;
  }

  public void setLocationString(String location) {
    myLocationString = location;
  }

  public String getTooltip() {
    return myTooltip;
  }

  public void setTooltip(String tooltip) {
    myTooltip = tooltip;
  }

  public Color getForcedTextForeground() {
    return myForcedTextForeground;
  }

  public void setForcedTextForeground(Color color) {
    myForcedTextForeground = color;
  }

  public boolean isChanged() {
    return myChanged;
  }

  public void setChanged(boolean changed) {
    myChanged = changed;
  }

  public List<ColoredFragment> getColoredText() {
    return myColoredText;
  }

  public void addText(ColoredFragment fragment) {
    myColoredText.add(fragment);
  }

  public void addText(String text, SimpleTextAttributes attributes) {
    myColoredText.add(new ColoredFragment(text, attributes));
  }

  public void clearText() {
    myColoredText.clear();
  }

  /** The whole text: the coloured fragments, or else the presentable text. */
  public String getText() {
    if (myColoredText.isEmpty()) return myPresentableText;
    StringBuilder sb = new StringBuilder();
    for (ColoredFragment fragment : myColoredText) sb.append(fragment.getText());
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PresentationData)) return false;
    PresentationData that = (PresentationData)o;
    return myColoredText.equals(that.myColoredText) && Objects.equals(myIcon, that.myIcon) &&
           Objects.equals(myPresentableText, that.myPresentableText) && Objects.equals(myLocationString, that.myLocationString) &&
           Objects.equals(myTooltip, that.myTooltip) && Objects.equals(myForcedTextForeground, that.myForcedTextForeground);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myColoredText, myPresentableText);
  }
}
