// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util.io;

public class FileUtilRt {
  /** The extension of a file name, without the dot; empty when there is none. */
  public static String getExtension(String fileName) {
    int index = fileName.lastIndexOf('.');
    return index < 0 ? "" : fileName.substring(index + 1);
  }

  public static String getNameWithoutExtension(String name) {
    int i = name.lastIndexOf('.');
    return i != -1 ? name.substring(0, i) : name;
  }

  public static String toSystemIndependentName(String name) {
    return name.replace('\\', '/');
  }

  public static String toSystemDependentName(String name) {
    return name.replace('/', java.io.File.separatorChar).replace('\\', java.io.File.separatorChar);
  }
}
