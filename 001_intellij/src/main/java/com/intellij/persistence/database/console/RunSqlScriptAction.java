/*
 * Runs every statement of an SQL file against one or more data sources the user picks and prints
 * the results in a Run tool window console. update shows the action only when the file has a
 * document and at least one data source, is not shown in a table editor, and, if it is a light
 * file, is not inside a query console. actionPerformed checks that the file holds statements,
 * picks data sources through chooseDataSourceAndRun, opens a console with addConsole, then starts
 * a background task that calls runStatements once per data source. The console, its Rerun and Stop
 * buttons, its descriptor and the task share one AtomicReference to the current progress
 * indicator, and each uses it to tell whether a run is in progress.
 */
package com.intellij.persistence.database.console;

import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.icons.AllIcons;
import com.intellij.javaee.dataSource.SQLUtil;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DbImplUtil;
import com.intellij.persistence.database.DbSqlUtil;
import com.intellij.persistence.database.editor.DatabaseTableFileEditor;
import com.intellij.persistence.database.psi.DbDataSourceElement;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.OutputHandler;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.components.JBList;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RunSqlScriptAction extends DumbAwareAction {
    @Override
    public void update(AnActionEvent e) {
        PsiFile file = CommonDataKeys.PSI_FILE.getData(e.getDataContext());
        VirtualFile vFile = file != null ? file.getVirtualFile() : null;
        // Any file type whose default extension is "sql" qualifies. getDataSources is resolved on
        // every update, so a file with no usable LocalDataSource hides the action.
        boolean sqlWithDataSources = vFile != null && "sql".equals(vFile.getFileType().getDefaultExtension()) && !getDataSources(file).isEmpty();
        // A light virtual file is accepted only when the event carries no query console, which
        // keeps the action out of console editors.
        boolean enabled = sqlWithDataSources && (!(vFile instanceof LightVirtualFile) || AbstractQueryLanguageConsole.getConsole(e) == null) &&
                PsiDocumentManager.getInstance(file.getProject()).getDocument(file) != null &&
                !(PlatformDataKeys.FILE_EDITOR.getData(e.getDataContext()) instanceof DatabaseTableFileEditor);
        if (enabled) {
            // The shown text names the file, e.g. Run "init.sql"... for a file named init.sql.
            e.getPresentation().setText("Run \"" + file.getName() + "\"...");
        }
        e.getPresentation().setEnabledAndVisible(enabled);
    }

    public void actionPerformed(final AnActionEvent e) {
        final PsiFile file = CommonDataKeys.PSI_FILE.getData(e.getDataContext());
        if (file == null) return;
        final Project project = file.getProject();
        // Statements are parsed here only so an empty file stops before the chooser popup opens;
        // the runnable parses again on each run.
        String[] statements = getStatements(file, project);
        if (statements.length == 0) return;
        chooseDataSourceAndRun(file, e.getDataContext(), new Processor<List<LocalDataSource>>() {
            @Override
            public boolean process(final List<LocalDataSource> dataSources) {
                // The reporter can only be built after addConsole returns the console, but the
                // runnable is needed to build the console, so the Ref breaks the cycle; it must be
                // set before runnable.run() below.
                final Ref<OutputHandler.ConsoleOutput> reporter = Ref.create(null);
                final AtomicReference<ProgressIndicator> indicatorRef = new AtomicReference<ProgressIndicator>();
                final Runnable runnable = new Runnable() {
                    public void run() {
                        // Parsing again on every run means Rerun picks up edits made to the
                        // document since the previous run.
                        final String[] statements = getStatements(file, project);
                        if (statements.length == 0) return;
                        // The task is cancellable, which is what lets the Stop button and console
                        // disposal end it through indicatorRef.
                        ProgressManager.getInstance().run(new Task.Backgroundable(project, getTemplatePresentation().getText(), true, null) {
                            @Override
                            public void run(@NotNull final ProgressIndicator indicator) {
                                // Publishing the indicator lets the console buttons and the
                                // descriptor see this run; a rerun replaces it with the new task's
                                // indicator.
                                indicatorRef.set(indicator);
                                indicator.setFraction(0);
                                // counter[0] counts statements reached and counter[1] those that
                                // failed; one array is shared across all data sources so
                                // runStatements can update it in place.
                                int[] counter = { 0, 0 };
                                // For example, 2 data sources and 5 statements give a total of 10,
                                // so each statement advances progress by 0.1.
                                int total = dataSources.size() * statements.length;
                                for (LocalDataSource dataSource : dataSources) {
                                    runStatements(project, dataSource, statements, reporter.get(), indicator, counter, total);
                                }
                                // Failed statements are also counted in counter[0], so a full run
                                // with one failure prints "10 of 10 statements executed (1
                                // failed)"; statements skipped after a cancel or a failed
                                // connection lower the first number.
                                reporter.get().print(counter[0] + " of " + total + " statements executed" +
                                        (counter[1] > 0 ? " (" + counter[1] + " failed)" : ""));
                            }
                        });
                    }
                };
                final ConsoleView consoleView = addConsole(project, file, runnable, indicatorRef);
                reporter.set(new OutputHandler.ConsoleOutput() {
                    @NotNull
                    @Override
                    protected String getMessagePrefix() {
                        // Each console message starts with the current time; a null time raises
                        // IllegalStateException.
                        String s = DataSourceUiUtil.currentTime();
                        if (s == null) {
                            throw new IllegalStateException(
                                String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/console/RunSqlScriptAction$1$2", "getMessagePrefix"));
                        }
                        return s;
                    }

                    @NotNull
                    @Override
                    protected ConsoleView getConsoleView() {
                        // Returns the console created above; a null value raises
                        // IllegalStateException.
                        ConsoleView view = consoleView;
                        if (view == null) {
                            throw new IllegalStateException(
                                String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/console/RunSqlScriptAction$1$2", "getConsoleView"));
                        }
                        return view;
                    }
                });
                // The first run starts at once; later runs come from the Rerun button, which calls
                // the same runnable.
                runnable.run();
                return true;
            }
        });
    }

    /**
     * Returns the statement texts of the file's current document in script order. It returns an
     * empty array silently when the file has no document, and after a warning dialog when no
     * statements are found; callers stop on an empty result.
     */
    private static String[] getStatements(PsiFile file, Project project) {
        ScriptModel scriptModel = JdbcConsole.createScriptModel(file, true);
        Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document == null) return ArrayUtil.EMPTY_STRING_ARRAY;
        // The model is updated from the current document, including unsaved edits, before its
        // statement count is read.
        scriptModel.documentChanged(document);
        int count = scriptModel.getStatementsCount();
        if (count == 0) {
            Messages.showWarningDialog(project, "No statements found in: " + file.getName(), "Run Script");
            return ArrayUtil.EMPTY_STRING_ARRAY;
        }
        String[] statements = new String[count];
        for (int i = 0; i < statements.length; i++) {
            statements[i] = scriptModel.getStatementText(i, Condition.TRUE);
        }
        return statements;
    }

    /**
     * Builds a console with a vertical toolbar on its left, shows it as a Run tool window tab
     * named after the file, and returns the console view. rerunRunnable is what the Rerun button
     * calls.
     */
    private static ConsoleView addConsole(Project project, final PsiFile file, final Runnable rerunRunnable, final AtomicReference<ProgressIndicator> indicatorRef) {
        final ConsoleView consoleView = TextConsoleBuilderFactory.getInstance().createBuilder(project).getConsole();
        final DefaultActionGroup toolbarActions = new DefaultActionGroup();
        JComponent consoleComponent = new JPanel(new BorderLayout());
        consoleComponent.add(consoleView.getComponent(), BorderLayout.CENTER);
        consoleComponent.add(ActionManager.getInstance().createActionToolbar("unknown", toolbarActions, false).getComponent(), BorderLayout.WEST);
        RunContentDescriptor descriptor = new RunContentDescriptor(consoleView, null, consoleComponent, file.getName()) {
            @Override
            public boolean isContentReuseProhibited() {
                ProgressIndicator indicator = indicatorRef.get();
                return indicator != null && indicator.isRunning();
            }
        };
        // Disposing the console, e.g. by closing its tab, cancels a running task so it stops
        // printing to it.
        Disposer.register(consoleView, new Disposable() {
            public void dispose() {
                ProgressIndicator indicator = indicatorRef.get();
                if (indicator != null && indicator.isRunning()) {
                    indicator.cancel();
                }
            }
        });
        Executor executor = DefaultRunExecutor.getRunExecutorInstance();
        toolbarActions.add(new DumbAwareAction("Rerun", null, AllIcons.Actions.Rerun) {
            @Override
            public void update(AnActionEvent e) {
                ProgressIndicator indicator = indicatorRef.get();
                // Rerun is enabled only while the file is valid and no task runs, so two tasks
                // never print into one console at once.
                e.getPresentation().setEnabled(file.isValid() && (indicator == null || !indicator.isRunning()));
            }

            public void actionPerformed(AnActionEvent e) {
                // The console is cleared so it shows only the new run's output.
                consoleView.clear();
                rerunRunnable.run();
            }
        });
        toolbarActions.add(new DumbAwareAction("Stop", null, AllIcons.Actions.Suspend) {
            @Override
            public void update(AnActionEvent e) {
                ProgressIndicator indicator = indicatorRef.get();
                e.getPresentation().setEnabled(indicator != null && indicator.isRunning());
            }

            public void actionPerformed(AnActionEvent e) {
                ProgressIndicator indicator = indicatorRef.get();
                if (indicator != null && indicator.isRunning()) {
                    // Cancelling is cooperative: runStatements notices it at its next
                    // checkCanceled, so a statement already executing still finishes on the
                    // database.
                    indicator.cancel();
                    consoleView.print("\nExecution aborted\n", ConsoleViewContentType.ERROR_OUTPUT);
                }
            }
        });
        // CloseAction removes this descriptor's tab from the run content.
        toolbarActions.add(new CloseAction(executor, descriptor, project));
        for (AnAction action : consoleView.createConsoleActions()) {
            toolbarActions.add(action);
        }
        ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);
        return consoleView;
    }

    /**
     * Opens one connection to the data source, runs the statements in order with a new Statement
     * each, reports each outcome and releases the connection. An SQLException fails only its own
     * statement. Cancellation or any other exception ends the loop for this data source, but the
     * connection is still released and a blank separator line is still printed.
     */
    private static void runStatements(Project project, LocalDataSource dataSource, String[] statements, OutputHandler.ConsoleOutput reporter, ProgressIndicator progress, int[] counter, int total) {
        Connection connection = null;
        try {
            // Checking before connecting lets a stopped task skip the remaining data sources
            // without opening connections.
            progress.checkCanceled();
            progress.setText(dataSource.getName());
            reporter.print("Connecting to " + dataSource.getName() + "...");
            connection = dataSource.getConnection(project);
            // With no connection nothing is counted, so the final summary shows fewer statements
            // than the total.
            if (connection == null) {
                reporter.error("Unable to acquire connection", null);
                return;
            }
            for (String sql : statements) {
                progress.checkCanceled();
                reporter.printInput(sql);
                Statement statement = null;
                try {
                    // The progress line shows the statement truncated to 120 characters.
                    progress.setText2(StringUtil.first(sql, 120, true));
                    statement = connection.createStatement();
                    long timestamp = System.currentTimeMillis();
                    statement.execute(sql);
                    ResultSet resultSet = statement.getResultSet();
                    // The result set is closed without reading its rows; only whether one existed
                    // decides the report below.
                    SQLUtil.closeResultSetSafe(resultSet);
                    // The measured time covers both the execution and the closing of the result
                    // set.
                    long executionTime = System.currentTimeMillis() - timestamp;
                    int updateCount = resultSet == null ? statement.getUpdateCount() : 0; // not ResultSet
                    // Checking again here means a cancel made during a long statement suppresses
                    // that statement's report.
                    progress.checkCanceled();
                    if (resultSet != null) {
                        reporter.print("Executed in " + executionTime + " ms");
                    } else {
                        reporter.print(updateCount + " row(s) affected in " + executionTime + " ms");
                    }
                } catch (SQLException e) {
                    counter[1]++;
                    // statement is null here if createStatement itself threw.
                    JdbcEngine.handleException(e, statement, reporter, dataSource);
                } finally {
                    // The statement is closed whether or not execution failed.
                    SQLUtil.closeStatementSafe(statement);
                }
                // Counted outside the try, so failures advance progress too: with a total of 10,
                // the third statement reached sets the fraction to 0.3.
                progress.setFraction(++counter[0] / (double)total);
            }
        } catch (ProcessCanceledException ignore) {
        } catch (Exception e) {
            // Other failures, such as one from getConnection, are reported, and the remaining
            // statements for this data source are skipped.
            reporter.error(null, e);
        } finally {
            if (connection != null) {
                dataSource.releaseConnection(project, connection);
            }
        }
        reporter.print("\n");
    }

    /**
     * With exactly one data source the processor runs at once, without a popup. Otherwise the list
     * is sorted by name and shown in a filterable popup, and the processor receives all selected
     * entries.
     */
    private static void chooseDataSourceAndRun(final PsiFile file, final DataContext context, final Processor<List<LocalDataSource>> processor) {
        List<LocalDataSource> dataSources = getDataSources(file);
        if (dataSources.size() == 1) {
            processor.process(Collections.singletonList(dataSources.get(0)));
            return;
        }
        Collections.sort(dataSources, new Comparator<LocalDataSource>() {
            @Override
            public int compare(LocalDataSource p1, LocalDataSource p2) {
                return p1.getName().compareTo(p2.getName());
            }
        });
        final JBList list = new JBList(dataSources.toArray());
        list.setCellRenderer(new ColoredListCellRenderer() {
            protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
                LocalDataSource dataSource = (LocalDataSource)value;
                setIcon(dataSource.getIcon(0));
                append(dataSource.getName());
            }
        });
        new PopupChooserBuilder(list).setTitle("Choose Data Source").setMovable(true).setItemChoosenCallback(new Runnable() {
            @Override
            public void run() {
                Object[] values = list.getSelectedValues();
                // Copying into a LocalDataSource[] turns the selected Object[] into a typed list
                // for the processor.
                processor.process(Arrays.asList(Arrays.copyOf(values, values.length, LocalDataSource[].class)));
            }
        }).setFilteringEnabled(new Function<Object, String>() {
            @Override
            public String fun(Object o) {
                return ((LocalDataSource)o).getName();
            }
        }).createPopup().showInBestPositionFor(context);
    }

    /**
     * A forced data source whose delegate is a LocalDataSource becomes the only choice. Otherwise
     * each appropriate data source is kept only if its delegate is a LocalDataSource. A null file
     * raises IllegalArgumentException.
     */
    private static List<LocalDataSource> getDataSources(@NotNull PsiFile file) {
        if (file == null) {
            throw new IllegalArgumentException(
                    String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "0", "com/intellij/persistence/database/console/RunSqlScriptAction", "getDataSources"));
        }
        DbDataSourceElement forcedDataSource = DbImplUtil.getForcedDataSource(file);
        final Object delegate = forcedDataSource != null ? forcedDataSource.getDelegate() : null;
        if (delegate instanceof LocalDataSource) return Collections.singletonList((LocalDataSource)delegate);
        return ContainerUtil.mapNotNull(DbSqlUtil.getAppropriateDataSources(file), new NullableFunction<DbDataSourceElement, LocalDataSource>() {
            @Nullable
            @Override
            public LocalDataSource fun(DbDataSourceElement dataSourceElement) {
                Object delegate = dataSourceElement.getDelegate();
                return delegate instanceof LocalDataSource ? (LocalDataSource)delegate : null;
            }
        });
    }
}
