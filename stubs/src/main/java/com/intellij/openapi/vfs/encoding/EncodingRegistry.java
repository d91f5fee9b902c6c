// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs.encoding;

import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charsets of files: a file's own when it has one, else the default, UTF-8. */
public class EncodingRegistry {
  private static final EncodingManager ourInstance = new EncodingManager();
  private volatile Charset myDefaultCharset = StandardCharsets.UTF_8;

  public static EncodingRegistry getInstance() {
    return ourInstance;
  }

  public Charset getDefaultCharset() {
    return myDefaultCharset;
  }

  public void setDefaultCharset(Charset charset) {
    myDefaultCharset = charset == null ? StandardCharsets.UTF_8 : charset;
  }

  public Charset getEncoding(VirtualFile file, boolean useParentDefaults) {
    if (file != null && file.isCharsetSet()) return file.getCharset();
    return useParentDefaults || file == null ? getDefaultCharset() : null;
  }

  public void setEncoding(VirtualFile file, Charset charset) {
    if (file != null) file.setCharset(charset);
  }
}
