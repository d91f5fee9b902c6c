/*
 * Reloads database metadata for the elements selected in the database tree and reports the start
 * to SynchronizeHandler extensions. The selection comes from the DatabaseView tree builder, or,
 * when there is none, from a single DbElement in the data context; update() and actionPerformed()
 * repeat this lookup and must stay in step. actionPerformed() groups the selection by data source,
 * trims each group and turns it into a LoaderContext through createLoaderContext(), which
 * DataSourceUiUtil then uses to refresh that source.
 */
package com.intellij.persistence.database.actions;

import com.intellij.ide.util.treeView.AbstractTreeBuilder;
import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.database.DatabaseElementInfo;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.SynchronizeHandler;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbModuleElement;
import com.intellij.persistence.database.psi.DbSchemaElement;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.psi.PsiElement;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.containers.hash.HashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SynchronizeSchemaAction extends AnAction implements DumbAware{
  public SynchronizeSchemaAction() {
    super("Synchronize", null, PlatformIcons.SYNCHRONIZE_ICON);
  }

  @Override
  public void update(AnActionEvent e) {
    AbstractTreeBuilder builder;
    final DatabaseView databaseView = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
    if (databaseView == null) {
      builder = null;
    }
    else {
      builder = databaseView.getTreeBuilder();
    }
    final Collection<DbElement> selectedElements;
    // With no tree builder, the fallback is the PSI element; createMaybeSingletonList turns a null
    // into an empty list, so a non-database element yields no selection.
    if (builder == null) {
      final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
      //noinspection unchecked
      selectedElements = ContainerUtil.createMaybeSingletonList(element instanceof DbElement? (DbElement)element : null);
    }
    else {
      selectedElements = builder.getSelectedElements(DbElement.class);
    }
    // An empty selection starts both flags as false, so the loop below cannot turn them on.
    boolean visible = !selectedElements.isEmpty();
    boolean enabled = !selectedElements.isEmpty();
    // Every element must pass: visibility needs each owner's delegate to be a LocalDataSource, and
    // enablement needs each element to be connectable. For example, one local table plus one
    // remote schema leaves visible false.
    for (DbElement selectedElement : selectedElements) {
      final Object delegate = selectedElement.getDataSource().getDelegate();
      visible &= delegate instanceof LocalDataSource;
      enabled &= DbImplUtil.canConnectTo(selectedElement);
    }
    // Toolbars keep the button visible even when menus would hide it.
    e.getPresentation().setVisible(visible || ActionPlaces.isToolbarPlace(e.getPlace()));
    e.getPresentation().setEnabled(enabled);
  }

  public void actionPerformed(AnActionEvent e) {
    final Collection<DbElement> selectedElements;
    AbstractTreeBuilder builder;
    final DatabaseView databaseView = DatabaseView.DATABASE_VIEW_KEY.getData(e.getDataContext());
    if (databaseView == null) {
      builder = null;
    }
    else {
      builder = databaseView.getTreeBuilder();
    }
    if (builder == null) {
      final PsiElement element = CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
      //noinspection unchecked
      selectedElements = ContainerUtil.createMaybeSingletonList(element instanceof DbElement? (DbElement)element : null);
    }
    else {
      selectedElements = builder.getSelectedElements(DbElement.class);
    }

    // Groups the selection by owning data source, e.g. tables A and B of ds1 plus ds2 itself give
    // {ds1: {A, B}, ds2: {ds2}}.
    final Map<DbDataSourceElement, Set<DbElement>> mavEmul = ContainerUtil.classify(selectedElements.iterator(),
                                                                            new Convertor<DbElement, DbDataSourceElement>() {
                                                                              public DbDataSourceElement convert(DbElement o) {return o.getDataSource();}}
    );
    // The key set is copied into a separate set, and that copy is what the handlers receive.
    final Set<DbDataSourceElement> dsElems = new HashSet<DbDataSourceElement>();
    dsElems.addAll(mavEmul.keySet());
    final Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
    // Handlers are told about every data source before any refresh begins, and only when a project
    // is available.
    if (project != null) {
      for(SynchronizeHandler handler:SynchronizeHandler.EP_NAME.getExtensions()) {
        handler.synchronizationStarted(project, dsElems);
      }
    }
    for (DbDataSourceElement dsElement : dsElems) {
      final Set<DbElement> elements = mavEmul.get(dsElement);
      // If the data source itself is selected along with its children, the children are dropped
      // because a whole-source load covers them; {ds1, A, B} becomes {ds1}. This changes the set
      // stored in mavEmul.
      if(elements.contains(dsElement) && elements.size() > 1) {
        elements.retainAll(Collections.singletonList(dsElement));
      }
      refresh(dsElement, elements);
    }
  }

  private static void refresh(DbDataSourceElement dsElement, Collection<DbElement> elements) {
    final Object delegate = dsElement.getDelegate();
    // Data sources whose delegate is not a DataSource are skipped without refreshing.
    if (!(delegate instanceof DataSource)) {
      return;
    }
    final DataSource dataSource = (DataSource)delegate;
    final LoaderContext context = createLoaderContext(dsElement, elements, dataSource);
    DataSourceUiUtil.refreshDatasource(dsElement.getProject(), context);
  }

  /**
   * Turns a set of selected elements into a load request for one data source; elements belonging
   * to other data sources are ignored.
   */
  static LoaderContext createLoaderContext(@NotNull DbDataSourceElement dsElement, @NotNull Collection<? extends DbElement> elements, @NotNull final DataSource dataSource) {
    final LoaderContext context = new LoaderContext(dataSource);
    // Selecting the data source itself asks for all schemas and all entities.
    boolean forWholeDataSource = elements.contains(dsElement);
    if (forWholeDataSource) {
      context.includeAllSchemas().includeAllEntities();
    }

    // The per-child loop is skipped only when the data source is the sole element; after the
    // trimming in actionPerformed, a set that holds the source has size one.
    if (elements.size() > 1 || !forWholeDataSource) {
      for (DbElement child : elements) {
        if (child == dsElement) {
          continue;
        }
        // Children are matched to this data source by identity, not by equals.
        if (child.getDataSource() == dsElement) {
          // An element whose parent is a table, such as a column, reloads that whole table rather
          // than the element alone.
          if (child.getDbParent() instanceof DbTableElement) {
            context.include(child.getDbParent());
          }
          else if (child instanceof DbModuleElement) {
            // A module reloads its parent and also asks for procedures.
            context.include(child.getDbParent());
            context.includeProcedures();
          }
          else if (child instanceof DatabaseElementInfo) {
            context.include(child);
          }
          else if (child instanceof DbCatalogElement || child instanceof DbSchemaElement) {
            // A catalog or schema is loaded with all of its entities; children of any kind not
            // listed here add nothing to the context.
            context.include(child).includeAllEntities();
          }
        }
      }
    }
    return context;
  }
}
