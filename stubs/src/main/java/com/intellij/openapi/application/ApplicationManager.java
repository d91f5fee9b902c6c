// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static Application ourApplication;

  public static Application getApplication() {
    return ourApplication;
  }

  /** The host's start sets the one application. */
  public static void setApplication(Application application) {
    ourApplication = application;
  }
}
