// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * The host's folders. The config folder is the system property host.config.dir, else
 * ~/.host-standin/config; the system folder is host.system.dir, else a sibling of the config folder;
 * the home (and bin) folder is host.home.dir, else the folder that holds the stand-in's own code.
 */
public class PathManager {
  public static String getConfigPath() {
    String path = System.getProperty("host.config.dir");
    if (path == null) path = System.getProperty("user.home") + File.separator + ".host-standin" + File.separator + "config";
    return path.replace(File.separatorChar, '/');
  }

  public static String getOptionsPath() {
    return getConfigPath() + "/options";
  }

  public static String getSystemPath() {
    String path = System.getProperty("host.system.dir");
    if (path == null) path = new File(getConfigPath()).getParent() + File.separator + "system";
    return path.replace(File.separatorChar, '/');
  }

  public static String getHomePath() {
    String home = System.getProperty("host.home.dir");
    if (home == null) home = new File(getResourceRoot(PathManager.class, "/com/intellij/openapi/application/PathManager.class")).getParent();
    return home.replace(File.separatorChar, '/');
  }

  public static String getBinPath() {
    return getHomePath() + "/bin";
  }

  public static String getLibPath() {
    return getHomePath() + "/lib";
  }

  /** The jar or class folder from which the class loader of aClass loads the resource; null if none. */
  public static String getResourceRoot(Class<?> aClass, String resourcePath) {
    URL url = aClass.getResource(resourcePath);
    if (url == null) url = ClassLoader.getSystemResource(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
    if (url == null) return null;
    String s = url.toString();
    if (s.startsWith("jar:")) {
      s = s.substring(4, s.indexOf("!/"));
    }
    else if (s.endsWith(resourcePath)) {
      s = s.substring(0, s.length() - resourcePath.length());
    }
    try {
      return new File(new URL(s).toURI()).getPath();
    }
    catch (URISyntaxException | java.net.MalformedURLException | IllegalArgumentException e) {
      return s.startsWith("file:") ? s.substring(5) : null;
    }
  }

  public static String getJarPathForClass(Class<?> aClass) {
    return getResourceRoot(aClass, "/" + aClass.getName().replace('.', '/') + ".class");
  }
}
