package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.LoaderContext;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.persistence.database.DatabaseNotifications;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Component;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the data source views share: reloading a data source's metadata with progress, and telling
 * the user about the outcome of database work.
 */
public class DataSourceUiUtil {
  public static final Logger LOG = Logger.getInstance(DataSourceUiUtil.class);

  private DataSourceUiUtil() {
  }

  /**
   * The time prefix of console messages, e.g. "[14:03:27] ".
   */
  @NotNull
  public static String currentTime() {
    return new SimpleDateFormat("[HH:mm:ss] ").format(new Date());
  }

  /**
   * Reloads in the background what the context names; failures are shown as a notification.
   */
  @NotNull
  public static ActionCallback refreshDatasource(@NotNull Project project, @NotNull LoaderContext context) {
    return refreshDatasource(project, true, true, context);
  }

  /**
   * Reloads what the context names, in the background or behind a modal progress. The callback is
   * done when the metadata was read and rejected otherwise; with showErrors the errors of a failed
   * reload are shown as a notification.
   */
  @NotNull
  public static ActionCallback refreshDatasource(@NotNull final Project project,
                                                 boolean inBackground,
                                                 final boolean showErrors,
                                                 @NotNull final LoaderContext context) {
    final ActionCallback callback = new ActionCallback();
    final DataSource dataSource = context.getDataSource();
    if (dataSource == null) {
      callback.setRejected();
      return callback;
    }
    final String title = "Synchronizing " + dataSource.getName();
    final Ref<Boolean> result = Ref.create(Boolean.FALSE);
    final Task task;
    if (inBackground) {
      task = new Task.Backgroundable(project, title, true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          result.set(dataSource.refreshMetaData(project, null, context));
        }

        @Override
        public void onFinished() {
          finishRefresh(project, context, result.get(), showErrors, callback);
        }
      };
    }
    else {
      task = new Task.Modal(project, title, true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          result.set(dataSource.refreshMetaData(project, null, context));
        }

        @Override
        public void onFinished() {
          finishRefresh(project, context, result.get(), showErrors, callback);
        }
      };
    }
    ProgressManager.getInstance().run(task);
    return callback;
  }

  private static void finishRefresh(Project project, LoaderContext context, boolean done, boolean showErrors, ActionCallback callback) {
    if (done) {
      callback.setDone();
      return;
    }
    if (showErrors) {
      String summary = context.getErrorHandler().getSummary();
      DataSource dataSource = context.getDataSource();
      showNotification(project, DatabaseMessages.message("message.title.connection.error"),
                       summary.isEmpty() ? "Synchronizing " + dataSource.getName() + " failed" : summary, true);
    }
    callback.setRejected();
  }

  /**
   * Connects and reads what the context names while the caller waits behind a modal progress, then
   * tells the user over the component whether it worked: with the database product on success,
   * with the errors otherwise. The callback is done or rejected when this returns.
   */
  @NotNull
  public static ActionCallback refreshDatasource(@NotNull final Project project, @Nullable JComponent component, @NotNull final LoaderContext context) {
    final DataSource dataSource = context.getDataSource();
    if (dataSource == null) return new ActionCallback.Rejected();
    final Ref<Boolean> result = Ref.create(Boolean.FALSE);
    boolean completed = ProgressManager.getInstance().runProcessWithProgressSynchronously(new Runnable() {
      @Override
      public void run() {
        result.set(dataSource.refreshMetaData(project, null, context));
      }
    }, "Connecting to " + dataSource.getName(), true, project);
    if (!completed) return new ActionCallback.Rejected();
    if (result.get()) {
      String product = StringUtil.notNullize(dataSource.getDatabaseProductName()) + " " + StringUtil.notNullize(dataSource.getDatabaseProductVersion());
      Messages.showInfoMessage(component, "Connection successful\n" + product.trim(), "Connect to " + dataSource.getName());
      return new ActionCallback.Done();
    }
    String summary = context.getErrorHandler().getSummary();
    Messages.showErrorDialog(component, summary.isEmpty() ? "Cannot connect to " + dataSource.getName() : summary,
                             DatabaseMessages.message("message.title.connection.error"));
    return new ActionCallback.Rejected();
  }

  /**
   * A notification of the database view group; an error is shown as an error, anything else as
   * information.
   */
  public static void showNotification(@Nullable Project project, @Nullable String title, @Nullable String message, boolean error) {
    DatabaseNotifications.DATABASE_VIEW_GROUP
      .createNotification(StringUtil.notNullize(title), StringUtil.notNullize(message), error ? NotificationType.ERROR : NotificationType.INFORMATION, null)
      .notify(project);
  }

  /**
   * Shows the error's message in a balloon at the point of the component: below the point or
   * above it. A balloon that isn't sticky fades out after a while.
   */
  public static void showErrorBalloon(@NotNull Throwable error, @NotNull Component component, @NotNull Point point, boolean below, boolean sticky) {
    String message = StringUtil.isEmptyOrSpaces(error.getMessage()) ? error.getClass().getName() : error.getMessage();
    String html = StringUtil.escapeXml(message).replace("\n", "<br>");
    Balloon balloon = JBPopupFactory.getInstance()
      .createHtmlTextBalloonBuilder(html, MessageType.ERROR, null)
      .setHideOnClickOutside(true)
      .setFadeoutTime(sticky ? 0 : 10000)
      .createBalloon();
    balloon.show(new RelativePoint(component, point), below ? Balloon.Position.below : Balloon.Position.above);
  }
}
