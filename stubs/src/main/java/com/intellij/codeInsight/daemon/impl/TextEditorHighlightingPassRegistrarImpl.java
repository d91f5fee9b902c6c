// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/** Keeps the project's pass factories in registration order (a pass waits for nothing else here). */
public class TextEditorHighlightingPassRegistrarImpl extends TextEditorHighlightingPassRegistrar {
  /** A registered factory and the id of its passes. */
  public static class Registration {
    public final TextEditorHighlightingPassFactory factory;
    public final int id;

    Registration(TextEditorHighlightingPassFactory factory, int id) {
      this.factory = factory;
      this.id = id;
    }
  }

  private final List<Registration> myRegistrations = new ArrayList<>();
  private int myNextId = 100;

  public TextEditorHighlightingPassRegistrarImpl(Project project) {
  }

  @Override
  public synchronized int registerTextEditorHighlightingPass(@NotNull TextEditorHighlightingPassFactory factory,
                                                             @Nullable int[] runAfterCompletionOf,
                                                             @Nullable int[] runAfterStartingOf,
                                                             boolean runIntentionsPassAfter,
                                                             int forcedPassId) {
    int id = forcedPassId > 0 ? forcedPassId : myNextId++;
    myRegistrations.add(new Registration(factory, id));
    return id;
  }

  public synchronized List<Registration> getRegistrations() {
    return new ArrayList<>(myRegistrations);
  }
}
