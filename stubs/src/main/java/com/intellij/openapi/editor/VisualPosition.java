// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

/** A line and column as shown; the editor folds and wraps nothing, so it equals the logical one. */
public class VisualPosition implements Comparable<VisualPosition> {
  public final int line;
  public final int column;

  public VisualPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  @Override
  public int compareTo(VisualPosition o) {
    return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VisualPosition && ((VisualPosition)o).line == line && ((VisualPosition)o).column == column;
  }

  @Override
  public int hashCode() {
    return line * 31 + column;
  }

  @Override
  public String toString() {
    return "VisualPosition: (" + line + ", " + column + ")";
  }
}
