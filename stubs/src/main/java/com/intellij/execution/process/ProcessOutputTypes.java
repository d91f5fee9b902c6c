// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class ProcessOutputTypes {
  public static final Key SYSTEM = new Key("system");
  public static final Key STDOUT = new Key("stdout");
  public static final Key STDERR = new Key("stderr");
}
