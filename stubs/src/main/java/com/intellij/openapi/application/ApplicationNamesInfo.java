// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

/** The names of the running product: the stand-in host names itself. */
public class ApplicationNamesInfo {
  private static final ApplicationNamesInfo ourInstance = new ApplicationNamesInfo();

  public static ApplicationNamesInfo getInstance() {
    return ourInstance;
  }

  public String getProductName() {
    return System.getProperty("host.product.name", "Host");
  }

  public String getFullProductName() {
    return getProductName();
  }
}
