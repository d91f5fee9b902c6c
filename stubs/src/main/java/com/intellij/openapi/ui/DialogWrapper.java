// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.help.HelpManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.DimensionService;
import com.intellij.openapi.util.Disposer;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A dialog over a JDialog: the subclass gives the center panel and the actions, calls init(), and
 * show() opens it (a modal one blocks until it is closed). OK runs doValidate() first and shows the
 * problem it returns at the bottom of the dialog instead of closing.
 * <p>
 * For tests: {@link #setTestHook} makes show() hand each dialog to the hook instead of opening a
 * window; the hook acts on it (fills fields, {@link #clickDefaultButton()}, {@link #close(int)}).
 * A dialog the hook leaves open is cancelled.
 */
public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;
  public static final int CLOSE_EXIT_CODE = CANCEL_EXIT_CODE;
  public static final int NEXT_USER_EXIT_CODE = 2;
  public static final String DEFAULT_ACTION = "DefaultAction";

  private static volatile Consumer<DialogWrapper> ourTestHook;

  private final Project myProject;
  private final Component myParent;
  private final Disposable myDisposable = new Disposable() {
    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
      return "dialog " + myTitle;
    }
  };
  private final JRootPane myRootPane = new JRootPane();
  private final JLabel myErrorLabel = new JLabel();
  private final List<JButton> myButtons = new ArrayList<>();
  protected Action myOKAction;
  protected Action myCancelAction;
  private String myTitle = "";
  private boolean myModal = true;
  private boolean myResizable = true;
  private boolean myInitialized;
  private boolean myClosed;
  private boolean myDisposed;
  private int myExitCode = CANCEL_EXIT_CODE;
  private float myHorizontalStretch = 1f;
  private float myVerticalStretch = 1f;
  private JDialog myDialog;
  private Dimension mySize;
  private Timer myValidationTimer;
  private JComponent myPreferredFocusedComponent;

  /**
   * canBeParent is ignored here; in the platform it says whether this dialog may act as the parent
   * of dialogs opened from it.
   */
  protected DialogWrapper(Project project, boolean canBeParent) {
    myProject = project;
    myParent = null;
    createDefaultActions();
  }

  protected DialogWrapper(Project project) {
    this(project, true);
  }

  protected DialogWrapper(boolean canBeParent) {
    this((Project)null, canBeParent);
  }

  protected DialogWrapper(Component parent, boolean canBeParent) {
    myProject = null;
    myParent = parent;
    createDefaultActions();
  }

  /** For tests: each dialog that is shown goes to the hook instead of a window; null restores windows. */
  public static void setTestHook(Consumer<DialogWrapper> hook) {
    ourTestHook = hook;
  }

  public static Consumer<DialogWrapper> getTestHook() {
    return ourTestHook;
  }

  protected void createDefaultActions() {
    myOKAction = new DialogWrapperAction("OK") {
      @Override
      protected void doAction(ActionEvent e) {
        performOKAction();
      }
    };
    myOKAction.putValue(DEFAULT_ACTION, Boolean.TRUE);
    myCancelAction = new DialogWrapperAction("Cancel") {
      @Override
      protected void doAction(ActionEvent e) {
        doCancelAction();
      }
    };
  }

  public Project getProject() {
    return myProject;
  }

  public Disposable getDisposable() {
    return myDisposable;
  }

  // ---- content ----

  protected abstract JComponent createCenterPanel();

  protected JComponent createNorthPanel() {
    return null;
  }

  protected JComponent createSouthPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
    JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
    for (Action action : createLeftSideActions()) left.add(createButton(action));
    for (Action action : createActions()) {
      if (action != null) right.add(createButton(action));
    }
    panel.add(left, BorderLayout.WEST);
    panel.add(right, BorderLayout.EAST);
    return panel;
  }

  protected Action[] createActions() {
    return getHelpId() == null ? new Action[]{getOKAction(), getCancelAction()}
                               : new Action[]{getOKAction(), getCancelAction(), getHelpAction()};
  }

  protected Action[] createLeftSideActions() {
    return new Action[0];
  }

  private JButton createButton(Action action) {
    JButton button = new JButton(action);
    String text = (String)action.getValue(Action.NAME);
    if (text != null) {
      int index = text.indexOf('&');
      if (index >= 0 && index + 1 < text.length()) {
        button.setText(text.substring(0, index) + text.substring(index + 1));
        button.setMnemonic(Character.toUpperCase(text.charAt(index + 1)));
        button.setDisplayedMnemonicIndex(index);
      }
    }
    if (Boolean.TRUE.equals(action.getValue(DEFAULT_ACTION))) myRootPane.setDefaultButton(button);
    myButtons.add(button);
    return button;
  }

  /** Builds the dialog's content: the north and center panels, the error line and the buttons. */
  protected void init() {
    myInitialized = true;
    JPanel root = new JPanel(new BorderLayout(0, 8));
    root.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
    JComponent north = createNorthPanel();
    if (north != null) root.add(north, BorderLayout.NORTH);
    JComponent center = createCenterPanel();
    if (center != null) root.add(center, BorderLayout.CENTER);
    JPanel south = new JPanel(new BorderLayout(0, 4));
    myErrorLabel.setForeground(Color.RED);
    myErrorLabel.setVisible(false);
    south.add(myErrorLabel, BorderLayout.NORTH);
    JComponent buttons = createSouthPanel();
    if (buttons != null) south.add(buttons, BorderLayout.CENTER);
    root.add(south, BorderLayout.SOUTH);
    myRootPane.setContentPane(root);
    myRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dialogCancel");
    myRootPane.getActionMap().put("dialogCancel", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doCancelAction();
      }
    });
  }

  public JComponent getContentPanel() {
    return (JComponent)myRootPane.getContentPane();
  }

  public Container getContentPane() {
    return myRootPane.getContentPane();
  }

  public JRootPane getRootPane() {
    return myRootPane;
  }

  public Window getWindow() {
    // Null until show() builds the JDialog, whereas the platform's dialog has its window from
    // construction, so a caller that reaches for the window before show() gets null here.
    return myDialog;
  }

  public JComponent getPreferredFocusedComponent() {
    return myPreferredFocusedComponent;
  }

  void setPreferredFocusedComponent(JComponent component) {
    myPreferredFocusedComponent = component;
  }

  // ---- actions ----

  protected Action getOKAction() {
    return myOKAction;
  }

  protected Action getCancelAction() {
    return myCancelAction;
  }

  protected Action getHelpAction() {
    return new DialogWrapperAction("Help") {
      @Override
      protected void doAction(ActionEvent e) {
        doHelpAction();
      }
    };
  }

  public JButton getButton(Action action) {
    for (JButton button : myButtons) {
      if (button.getAction() == action) return button;
    }
    return null;
  }

  public void setOKActionEnabled(boolean enabled) {
    myOKAction.setEnabled(enabled);
  }

  public boolean isOKActionEnabled() {
    return myOKAction.isEnabled();
  }

  public void setOKButtonText(String text) {
    myOKAction.putValue(Action.NAME, text);
  }

  public void setCancelButtonText(String text) {
    myCancelAction.putValue(Action.NAME, text);
  }

  /** What the OK button does: validates and, when there is no problem, runs doOKAction(). */
  protected void performOKAction() {
    if (!myOKAction.isEnabled()) return;
    ValidationInfo info = doValidate();
    setErrorInfo(info);
    if (info != null) {
      if (info.component != null && info.component.isShowing()) info.component.requestFocusInWindow();
      return;
    }
    doOKAction();
  }

  /** Presses the default (OK) button as a user would: with validation. */
  public void clickDefaultButton() {
    JButton button = myRootPane.getDefaultButton();
    if (button != null && button.getAction() != myOKAction && button.getAction() != null) {
      button.getAction().actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, DEFAULT_ACTION));
    }
    else {
      performOKAction();
    }
  }

  protected void doOKAction() {
    if (myOKAction.isEnabled()) close(OK_EXIT_CODE);
  }

  public void doCancelAction() {
    if (myCancelAction.isEnabled()) close(CANCEL_EXIT_CODE);
  }

  protected void doHelpAction() {
    String helpId = getHelpId();
    if (helpId != null) HelpManager.getInstance().invokeHelp(helpId);
  }

  protected String getHelpId() {
    return null;
  }

  // ---- validation ----

  protected ValidationInfo doValidate() {
    return null;
  }

  /** Checks the dialog every 300 ms while it is shown and shows the problem found. */
  protected void initValidation() {
    if (myValidationTimer != null) return;
    myValidationTimer = new Timer(300, e -> {
      if (myClosed) {
        ((Timer)e.getSource()).stop();
        return;
      }
      setErrorInfo(doValidate());
    });
    myValidationTimer.setRepeats(true);
    if (myDialog != null && myDialog.isShowing()) myValidationTimer.start();
  }

  protected void setErrorText(String text) {
    setErrorInfo(text == null ? null : new ValidationInfo(text));
  }

  private void setErrorInfo(ValidationInfo info) {
    if (info == null) {
      myErrorLabel.setText("");
      myErrorLabel.setVisible(false);
    }
    else {
      myErrorLabel.setText(info.message);
      myErrorLabel.setVisible(true);
    }
    if (info != null && info.component != null) info.component.setToolTipText(info.message);
    getContentPanel().revalidate();
  }

  /** The problem shown at the bottom of the dialog, or null. */
  public String getErrorText() {
    return myErrorLabel.isVisible() ? myErrorLabel.getText() : null;
  }

  // ---- window ----

  public void setTitle(String title) {
    myTitle = title == null ? "" : title;
    if (myDialog != null) myDialog.setTitle(myTitle);
  }

  public String getTitle() {
    return myTitle;
  }

  public void setModal(boolean modal) {
    myModal = modal;
  }

  public boolean isModal() {
    return myModal;
  }

  public void setResizable(boolean resizable) {
    myResizable = resizable;
    if (myDialog != null) myDialog.setResizable(resizable);
  }

  public boolean isResizable() {
    return myResizable;
  }

  public void setHorizontalStretch(float hStretch) {
    myHorizontalStretch = hStretch;
  }

  public void setVerticalStretch(float vStretch) {
    myVerticalStretch = vStretch;
  }

  protected String getDimensionServiceKey() {
    return null;
  }

  public void setSize(int width, int height) {
    mySize = new Dimension(width, height);
    if (myDialog != null) myDialog.setSize(mySize);
  }

  public Dimension getSize() {
    if (myDialog != null) return myDialog.getSize();
    return mySize != null ? new Dimension(mySize) : myRootPane.getPreferredSize();
  }

  public void pack() {
    if (myDialog != null) myDialog.pack();
  }

  public void validate() {
    if (myDialog != null) myDialog.validate();
  }

  public void repaint() {
    if (myDialog != null) myDialog.repaint();
  }

  public void toFront() {
    if (myDialog != null) myDialog.toFront();
  }

  public boolean isShowing() {
    return myDialog != null && myDialog.isShowing();
  }

  public boolean isVisible() {
    return isShowing();
  }

  // ---- showing and closing ----

  /** Opens the dialog; a modal one returns when it is closed. */
  public void show() {
    if (!myInitialized) init();
    myClosed = false;
    myExitCode = CANCEL_EXIT_CODE;
    Consumer<DialogWrapper> hook = ourTestHook;
    if (hook != null) {
      hook.accept(this);
      if (!myClosed) close(CANCEL_EXIT_CODE);
      return;
    }
    if (GraphicsEnvironment.isHeadless()) {
      throw new IllegalStateException("cannot show dialog '" + myTitle + "' without a display; tests set DialogWrapper.setTestHook");
    }
    // With no parent component, including when a project was given, the owner is whichever window
    // has focus, or none; the platform parents a project dialog to that project's frame.
    Window owner = myParent != null ? (myParent instanceof Window ? (Window)myParent : SwingUtilities.getWindowAncestor(myParent))
                                    : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    myDialog = new JDialog(owner, myTitle, myModal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
    myDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        doCancelAction();
      }

      @Override
      public void windowOpened(WindowEvent e) {
        JComponent focused = getPreferredFocusedComponent();
        if (focused != null) focused.requestFocusInWindow();
        if (myValidationTimer != null) myValidationTimer.start();
      }
    });
    myDialog.getContentPane().setLayout(new BorderLayout());
    myDialog.getContentPane().add(myRootPane, BorderLayout.CENTER);
    myDialog.setResizable(myResizable);
    myDialog.pack();
    Dimension size = myDialog.getSize();
    size.width = (int)(size.width * myHorizontalStretch);
    size.height = (int)(size.height * myVerticalStretch);
    String key = getDimensionServiceKey();
    Dimension stored = key == null ? null : DimensionService.getInstance().getSize(key);
    if (stored != null) size = stored;
    if (mySize != null) size = mySize;
    myDialog.setSize(size);
    myDialog.setLocationRelativeTo(owner);
    myDialog.setVisible(true);
  }

  /** Opens the dialog; the result is done, with whether it was closed with OK, once it is closed. */
  public AsyncResult<Boolean> showAndGetOk() {
    AsyncResult<Boolean> result = new AsyncResult<>();
    Disposer.register(myDisposable, () -> result.setDone(isOK()));
    show();
    return result;
  }

  /** Remembers the "do not ask" choice of a message dialog; this stand-in's dialogs have none. */
  protected void processDoNotAskOnOk(int exitCode) {
  }

  /** Opens a modal dialog and returns whether it was closed with OK. */
  public boolean showAndGet() {
    show();
    return isOK();
  }

  public void close(int exitCode) {
    if (myClosed) return;
    myClosed = true;
    myExitCode = exitCode;
    if (myValidationTimer != null) myValidationTimer.stop();
    if (myDialog != null) {
      String key = getDimensionServiceKey();
      if (key != null && myResizable) DimensionService.getInstance().setSize(key, myDialog.getSize());
      myDialog.setVisible(false);
      myDialog.dispose();
    }
    dispose();
  }

  public void dispose() {
    if (myDisposed) return;
    myDisposed = true;
    Disposer.dispose(myDisposable);
  }

  public boolean isDisposed() {
    return myDisposed;
  }

  public int getExitCode() {
    return myExitCode;
  }

  public boolean isOK() {
    return myExitCode == OK_EXIT_CODE;
  }

  /** A dialog button's action; it does nothing once the dialog is closed. */
  protected abstract class DialogWrapperAction extends AbstractAction {
    protected DialogWrapperAction(String name) {
      super(name);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (myClosed) return;
      doAction(e);
    }

    protected abstract void doAction(ActionEvent e);
  }

  /** The "do not ask again" check box of a message dialog. */
  public interface DoNotAskOption {
    boolean isToBeShown();

    void setToBeShown(boolean toBeShown, int exitCode);

    boolean canBeHidden();

    boolean shouldSaveOptionsOnCancel();

    String getDoNotShowMessage();
  }
}
