// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.*;
import java.nio.charset.Charset;

public class VfsUtilCore {
  /** "file://" and the path with '/' separators. */
  public static String pathToUrl(String path) {
    return VirtualFileManager.constructUrl(LocalFileSystem.PROTOCOL, path.replace('\\', '/'));
  }

  public static String urlToPath(String url) {
    if (url == null) return "";
    return VirtualFileManager.extractPath(url);
  }

  public static File virtualToIoFile(VirtualFile file) {
    String path = file.getPath();
    int index = path.indexOf(JarFileSystem.JAR_SEPARATOR);
    if (index >= 0 && !file.isInLocalFileSystem()) path = path.substring(0, index);
    return new File(path.replace('/', File.separatorChar));
  }

  public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
    VirtualFile parent = strict ? file.getParent() : file;
    while (parent != null) {
      if (parent.equals(ancestor)) return true;
      parent = parent.getParent();
    }
    return false;
  }

  public static String getRelativePath(VirtualFile file, VirtualFile ancestor, char separator) {
    if (!isAncestor(ancestor, file, false)) return null;
    StringBuilder sb = new StringBuilder();
    for (VirtualFile f = file; !f.equals(ancestor); f = f.getParent()) {
      if (sb.length() > 0) sb.insert(0, separator);
      sb.insert(0, f.getName());
    }
    return sb.toString();
  }

  public static String loadText(VirtualFile file) throws IOException {
    return new String(file.contentsToByteArray(), file.getCharset());
  }

  /** At most the first length characters of the file's text. */
  public static String loadText(VirtualFile file, int length) throws IOException {
    Charset charset = file.getCharset();
    try (Reader reader = new InputStreamReader(file.getInputStream(), charset)) {
      char[] chars = new char[length];
      int count = 0;
      while (count < length) {
        int n = reader.read(chars, count, length - count);
        if (n < 0) break;
        count += n;
      }
      return new String(chars, 0, count);
    }
  }
}
