// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.util.io;

import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil extends FileUtilRt {
  public static String getNameWithoutExtension(File file) {
    return getNameWithoutExtension(file.getName());
  }

  /** Replaces the characters that file systems refuse in a name with '_'. */
  public static String sanitizeFileName(String name) {
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      sb.append(c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
    }
    return sb.toString();
  }

  public static boolean createParentDirs(File file) {
    File parent = file.getParentFile();
    return parent == null || parent.isDirectory() || parent.mkdirs();
  }

  public static boolean createDirectory(File dir) {
    return dir.isDirectory() || dir.mkdirs();
  }

  public static void writeToFile(File file, byte[] content) throws IOException {
    writeToFile(file, content, false);
  }

  public static void writeToFile(File file, byte[] content, boolean append) throws IOException {
    createParentDirs(file);
    try (OutputStream out = new FileOutputStream(file, append)) {
      out.write(content);
    }
  }

  public static void writeToFile(File file, String text) throws IOException {
    writeToFile(file, text.getBytes(StandardCharsets.UTF_8), false);
  }

  public static String loadFile(File file) throws IOException {
    return loadFile(file, StandardCharsets.UTF_8);
  }

  public static String loadFile(File file, boolean convertLineSeparators) throws IOException {
    String text = loadFile(file);
    return convertLineSeparators ? text.replace("\r\n", "\n").replace('\r', '\n') : text;
  }

  public static String loadFile(File file, String encoding) throws IOException {
    return loadFile(file, encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding));
  }

  public static String loadFile(File file, Charset charset) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), charset == null ? StandardCharsets.UTF_8 : charset);
  }

  public static byte[] loadFileBytes(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  public static void copy(File from, File to) throws IOException {
    createParentDirs(to);
    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  public static boolean delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) delete(child);
    }
    return file.delete() || !file.exists();
  }

  public static File createTempFile(String prefix, String suffix) throws IOException {
    return File.createTempFile(prefix, suffix);
  }

  public static boolean pathsEqual(String path1, String path2) {
    if (path1 == null || path2 == null) return path1 == path2;
    // Only makes the slashes uniform, and case always counts; the platform's FileUtil also
    // canonicalizes both paths and ignores case where the file system does.
    return toSystemIndependentName(path1).equals(toSystemIndependentName(path2));
  }

  public static boolean isAncestor(File ancestor, File file, boolean strict) {
    File f = strict ? file.getAbsoluteFile().getParentFile() : file.getAbsoluteFile();
    File a = ancestor.getAbsoluteFile();
    while (f != null) {
      if (f.equals(a)) return true;
      f = f.getParentFile();
    }
    return false;
  }
}
