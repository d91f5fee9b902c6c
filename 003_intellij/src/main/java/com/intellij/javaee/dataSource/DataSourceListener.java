package com.intellij.javaee.dataSource;

import java.util.EventListener;

/**
 * Told when a data source is added, removed or changed. A change with a null data source means the
 * whole list may have changed.
 */
public interface DataSourceListener extends EventListener {
  void dataSourceAdded(DataSource dataSource);

  void dataSourceRemoved(DataSource dataSource);

  void dataSourceChanged(DataSource dataSource);
}
