// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

/** A data context over a fixed map of values, falling back to a parent context. */
public class SimpleDataContext implements DataContext {
  private final Map<String, Object> myDataId2Data;
  private final DataContext myParent;

  private SimpleDataContext(Map<String, Object> dataId2Data, DataContext parent) {
    myDataId2Data = dataId2Data;
    myParent = parent;
  }

  @Override
  public Object getData(String dataId) {
    if (myDataId2Data.containsKey(dataId)) return myDataId2Data.get(dataId);
    return myParent == null ? null : myParent.getData(dataId);
  }

  public static DataContext getSimpleContext(String dataId, Object data, DataContext parent) {
    Map<String, Object> map = new HashMap<>();
    map.put(dataId, data);
    return new SimpleDataContext(map, parent);
  }

  public static DataContext getSimpleContext(String dataId, Object data) {
    return getSimpleContext(dataId, data, null);
  }

  public static DataContext getSimpleContext(Map<String, Object> dataId2data, DataContext parent) {
    return new SimpleDataContext(new HashMap<>(dataId2data), parent);
  }

  public static DataContext getProjectContext(Project project) {
    return getSimpleContext(CommonDataKeys.PROJECT.getName(), project);
  }
}
