// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.diff;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One side's element of a compared tree: a container (with children) or a leaf with content. Leaves
 * of the same path are equal when their contents are.
 */
public abstract class DiffElement<T> {
  public static final DiffElement[] EMPTY_ARRAY = new DiffElement[0];

  @NotNull
  public abstract String getPath();

  @NotNull
  public abstract String getName();

  @NotNull
  public String getPresentablePath() {
    return getPath();
  }

  public abstract long getSize();

  public abstract long getTimeStamp();

  public abstract boolean isContainer();

  public abstract DiffElement[] getChildren() throws IOException;

  @Nullable
  public abstract byte[] getContent() throws IOException;

  public abstract T getValue();

  @Nullable
  public FileType getFileType() {
    return null;
  }

  @NotNull
  public Charset getCharset() {
    return StandardCharsets.UTF_8;
  }

  @Nullable
  public Icon getIcon() {
    return null;
  }

  public String getSeparator() {
    return "/";
  }

  @Override
  public String toString() {
    return getPresentablePath();
  }
}
