package com.intellij.persistence;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.psi.PsiElement;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Offers ways to run the query at an element in a console: one Runner per console or data source.
 */
public abstract class PersistenceConsoleProvider {
  public static final ExtensionPointName<PersistenceConsoleProvider> EP_NAME =
    ExtensionPointName.create("com.intellij.persistence.consoleProvider");

  public abstract boolean hasRunners(@NotNull PsiElement element, @Nullable Editor editor);

  @NotNull
  public abstract List<Runner> getRunners(@NotNull PsiElement element, @Nullable Editor editor);

  /**
   * One way to run the query: in a console that is open already, or in a new one.
   */
  public interface Runner {
    String getDisplayName();

    Icon getIcon();

    boolean isAlreadyRunning();

    /**
     * Options to choose from before running, or null to run at once.
     */
    @Nullable
    PopupStep<?> getOptionsStep();

    void run();
  }
}
