// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.download;

/** One file of a downloadable set. */
public interface DownloadableFileDescription {
  String getDownloadUrl();

  String getPresentableFileName();

  String getPresentableDownloadUrl();

  /** The name the file gets in the target folder. */
  String getDefaultFileName();
}
