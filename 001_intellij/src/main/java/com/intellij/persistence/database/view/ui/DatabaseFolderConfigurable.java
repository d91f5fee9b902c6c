package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DataSourceFolder;
import com.intellij.openapi.options.Configurable;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The page of a data source folder in the data sources dialog: a folder only groups the data
 * sources that name it, so the page shows its name and changes nothing.
 */
public class DatabaseFolderConfigurable implements Configurable {
  private final DataSourceFolder myFolder;

  public DatabaseFolderConfigurable(DataSourceFolder folder) {
    myFolder = folder;
  }

  @Override
  public String getDisplayName() {
    return myFolder.getName();
  }

  @Override
  public String getHelpTopic() {
    return null;
  }

  @Override
  public JComponent createComponent() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(new JLabel("Folder: " + myFolder.getName()), BorderLayout.NORTH);
    return panel;
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }

  @Override
  public void reset() {
  }

  @Override
  public void disposeUIResources() {
  }
}
