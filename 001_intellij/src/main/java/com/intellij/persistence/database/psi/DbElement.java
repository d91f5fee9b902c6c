package com.intellij.persistence.database.psi;

import com.intellij.navigation.NavigationItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.Processor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element of the database tree (data source, catalog, schema, table, column, key, routine...)
 * seen as a PSI element: it has a database parent, a type, the object it stands for (its delegate)
 * and its database children.
 */
public interface DbElement extends PsiNamedElement, NavigationItem {
  DbElement[] EMPTY_ARRAY = new DbElement[0];

  @Nullable
  String getName();

  @Nullable
  DbElement getDbParent();

  @NotNull
  DbElementType getType();

  String getTypeName();

  /** The object this element stands for: a data source, an element info or a PSI element. */
  @Nullable
  Object getDelegate();

  /** Visits the database children in order and stops at the first processor that returns false. */
  boolean processDbChildren(@NotNull Processor<? super DbElement> processor);

  DbPsiManager getDbManager();

  @NotNull
  DbDataSourceElement getDataSource();

  /** The HTML description shown as the element's documentation. */
  StringBuilder getDocumentation();

  /** Lower weights are shown first. */
  int getWeight();

  @Nullable
  Icon getIcon();
}
