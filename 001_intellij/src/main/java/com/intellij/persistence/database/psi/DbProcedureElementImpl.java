/*
 * Wraps a DatabaseProcedureInfo as a database tree element and forwards its name, schema, catalog,
 * package, remarks and procedure type to that info. Its prototypes are built lazily once, and each
 * prototype's parameters and return parameters become DbParameterElementImpl children of this
 * element. Documentation is produced in two stages. getDocumentation renders the remarks and the
 * element synchronously, and it schedules an asynchronous update when a connection is possible and
 * the dialect supports procedure definitions. getUpdatedDocumentationInner then appends the loaded
 * definition, a "not found" note or an error.
 */
package com.intellij.persistence.database.psi;

import com.intellij.openapi.editor.DefaultLanguageHighlighterColors;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.DatabaseParameterInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.ProcedureType;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DbProcedureElementImpl extends DbElementImpl implements DbProcedureElement {

  private final DbGroupElement myParent;
  private final DatabaseProcedureInfo myInfo;
  /**
   * Computed at most once, on the first getPrototypes call, so repeated calls return the same list
   * and the same parameter element objects.
   */
  private final AtomicNotNullLazyValue<List<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>>> myPrototypes;
  /**
   * Cached element type, filled in on the first getType call.
   */
  private DbElementType myType;

  protected DbProcedureElementImpl(DbGroupElement parent, DatabaseProcedureInfo info) {
    myParent = parent;
    myInfo = info;
    myPrototypes = new AtomicNotNullLazyValue<List<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>>>() {
      @NotNull
      @Override
      protected List<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>> compute() {
        List<? extends DatabaseProcedureInfo.Prototype> prototypes = myInfo.getPrototypes();
        // The empty and single-prototype cases skip allocating an ArrayList, but the lists they
        // return are immutable, so callers must not modify the result.
        if (prototypes.isEmpty()) {
          return Collections.emptyList();
        }
        if (prototypes.size() == 1) {
          return Collections.singletonList(wrapPrototype(prototypes.get(0)));
        }

        List<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>> result = new ArrayList<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>>(prototypes.size());
        for (DatabaseProcedureInfo.Prototype prototype : prototypes) {
          result.add(wrapPrototype(prototype));
        }
        return result;
      }
    };
  }

  @Override
  public DatabaseProcedureInfo getDelegate() {
    return myInfo;
  }

  @Override
  public String getPackage() {
    return myInfo.getPackage();
  }

  @NotNull
  @Override
  public ProcedureType getProcedureType() {
    return myInfo.getProcedureType();
  }

  @NotNull
  @Override
  public List<DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl>> getPrototypes() {
    // Validity is checked on every call, even after the prototypes have been cached.
    checkValid();
    return myPrototypes.getValue();
  }

  @Override
  public String getRemarks() {
    return myInfo.getRemarks();
  }

  private DatabaseProcedureInfo.SimplePrototype<DbParameterElementImpl> wrapPrototype(DatabaseProcedureInfo.Prototype prototype) {
    // Input parameters come first, then return parameters, in one list; a prototype with
    // parameters (a, b) and one return parameter r yields children a, b, r.
    List<? extends DatabaseParameterInfo> parameters = ContainerUtil.concat(prototype.getParameters(), prototype.getReturnParameters());
    List<DbParameterElementImpl> list = new ArrayList<DbParameterElementImpl>(parameters.size());
    for (DatabaseParameterInfo parameter : parameters) {
      // Every parameter wrapper is created with this procedure element as its parent.
      list.add(new DbParameterElementImpl(this, parameter));
    }
    return DatabaseProcedureInfo.SimplePrototype.create(list);
  }

  @Override
  public StringBuilder getDocumentation() {
    StringBuilder result = super.getDocumentation();
    DdlBuilder.Colored builder = createDocBuilder(result);
    String remarks = getRemarks();
    // The remarks line is emitted only when the remarks are neither null nor empty, and it is
    // styled as an SQL line comment.
    if (StringUtil.isNotEmpty(remarks)) {
      builder.plain("<br>").plain("-- " + remarks, DefaultLanguageHighlighterColors.LINE_COMMENT);
    }
    result.append("<br>").append("<code><pre>");
    builder.element(this);
    result.append("</pre></code>").append("<br>");
    // Without a connectable data source or dialect support for procedure definitions, the
    // documentation returned here is final and no asynchronous update follows.
    if (DbImplUtil.canConnectTo(this) && DbImplUtil.getDatabaseDialect(this).supportsProcedureDefinition()) {
      scheduleAsyncDocumentationUpdate(result);
    }
    return result;
  }

  @Override
  protected String getUpdatedDocumentationInner(String originalDocumentation, ConnectionProvider connectionProvider) {
    // Builds on the already rendered documentation and adds one section below it.
    StringBuilder result = new StringBuilder(originalDocumentation);
    result.append("<br>");
    try {
      StringBuilder definition = new StringBuilder();
      DbImplUtil.tryLoadProcedureDefinition(connectionProvider, this, definition);
      // A definition that is empty or only whitespace counts as absent and produces the "No
      // definition found" note.
      if (!definition.toString().trim().isEmpty()) {
        result.append("<b>Definition:</b><br><code><pre>").
          append(DbSqlUtil.sql2Html(getProject(), DbSqlUtil.getSqlDialect(this), definition)).
          append("</pre></code>");
      }
      else {
        result.append("<b>No definition found</b>");
      }
    }
    catch (Exception e) {
      // Any exception from loading or rendering is turned into HTML inside the result, so the
      // method still returns documentation text and does not fail.
      DbImplUtil.exceptionToHtml(e, "Unable to load " + getType().getName() + " definition", result);
    }
    return result.toString();
  }

  @Override
  public String getSchema() {
    return myInfo.getSchema();
  }

  @Override
  public String getCatalog() {
    return myInfo.getCatalog();
  }

  @NotNull
  @Override
  public DbElementType getType() {
    if (myType == null) {
      // Procedure types whose hasResult is true are shown as FUNCTION, and all others as
      // PROCEDURE.
      myType = myInfo.getProcedureType().hasResult() ? DbElementType.FUNCTION : DbElementType.PROCEDURE;
    }
    return myType;
  }

  @Override
  public DbGroupElement getDbParent() {
    return myParent;
  }

  @Override
  public String getName() {
    return myInfo.getName();
  }

  @Override
  public int getWeight() {
    return super.getWeight() + 100;
  }
}
