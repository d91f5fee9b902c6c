// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.project.Project;

/** A project's file charsets; here the same as the application's. */
public class EncodingProjectManager extends EncodingManager {
  public static EncodingProjectManager getInstance(Project project) {
    return ourProjectInstance;
  }

  private static final EncodingProjectManager ourProjectInstance = new EncodingProjectManager() {
    @Override
    public java.nio.charset.Charset getDefaultCharset() {
      return EncodingRegistry.getInstance().getDefaultCharset();
    }
  };
}
