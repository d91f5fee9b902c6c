// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.command.CommandProcessorEx;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands. The undoable actions performed while a command runs are kept with it and, when the
 * outermost command finishes, go to the undo manager of its project (the application's without one)
 * as one undo step. A command that threw records nothing.
 */
public class CommandProcessorImpl extends CommandProcessorEx {
  /** An open command and the undoable actions performed in it. */
  public static class Command {
    public final Project project;
    public String name;
    public final Object groupId;
    public final UndoConfirmationPolicy policy;
    public boolean global;
    public final List<UndoableAction> actions = new ArrayList<>();

    Command(Project project, String name, Object groupId, UndoConfirmationPolicy policy) {
      this.project = project;
      this.name = name;
      this.groupId = groupId;
      this.policy = policy == null ? UndoConfirmationPolicy.DEFAULT : policy;
    }
  }

  private Command myCurrent;
  private int myDepth;
  private int myUndoTransparent;

  @Override
  public void executeCommand(Project project, Runnable runnable, String name, Object groupId) {
    executeCommand(project, runnable, name, groupId, UndoConfirmationPolicy.DEFAULT);
  }

  @Override
  public void executeCommand(Project project, Runnable runnable, String name, Object groupId, UndoConfirmationPolicy policy) {
    Object token = startCommand(project, name, groupId, policy);
    Throwable error = null;
    try {
      runnable.run();
    }
    catch (RuntimeException | Error e) {
      error = e;
      throw e;
    }
    finally {
      finishCommand(project, token, error);
    }
  }

  @Override
  public synchronized Object startCommand(Project project, String name, Object groupId, UndoConfirmationPolicy policy) {
    myDepth++;
    if (myCurrent != null) return null;
    myCurrent = new Command(project, name, groupId, policy);
    return myCurrent;
  }

  @Override
  public void finishCommand(Project project, Object command, Throwable throwable) {
    Command finished = null;
    synchronized (this) {
      myDepth--;
      if (command != null && command == myCurrent) {
        finished = myCurrent;
        myCurrent = null;
      }
    }
    if (finished == null || finished.actions.isEmpty() || throwable != null) return;
    UndoManager manager = finished.project != null && !finished.project.isDisposed()
                          ? UndoManager.getInstance(finished.project) : UndoManager.getGlobalInstance();
    ((UndoManagerImpl)manager).commandFinished(finished);
  }

  @Override
  public void runUndoTransparentAction(Runnable action) {
    synchronized (this) {
      myUndoTransparent++;
    }
    try {
      action.run();
    }
    finally {
      synchronized (this) {
        myUndoTransparent--;
      }
    }
  }

  @Override
  public synchronized boolean isUndoTransparentActionInProgress() {
    return myUndoTransparent > 0;
  }

  @Override
  public synchronized void markCurrentCommandAsGlobal(Project project) {
    if (myCurrent != null) myCurrent.global = true;
  }

  @Override
  public synchronized Object getCurrentCommand() {
    return myCurrent;
  }

  /** The open command, to which undoable actions performed now belong. */
  public synchronized Command getCurrentCommandImpl() {
    return myCurrent;
  }

  @Override
  public synchronized String getCurrentCommandName() {
    return myCurrent == null ? null : myCurrent.name;
  }

  @Override
  public synchronized Project getCurrentCommandProject() {
    return myCurrent == null ? null : myCurrent.project;
  }

  @Override
  public synchronized void setCurrentCommandName(String name) {
    if (myCurrent != null) myCurrent.name = name;
  }
}
