// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInspection;

import com.intellij.codeInspection.options.OptPane;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * An inspection's settings: by default its public fields (booleans, numbers, strings, lists of
 * strings), kept as option elements.
 */
public abstract class InspectionProfileEntry {
  /** The options page (none by default). */
  @NotNull
  public OptPane getOptionsPane() {
    return OptPane.pane();
  }

  @NotNull
  public String getShortName() {
    String name = getClass().getSimpleName();
    return name.endsWith("Inspection") ? name.substring(0, name.length() - "Inspection".length()) : name;
  }

  /** Reads the public fields from option elements: {@code <option name="f" value="v"/>}, a list as value children. */
  public void readSettings(@NotNull Element node) {
    for (Object o : node.getChildren("option")) {
      Element option = (Element)o;
      Field field = findField(option.getAttributeValue("name"));
      if (field == null) continue;
      try {
        // Only booleans, ints, longs, strings and lists are read here, and a field of any other
        // type keeps its value; the platform's serializer handles more types.
        Class<?> type = field.getType();
        String value = option.getAttributeValue("value");
        if (List.class.isAssignableFrom(type)) {
          List<String> list = new ArrayList<>();
          for (Object v : option.getChildren("value")) list.add(((Element)v).getText());
          field.set(this, list);
        }
        else if (value == null) {
          continue;
        }
        else if (type == boolean.class || type == Boolean.class) field.set(this, Boolean.parseBoolean(value));
        else if (type == int.class || type == Integer.class) field.set(this, Integer.parseInt(value));
        else if (type == long.class || type == Long.class) field.set(this, Long.parseLong(value));
        else if (type == String.class) field.set(this, value);
      }
      catch (IllegalAccessException | NumberFormatException e) {
        throw new IllegalStateException("cannot read option " + field.getName(), e);
      }
    }
  }

  /** Writes the public fields as option elements. */
  public void writeSettings(@NotNull Element node) {
    // Every writable public field is written here, even one that still holds its default, whereas
    // the platform's default serialization filter leaves such fields out.
    for (Field field : getClass().getFields()) {
      if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
      try {
        Object value = field.get(this);
        Element option = new Element("option").setAttribute("name", field.getName());
        if (value instanceof List) {
          for (Object item : (List<?>)value) option.addContent(new Element("value").setText(String.valueOf(item)));
        }
        else if (value != null) {
          option.setAttribute("value", String.valueOf(value));
        }
        node.addContent(option);
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException("cannot write option " + field.getName(), e);
      }
    }
  }

  private Field findField(String name) {
    if (name == null) return null;
    for (Field field : getClass().getFields()) {
      if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) return field;
    }
    return null;
  }
}
