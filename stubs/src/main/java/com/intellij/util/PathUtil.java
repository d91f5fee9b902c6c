// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;

public class PathUtil {
  /** The local path that a url names: "file://" and "jar://" prefixes and a "!/" suffix are dropped. */
  public static String toPresentableUrl(String url) {
    if (url == null) return null;
    String path = url;
    int index = path.indexOf("://");
    if (index >= 0) path = path.substring(index + 3);
    else if (path.startsWith("file:")) path = path.substring("file:".length());
    if (path.endsWith("!/")) path = path.substring(0, path.length() - 2);
    return path.replace('/', File.separatorChar);
  }

  /** The jar file or class folder that a class was loaded from. */
  public static String getJarPathForClass(Class<?> aClass) {
    CodeSource source = aClass.getProtectionDomain().getCodeSource();
    if (source == null || source.getLocation() == null) return null;
    try {
      URL location = source.getLocation();
      return new File(location.toURI()).getAbsolutePath();
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }

  public static String getFileName(String path) {
    int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return path.substring(index + 1);
  }

  public static String getParentPath(String path) {
    int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    return index <= 0 ? "" : path.substring(0, index);
  }

  public static String toSystemIndependentName(String path) {
    return path == null ? null : path.replace('\\', '/');
  }

  public static String getLocalPath(String path) {
    return toPresentableUrl(path);
  }
}
