// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.download;

import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileDownloader {
  /** Downloads every file of the set into the folder and returns each file with its description. */
  List<Pair<File, DownloadableFileDescription>> download(File targetDir) throws IOException;
}
