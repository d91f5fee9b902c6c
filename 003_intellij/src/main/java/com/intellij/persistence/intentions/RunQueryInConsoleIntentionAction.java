/*
 * Offers a "Run Query in Console" intention that collects query runners from every console
 * provider extension for the element at the caret and lets the user pick one. isAvailable hides it
 * in code fragments and inside an existing query console. invoke gathers the runners and passes
 * them to chooseAndRunRunners, which actions can also call with an event instead of an editor.
 * With one runner its options are resolved or run directly; with several a sorted popup is shown;
 * with none an error balloon appears.
 */
package com.intellij.persistence.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListPopupStep;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.Comparing;
import com.intellij.persistence.PersistenceConsoleProvider;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.psi.PsiCodeFragment;
import com.intellij.psi.PsiElement;
import com.intellij.ui.InplaceButton;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.util.IncorrectOperationException;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunQueryInConsoleIntentionAction extends PsiElementBaseIntentionAction {
  @NotNull
  public String getText() {
    return "Run Query in Console";
  }

  @NotNull
  public String getFamilyName() {
    return getText();
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (element.getContainingFile() instanceof PsiCodeFragment) return false;
    if (AbstractQueryLanguageConsole.getConsole(editor) != null) return false;
    for (PersistenceConsoleProvider p : PersistenceConsoleProvider.EP_NAME.getExtensions()) {
      if (p.hasRunners(element, editor)) return true;
    }
    return false;
  }

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    List<PersistenceConsoleProvider.Runner> runners = new ArrayList<PersistenceConsoleProvider.Runner>();
    for (PersistenceConsoleProvider p : PersistenceConsoleProvider.EP_NAME.getExtensions()) {
      runners.addAll(p.getRunners(element, editor));
    }
    chooseAndRunRunners(runners, editor, null);
  }

  public static void chooseAndRunRunners(@NotNull final List<PersistenceConsoleProvider.Runner> runners, @Nullable final Editor editor, @Nullable final AnActionEvent event) {
    chooseAndRunRunners(runners, editor, event, "Choose Console");
  }

  public static void chooseAndRunRunners(@NotNull final List<PersistenceConsoleProvider.Runner> runners, @Nullable final Editor editor, @Nullable final AnActionEvent event, @NotNull String title) {
    // At least one of editor or event is needed, because every branch uses one of them to place a
    // popup or balloon.
    assert editor != null || event != null;
    if (runners.size() == 1) {
      //Just show and run options
      final PersistenceConsoleProvider.Runner runner = runners.get(0);
      final PopupStep optionsStep = runner.getOptionsStep();
      // For a final choice on a list step with a default option, handleOptionsStep picks that
      // default and returns its follow-up step; the popup appears only if that result is non-null.
      final PopupStep realStep = optionsStep == null ? null : handleOptionsStep(optionsStep, true);
      if (realStep != null) {
        showPopup(JBPopupFactory.getInstance().createListPopup((ListPopupStep)realStep), editor, event);
      } else if (optionsStep == null)  {
        FeatureUsageTracker.getInstance().triggerFeatureUsed("db.console.execute");
        runner.run();
      }
    } else if (!runners.isEmpty()) {
      Collections.sort(runners, new Comparator<PersistenceConsoleProvider.Runner>() {
        public int compare(PersistenceConsoleProvider.Runner o1, PersistenceConsoleProvider.Runner o2) {
          // Boolean order puts false before true, so negating the result puts running consoles
          // first. Ties are ordered by display name, so a running "B" precedes an idle "A".
          final int running = Boolean.valueOf(o1.isAlreadyRunning()).compareTo(o2.isAlreadyRunning());
          if (running != 0) return -running;
          return Comparing.compare(o1.getDisplayName(), o2.getDisplayName());
        }
      });

      // The popup gets its own copy of the sorted list.
      final BaseListPopupStep step = new BaseListPopupStep<PersistenceConsoleProvider.Runner>(title, new ArrayList<PersistenceConsoleProvider.Runner>(runners)) {
        @Override
        public boolean isSpeedSearchEnabled() {
          return true;
        }

        @NotNull
        @Override
        public String getTextFor(PersistenceConsoleProvider.Runner runner) {
          return runner.getDisplayName();
        }

        @Override
        public Icon getIconFor(PersistenceConsoleProvider.Runner runner) {
          return runner.getIcon();
        }

        @Override
        public ListSeparator getSeparatorAbove(final PersistenceConsoleProvider.Runner value) {
          // Separators depend on the sort above: "Running" goes above the first entry when it is
          // running, and "Open New" goes at the boundary where running entries give way to idle
          // ones.
          final List<PersistenceConsoleProvider.Runner> values = getValues();
          final int index = values.indexOf(value);
          if (index == 0 && value.isAlreadyRunning()) {
            return new ListSeparator("Running");
          } else if(index > 0 && !value.isAlreadyRunning() && values.get(index - 1).isAlreadyRunning()) {
            return new ListSeparator("Open New");
          } else {
            return null;
          }
        }

        @Override
        public boolean hasSubstep(PersistenceConsoleProvider.Runner runner) {
          return runner.getOptionsStep() != null;
        }

        @Override
        public PopupStep onChosen(final PersistenceConsoleProvider.Runner runner, boolean finalChoice) {
          final PopupStep optionStep = runner.getOptionsStep();
          if (optionStep != null) {
            return handleOptionsStep(optionStep, finalChoice);
          } else {
            // The run is queued for later dispatch on the application thread, so it happens after
            // this method returns FINAL_CHOICE.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              public void run() {
                FeatureUsageTracker.getInstance().triggerFeatureUsed("db.console.execute");
                runner.run();
              }
            });

            return FINAL_CHOICE;
          }
        }
      };
      showPopup(JBPopupFactory.getInstance().createListPopup(step), editor, event);
    } else {
      final JBPopupFactory factory = JBPopupFactory.getInstance();
      // With no runners, the error balloon is anchored at the editor's best popup location, or
      // else at the location derived from the event's data context.
      final RelativePoint point = editor != null ? factory.guessBestPopupLocation(editor) : factory.guessBestPopupLocation(event.getDataContext());
      factory.createHtmlTextBalloonBuilder("No query found", MessageType.ERROR, null).createBalloon().show(point, Balloon.Position.above);
    }
  }

  private static void showPopup(ListPopup popup, Editor editor, AnActionEvent event) {
    // A popup triggered from an inplace button opens beneath that button. Other event-driven
    // popups use the event's data context.
    if (editor != null) popup.showInBestPositionFor(editor);
    else if (event.getInputEvent().getSource() instanceof InplaceButton)
      popup.showUnderneathOf((Component)event.getInputEvent().getSource());
    else  popup.showInBestPositionFor(event.getDataContext());
  }

  @Nullable
  public static <T> PopupStep<?> handleOptionsStep(PopupStep<T> optionStep, boolean finalChoice) {
    // Only a final choice on a list step with a default option is resolved at once, returning
    // whatever that option's onChosen yields, possibly null. Anything else is returned unchanged
    // to be shown as a substep.
    if (finalChoice && optionStep instanceof ListPopupStep) {
      ListPopupStep<T> step = (ListPopupStep<T>)optionStep;
      int defIndex = step.getDefaultOptionIndex();
      if (defIndex != -1) {
        T defOption = step.getValues().get(defIndex);
        return step.onChosen(defOption, finalChoice);
      }
    }

    return optionStep;
  }

  /**
   * Returning false keeps invoke out of a write action.
   */
  public boolean startInWriteAction() {
    return false;
  }
}
