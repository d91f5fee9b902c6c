// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import host.CodeInsight;
import org.jetbrains.annotations.NotNull;

import javax.swing.Timer;
import java.util.*;

/**
 * Highlights the project's editors a moment after they open or change (text or caret) or after a
 * restart: the registered passes run, in registration order, on each editor that shows a file, the
 * folding builders' regions go to the editor's folding model, and the annotators' and the local
 * inspections' results of the file are put into its document's markup.
 */
public class DaemonCodeAnalyzerImpl extends DaemonCodeAnalyzerEx implements Disposable {
  private static final Logger LOG = Logger.getInstance(DaemonCodeAnalyzerImpl.class);
  private static final int ANNOTATIONS_GROUP = -1;

  private final Project myProject;
  private final Set<Editor> myPending = new LinkedHashSet<>();
  private final Set<PsiFile> myDisabled = Collections.newSetFromMap(new WeakHashMap<>());
  private final Timer myTimer;
  private boolean myDisposed;

  public DaemonCodeAnalyzerImpl(Project project) {
    myProject = project;
    // The delay is fixed at 300 ms, and each schedule call restarts it, so a burst of changes is
    // highlighted once; the platform daemon takes its delay from the auto-reparse setting instead.
    myTimer = new Timer(300, e -> runPending());
    myTimer.setRepeats(false);
  }

  /** An editor opened, or its text or caret changed: its highlighting is done again shortly. */
  public static void editorChanged(@NotNull Editor editor) {
    Project project = editor.getProject();
    if (project == null || project.isDisposed()) return;
    DaemonCodeAnalyzerImpl daemon = (DaemonCodeAnalyzerImpl)getInstance(project);
    if (daemon != null) daemon.schedule(Collections.singletonList(editor));
  }

  private void schedule(Collection<Editor> editors) {
    if (myDisposed) return;
    synchronized (myPending) {
      myPending.addAll(editors);
    }
    myTimer.restart();
  }

  private List<Editor> projectEditors() {
    List<Editor> result = new ArrayList<>();
    for (Editor editor : EditorFactory.getInstance().getAllEditors()) {
      if (editor.getProject() == myProject) result.add(editor);
    }
    return result;
  }

  @Override
  public void restart() {
    schedule(projectEditors());
  }

  @Override
  public void restart(@NotNull PsiFile file) {
    Document document = PsiDocumentManager.getInstance(myProject).getDocument(file);
    List<Editor> editors = new ArrayList<>();
    for (Editor editor : projectEditors()) {
      if (editor.getDocument() == document) editors.add(editor);
    }
    schedule(editors);
  }

  @Override
  public void setHighlightingEnabled(@NotNull PsiFile file, boolean value) {
    if (value) myDisabled.remove(file);
    else myDisabled.add(file);
  }

  @Override
  public boolean isHighlightingAvailable(PsiFile file) {
    return file != null && !myDisabled.contains(file);
  }

  private void runPending() {
    List<Editor> editors;
    synchronized (myPending) {
      editors = new ArrayList<>(myPending);
      myPending.clear();
    }
    for (Editor editor : editors) {
      if (myDisposed || myProject.isDisposed()) return;
      if (editor.isDisposed()) continue;
      try {
        highlight(editor);
      }
      catch (Throwable t) {
        LOG.warn("highlighting failed: " + t);
      }
    }
  }

  /** Runs the passes (and the annotators) on one editor, on the event thread. */
  public void highlight(@NotNull Editor editor) {
    PsiDocumentManager documents = PsiDocumentManager.getInstance(myProject);
    documents.commitDocument(editor.getDocument());
    PsiFile file = documents.getPsiFile(editor.getDocument());
    if (!isHighlightingAvailable(file)) return;
    TextEditorHighlightingPassRegistrarImpl registrar = (TextEditorHighlightingPassRegistrarImpl)TextEditorHighlightingPassRegistrar.getInstance(myProject);
    // Each registration's pass runs here one after another, in registration order, on the calling
    // thread, and the run-after ids given at registration are never read; the platform collects
    // pass information on background threads, ordered by those dependencies.
    for (TextEditorHighlightingPassRegistrarImpl.Registration registration : registrar.getRegistrations()) {
      TextEditorHighlightingPass pass = registration.factory.createHighlightingPass(file, editor);
      if (pass == null) continue;
      pass.setId(registration.id);
      pass.setColorsScheme(editor.getColorsScheme());
      // Nothing ever cancels this indicator, so typing cannot interrupt a pass part-way, as it
      // does in the platform daemon.
      pass.collectInformation(new ProgressIndicatorBase());
      pass.applyInformationToEditor();
    }
    if (editor instanceof EditorImpl) ((EditorImpl)editor).setFoldRegions(CodeInsight.buildFoldRegions(file, editor.getDocument()));
    List<HighlightInfo> infos = new ArrayList<>();
    for (Annotation annotation : CodeInsight.annotate(file)) {
      HighlightInfo.Builder builder = HighlightInfo.newHighlightInfo(typeOf(annotation.getSeverity()))
        .range(annotation.getStartOffset(), annotation.getEndOffset())
        .severity(annotation.getSeverity())
        .description(annotation.getMessage());
      if (annotation.getTextAttributes() != null) builder.textAttributes(annotation.getTextAttributes());
      infos.add(builder.createUnconditionally());
    }
    for (com.intellij.codeInspection.LocalInspectionTool tool : CodeInsight.inspectionsFor(file)) {
      for (com.intellij.codeInspection.ProblemDescriptor problem : CodeInsight.inspect(tool, file)) {
        HighlightSeverity severity = problem.getHighlightType() == com.intellij.codeInspection.ProblemHighlightType.WEAK_WARNING
                                     ? HighlightSeverity.WEAK_WARNING : HighlightSeverity.WARNING;
        com.intellij.openapi.util.TextRange range = problem.getPsiElement().getTextRange();
        infos.add(HighlightInfo.newHighlightInfo(typeOf(severity)).range(range.getStartOffset(), range.getEndOffset()).severity(severity)
                    .description(problem.getDescriptionTemplate()).createUnconditionally());
      }
    }
    UpdateHighlightersUtil.setHighlightersToEditor(myProject, editor.getDocument(), 0, editor.getDocument().getTextLength(), infos,
                                                   editor.getColorsScheme(), ANNOTATIONS_GROUP);
  }

  private static HighlightInfoType typeOf(HighlightSeverity severity) {
    if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return HighlightInfoType.ERROR;
    if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return HighlightInfoType.WARNING;
    if (severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0) return HighlightInfoType.WEAK_WARNING;
    return HighlightInfoType.INFORMATION;
  }

  @Override
  public void dispose() {
    myDisposed = true;
    myTimer.stop();
  }
}
