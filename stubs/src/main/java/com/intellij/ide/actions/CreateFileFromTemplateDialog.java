// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.actions;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.*;
import java.awt.*;
import java.util.ArrayList;
import java.util.List;

/** Asks for the name and the kind of a new file, then has a creator make it. */
public class CreateFileFromTemplateDialog {
  /** For tests: answers instead of a user, given the kinds' template names: {name, template name}, or null to cancel. */
  public interface TestAnswer {
    String[] answer(List<String> templateNames);
  }

  private static volatile TestAnswer ourTestAnswer;

  /** Sets the answerer (null shows the dialog again); returns the previous one. */
  public static TestAnswer setTestAnswer(TestAnswer answer) {
    TestAnswer old = ourTestAnswer;
    ourTestAnswer = answer;
    return old;
  }

  public static Builder createDialog(Project project) {
    return new DialogBuilder();
  }

  public interface Builder {
    Builder setTitle(String title);

    Builder addKind(String kind, Icon icon, String templateName);

    /** Shows the dialog; the created element, or null when cancelled or the creation failed. */
    <T extends PsiElement> T show(String errorTitle, String selectedTemplateName, FileCreator<T> creator);
  }

  public interface FileCreator<T> {
    T createFile(String name, String templateName);

    String getActionName(String name, String templateName);
  }

  private static class DialogBuilder implements Builder {
    private String myTitle = "New File";
    private final List<String> myKinds = new ArrayList<>();
    private final List<Icon> myIcons = new ArrayList<>();
    private final List<String> myTemplates = new ArrayList<>();

    @Override
    public Builder setTitle(String title) {
      myTitle = title;
      return this;
    }

    @Override
    public Builder addKind(String kind, Icon icon, String templateName) {
      myKinds.add(kind);
      myIcons.add(icon);
      myTemplates.add(templateName);
      return this;
    }

    @Override
    public <T extends PsiElement> T show(String errorTitle, String selectedTemplateName, FileCreator<T> creator) {
      TestAnswer test = ourTestAnswer;
      if (test != null) {
        String[] answer = test.answer(new ArrayList<>(myTemplates));
        return answer == null ? null : creator.createFile(answer[0], answer[1]);
      }
      JTextField name = new JTextField(30);
      JComboBox<String> kind = new JComboBox<>(myKinds.toArray(new String[0]));
      int selected = selectedTemplateName == null ? -1 : myTemplates.indexOf(selectedTemplateName);
      if (selected >= 0) kind.setSelectedIndex(selected);
      JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
      panel.add(new JLabel("Name:"));
      panel.add(name);
      if (myKinds.size() > 1) {
        panel.add(new JLabel("Kind:"));
        panel.add(kind);
      }
      Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
      while (true) {
        int answer = JOptionPane.showConfirmDialog(owner, panel, myTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer != JOptionPane.OK_OPTION) return null;
        String fileName = name.getText().trim();
        if (fileName.isEmpty()) continue;
        String template = myTemplates.isEmpty() ? null : myTemplates.get(Math.max(kind.getSelectedIndex(), 0));
        try {
          T created = creator.createFile(fileName, template);
          if (created != null) return created;
        }
        catch (RuntimeException e) {
          JOptionPane.showMessageDialog(owner, String.valueOf(e.getMessage()), errorTitle, JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
}
