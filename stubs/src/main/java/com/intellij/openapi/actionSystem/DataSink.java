// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.actionSystem;

public interface DataSink {
  <T> void put(DataKey<T> key, T data);
}
