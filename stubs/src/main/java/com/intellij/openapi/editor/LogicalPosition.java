// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor;

/** A line and column of a document, both from 0. */
public class LogicalPosition implements Comparable<LogicalPosition> {
  public final int line;
  public final int column;

  public LogicalPosition(int line, int column) {
    this.line = line;
    this.column = column;
  }

  public VisualPosition toVisualPosition() {
    return new VisualPosition(line, column);
  }

  @Override
  public int compareTo(LogicalPosition o) {
    return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof LogicalPosition && ((LogicalPosition)o).line == line && ((LogicalPosition)o).column == column;
  }

  @Override
  public int hashCode() {
    return line * 31 + column;
  }

  @Override
  public String toString() {
    return "LogicalPosition: (" + line + ", " + column + ")";
  }
}
