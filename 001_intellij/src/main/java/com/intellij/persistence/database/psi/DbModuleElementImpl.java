/*
 * Represents a database package under a schema, whose children are its procedures. Its
 * documentation is loaded only asynchronously: the initial text is empty and, when a connection is
 * possible, the package definition is fetched and rendered as highlighted SQL.
 */
package com.intellij.persistence.database.psi;

import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;

public class DbModuleElementImpl extends DbGroupElementImpl implements DbModuleElement {
  private final DbSchemaElement myParent;
  private final String myPackageName;

  protected DbModuleElementImpl(final DbSchemaElement parent, final String packageName) {
    myParent = parent;
    myPackageName = packageName;
  }

  @Override
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    // The children are the procedures from getProcedures(); processing stops as soon as the
    // processor returns false.
    return ContainerUtil.process(getProcedures(), processor);
  }

  public String getName() {
    return myPackageName;
  }

  public String getSchema() {
    return myParent.getName();
  }

  public String getCatalog() {
    // The catalog is the name of the schema's own parent, so the schema must have one.
    return myParent.getDbParent().getName();
  }

  @NotNull
  public DbElementType getType() {
    return DbElementType.MODULE;
  }

  public DbSchemaElement getDbParent() {
    return myParent;
  }

  public int getWeight() {
    return super.getWeight() + 50;
  }

  public StringBuilder getDocumentation() {
    final StringBuilder sb = new StringBuilder();
    // When no connection is possible the empty builder is returned, so there is no documentation
    // at all.
    if (DbImplUtil.canConnectTo(this)) {
      scheduleAsyncDocumentationUpdate(sb);
    }
    return sb;
  }

  protected String getUpdatedDocumentationInner(final String descr, final ConnectionProvider provider) {
    final StringBuilder sb = new StringBuilder(descr).append("<br>");
    try {
      {
        sb.append("<b>Definition:</b><br><code><pre>");

        final StringBuilder myQueryText = new StringBuilder();
        DbImplUtil.tryLoadPackageDefinition(provider, this, myQueryText);
        sb.append(DbSqlUtil.sql2Html(getProject(), DbSqlUtil.getSqlDialect(this), myQueryText));

        sb.append("</pre></code>");
      }
    }
    catch (Exception e) {
      // A failure while loading or rendering is appended as an HTML error after the header and any
      // definition text already written.
      DbImplUtil.exceptionToHtml(e, "Unable to load " + getType().getName() + " definition", sb);
    }
    return sb.toString();
  }
}
