// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.visitor;

import org.jetbrains.uast.UElement;

/** A visitor of single elements: it never asks for the children. */
public abstract class AbstractUastNonRecursiveVisitor implements UastVisitor {
  @Override
  public boolean visitElement(UElement node) {
    return true;
  }
}
