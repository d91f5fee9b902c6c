/*
 * Saves the large value in the selected result cell to a local file. The cell may hold a LOB, a
 * byte array or a long string. actionPerformed asks for a target file, then loads the selected row
 * again through the panel's data loader, one row per page. The handler passes that fresh row to
 * saveObject. saveObject queues a cancellable progress task and blocks until the task ends. Inside
 * that task, saveObjectInner writes the value according to its type, reporting progress and
 * freeing the LOB afterwards.
 */
package com.intellij.persistence.run.actions;

import com.intellij.ide.actions.DeleteAction;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.persistence.database.console.ExternalObjectConverter;
import com.intellij.persistence.jdbc.LobInfo;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.TabularDataAccessor;
import com.intellij.persistence.run.TabularDataHandler;
import com.intellij.persistence.run.ui.TableResultPanel;
import com.intellij.util.ExceptionUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class SaveLobAsAction extends DeleteAction implements DumbAware {

  public SaveLobAsAction() {
    super(null, null, null);
  }

  public void update(AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    final boolean visible = resultPanel != null;
    final TabularDataHandler.Row row =
      resultPanel == null ? null : resultPanel.getTable().getSelectedObject();
    // The current column is offset by one against row.values. Column 0 maps to no value, so it
    // leaves the action disabled.
    final int column = row == null ? -1 : resultPanel.getCurrentColumn();
    Object value = row != null && column > 0? row.values[column - 1] : null;
    // Examples: a 65-character string enables the action but a 64-character one does not. A
    // LobInfo of length 0 counts, but an empty byte array does not.
    boolean enabled = visible && resultPanel.isReady() &&
        (value instanceof LobInfo && ((LobInfo)value).length >= 0 ||
         value instanceof byte[] && ((byte[])value).length > 0 ||
         value instanceof String && ((String)value).length() > 64);
    e.getPresentation().setEnabled(enabled);
    // Outside toolbars a disabled action is also hidden. On a toolbar it stays visible but greyed
    // out.
    e.getPresentation().setVisible(enabled || ActionPlaces.isToolbarPlace(e.getPlace()));
  }

  public void actionPerformed(AnActionEvent e) {
    final TableResultPanel resultPanel = TableResultPanel.TABLE_PANEL_KEY.getData(e.getDataContext());
    if (resultPanel == null) return;
    final TabularDataHandler.Row row = resultPanel.getTable().getSelectedObject();
    final int column = row == null ? -1 : resultPanel.getCurrentColumn();
    Object value = row != null && column != -1 ? row.values[column - 1] : null;
    if (value == null) return;

    Project project = e.getProject();
    final VirtualFileWrapper wrapper = FileChooserFactory.getInstance().createSaveFileDialog(
            new FileSaverDescriptor("Save Data As...", "Save data in a local file.", new String[0]), project).save(null, null);
    // A null wrapper means the save dialog was cancelled.
    if (wrapper == null) return;

    final TabularDataAccessor dataLoader = resultPanel.getDataLoader();
    // The saved value comes from this reload, not from the displayed cell. A page size of 1 limits
    // each addRows call to one row, and saveObject reads index column - 1 from it.
    TabularDataHandler handler = new TabularDataHandler.Adapter() {
      public void addRows(List<TabularDataHandler.Row> rows) {
        saveObject(rows.get(0), column - 1, wrapper, dataLoader.getOutputHandler(), project);
      }

      public int getPageSize() {
        return 1;
      }
    };
    // Runs the panel's query again from the selected row's rowNum and feeds the rows to the
    // handler above.
    dataLoader.loadData(resultPanel.getQueryText(), row.rowNum, true, handler, new ActionCallback(), this);
  }

  /**
   * Blocks the calling thread until the save task has finished, whether it succeeds, is cancelled
   * or fails. The task is queued with invokeLater, and the caller waits on lock until the task's
   * finally block sets done[0]. Because of this the caller must not be the event dispatch thread,
   * which has to stay free to start the task.
   */
  private static void saveObject(final TabularDataHandler.Row row, final int column, final VirtualFileWrapper wrapper,
                         final OutputHandler outputHandler, Project project) {
    // If the query now returns fewer columns than before, the index is out of range and the save
    // is refused with an error notification.
    if (row.values.length <= column) {
      Notifications.Bus.notify(new Notification("Save LOB", "Cannot save LOB data",
                                                "Table structure has been changed.",
                                                NotificationType.ERROR));
      return;
    }
    final Object lock = new Object();
    // A one-element array lets the anonymous task set a flag that the waiting thread reads. Both
    // sides access it only while holding lock.
    final boolean[] done = new boolean[1];
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Saving LOB Data", true){
          public void run(@NotNull ProgressIndicator indicator) {
            // Recorded before writing, so that a cancelled save deletes only a file that this save
            // created and never one that existed before.
            boolean fileExisted = wrapper.exists();
            try {
              indicator.setText("Saving " + wrapper.getFile().getPath() + "...");
              outputHandler.print(indicator.getText());
              saveObjectInner(row, column, wrapper, indicator);
              // Prints the size summary that saveObjectInner left in the indicator's second text
              // line.
              outputHandler.print(indicator.getText2());
            }
            catch (ProcessCanceledException e) {
              outputHandler.print("Cancelled");
              if (!fileExisted) wrapper.getFile().delete();
              throw e;
            }
            finally {
              // Runs after success, cancellation or any other throwable, so the waiting caller is
              // released in every case.
              synchronized (lock) {
                 done[0] = true;
                 lock.notifyAll();
              }
            }
          }

          // Returning false makes the task start in the foreground with a progress dialog. It can
          // still be cancelled.
          public boolean shouldStartInBackground() {
            return false;
          }
        });
      }
    });
    synchronized (lock) {
      // done[0] is checked while holding the lock, so a notifyAll sent before the wait begins is
      // not missed.
      while (true) {
        try {
           // Interrupts are ignored and the wait resumes; it ends only once the task has finished.
           if (!done[0]) lock.wait();
           break;
        } catch (InterruptedException e) {
          // ignore;
        }
      }
    }
  }

  /**
   * Writes the value at column to the chosen file, choosing the format by the value's type. Byte
   * arrays and strings are written in one go. Clob and Blob values are written in 20 KB blocks,
   * with progress shown and a cancellation check before each block. A value of any other type
   * leaves an empty file. Errors other than cancellation become an error notification instead of
   * propagating, and the stream is closed in every case.
   */
  private static void saveObjectInner(TabularDataHandler.Row row, int column, VirtualFileWrapper wrapper, ProgressIndicator indicator) {
    indicator.setIndeterminate(true);
    Object value = row.values[column];
    File file = wrapper.getFile();
    FileUtil.createParentDirs(file);
    OutputStream os = null;
    try {
      os = new BufferedOutputStream(new FileOutputStream(file));
      if (value instanceof byte[]) {
        byte[] bytes = (byte[])value;
        os.write(bytes);
        os.flush();
        indicator.setText2(ExternalObjectConverter.getLengthString(bytes.length) + " bytes (100%) written");
      }
      else if (value instanceof String) {
        String s = (String)value;
        // No charset is given, so the writer uses the platform default.
        OutputStreamWriter writer = new OutputStreamWriter(os);
        writer.write(s);
        // Closing the writer flushes it and closes os. The later close in finally then ignores any
        // error.
        writer.close();
        indicator.setText2(ExternalObjectConverter.getLengthString(s.length()) + " chars (100%) written");
      }
      else if (value instanceof Clob) {
        Clob clob = (Clob)value;
        try {
          OutputStreamWriter writer = new OutputStreamWriter(os);
          // Clob positions start at 1, which is why offset + 1 is passed below.
          long length = clob.length();
          int offset = 0;
          // Progress becomes determinate only when the length is known and positive. Otherwise the
          // bar stays indeterminate and the text shows only a count.
          if (length > 0) indicator.setIndeterminate(false);
          int blockSize = 20*1024;
          while (true) {
            // Throws ProcessCanceledException once the user has cancelled. This is checked before
            // each block.
            indicator.checkCanceled();
            if (length > 0) {
              // Example: offset 20480 of length 81920 gives fraction 0.25 and the text "25%".
              double fraction = (double)offset/length;
              indicator.setFraction(fraction);
              indicator.setText2(ExternalObjectConverter.getLengthString(offset) + " of " + ExternalObjectConverter.getLengthString(length) + " chars (" +
                                 (int)(fraction * 100) + "%) written");
            }
            else indicator.setText2(ExternalObjectConverter.getLengthString(offset) + " chars written");
            // When the length is known, this asks for the remaining count capped at 20480.
            // Example: length 50000 reads 20480, 20480 and then 9040. At offset 50000 it asks for
            // 0 chars, and the empty chunk ends the loop. With a negative length it asks for full
            // blocks until an empty chunk comes back.
            String chunk = clob.getSubString(offset + 1, length < 0 ? blockSize : Math.min((int)(length - offset), blockSize));
            if (chunk.length() == 0) break;
            writer.write(chunk);
            offset += chunk.length();
          }
          writer.close();
        }
        finally {
          // The LOB is released even when writing fails or is cancelled.
          LobInfo.freeLob(clob);
        }
      }
      else if (value instanceof Blob) {
        Blob lobBlob = (Blob)value;
        try {
          long length = lobBlob.length();
          int offset = 0;
          if (length > 0) {
            indicator.setIndeterminate(false);
            indicator.setText("Saving " + file.getPath() + "...");
          }
          int blockSize = 20*1024;
          while (true) {
            indicator.checkCanceled();
            if (length > 0) {
              double fraction = (double)offset/length;
              indicator.setFraction(fraction);
              indicator.setText2(ExternalObjectConverter.getLengthString(offset) + " of " + ExternalObjectConverter.getLengthString(length) + " bytes (" +
                                 (int)(fraction * 100) + "%) written");
            }
            else indicator.setText2(ExternalObjectConverter.getLengthString(offset) + " bytes written");
            // Same block sizing as for Clob. Here a known length ends the loop when the portion
            // reaches 0, and an unknown length ends it on an empty read.
            int portion = length < 0 ? blockSize : Math.min((int)(length - offset), blockSize);
            if (portion == 0) break;
            // Blob positions start at 1. offset grows by the number of bytes actually returned, so
            // a short read is handled correctly.
            byte[] bytes = lobBlob.getBytes(offset + 1, portion);
            if (bytes.length == 0) break;
            os.write(bytes);
            offset += bytes.length;
          }
          os.flush();
        }
        finally {
          LobInfo.freeLob(lobBlob);
        }
      }
    }
    catch (ProcessCanceledException ex) {
      // cancellation is handled by the caller
      throw ex;
    }
    catch (Exception ex) {
      // Other failures, such as I/O or SQL errors, are reported with the stack trace's newlines
      // turned into HTML breaks. Whatever part of the file was already written stays on disk.
      Notifications.Bus.notify(new Notification("Save LOB", "Cannot save LOB data",
                                                ExceptionUtil.getUserStackTrace(ex, DataSourceUiUtil.LOG).replace("\n", "<br>\n"),
                                                NotificationType.ERROR));
    }
    finally {
      // Close errors are swallowed so they cannot replace the outcome above.
      if (os != null) try {os.close(); } catch (Exception e) { }
    }
  }

}
