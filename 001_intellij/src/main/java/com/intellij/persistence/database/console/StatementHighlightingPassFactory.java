/*
 * Highlights the statements that would run from an SQL or plain-text editor: either the console's
 * own editor, or a file with an attached console. The constructor registers the factory with the
 * pass registrar, and createHighlightingPass returns a pass only for open, multi-line editors
 * outside headless mode. Each pass finds the range in doCollectInformation and keeps it in a
 * field. doApplyInformationToEditor then turns that range into highlight infos that replace the
 * pass's earlier highlighters across the whole file.
 */
package com.intellij.persistence.database.console;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.UpdateHighlightersUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.database.DatabaseColors;
import com.intellij.persistence.run.AbstractQueryLanguageConsole;
import com.intellij.persistence.run.ScriptModel;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPlainTextFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.sql.psi.SqlFile;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatementHighlightingPassFactory extends AbstractProjectComponent implements TextEditorHighlightingPassFactory {
    /**
     * Both types use the same color key and differ only in severity. The high-priority one marks a
     * single-line range and the first and last lines of a longer range, and the low-priority one
     * covers the whole span.
     */
    private static final HighlightInfoType HIGH_PRIORITY_TYPE = new HighlightInfoType.HighlightInfoTypeImpl(HighlightInfoType.SYMBOL_TYPE_SEVERITY, DatabaseColors.CONSOLE_RANGE_TO_EXECUTE);
    private static final HighlightInfoType LOW_PRIORITY_TYPE = new HighlightInfoType.HighlightInfoTypeImpl(HighlightInfoType.INJECTED_FRAGMENT_SEVERITY, DatabaseColors.CONSOLE_RANGE_TO_EXECUTE);

    public StatementHighlightingPassFactory(Project project, TextEditorHighlightingPassRegistrar highlightingPassRegistrar) {
        super(project);
        // Registration orders this pass relative to another pass id and requests no intention pass
        // after it.
        highlightingPassRegistrar.registerTextEditorHighlightingPass(this, null, new int[] { 4 }, false, -1);
    }

    public TextEditorHighlightingPass createHighlightingPass(@NotNull final PsiFile file, @NotNull final Editor editor) {
        if (file == null) {
            throw new IllegalArgumentException(
                    String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "0", "com/intellij/persistence/database/console/StatementHighlightingPassFactory", "createHighlightingPass")
            );
        }
        if (editor == null) {
            throw new IllegalArgumentException(
                    String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "1", "com/intellij/persistence/database/console/StatementHighlightingPassFactory", "createHighlightingPass")
            );
        }
        // Returning null means no statement highlighting in a headless environment.
        if (ApplicationManager.getApplication().isHeadlessEnvironment()) return null;
        if (!(file instanceof SqlFile) && !(file instanceof PsiPlainTextFile)) return null;
        if (editor.isOneLineMode()) return null;
        final VirtualFile virtualFile = file.getVirtualFile();
        // A file without a virtual file, or one not open in an editor, gets no pass.
        if (virtualFile == null || !FileEditorManager.getInstance(myProject).isFileOpen(virtualFile)) return null;

        return new TextEditorHighlightingPass(file.getProject(), editor.getDocument(), false) {
            // Set in the collect phase and read in the apply phase; null or empty means nothing is
            // highlighted.
            private TextRange myStatementRange;

            @Override
            public void doCollectInformation(@NotNull ProgressIndicator progress) {
                if (progress == null) {
                    throw new IllegalArgumentException(
                            String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "0", "com/intellij/persistence/database/console/StatementHighlightingPassFactory$1", "doCollectInformation")
                    );
                }
                // The console's own editor takes precedence. Otherwise a file with an attached
                // console uses the range at its caret or selection, and any other file gets null,
                // which clears the highlight.
                final AbstractQueryLanguageConsole console = AbstractQueryLanguageConsole.getConsole(editor);
                if (console != null) myStatementRange = JdbcConsole.getSelectedStatementsRange(console);
                else if (JdbcConsoleProvider.getAttachedConsole(file) != null) {
                    // The script model is cached on the file with the file as its dependency, so
                    // it is rebuilt only after the file changes.
                    ScriptModel scriptModel = CachedValuesManager.getCachedValue(file, new CachedValueProvider<ScriptModel>() {
                        @Nullable
                        public Result<ScriptModel> compute() {
                            return Result.create(JdbcConsole.createScriptModel(file), file);
                        }
                    });
                    myStatementRange = JdbcConsole.getRange(scriptModel, EditorUtil.getSelectionInAnyMode(editor));
                } else myStatementRange = null;
            }

            @Override
            public void doApplyInformationToEditor() {
                final List<HighlightInfo> infos = new ArrayList<HighlightInfo>();
                final Document document = editor.getDocument();
                // Skipping an empty range also keeps end - 1 from falling before start.
                if (myStatementRange != null && !myStatementRange.isEmpty()) {
                    int start = myStatementRange.getStartOffset();
                    int end = myStatementRange.getEndOffset();
                    int firstLine = document.getLineNumber(start);
                    // The end offset is exclusive, so a range that ends right at the start of a
                    // line does not count that next line.
                    int lastLine = document.getLineNumber(end - 1);
                    infos.add(createInfo(firstLine == lastLine ? HIGH_PRIORITY_TYPE : LOW_PRIORITY_TYPE, start, end));
                    // a multi-line range gets its first and last lines marked with the high priority type
                    if (firstLine != lastLine) {
                        infos.add(createInfo(HIGH_PRIORITY_TYPE, start, document.getLineEndOffset(firstLine)));
                        infos.add(createInfo(HIGH_PRIORITY_TYPE, document.getLineStartOffset(lastLine), end));
                    }
                }
                // Replacing highlighters over the whole file under this pass id removes the
                // previous range, so an empty list clears the old highlight.
                UpdateHighlightersUtil.setHighlightersToEditor(myProject, document, 0, file.getTextLength(), infos, getColorsScheme(), getId());
            }

            @NotNull
            private HighlightInfo createInfo(HighlightInfoType type, int start, int end) {
                // Raises IllegalStateException if no info is created.
                HighlightInfo info = HighlightInfo.newHighlightInfo(type).range(start, end).createUnconditionally();
                if (info == null) {
                    throw new IllegalStateException(
                        String.format("@NotNull method %s.%s must not return null", "com/intellij/persistence/database/console/StatementHighlightingPassFactory$1", "createInfo")
                    );
                }
                return info;
            }
        };
    }
}
