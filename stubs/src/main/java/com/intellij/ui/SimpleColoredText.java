// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

/** Text fragments with their attributes, to be appended to a {@link SimpleColoredComponent}. */
public class SimpleColoredText {
  private final List<String> myTexts = new ArrayList<>();
  private final List<SimpleTextAttributes> myAttributes = new ArrayList<>();

  public SimpleColoredText() {
  }

  public SimpleColoredText(String fragment, SimpleTextAttributes attributes) {
    append(fragment, attributes);
  }

  public void append(String fragment, SimpleTextAttributes attributes) {
    myTexts.add(fragment);
    myAttributes.add(attributes);
  }

  public void clear() {
    myTexts.clear();
    myAttributes.clear();
  }

  public List<String> getTexts() {
    return myTexts;
  }

  public List<SimpleTextAttributes> getAttributes() {
    return myAttributes;
  }

  public void appendToComponent(SimpleColoredComponent component) {
    for (int i = 0; i < myTexts.size(); i++) component.append(myTexts.get(i), myAttributes.get(i));
  }

  @Override
  public String toString() {
    return String.join("", myTexts);
  }
}
