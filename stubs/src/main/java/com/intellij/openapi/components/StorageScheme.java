// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.components;

public enum StorageScheme {
  DEFAULT, DIRECTORY_BASED
}
