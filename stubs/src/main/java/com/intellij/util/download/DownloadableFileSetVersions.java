// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.download;

import java.util.List;

/** The file sets that a description lists. */
public interface DownloadableFileSetVersions<F extends DownloadableFileSetDescription> {
  List<F> fetchVersions();
}
