/*
 * Defines the sink that query runs send text, errors and statement notices to, along with
 * ready-made implementations. EmptyOutputHandler ignores everything. ConsoleOutput writes to a
 * console view supplied by a subclass, ending every message with a newline, printing errors in the
 * error style and throwables as user stack traces. The Ex interface adds pending-request,
 * selection and scrolling hooks plus a tabular data handler. EmptyOutputHandlerEx and
 * ConsoleOutputEx leave getTabularDataHandler to subclasses.
 */
package com.intellij.persistence.run;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ExceptionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OutputHandler {
    void print(String msg);
    void error(@Nullable String message, @Nullable Throwable e);

    void notifyStatement(@NotNull String statementId);

    abstract class ConsoleOutput extends EmptyOutputHandler {

        @NotNull
        protected abstract ConsoleView getConsoleView();

        @NotNull
        protected String getMessagePrefix() {
            return "";
        }

        public void printInput(String msg) {
            getConsoleView().print(msg, ConsoleViewContentType.USER_INPUT);
            newLine();
        }

        public void print(String msg) {
            print(msg, ConsoleViewContentType.NORMAL_OUTPUT);
        }

        /**
         * The message is printed first, then the throwable. printError calls error again with only
         * a message, so this recursion stops after one step.
         */
        public void error(String message, Throwable e) {
            if (message != null) {
                print(message, ConsoleViewContentType.ERROR_OUTPUT);
            }
            if (e != null) {
                printError(e);
            }
        }

        public void printError(Throwable e) {
            error(ExceptionUtil.getUserStackTrace(e, AbstractQueryLanguageConsole.LOG), null);
        }

        /**
         * Blank or whitespace-only messages print nothing but still emit the newline, so print("
         * ") produces an empty line. The prefix is added only to non-blank text.
         */
        protected void print(String msg, final ConsoleViewContentType outputType) {
            if (!StringUtil.isEmptyOrSpaces(msg)) {
                getConsoleView().print(getMessagePrefix() + msg, outputType);
            }
            newLine();
        }

        protected void newLine() {
            getConsoleView().print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
        }
    }

    abstract class EmptyOutputHandler implements OutputHandler {
        public OutputHandler getOutputHandler() {
            return this;
        }

        public void print(String msg) {
        }

        public void notifyStatement(@NotNull String statementId) {
        }
        public void error(@Nullable String message, @Nullable Throwable e) {
        }
    }

    interface Ex extends OutputHandler {

        void updatePendingRequests(int count);

        void forceSelect();

        void scrollToEnd();

        @NotNull
        TabularDataHandler getTabularDataHandler();
    }

    abstract class EmptyOutputHandlerEx extends EmptyOutputHandler implements OutputHandler.Ex {

        public void updatePendingRequests(int count) {
        }

        public void forceSelect() {
        }

        public void scrollToEnd() {
        }
    }

    abstract class ConsoleOutputEx extends ConsoleOutput implements OutputHandler.Ex {

        public void updatePendingRequests(int count) {
        }


        /**
         * Selecting the output here only scrolls it to the end.
         */
        public void forceSelect() {
            scrollToEnd();
        }

        /**
         * Scrolling is deferred with invokeLater and happens only for ConsoleViewImpl; other
         * console views are left unscrolled.
         */
        public void scrollToEnd() {
            final ConsoleView consoleView = getConsoleView();
            if (consoleView instanceof ConsoleViewImpl) {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    public void run() {
                        ((ConsoleViewImpl)consoleView).scrollToEnd();
                    }
                });
            }
        }
    }
}
