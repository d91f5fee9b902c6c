/*
 * Base behaviour for database-model PSI elements, derived from two hooks: the database parent and
 * an optional delegate object. Walking the parent chain supplies the project, the DB manager, the
 * data source and the documentation header. The delegate decides writability, validity, renaming,
 * navigation to source, equality and hashing. Children are exposed only through processDbChildren,
 * which both acceptChildren and processDeclarations route through. Documentation that needs a live
 * connection is built asynchronously: scheduleAsyncDocumentationUpdate runs
 * getUpdatedDocumentationInner on a pooled thread, and updateDocPopup pushes the result into an
 * open documentation popup or docked window on the Swing thread.
 */
package com.intellij.persistence.database.psi;

import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowId;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbUtil;
import com.intellij.persistence.database.DdlBuilder;
import com.intellij.persistence.database.access.ConnectionProvider;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.FakePsiElement;
import com.intellij.psi.meta.PsiMetaData;
import com.intellij.psi.meta.PsiMetaOwner;
import com.intellij.psi.meta.PsiPresentableMetaData;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.ui.content.Content;
import com.intellij.ui.popup.AbstractPopup;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DbElementImpl extends FakePsiElement implements DbElement, PsiMetaOwner, PsiPresentableMetaData {

  protected DbElementImpl() {
  }

  public PsiElement getDeclaration() {
    return this;
  }

  public String getName(final PsiElement context) {
    return this.getName();
  }

  public void init(final PsiElement element) {
  }

  @Override
  public Object[] getDependences() {
    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  @NotNull
  public Project getProject() {
    // The project is taken from the parent chain, so an element with no db parent fails this
    // assertion unless it overrides getProject.
    return ObjectUtils.assertNotNull(getDbParent()).getProject();
  }

  @Nullable
  public PsiMetaData getMetaData() {
    return this;
  }

  public boolean isWritable() {
    // A PSI delegate decides by itself; otherwise the element is writable unless the data source's
    // delegate is a DataSource flagged read-only, so a null or non-DataSource delegate counts as
    // writable.
    final Object delegate = getDelegate();
    if (delegate instanceof PsiElement) {
      return ((PsiElement)delegate).isWritable();
    }
    final Object dataSource = getDataSource().getDelegate();
    return !(dataSource instanceof DataSource) || !((DataSource)dataSource).isReadOnly();
  }

  public PsiManager getManager() {
    return PsiManager.getInstance(getProject());
  }

  @Nullable
  @Override
  public abstract DbElement getDbParent();

  public String getText() {
    // The element's text is the DDL statement generated for it, not source text.
    return new DdlBuilder().element(this).getStatement();
  }

  @Nullable
  public Icon getIcon() {
    return getType().getDefaultIcon();
  }

  @Nullable
  public Icon getIcon(final boolean open) {
    return getIcon();
  }

  @Override
  public boolean processDbChildren(@NotNull Processor<? super DbElement> processor) {
    // By default there are no children; returning true signals that processing was not stopped.
    return true;
  }

  public boolean isCaseSensitive() {
    return isCaseSensitive(this);
  }

  public PsiElement getParent() {
    return getDbParent();
  }

  public String getTypeName() {
    return getType().getName();
  }

  @NotNull
  public PsiElement[] getChildren() {
    return PsiElement.EMPTY_ARRAY;
  }

  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // Renaming only reaches a PsiNamedElement delegate; for any other delegate the call does
    // nothing but still returns this.
    final Object delegate = getDelegate();
    if (delegate instanceof PsiNamedElement) {
      ((PsiNamedElement)delegate).setName(name);
    }
    return this;
  }

  @Override
  public void acceptChildren(@NotNull final PsiElementVisitor visitor) {
    // Each child is visited, and the processor always returns true so the walk never stops early.
    processDbChildren(new Processor<DbElement>() {
      @Override
      public boolean process(DbElement element) {
        element.accept(visitor);
        return true;
      }
    });
  }

  @Nullable
  public Object getDelegate() {
    return null;
  }

  @NotNull
  public List<?> getDelegates() {
    // Yields an empty list when there is no delegate, otherwise a one-element list.
    return ContainerUtil.createMaybeSingletonList(getDelegate());
  }

  public boolean canNavigate() {
    // Always navigable, because navigate selects the element in the database view rather than
    // opening source.
    return true;
  }

  public boolean canNavigateToSource() {
    final Object delegate = getDelegate();
    return delegate instanceof Navigatable && ((Navigatable)delegate).canNavigateToSource();
  }

  public void navigate(boolean requestFocus) {
    DatabaseView.select(this, requestFocus);
  }

  public StringBuilder getDocumentation() {
    final StringBuilder sb = new StringBuilder();
    DbElement element = this;
    // Each ancestor's line is inserted at the front, so for a column in a table in a schema the
    // header reads schema, table, column from top to bottom; project elements are skipped, and the
    // walk ends at the first parent that is not a DbElement.
    while (element != null) {
      if (!(element instanceof DbProjectElement)) sb.insert(0, "<b>" + element.getTypeName() + ":</b> " + element.getName() + "<br>");
      final PsiElement parent = element.getParent();
      element = parent instanceof DbElement ? (DbElement)parent : null;
    }
    return sb;
  }

  protected void scheduleAsyncDocumentationUpdate(final StringBuilder stringBuilder) {
    // The description is captured before the placeholder is appended, so the popup shows the
    // connecting note at first while the asynchronous result starts from the text without it.
    final String descr = stringBuilder.toString();
    stringBuilder.append("<br><b>Connecting to database...</b>");

    updateDocPopup(this, new Getter<String>() {
      public String get() {
        final ConnectionProvider provider = ConnectionProvider.forElement(DbElementImpl.this);
        try {
          // Runs on a pooled thread. If the connection cannot be acquired, the last exception is
          // rendered after the description, or the plain description is returned when there is
          // none.
          if (provider.acquire()) {
            return getUpdatedDocumentationInner(descr, provider);
          } else {
            final Exception e = provider.getLastException();
            if (e != null) {
              return DbImplUtil.exceptionToHtml(e, "<b>Connection failed</b>", new StringBuilder(descr).append("<br>")).toString();
            } else {
              return descr;
            }
          }
        } finally {
          // The asserts require that this release leaves the provider with no users and no open
          // connection.
          provider.release();
          assert provider.getUseCounter() == 0;
          assert provider.getConnection() == null;
        }
      }
    });
  }

  protected String getUpdatedDocumentationInner(final String descr, final ConnectionProvider provider) {
    // Any subclass that calls scheduleAsyncDocumentationUpdate must override this.
    throw new UnsupportedOperationException("getUpdatedDocumentationInner() not implemented");
  }

  protected DdlBuilder.Colored createDocBuilder(final StringBuilder sb) {
    final DdlBuilder.Colored colored = new DdlBuilder.Colored(sb);
    colored.configureFor(this);
    return colored;
  }

  public String getLocationString() {
    final DbElementType type = getType();
    // Non-data-source elements show the parent's qualified name followed by the data source name
    // in parentheses, for example "parentName (dsName)".
    return type != DbDataSourceElementImpl.TYPE ? (DbUtil.getQualifiedName(getDbParent()) + " (" + getDataSource().getName() + ")") :
           super.getLocationString();
  }

  protected void checkValid() {
    if (isValid()) return;
    throw new AssertionError(getTypeName() + ": not valid");
  }

  @Override
  public boolean isValid() {
    // Valid only while FakePsiElement considers the element valid and any PSI delegate is still
    // valid.
    if (!super.isValid()) return false;
    final Object delegate = getDelegate();
    if (delegate instanceof PsiElement && !((PsiElement)delegate).isValid()) return false;
    return true;
  }

  @Override
  public DbPsiManager getDbManager() {
    final DbElement parent = getDbParent();
    // The manager and the data source are both resolved by delegating up the parent chain; an
    // element with no parent throws unless it overrides these methods.
    if (parent != null) return parent.getDbManager();
    throw new AssertionError(getTypeName() + ": no manager");
  }

  @NotNull
  public DbDataSourceElement getDataSource() {
    final DbElement parent = getDbParent();
    if (parent != null) return parent.getDataSource();
    throw new AssertionError(getTypeName() + ": no datasource");
  }

  public int getWeight() {
    return 100;
  }

  @NotNull
  public static Processor<DbElement> newDeclarationProcessor(@NotNull final PsiScopeProcessor processor,
                                                             @NotNull final ResolveState state,
                                                             final PsiElement lastParent) {
    final Processor<DbElement> declarationProcessor = new Processor<DbElement>() {
      @Override
      public boolean process(DbElement element) {
        // Skips lastParent, the child that resolution came from. Every other element goes to the
        // scope processor, whose false result stops the walk.
        if (lastParent == element) return true;
        return processor.execute(element, state);
      }
    };
    return declarationProcessor;
  }

  public Processor<DbElement> createDeclarationProcessor(@NotNull final PsiScopeProcessor processor,
                                                         @NotNull final ResolveState state,
                                                         final PsiElement lastParent,
                                                         @NotNull final PsiElement place) {
    return newDeclarationProcessor(processor, state, lastParent);
  }

  public final boolean processDeclarations(@NotNull final PsiScopeProcessor processor,
                                           @NotNull final ResolveState state,
                                           final PsiElement lastParent,
                                           @NotNull final PsiElement place) {
    // The declarations are exactly the db children; since this method is final, subclasses
    // customise filtering through createDeclarationProcessor.
    return processDbChildren(createDeclarationProcessor(processor, state, lastParent, place));
  }

  @Override
  public String toString() {
    // Uses the qualified name for element-info and schema elements, the DDL text for columns and
    // keys, and the plain name otherwise; a null result becomes an empty string.
    return StringUtil.notNullize(this instanceof DatabaseElementInfo || this instanceof DbSchemaElement ? DbUtil.getQualifiedName(this) :
                                 this instanceof DbColumnElement || this instanceof DbTableKey ? getText() : getName());
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final DbElementImpl that = (DbElementImpl)o;

    // Without a delegate an element equals only itself (the identity check above), so two distinct
    // delegate-less instances never compare equal, even under the same parent.
    if (getDelegate() == null) return false;
    if (!Comparing.equal(getDelegate(), that.getDelegate())) return false;
    if (!Comparing.equal(getDbParent(), that.getDbParent())) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = 0;
    final Object delegate = getDelegate();
    final DbElement dbParent = getDbParent();
    // Mirrors equals by combining the delegate and parent hashes; for example, a delegate hash of
    // 5 and a parent hash of 7 give 31*(31*0+5)+7 = 162.
    result = 31 * result + (delegate != null ? delegate.hashCode() : 0);
    result = 31 * result + (dbParent != null ? dbParent.hashCode() : 0);
    return result;
  }

  private static boolean isCaseSensitive(final DbElement element) {
    // Only element-info and column-info elements can be case sensitive, and this is judged from
    // their name.
    if (element instanceof DatabaseElementInfo || element instanceof DatabaseColumnInfo) {
      return DbUtil.isCaseSensitive(element.getName(), element);
    }
    return false;
  }

  public static void updateDocPopup(final PsiElement element, final Getter<String> docGetter) {
    final Project project = element.getProject();
    // The getter may block while connecting, so it runs off the UI thread; an empty result leaves
    // the displayed documentation unchanged.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        final String description = docGetter.get();
        if (StringUtil.isEmpty(description)) return;

        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            final DocumentationManager manager = DocumentationManager.getInstance(project);
            final JBPopup jbPopup = manager.getDocInfoHint();
            DocumentationComponent component = null;
            // The quick documentation popup is preferred, then the selected content of the docked
            // documentation tool window; if neither is open, the text is dropped.
            if (jbPopup != null) {
              component = (DocumentationComponent)((AbstractPopup)jbPopup).getComponent();
            } else if (manager.hasActiveDockedDocWindow()) {
              final ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(ToolWindowId.DOCUMENTATION);
              final Content content = toolWindow == null ? null : toolWindow.getContentManager().getSelectedContent();
              component = content == null ? null : (DocumentationComponent)content.getComponent();
            }
            if (component != null) {
              component.replaceText(description, element);
            }
          }
        });
      }
    });
  }
}
