// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ui.tabs;

import com.intellij.ui.ColorUtil;
import com.intellij.ui.FileColorManager;

import javax.swing.*;
import java.awt.*;
import java.util.LinkedHashMap;
import java.util.Map;

/** A row of colour buttons (the named colours and a custom one); one of them is selected. */
public class ColorSelectionComponent extends JPanel {
  private static final String CUSTOM = "Custom";
  private final Map<String, JToggleButton> myButtons = new LinkedHashMap<>();
  private final ButtonGroup myGroup = new ButtonGroup();
  private Color myCustomColor;
  private FileColorManager myManager;

  public ColorSelectionComponent() {
    super(new FlowLayout(FlowLayout.LEFT, 2, 0));
  }

  /** Adds a button for each colour of the manager and a custom one, and selects the given name. */
  public void initDefault(FileColorManager manager, String selectedColorName) {
    myManager = manager;
    for (String name : manager.getColorNames()) addColor(name, manager.getColor(name));
    JToggleButton custom = addColor(CUSTOM, null);
    custom.addActionListener(e -> {
      Color chosen = JColorChooser.showDialog(this, "Choose Color", myCustomColor);
      if (chosen != null) setCustomButtonColor(chosen);
    });
    setSelectedColor(selectedColorName);
  }

  private JToggleButton addColor(String name, Color color) {
    JToggleButton button = new JToggleButton(name);
    button.setToolTipText(name);
    if (color != null) {
      button.setBackground(color);
      button.setOpaque(true);
    }
    myGroup.add(button);
    myButtons.put(name, button);
    add(button);
    return button;
  }

  public void setSelectedColor(String name) {
    if (name == null) {
      myGroup.clearSelection();
      return;
    }
    JToggleButton button = myButtons.get(name);
    if (button != null) {
      button.setSelected(true);
      return;
    }
    Color color = myManager == null ? null : myManager.getColor(name);
    if (color != null) setCustomButtonColor(color);
  }

  public void setCustomButtonColor(Color color) {
    myCustomColor = color;
    JToggleButton custom = myButtons.get(CUSTOM);
    if (custom != null) {
      custom.setBackground(color);
      custom.setOpaque(true);
      custom.setSelected(true);
    }
  }

  /** The selected colour's name; the custom colour's hex value; null when none is selected. */
  public String getSelectedColorName() {
    for (Map.Entry<String, JToggleButton> entry : myButtons.entrySet()) {
      if (!entry.getValue().isSelected()) continue;
      if (CUSTOM.equals(entry.getKey())) return myCustomColor == null ? null : ColorUtil.toHex(myCustomColor);
      return entry.getKey();
    }
    return null;
  }

  public Color getSelectedColor() {
    String name = getSelectedColorName();
    return name == null || myManager == null ? null : myManager.getColor(name);
  }
}
