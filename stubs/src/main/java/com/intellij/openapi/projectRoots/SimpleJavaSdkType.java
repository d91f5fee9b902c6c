// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.projectRoots;

import host.SdkImpl;

public class SimpleJavaSdkType {
  public Sdk createJdk(String name, String home) {
    return new SdkImpl(name, home);
  }
}
