/*
 * Chooses which of several actions bound to one shortcut takes effect, based on the context of the
 * event. In the database view it keeps the synchronize, properties and console-run actions. In a
 * file editor it keeps only the first console-run action, and in an IDE view only the first
 * storage-opening action. The checks are ordered, so a context that carries both a database view
 * and a file editor follows the database view rule.
 */
package com.intellij.persistence.database.actions;

import com.intellij.openapi.actionSystem.ActionPromoter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.persistence.database.console.JdbcConsoleProvider;
import com.intellij.persistence.database.view.DatabaseView;
import com.intellij.util.SmartList;

import java.util.Collections;
import java.util.List;

public class DatabaseActionPromoter implements ActionPromoter {

  public List<AnAction> promote(List<AnAction> actions, DataContext context) {
    if (DatabaseView.DATABASE_VIEW_KEY.getData(context) != null) {
      // The input order is kept, and several actions may be promoted together.
      List<AnAction> promoted = new SmartList<AnAction>();

      for (AnAction action : actions) {
        if (action instanceof SynchronizeSchemaAction || action instanceof DataSourcePropertiesAction || action instanceof JdbcConsoleProvider.RunAction) {
          promoted.add(action);
        }
      }

      return promoted;
    }
    else if (PlatformDataKeys.FILE_EDITOR.getData(context) != null) {
      for (AnAction action : actions) {
        if (action instanceof JdbcConsoleProvider.RunAction) {
          // Only the first console-run action found is promoted.
          return Collections.singletonList(action);
        }
      }
    }
    else if (LangDataKeys.IDE_VIEW.getData(context) != null) {
      for (AnAction action : actions) {
        if (action instanceof OpenDbStorageAction) {
          return Collections.singletonList(action);
        }
      }
    }

    // An empty list promotes nothing. This is also the result when a file editor or IDE view
    // offers no matching action.
    return Collections.emptyList();
  }
}
