package com.intellij.persistence.database;

import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.persistence.database.psi.DbDataSourceElement;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the database UI: combo boxes of data sources and SQL dialects, and settling a
 * callback on the event thread.
 */
public class DbUIUtil {
  private DbUIUtil() {
  }

  /** Marks the callback done (or rejected) on the event thread, where its listeners update the UI; no callback, nothing. */
  public static void setActionCallbackDone(@Nullable final ActionCallback callback, final boolean done) {
    if (callback == null) return;
    Runnable runnable = new Runnable() {
      public void run() {
        if (done) {
          callback.setDone();
        }
        else {
          callback.setRejected();
        }
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    }
    else {
      ApplicationManager.getApplication().invokeLater(runnable);
    }
  }

  /** Fills the combo box with the data sources, after an empty item; each is shown with its icon and name. */
  public static void configureDataSourceComboBox(@NotNull JComboBox comboBox, @NotNull List<DbDataSourceElement> dataSources) {
    configureDataSourceComboBox(comboBox, dataSources, true);
  }

  public static void configureDataSourceComboBox(@NotNull JComboBox comboBox, @NotNull List<DbDataSourceElement> dataSources, boolean withEmptyItem) {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    if (withEmptyItem) model.addElement(null);
    for (DbDataSourceElement dataSource : dataSources) {
      model.addElement(dataSource);
    }
    comboBox.setModel(model);
    comboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof DbDataSourceElement) {
          setText(((DbDataSourceElement)value).getName());
          setIcon(((DbDataSourceElement)value).getIcon());
        }
        else {
          setText(" ");
          setIcon(null);
        }
        return this;
      }
    });
  }

  /** Fills the combo box with the SQL dialects, after an item for none ("&lt;default&gt;") when asked; each is shown by its name. */
  public static void initLanguageComboBox(@NotNull JComboBox comboBox, boolean withDefaultItem) {
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    if (withDefaultItem) model.addElement(null);
    DatabaseSqlHelper sqlHelper = DatabaseSqlHelper.getSqlHelper();
    if (sqlHelper != null) {
      for (Language dialect : sqlHelper.getSqlLanguage().getDialects()) {
        model.addElement(dialect);
      }
    }
    comboBox.setModel(model);
    comboBox.setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        setText(value instanceof Language ? ((Language)value).getDisplayName() : "<default>");
        return this;
      }
    });
  }
}
