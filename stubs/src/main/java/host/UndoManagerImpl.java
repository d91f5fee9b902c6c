// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.undo.*;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;

import javax.swing.JOptionPane;
import java.awt.GraphicsEnvironment;
import java.util.*;

/**
 * The undo and redo stacks of a project (or of the application). Each step is a finished command's
 * actions (an action performed outside a command is a step of its own). Undo takes the latest step
 * that is global or changed a document of the given editor, undoes its actions in reverse order, and
 * puts it on the redo stack; a new step empties the redo stack. A step whose command asked for
 * confirmation asks the user first.
 */
public class UndoManagerImpl extends UndoManager {
  private static final Logger LOG = Logger.getInstance(UndoManagerImpl.class);

  private final Project myProject;
  private final Deque<CommandProcessorImpl.Command> myUndoStack = new ArrayDeque<>();
  private final Deque<CommandProcessorImpl.Command> myRedoStack = new ArrayDeque<>();
  private boolean myUndoInProgress;
  private boolean myRedoInProgress;

  public UndoManagerImpl() {
    this(null);
  }

  public UndoManagerImpl(Project project) {
    myProject = project;
  }

  @Override
  public void undoableActionPerformed(UndoableAction action) {
    if (myUndoInProgress || myRedoInProgress) return;
    CommandProcessorImpl processor = (CommandProcessorImpl)CommandProcessor.getInstance();
    if (processor.isUndoTransparentActionInProgress()) return;
    CommandProcessorImpl.Command command = processor.getCurrentCommandImpl();
    if (command != null) {
      command.actions.add(action);
      return;
    }
    CommandProcessorImpl.Command single = new CommandProcessorImpl.Command(myProject, "", null, UndoConfirmationPolicy.DEFAULT);
    single.actions.add(action);
    commandFinished(single);
  }

  /**
   * Every command passed here is pushed as a step of its own and is never joined with the one
   * before it, whereas the platform merges consecutive commands of one group, such as typed
   * characters, into a single undo step.
   */
  synchronized void commandFinished(CommandProcessorImpl.Command command) {
    myUndoStack.push(command);
    myRedoStack.clear();
  }

  @Override
  public boolean isUndoInProgress() {
    return myUndoInProgress;
  }

  @Override
  public boolean isRedoInProgress() {
    return myRedoInProgress;
  }

  @Override
  public synchronized boolean isUndoAvailable(FileEditor editor) {
    return find(myUndoStack, editor) != null;
  }

  @Override
  public synchronized boolean isRedoAvailable(FileEditor editor) {
    return find(myRedoStack, editor) != null;
  }

  /** The name of the step that undo would take, or null. */
  public synchronized String getUndoName(FileEditor editor) {
    CommandProcessorImpl.Command c = find(myUndoStack, editor);
    return c == null ? null : c.name;
  }

  public synchronized String getRedoName(FileEditor editor) {
    CommandProcessorImpl.Command c = find(myRedoStack, editor);
    return c == null ? null : c.name;
  }

  @Override
  public void undo(FileEditor editor) {
    CommandProcessorImpl.Command command;
    synchronized (this) {
      command = find(myUndoStack, editor);
    }
    if (command == null || !confirm(command, "Undo")) return;
    myUndoInProgress = true;
    try {
      List<UndoableAction> actions = new ArrayList<>(command.actions);
      Collections.reverse(actions);
      run(command, actions, true);
    }
    finally {
      myUndoInProgress = false;
    }
    synchronized (this) {
      myUndoStack.remove(command);
      myRedoStack.push(command);
    }
  }

  @Override
  public void redo(FileEditor editor) {
    CommandProcessorImpl.Command command;
    synchronized (this) {
      command = find(myRedoStack, editor);
    }
    if (command == null || !confirm(command, "Redo")) return;
    myRedoInProgress = true;
    try {
      run(command, command.actions, false);
    }
    finally {
      myRedoInProgress = false;
    }
    synchronized (this) {
      myRedoStack.remove(command);
      myUndoStack.push(command);
    }
  }

  private void run(CommandProcessorImpl.Command command, List<UndoableAction> actions, boolean undo) {
    CommandProcessor.getInstance().executeCommand(myProject, () -> ApplicationManager.getApplication().runWriteAction(() -> {
      for (UndoableAction action : actions) {
        try {
          if (undo) action.undo();
          else action.redo();
        }
        catch (UnexpectedUndoException e) {
          LOG.warn((undo ? "undo" : "redo") + " of " + command.name + " failed: " + e.getMessage());
        }
      }
    }), (undo ? "Undo " : "Redo ") + command.name, null);
  }

  private static boolean confirm(CommandProcessorImpl.Command command, String verb) {
    if (command.policy != UndoConfirmationPolicy.REQUEST_CONFIRMATION) return true;
    if (GraphicsEnvironment.isHeadless() || ApplicationManager.getApplication().isUnitTestMode()) return true;
    return JOptionPane.showConfirmDialog(null, verb + " " + command.name + "?", verb, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

  private static CommandProcessorImpl.Command find(Deque<CommandProcessorImpl.Command> stack, FileEditor editor) {
    Set<DocumentReference> editorDocuments = new HashSet<>();
    if (editor instanceof DocumentReferenceProvider) editorDocuments.addAll(((DocumentReferenceProvider)editor).getDocumentReferences());
    for (CommandProcessorImpl.Command c : stack) {
      if (editor == null || c.global || affects(c, editorDocuments)) return c;
    }
    return null;
  }

  private static boolean affects(CommandProcessorImpl.Command c, Set<DocumentReference> documents) {
    for (UndoableAction a : c.actions) {
      if (a.isGlobal() || a.getAffectedDocuments() == null) return true;
      for (DocumentReference d : a.getAffectedDocuments()) if (documents.contains(d)) return true;
    }
    return false;
  }
}
