// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public abstract class DaemonCodeAnalyzerEx extends DaemonCodeAnalyzer {
  public static DaemonCodeAnalyzerEx getInstanceEx(@NotNull Project project) {
    return (DaemonCodeAnalyzerEx)getInstance(project);
  }
}
