// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.download;

import java.util.List;

/** A named, versioned set of files to download together (e.g. a JDBC driver and its dependencies). */
public interface DownloadableFileSetDescription {
  String getName();

  String getVersionString();

  List<? extends DownloadableFileDescription> getFiles();
}
