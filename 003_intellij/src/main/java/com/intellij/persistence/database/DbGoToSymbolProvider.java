/*
 * Feeds the go-to-symbol popup with database objects. Both methods walk the whole tree of
 * DbElement children below the project's root element, using a Processor that hands itself back to
 * processDbChildren so that one instance descends recursively. getNames collects each distinct
 * non-empty name. getItemsByName then collects every element whose name equals the chosen one, so
 * a name shared by several objects, such as a column present in two tables, yields several
 * navigation items. The pattern and includeNonProjectItems arguments are not read, and the tree is
 * walked afresh on every call.
 */
package com.intellij.persistence.database;

import com.intellij.navigation.ChooseByNameContributor;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.database.psi.DbElement;
import com.intellij.persistence.database.psi.DbPsiFacade;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DbGoToSymbolProvider implements ChooseByNameContributor {
  @NotNull
  public String[] getNames(Project project, boolean includeNonProjectItems) {
    // A set, so a name that appears at many levels, for example "ID" in several tables, is offered
    // only once.
    final Set<String> result = new HashSet<String>();
    Processor<DbElement> processor = new Processor<DbElement>() {
      public boolean process(DbElement e) {
        String name = e.getName();
        if (StringUtil.isNotEmpty(name)) {
          result.add(name);
        }
        // The children's result is returned, so a false reported from deeper in the tree ends the
        // walk here as well.
        return e.processDbChildren(this);
      }
    };

    DbPsiFacade.getInstance(project).getProjectElement().processDbChildren(processor);
    String []names= ArrayUtil.toStringArray(result);
    if (names == null)
      throw new IllegalStateException("@NotNull method com/intellij/persistence/database/DbGoToSymbolProvider.getNames must not return null");
    return names;
  }

  @NotNull
  public NavigationItem[] getItemsByName(final String name, String pattern, Project project, boolean includeNonProjectItems) {
    // A list rather than a set, because each matching element is a separate navigation target.
    final List<NavigationItem> result = new ArrayList<NavigationItem>();
    Processor<DbElement> processor = new Processor<DbElement>() {
      public boolean process(DbElement e) {
        String elementName = e.getName();
        // An exact, case-sensitive match against the name picked from getNames.
        if (name.equals(elementName)) {
          result.add(e);
        }
        return e.processDbChildren(this);
      }
    };

    DbPsiFacade.getInstance(project).getProjectElement().processDbChildren(processor);
    NavigationItem[] items=result.toArray(new NavigationItem[result.size()]);
    if (items == null)
      throw new IllegalStateException("@NotNull method com/intellij/persistence/database/DbGoToSymbolProvider.getItemsByName must not return null");
    return items;
  }
}
