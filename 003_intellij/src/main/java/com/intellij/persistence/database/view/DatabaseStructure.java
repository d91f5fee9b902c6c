/*
 * Describes the database view tree for a project's data sources. The project is the root, and its
 * children come from the DbPsiFacade project element; below that, each element supplies its own
 * children, filtered and reshaped by the view options. FLATTEN lists a data source's tables and
 * procedures directly, and SHOW_TABLE_CONSTRAINTS decides whether table keys appear.
 * getParentElement reverses the same shape, so a node's parent is the node that lists it. The root
 * gets a DbRootNodeDescriptor and every database element a DbNodeDescriptor.
 */
package com.intellij.persistence.database.view;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.persistence.database.DatabaseColumnInfo;
import com.intellij.persistence.database.DatabaseProcedureInfo;
import com.intellij.persistence.database.DatabaseTableInfo;
import com.intellij.persistence.database.DatabaseTableKeyInfo;
import com.intellij.persistence.database.TableType;
import com.intellij.persistence.database.psi.DbCatalogElement;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbProjectElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.persistence.database.psi.DbTableElement;
import com.intellij.persistence.database.psi.DbTableKey;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class DatabaseStructure extends AbstractTreeStructure {

  private final Project myProject;
  private final DatabaseViewOptions myViewOptions;

  public DatabaseStructure(final Project project, final DatabaseViewOptions viewOptions) {
    myProject = project;
    myViewOptions = viewOptions;
  }

  public DatabaseViewOptions getViewOptions() {
    return myViewOptions;
  }

  @Override
  public Object getRootElement() {
    return myProject;
  }

  @Override
  public boolean isAlwaysLeaf(Object element) {
    // Columns, keys, procedures and sequences never get an expand handle; other tables and
    // containers may, even if they turn out to have no children.
    return element instanceof DatabaseColumnInfo ||
           element instanceof DatabaseTableKeyInfo ||
           element instanceof DatabaseProcedureInfo ||
           (element instanceof DatabaseTableInfo && ((DatabaseTableInfo)element).getTableType() == TableType.SEQUENCE);
  }

  @Override
  public Object[] getChildElements(Object element) {
    final List<DbElement> result = ContainerUtil.newSmartList();
    // The processor always returns true so traversal continues; when constraints are hidden, it
    // drops DbTableKey elements without adding them.
    final Processor<DbElement> processor = new Processor<DbElement>() {
      @Override
      public boolean process(DbElement element) {
        if (!myViewOptions.SHOW_TABLE_CONSTRAINTS) {
          if (element instanceof DbTableKey) return true;
        }
        result.add(element);
        return true;
      }
    };

    if (element instanceof Project) {
      final DbPsiFacade psiFacade = DbPsiFacade.getInstance(myProject);
      psiFacade.getProjectElement().processDbChildren(processor);
    }
    else if (element instanceof DbElement) {
      final DbElement dbElement = (DbElement)element;
      // An element that is no longer valid has no children instead of being traversed.
      if (!dbElement.isValid()) return ArrayUtil.EMPTY_OBJECT_ARRAY;

      if (dbElement instanceof DbDataSourceElement) {
        final DbDataSourceElement schemaElement = (DbDataSourceElement)dbElement;
        // In flat mode all tables come first, then all procedures, whatever schema or catalog they
        // belong to.
        if (myViewOptions.FLATTEN) {
          ContainerUtil.process(schemaElement.getTables(), processor);
          ContainerUtil.process(schemaElement.getProcedures(), processor);
        }
        else {
          // schemas, catalogues and plain hierarchy
          schemaElement.processDbChildren(new Processor<DbElement>() {
            @Override
            public boolean process(DbElement element) {
              // Adds the children of each direct child, so the level directly under the data
              // source never becomes a node itself.
              element.processDbChildren(processor);
              return true;
            }
          });
        }
      }
      else {
        dbElement.processDbChildren(processor);
      }
    }
    return ArrayUtil.toObjectArray(result);
  }

  @Override
  public Object getParentElement(Object element) {
    if (element instanceof Project) {
      return null;
    }
    else if (element instanceof DbTableElement) {
      // Must mirror getChildElements: in flat mode tables hang directly under the data source,
      // otherwise under their real parent.
      return myViewOptions.FLATTEN ? ((DbTableElement)element).getDataSource() : ((DbTableElement)element).getParent();
    }
    else if (element instanceof DbElement) {
      final DbElement parent = ((DbElement)element).getDbParent();
      // Catalog nodes are not tree nodes, so a catalog parent is mapped to the data source; the
      // project element is the element of the root node.
      if (parent instanceof DbCatalogElement) {
        return parent.getDataSource();
      }
      else if (parent instanceof DbProjectElement) {
        return parent;
      } else {
        return parent;
      }
    } else {
      // Only the project and database elements are tree elements; anything else fails with an
      // AssertionError carrying the element.
      throw new AssertionError(element);
    }
  }

  @Override
  @NotNull
  public NodeDescriptor createDescriptor(Object element, NodeDescriptor parentDescriptor) {
    if (element instanceof Project) {
      return new DbRootNodeDescriptor(DbPsiFacade.getInstance(myProject).getProjectElement(), parentDescriptor, myViewOptions);
    }
    else if (element instanceof DbElement) {
      return new DbNodeDescriptor((DbElement)element, parentDescriptor);
    }
    else {
      throw new AssertionError(element);
    }
  }

  @Override
  public boolean isToBuildChildrenInBackground(Object element) {
    // Child lists are computed in the background for every element.
    return true;
  }

  @Override
  public void commit() {
    // Commits all project documents so that PSI matches the edited text.
    PsiDocumentManager.getInstance(myProject).commitAllDocuments();
  }

  @Override
  public boolean hasSomethingToCommit() {
    return PsiDocumentManager.getInstance(myProject).hasUncommitedDocuments();
  }

  @Override
  @NotNull
  public ActionCallback asyncCommit() {
    return asyncCommitDocuments(myProject);
  }
}
