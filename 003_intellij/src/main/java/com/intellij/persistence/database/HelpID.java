/*
 * String constants for the help topics of the database screens and dialogs. They are marked
 * @NonNls so they are not flagged for translation, and as interface fields they are implicitly
 * public static final.
 */
package com.intellij.persistence.database;

import org.jetbrains.annotations.NonNls;

public interface HelpID {
  @NonNls String DATASOURCE_PROPERTIES = "reference.tools.datasource.properties";
  @NonNls String DRIVER_PROPERTIES = "reference.tools.driver.properties";
  @NonNls String DATABASE_VIEW = "reference.tools.datasource";
  @NonNls String DATABASE_CONSOLE = "reference.runToolWindow.jdbcTab";
  @NonNls String DATABASE_CONSOLE_PROPERTIES = "reference.database.tool.window.properties";
  @NonNls String TABLE_EDITOR = "reference.table.editor";
  @NonNls String TABLE_EDITOR_PROPERTIES = "reference.data.sources.table.editor.properties";
  @NonNls String FILTERS_AND_ORDERING = "reference.table.editor.filtering";
  @NonNls String DATASOURCE_IMPORT = "reference.tools.datasource.import";
  @NonNls String DATASOURCE_SSH = "Configure_SSH_Tunnel_dialog";
  @NonNls String DATABASE_GENERAL_SETTINGS = "preferences.database";
  @NonNls String DATABASE_EXTRACTORS_DIALOG = "Data_Extractors_dialog";
}
