// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.execution.console;

import com.intellij.execution.process.ConsoleHistoryModel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.swing.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The history of a console: walking it (Ctrl+Up, Ctrl+Down), browsing it in a list, and keeping it
 * (with the console's text) in the system folder under the console's type and id, where it is read
 * when the console is installed and written when it closes.
 */
public class ConsoleHistoryController {
  private static final Logger LOG = Logger.getInstance(ConsoleHistoryController.class);

  private final LanguageConsoleImpl myConsole;
  private final ConsoleHistoryModel myModel;
  private final ModelHelper myHelper;
  private boolean myMultiline;
  private final AnAction myHistoryPrev;
  private final AnAction myHistoryNext;
  private final AnAction myBrowseHistory;

  public ConsoleHistoryController(@NotNull String type, @Nullable String persistenceId, @NotNull LanguageConsoleImpl console, @NotNull ConsoleHistoryModel model) {
    myConsole = console;
    myModel = model;
    myHelper = new ModelHelper(type, persistenceId == null || persistenceId.isEmpty() ? console.getTitle() : persistenceId, model);
    myHistoryPrev = new AnAction("Previous History Entry") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        String text = myModel.getHistoryPrev();
        if (text != null) setConsoleText(text);
      }
    };
    myHistoryPrev.setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK)));
    myHistoryNext = new AnAction("Next History Entry") {
      @Override
      public void actionPerformed(AnActionEvent e) {
        String text = myModel.getHistoryNext();
        if (text != null) setConsoleText(text);
      }
    };
    myHistoryNext.setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK)));
    myBrowseHistory = new AnAction("Browse History", "Show the statements run in this console", null) {
      @Override
      public void update(AnActionEvent e) {
        e.getPresentation().setEnabled(myModel.getHistorySize() > 0);
      }

      @Override
      public void actionPerformed(AnActionEvent e) {
        showHistoryPopup(e);
      }
    };
    myBrowseHistory.setShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)));
  }

  public ConsoleHistoryController setMultiline(boolean multiline) {
    myMultiline = multiline;
    return this;
  }

  /** Binds the keys in the console editor, reads the kept history and keeps it when the console closes. */
  public void install() {
    JComponent component = myConsole.getConsoleEditor().getComponent();
    myHistoryPrev.registerCustomShortcutSet(myHistoryPrev.getShortcutSet(), component);
    myHistoryNext.registerCustomShortcutSet(myHistoryNext.getShortcutSet(), component);
    myBrowseHistory.registerCustomShortcutSet(myBrowseHistory.getShortcutSet(), component);
    loadHistory(myHelper.getId());
    Disposer.register(myConsole, () -> saveHistory());
  }

  @NotNull
  public ConsoleHistoryModel getModel() {
    return myModel;
  }

  public AnAction getHistoryPrev() {
    return myHistoryPrev;
  }

  public AnAction getHistoryNext() {
    return myHistoryNext;
  }

  public AnAction getBrowseHistory() {
    return myBrowseHistory;
  }

  /** Reads the history kept under an id into the model; false when none is kept. */
  public boolean loadHistory(String id) {
    return myHelper.loadHistory(id);
  }

  /** Writes the model's entries and the console's text under the console's id. */
  public void saveHistory() {
    myHelper.setContent(myConsole.getEditorDocument().getText());
    myHelper.saveHistory();
  }

  private void setConsoleText(String text) {
    Editor editor = myConsole.getCurrentEditor();
    Document document = editor.getDocument();
    Runnable change = () -> ApplicationManager.getApplication().runWriteAction(() -> {
      int offset;
      if (myMultiline) {
        offset = insertTextMultiline(text, editor, document);
      }
      else {
        document.setText(text);
        offset = text.length();
      }
      editor.getCaretModel().moveToOffset(offset);
    });
    CommandProcessor.getInstance().executeCommand(myConsole.getProject(), change, "History", null);
  }

  /** Puts a history entry into the input; returns the offset the caret goes to. By default it replaces the whole text. */
  protected int insertTextMultiline(String text, Editor editor, Document document) {
    document.setText(text);
    return 0;
  }

  private void showHistoryPopup(AnActionEvent e) {
    List<String> entries = new ArrayList<>(myModel.getHistory());
    if (entries.isEmpty()) return;
    JPopupMenu menu = new JPopupMenu();
    // This stub lists at most the 30 newest entries in a popup menu, each cut to 80 characters,
    // while the platform opens a searchable chooser over the whole history.
    for (int i = entries.size() - 1; i >= 0 && menu.getComponentCount() < 30; i--) {
      String entry = entries.get(i);
      String label = entry.replace('\n', ' ');
      JMenuItem item = new JMenuItem(label.length() > 80 ? label.substring(0, 80) + "..." : label);
      item.setToolTipText("<html><pre>" + entry.replace("&", "&amp;").replace("<", "&lt;") + "</pre></html>");
      item.addActionListener(event -> setConsoleText(entry));
      menu.add(item);
    }
    Component owner = e.getInputEvent() != null ? e.getInputEvent().getComponent() : myConsole.getCurrentEditor().getContentComponent();
    if (owner == null || !owner.isShowing()) owner = myConsole.getCurrentEditor().getContentComponent();
    if (owner.isShowing()) menu.show(owner, 0, owner.getHeight());
  }

  /** The history of one id: read from and written to a file of the system folder. */
  public static class ModelHelper {
    private final String myType;
    private final String myId;
    private final ConsoleHistoryModel myModel;
    private String myContent;

    public ModelHelper(@NotNull String type, @NotNull String id, @NotNull ConsoleHistoryModel model) {
      myType = type;
      myId = id;
      myModel = model;
    }

    public String getId() {
      return myId;
    }

    public ConsoleHistoryModel getModel() {
      return myModel;
    }

    /** The console text kept with the history last read (or set). */
    @Nullable
    public String getContent() {
      return myContent;
    }

    public void setContent(@Nullable String content) {
      myContent = content;
    }

    private File file(String id) {
      StringBuilder name = new StringBuilder();
      for (char c : id.toCharArray()) name.append(Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.' ? c : '_');
      if (name.length() > 60) name.setLength(60);
      name.append('-').append(Integer.toHexString(id.hashCode())).append(".hist.xml");
      return new File(new File(new File(PathManager.getSystemPath(), "consoles/history"), myType), name.toString());
    }

    /** Reads the entries and the text kept under an id; false when there is no such file. */
    public boolean loadHistory(String id) {
      if (id == null) return false;
      File file = file(id);
      if (!file.isFile()) return false;
      try {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        List<String> entries = new ArrayList<>();
        String content = null;
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
          if (!(n instanceof Element)) continue;
          if ("history-entry".equals(n.getNodeName())) entries.add(n.getTextContent());
          else if ("console-content".equals(n.getNodeName())) content = n.getTextContent();
        }
        myModel.resetEntries(entries);
        myContent = content;
        return true;
      }
      catch (Exception e) {
        LOG.warn("cannot read console history " + file + ": " + e.getMessage());
        return false;
      }
    }

    /** Writes the entries and the text under this helper's id. */
    public void saveHistory() {
      File file = file(myId);
      try {
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("console-history");
        root.setAttribute("version", "1");
        root.setAttribute("id", myId);
        document.appendChild(root);
        for (String entry : myModel.getHistory()) {
          Element element = document.createElement("history-entry");
          element.setTextContent(entry);
          root.appendChild(element);
        }
        if (myContent != null) {
          Element element = document.createElement("console-content");
          element.setTextContent(myContent);
          root.appendChild(element);
        }
        file.getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(file));
      }
      catch (Exception e) {
        LOG.warn("cannot write console history " + file + ": " + e.getMessage());
      }
    }
  }
}
