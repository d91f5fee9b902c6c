// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.*;
import java.awt.*;

/**
 * Message, question and input dialogs over JOptionPane. The return codes are the index of the
 * button pressed: OK and YES are 0, NO is 1, CANCEL is 2; closing the window counts as the last
 * (cancelling) choice.
 * <p>
 * For tests: {@link #setTestDialog} and {@link #setTestInputDialog} answer instead of showing.
 */
public class Messages {
  public static final int OK = 0;
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  public static final String OK_BUTTON = "OK";
  public static final String YES_BUTTON = "Yes";
  public static final String NO_BUTTON = "No";
  public static final String CANCEL_BUTTON = "Cancel";

  /** Answers a message dialog instead of a user: given the message, returns the index of the button to press. */
  public interface TestDialog {
    TestDialog DEFAULT = message -> {
      throw new IllegalStateException("a message dialog was shown without a display: " + message);
    };
    TestDialog OK = message -> 0;
    TestDialog NO = message -> 1;

    int show(String message);
  }

  /** Answers an input or password dialog instead of a user: returns the text typed, or null for cancel. */
  public interface TestInputDialog {
    String show(String message);
  }

  private static volatile TestDialog ourTestDialog;
  private static volatile TestInputDialog ourTestInputDialog;

  /** Sets the answerer of message dialogs (null shows them again); returns the previous one. */
  public static TestDialog setTestDialog(TestDialog dialog) {
    TestDialog old = ourTestDialog;
    ourTestDialog = dialog;
    return old;
  }

  public static TestInputDialog setTestInputDialog(TestInputDialog dialog) {
    TestInputDialog old = ourTestInputDialog;
    ourTestInputDialog = dialog;
    return old;
  }

  // ---- icons ----

