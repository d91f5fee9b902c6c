package com.intellij.persistence.mongodb.json.psi;

import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Visits MongoDB JSON elements; each visit goes on to the visit of the more general kind, ending
 * in visitElement.
 */
public class MongoDBJsonVisitor extends PsiElementVisitor {
  public void visitArray(@NotNull MongoDBJsonArray o) {
    visitContainer(o);
  }

  public void visitObject(@NotNull MongoDBJsonObject o) {
    visitContainer(o);
  }

  public void visitContainer(@NotNull MongoDBJsonContainer o) {
    visitValue(o);
  }

  public void visitProperty(@NotNull MongoDBJsonProperty o) {
    visitElement(o);
  }

  public void visitStringLiteral(@NotNull MongoDBJsonStringLiteral o) {
    visitLiteral(o);
  }

  public void visitNumberLiteral(@NotNull MongoDBJsonNumberLiteral o) {
    visitLiteral(o);
  }

  public void visitBooleanLiteral(@NotNull MongoDBJsonBooleanLiteral o) {
    visitLiteral(o);
  }

  public void visitLiteral(@NotNull MongoDBJsonLiteral o) {
    visitValue(o);
  }

  public void visitReferenceExpression(@NotNull MongoDBJsonReferenceExpression o) {
    visitValue(o);
  }

  public void visitValue(@NotNull MongoDBJsonValue o) {
    visitElement(o);
  }
}
