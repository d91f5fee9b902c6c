// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast.visitor;

import org.jetbrains.uast.UCallExpression;
import org.jetbrains.uast.UElement;

/** Visits UAST elements; a visit returns true when the element's children are not to be visited. */
public interface UastVisitor {
  boolean visitElement(UElement node);

  default boolean visitCallExpression(UCallExpression node) {
    return visitElement(node);
  }
}
