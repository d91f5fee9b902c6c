// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.encoding;

public class EncodingManager extends EncodingRegistry {
  public static EncodingManager getInstance() {
    return (EncodingManager)EncodingRegistry.getInstance();
  }
}
