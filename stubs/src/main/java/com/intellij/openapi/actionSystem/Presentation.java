// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/** What an action shows in one place: text, description, icon, enabled, visible, and client properties. */
public final class Presentation implements Cloneable {
  public static final String PROP_TEXT = "text";
  public static final String PROP_DESCRIPTION = "description";
  public static final String PROP_ICON = "icon";
  public static final String PROP_DISABLED_ICON = "disabledIcon";
  public static final String PROP_VISIBLE = "visible";
  public static final String PROP_ENABLED = "enabled";

  private PropertyChangeSupport myChangeSupport;
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private Icon myDisabledIcon;
  private Icon myHoveredIcon;
  private boolean myVisible = true;
  private boolean myEnabled = true;
  private Map<String, Object> myClientProperties = new HashMap<>();

  public Presentation() {
  }

  public Presentation(String text) {
    myText = text;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    if (myChangeSupport == null) myChangeSupport = new PropertyChangeSupport(this);
    myChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    if (myChangeSupport != null) myChangeSupport.removePropertyChangeListener(l);
  }

  private void fire(String name, Object oldValue, Object newValue) {
    if (myChangeSupport != null) myChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  /** The text, without its mnemonic marker. */
  public String getText() {
    return myText;
  }

  public void setText(String text) {
    setText(text, true);
  }

  /**
   * Sets the text; where it may hold a mnemonic marker, the marker is taken out: a '&' before a
   * letter, or a '_' that begins a word (a '_' inside a word, as in a table name, stays).
   */
  public void setText(String text, boolean mayContainMnemonic) {
    String old = myText;
    // The marker is only removed, so no mnemonic is kept; the platform's Presentation keeps it and
    // gives it back through getMnemonic and getDisplayedMnemonicIndex.
    myText = text == null || !mayContainMnemonic ? text : withoutMnemonic(text);
    fire(PROP_TEXT, old, myText);
  }

  private static String withoutMnemonic(String text) {
    String result = text.replaceFirst("&(?=\\S)", "");
    return result.equals(text) ? text.replaceFirst("(^|(?<=\\s))_(?=\\S)", "") : result;
  }

  public String getTextWithoutMnemonic() {
    return myText;
  }

  public String getDescription() {
    return myDescription;
  }

  public void setDescription(String description) {
    String old = myDescription;
    myDescription = description;
    fire(PROP_DESCRIPTION, old, description);
  }

  public Icon getIcon() {
    return myIcon;
  }

  public void setIcon(Icon icon) {
    Icon old = myIcon;
    myIcon = icon;
    fire(PROP_ICON, old, icon);
  }

  public Icon getDisabledIcon() {
    return myDisabledIcon;
  }

  public void setDisabledIcon(Icon icon) {
    Icon old = myDisabledIcon;
    myDisabledIcon = icon;
    fire(PROP_DISABLED_ICON, old, icon);
  }

  public Icon getHoveredIcon() {
    return myHoveredIcon;
  }

  /** The icon shown while the mouse is over the action's button. */
  public void setHoveredIcon(Icon icon) {
    Icon old = myHoveredIcon;
    myHoveredIcon = icon;
    fire("hoveredIcon", old, icon);
  }

  public boolean isVisible() {
    return myVisible;
  }

  public void setVisible(boolean visible) {
    boolean old = myVisible;
    myVisible = visible;
    fire(PROP_VISIBLE, old, visible);
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    boolean old = myEnabled;
    myEnabled = enabled;
    fire(PROP_ENABLED, old, enabled);
  }

  public void setEnabledAndVisible(boolean value) {
    setEnabled(value);
    setVisible(value);
  }

  public Object getClientProperty(String key) {
    return myClientProperties.get(key);
  }

  public void putClientProperty(String key, Object value) {
    Object old = myClientProperties.get(key);
    if (value == null) myClientProperties.remove(key);
    else myClientProperties.put(key, value);
    fire(key, old, value);
  }

  public void copyFrom(Presentation presentation) {
    setText(presentation.getText(), false);
    setDescription(presentation.getDescription());
    setIcon(presentation.getIcon());
    setDisabledIcon(presentation.getDisabledIcon());
    setHoveredIcon(presentation.getHoveredIcon());
    setVisible(presentation.isVisible());
    setEnabled(presentation.isEnabled());
  }

  @Override
  public Presentation clone() {
    try {
      Presentation p = (Presentation)super.clone();
      p.myChangeSupport = null;
      p.myClientProperties = new HashMap<>(myClientProperties);
      return p;
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String toString() {
    return myText + " (" + myDescription + ")";
  }
}