  private static Icon icon(String key) {
    Icon icon = UIManager.getIcon(key);
    // When the look and feel has no icon for the key, this falls back to a blank 32 by 32 image;
    // the platform returns its own bundled icons instead.
    return icon != null ? icon : new ImageIcon(new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB));
  }

  public static Icon getErrorIcon() { return icon("OptionPane.errorIcon"); }
  public static Icon getInformationIcon() { return icon("OptionPane.informationIcon"); }
  public static Icon getWarningIcon() { return icon("OptionPane.warningIcon"); }
  public static Icon getQuestionIcon() { return icon("OptionPane.questionIcon"); }

  // ---- the general dialog ----

  private static Component parentOf(Object parent) {
    if (parent instanceof Component) return (Component)parent;
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }

  /** Shows the options as buttons; returns the index of the one pressed, the last one when the window is closed. */
  public static int showDialog(Object parent, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    TestDialog testDialog = ourTestDialog;
    // A set answerer is used whether or not a display exists, whereas the platform consults its
    // test answerer only in unit-test or headless mode.
    if (testDialog != null) return testDialog.show(message);
    if (GraphicsEnvironment.isHeadless()) return TestDialog.DEFAULT.show(message);
    String[] labels = new String[options.length];
    // Mnemonic marks are dropped instead of becoming mnemonics as in the platform, so "&Yes" shows
    // as "Yes" and any literal '&' or '_' in an option is lost too.
    for (int i = 0; i < options.length; i++) labels[i] = options[i].replace("&", "").replace("_", "");
    int[] result = new int[1];
    Runnable show = () -> result[0] = JOptionPane.showOptionDialog(parentOf(parent), message, title, JOptionPane.DEFAULT_OPTION,
                                                                   JOptionPane.PLAIN_MESSAGE, icon, labels,
                                                                   defaultOptionIndex >= 0 && defaultOptionIndex < labels.length ? labels[defaultOptionIndex] : null);
    onDispatchThread(show);
    // A closed window yields the last option's index, unlike the platform's -1; with the single
    // option "OK" that is 0, and in okCancel closing reads as CANCEL.
    return result[0] < 0 ? options.length - 1 : result[0];
  }

  public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return showDialog((Object)project, message, title, options, defaultOptionIndex, icon);
  }

  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return showDialog((Object)null, message, title, options, defaultOptionIndex, icon);
  }

  public static int showIdeaMessageDialog(Project project, String message, String title, String[] options, int defaultOptionIndex,
                                          Icon icon, DialogWrapper.DoNotAskOption doNotAskOption) {
    // doNotAskOption is ignored, so no "do not ask again" check box is shown, unlike the platform.
    return showDialog((Object)project, message, title, options, defaultOptionIndex, icon);
  }

  private static void onDispatchThread(Runnable runnable) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (java.lang.reflect.InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  // ---- messages ----

  public static void showMessageDialog(Project project, String message, String title, Icon icon) {
    showDialog((Object)project, message, title, new String[]{OK_BUTTON}, 0, icon);
  }

  public static void showMessageDialog(Component parent, String message, String title, Icon icon) {
    showDialog((Object)parent, message, title, new String[]{OK_BUTTON}, 0, icon);
  }

  public static void showMessageDialog(String message, String title, Icon icon) {
    showDialog((Object)null, message, title, new String[]{OK_BUTTON}, 0, icon);
  }

  public static void showErrorDialog(Project project, String message, String title) {
    showMessageDialog(project, message, title, getErrorIcon());
  }

  public static void showErrorDialog(Component component, String message, String title) {
    showMessageDialog(component, message, title, getErrorIcon());
  }

  public static void showErrorDialog(String message, String title) {
    showMessageDialog(message, title, getErrorIcon());
  }

  public static void showWarningDialog(Project project, String message, String title) {
    showMessageDialog(project, message, title, getWarningIcon());
  }

  public static void showWarningDialog(Component component, String message, String title) {
    showMessageDialog(component, message, title, getWarningIcon());
  }

  public static void showWarningDialog(String message, String title) {
    showMessageDialog(message, title, getWarningIcon());
  }

  public static void showInfoMessage(Project project, String message, String title) {
    showMessageDialog(project, message, title, getInformationIcon());
  }

  public static void showInfoMessage(Component component, String message, String title) {
    showMessageDialog(component, message, title, getInformationIcon());
  }

  public static void showInfoMessage(String message, String title) {
    showMessageDialog(message, title, getInformationIcon());
  }

  // ---- questions ----

  private static int okCancel(Object parent, String message, String title, Icon icon) {
    return showDialog(parent, message, title, new String[]{OK_BUTTON, CANCEL_BUTTON}, 0, icon) == 0 ? OK : CANCEL;
  }

  private static int yesNo(Object parent, String message, String title, Icon icon) {
    return showDialog(parent, message, title, new String[]{YES_BUTTON, NO_BUTTON}, 0, icon) == 0 ? YES : NO;
  }

  public static int showOkCancelDialog(String message, String title, Icon icon) {
    return okCancel(null, message, title, icon);
  }

  public static int showOkCancelDialog(Project project, String message, String title, Icon icon) {
    return okCancel(project, message, title, icon);
  }

  public static int showOkCancelDialog(Component parent, String message, String title, Icon icon) {
    return okCancel(parent, message, title, icon);
  }

  public static int showYesNoDialog(String message, String title, Icon icon) {
    return yesNo(null, message, title, icon);
  }

  public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
    return yesNo(project, message, title, icon);
  }

  public static int showYesNoDialog(Component parent, String message, String title, Icon icon) {
    return yesNo(parent, message, title, icon);
  }

  public static int showYesNoCancelDialog(Project project, String message, String title, Icon icon) {
    int answer = showDialog((Object)project, message, title, new String[]{YES_BUTTON, NO_BUTTON, CANCEL_BUTTON}, 0, icon);
    return answer == 0 ? YES : answer == 1 ? NO : CANCEL;
  }

  public static int showYesNoCancelDialog(String message, String title, Icon icon) {
    return showYesNoCancelDialog((Project)null, message, title, icon);
  }

  // ---- input ----

  private static String input(Object parent, String message, String title, Icon icon, String initialValue, InputValidator validator,
                              boolean password) {
    TestInputDialog testDialog = ourTestInputDialog;
    if (testDialog != null) return testDialog.show(message);
    if (GraphicsEnvironment.isHeadless()) {
      throw new IllegalStateException("an input dialog was shown without a display: " + message);
    }
    String[] result = new String[1];
    onDispatchThread(() -> {
      JTextField field = password ? new JPasswordField(initialValue == null ? "" : initialValue, 30)
                                  : new JTextField(initialValue == null ? "" : initialValue, 30);
      JPanel panel = new JPanel(new BorderLayout(0, 4));
      panel.add(new JLabel(message), BorderLayout.NORTH);
      panel.add(field, BorderLayout.CENTER);
      while (true) {
        JOptionPane pane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icon);
        JDialog dialog = pane.createDialog(parentOf(parent), title);
        dialog.addWindowFocusListener(new java.awt.event.WindowAdapter() {
          @Override
          public void windowGainedFocus(java.awt.event.WindowEvent e) {
            field.requestFocusInWindow();
            field.selectAll();
          }
        });
        dialog.setVisible(true);
        dialog.dispose();
        Object value = pane.getValue();
        if (!(value instanceof Integer) || (Integer)value != JOptionPane.OK_OPTION) {
          result[0] = null;
          return;
        }
        String text = password ? new String(((JPasswordField)field).getPassword()) : field.getText();
        // OK is never disabled while checkInput fails, unlike the platform's input dialog; instead
        // a rejected text reopens the dialog with the same field until both checks pass or the
        // user cancels.
        if (validator == null || (validator.checkInput(text) && validator.canClose(text))) {
          result[0] = text;
          return;
        }
      }
    });
    return result[0];
  }

  public static String showInputDialog(String message, String title, Icon icon) {
    return input(null, message, title, icon, null, null, false);
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon) {
    return input(project, message, title, icon, null, null, false);
  }

  public static String showInputDialog(Component parent, String message, String title, Icon icon) {
    return input(parent, message, title, icon, null, null, false);
  }

  public static String showInputDialog(Project project, String message, String title, Icon icon, String initialValue,
                                       InputValidator validator) {
    return input(project, message, title, icon, initialValue, validator, false);
  }

  public static String showInputDialog(String message, String title, Icon icon, String initialValue, InputValidator validator) {
    return input(null, message, title, icon, initialValue, validator, false);
  }

  public static String showPasswordDialog(Project project, String message, String title, Icon icon) {
    return input(project, message, title, icon, null, null, true);
  }

  public static String showPasswordDialog(String message, String title) {
    return input(null, message, title, getQuestionIcon(), null, null, true);
  }
}
