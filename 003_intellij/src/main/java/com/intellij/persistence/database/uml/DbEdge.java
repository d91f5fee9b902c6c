/*
 * Represents a diagram edge between two database-element nodes that carries an extra name; the
 * endpoints and relationship info go to DiagramEdgeBase, and getName returns the name unchanged.
 */
package com.intellij.persistence.database.uml;

import com.intellij.diagram.DiagramEdgeBase;
import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramRelationshipInfo;
import com.intellij.persistence.database.psi.DbElement;

import org.jetbrains.annotations.NotNull;

public class DbEdge extends DiagramEdgeBase<DbElement> {
  private final String myName;

  public DbEdge(DiagramNode<DbElement> from, DiagramNode<DbElement> to, final String name, @NotNull final DiagramRelationshipInfo relationship) {
    super(from, to, relationship);
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
