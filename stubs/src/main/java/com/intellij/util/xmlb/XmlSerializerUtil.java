// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xmlb;

import org.jdom.Element;

public class XmlSerializerUtil {
  /** Copies the stored values (what XmlSerializer writes) of one bean into another of its class. */
  public static <T> void copyBean(T from, T to) {
    Element element = XmlSerializer.serialize(from);
    XmlSerializer.deserializeInto(to, element);
  }

  @SuppressWarnings("unchecked")
  public static <T> T createCopy(T from) {
    return (T)XmlSerializer.deserialize(XmlSerializer.serialize(from), from.getClass());
  }
}
