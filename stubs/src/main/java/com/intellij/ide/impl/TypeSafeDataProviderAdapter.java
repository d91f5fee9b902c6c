// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.impl;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.TypeSafeDataProvider;

/** Lets a TypeSafeDataProvider answer string data ids. */
public class TypeSafeDataProviderAdapter implements DataProvider {
  private final TypeSafeDataProvider myProvider;

  public TypeSafeDataProviderAdapter(TypeSafeDataProvider provider) {
    myProvider = provider;
  }

  @Override
  public Object getData(String dataId) {
    DataKey<?> key = DataKey.create(dataId);
    Object[] value = new Object[1];
    myProvider.calcData(key, new DataSink() {
      @Override
      public <T> void put(DataKey<T> k, T data) {
        if (k == key && value[0] == null) value[0] = data;
      }
    });
    return value[0];
  }

  @Override
  public String toString() {
    return "TypeSafeDataProviderAdapter for " + myProvider;
  }
}
