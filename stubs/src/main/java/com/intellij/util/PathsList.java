// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An ordered list of class path entries without duplicates. */
public class PathsList {
  private final List<String> myPaths = new ArrayList<>();

  public void add(String path) {
    if (path != null && !path.isEmpty() && !myPaths.contains(path)) myPaths.add(path);
  }

  public void addFirst(String path) {
    if (path == null || path.isEmpty()) return;
    myPaths.remove(path);
    myPaths.add(0, path);
  }

  public void addAll(Collection<String> paths) {
    for (String path : paths) add(path);
  }

  public void addTail(String path) {
    add(path);
  }

  public void remove(String path) {
    myPaths.remove(path);
  }

  public boolean isEmpty() {
    return myPaths.isEmpty();
  }

  public List<String> getPathList() {
    return new ArrayList<>(myPaths);
  }

  public String getPathsString() {
    return String.join(File.pathSeparator, myPaths);
  }

  @Override
  public String toString() {
    return getPathsString();
  }
}
