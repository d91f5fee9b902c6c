// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.codeInsight.completion.*;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionActionBean;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.TailTypeDecorator;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageAnnotators;
import com.intellij.lang.LanguageExtension;
import com.intellij.lang.annotation.*;
import com.intellij.lang.folding.FoldingBuilder;
import com.intellij.lang.folding.FoldingBuilderEx;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.lang.folding.LanguageFolding;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.*;
import com.intellij.psi.impl.source.PsiFileImpl;

import javax.swing.JList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * What the host's editor runs on a file's tree: annotators, completion, folding, intentions,
 * injections and inspections, each giving its results as a list (so a try can print them); and
 * what the editor's keys run with them (completion and intention popups, go to declaration, typing).
 */
public class CodeInsight {
  /** What completion types at the caret in its copy of the file, so the position is a whole token. */
  public static final String DUMMY_IDENTIFIER = "IntellijIdeaRulezzz ";

  private static final LanguageExtension<CompletionContributor> COMPLETION = new LanguageExtension<>("com.intellij.completion.contributor");

  // ---- annotators

  /** The annotations that the file's language's annotators make for each of its elements. */
  public static List<Annotation> annotate(PsiFile file) {
    List<Annotation> result = new ArrayList<>();
    List<Annotator> annotators = LanguageAnnotators.INSTANCE.allForLanguage(file.getLanguage());
    file.accept(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        for (Annotator annotator : annotators) annotator.annotate(element, new Holder(element, result));
        super.visitElement(element);
      }
    });
    return result;
  }

  private static class Holder implements AnnotationHolder {
    private final PsiElement myElement;
    private final List<Annotation> myResult;

    Holder(PsiElement element, List<Annotation> result) {
      myElement = element;
      myResult = result;
    }

    @Override
    public AnnotationBuilder newAnnotation(HighlightSeverity severity, String message) {
      return new Builder(severity, message);
    }

    @Override
    public AnnotationBuilder newSilentAnnotation(HighlightSeverity severity) {
      return new Builder(severity, null);
    }

    private class Builder implements AnnotationBuilder {
      private final HighlightSeverity mySeverity;
      private final String myMessage;
      private TextRange myRange = myElement.getTextRange();
      private TextAttributesKey myKey;

      Builder(HighlightSeverity severity, String message) {
        mySeverity = severity;
        myMessage = message;
      }

      @Override
      public AnnotationBuilder range(TextRange range) {
        myRange = range;
        return this;
      }

      @Override
      public AnnotationBuilder range(PsiElement element) {
        myRange = element.getTextRange();
        return this;
      }

      @Override
      public AnnotationBuilder textAttributes(TextAttributesKey key) {
        myKey = key;
        return this;
      }

      @Override
      public void create() {
        myResult.add(new Annotation(myRange, mySeverity, myMessage, myKey));
      }
    }
  }

  // ---- completion

  /**
   * The items completion offers at an offset of a file: the contributors of its language, then the
   * variants of the references there; items must start with what was typed before the caret
   * (letters, digits and . - _), higher priority first.
   */
  public static List<LookupElement> complete(PsiFile file, int offset, Editor editor) {
    String text = file.getText();
    String copyText = text.substring(0, offset) + DUMMY_IDENTIFIER + text.substring(offset);
    PsiFile copy = PsiFileFactory.getInstance(file.getProject()).createFileFromText(file.getName(), file.getLanguage(), copyText);
    if (copy instanceof PsiFileImpl) ((PsiFileImpl)copy).setOriginalFile(file);
    PsiElement position = copy.findElementAt(offset);
    List<LookupElement> items = new ArrayList<>();
    if (position == null) return items;
    int start = prefixStart(text, offset);
    CompletionResultSet result = new CompletionResultSet(new PrefixMatcher(text.substring(start, offset)), items);
    CompletionParameters parameters = new CompletionParameters(position, file, CompletionType.BASIC, offset, 1, editor);
    for (CompletionContributor contributor : COMPLETION.allForLanguage(copy.getLanguage())) {
      if (result.isStopped()) break;
      contributor.fillCompletionVariants(parameters, result);
    }
    if (!result.isStopped()) addReferenceVariants(position, offset, result);
    items.sort(Comparator.comparingDouble((LookupElement e) -> -priority(e)).thenComparing(LookupElement::getLookupString));
    return items;
  }

  /** Where what was typed of an item before the offset starts. */
  private static int prefixStart(CharSequence text, int offset) {
    int start = offset;
    while (start > 0 && isPrefixChar(text.charAt(start - 1))) start--;
    return start;
  }

  private static boolean isPrefixChar(char c) {
    return Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_';
  }

  private static double priority(LookupElement element) {
    return element instanceof PrioritizedLookupElement ? ((PrioritizedLookupElement<?>)element).getPriority() : 0;
  }

  private static void addReferenceVariants(PsiElement position, int offset, CompletionResultSet result) {
    for (PsiElement e = position; e != null && !(e instanceof PsiFile); e = e.getParent()) {
      TextRange range = e.getTextRange();
      for (PsiReference reference : e.getReferences()) {
        TextRange r = reference.getRangeInElement().shiftRight(range.getStartOffset());
        if (r.getStartOffset() > offset || offset > r.getEndOffset()) continue;
        for (Object variant : reference.getVariants()) {
          if (variant instanceof LookupElement) result.addElement((LookupElement)variant);
          else if (variant instanceof PsiNamedElement && ((PsiNamedElement)variant).getName() != null) {
            result.addElement(LookupElementBuilder.create(variant, ((PsiNamedElement)variant).getName()));
          }
          else if (variant != null) result.addElement(LookupElementBuilder.create(variant.toString()));
        }
      }
    }
  }

  // ---- folding

  /** A foldable range with the text shown when folded. */
  public static class FoldRegion {
    public final TextRange range;
    public final String placeholder;
    public final boolean collapsedByDefault;

    FoldRegion(TextRange range, String placeholder, boolean collapsedByDefault) {
      this.range = range;
      this.placeholder = placeholder;
      this.collapsedByDefault = collapsedByDefault;
    }

    @Override
    public String toString() {
      return range + " '" + placeholder + "'" + (collapsedByDefault ? " collapsed" : "");
    }
  }

  public static List<FoldRegion> buildFoldRegions(PsiFile file, Document document) {
    List<FoldRegion> result = new ArrayList<>();
    for (FoldingBuilder builder : LanguageFolding.INSTANCE.allForLanguage(file.getLanguage())) {
      for (FoldingDescriptor descriptor : builder.buildFoldRegions(file.getNode(), document)) {
        ASTNode node = descriptor.getElement();
        String placeholder = descriptor.getPlaceholderText();
        if (placeholder == null) {
          placeholder = builder instanceof FoldingBuilderEx ? ((FoldingBuilderEx)builder).getPlaceholderText(node, descriptor.getRange())
                                                            : builder.getPlaceholderText(node);
        }
        result.add(new FoldRegion(descriptor.getRange(), placeholder, builder.isCollapsedByDefault(node)));
      }
    }
    return result;
  }

  // ---- intentions

  public static List<IntentionAction> availableIntentions(Project project, Editor editor, PsiFile file) {
    List<IntentionAction> result = new ArrayList<>();
    for (IntentionActionBean bean : LangExtensions.all("com.intellij.intentionAction", IntentionActionBean.class)) {
      IntentionAction action = bean.getInstance();
      if (action.isAvailable(project, editor, file)) result.add(action);
    }
    return result;
  }

  /** Runs an intention as the editor would: in a command, in a write action when it asks for one. */
  public static void invokeIntention(IntentionAction action, Project project, Editor editor, PsiFile file) {
    Runnable run = () -> action.invoke(project, editor, file);
    com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(project, () -> {
      if (action.startInWriteAction()) com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(run);
      else run.run();
    }, action.getText(), null);
  }

  // ---- typing

  /**
   * Types a character at the caret as the editor does: the typed handlers are told before (one
   * may stop the insertion), the character goes in (an opening bracket or quote with its closing
   * one, as the settings say; a closing one typed before the same character steps over it), the
   * caret moves past it, the handlers are told after.
   */
  public static void typeChar(Project project, Editor editor, PsiFile file, char c) {
    List<com.intellij.codeInsight.editorActions.TypedHandlerDelegate> handlers =
      LangExtensions.all("com.intellij.typedHandler", com.intellij.codeInsight.editorActions.TypedHandlerDelegate.class);
    com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(project, () ->
      com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(() -> {
        for (com.intellij.codeInsight.editorActions.TypedHandlerDelegate handler : handlers) {
          if (handler.beforeCharTyped(c, project, editor, file, file.getFileType()) == com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result.STOP) return;
        }
        int offset = editor.getCaretModel().getOffset();
        String text = editor.getDocument().getText();
        char next = offset < text.length() ? text.charAt(offset) : 0;
        if (next == c && ")]}\"'".indexOf(c) >= 0) {
          editor.getCaretModel().moveToOffset(offset + 1);
        }
        else {
          editor.getDocument().insertString(offset, String.valueOf(c) + closingOf(c, offset > 0 ? text.charAt(offset - 1) : 0, next));
          editor.getCaretModel().moveToOffset(offset + 1);
        }
        for (com.intellij.codeInsight.editorActions.TypedHandlerDelegate handler : handlers) {
          if (handler.charTyped(c, project, editor, file) == com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result.STOP) return;
        }
      }), "Typing", null);
  }

  /** The closing character the editor adds after a typed opening bracket or quote, else nothing. */
  private static String closingOf(char c, char previous, char next) {
    com.intellij.codeInsight.CodeInsightSettings settings = com.intellij.codeInsight.CodeInsightSettings.getInstance();
    int bracket = "([{".indexOf(c);
    if (bracket >= 0) return settings.AUTOINSERT_PAIR_BRACKET ? String.valueOf(")]}".charAt(bracket)) : "";
    if ((c == '"' || c == '\'') && settings.AUTOINSERT_PAIR_QUOTE && !Character.isLetterOrDigit(next)
        && !Character.isLetterOrDigit(previous) && previous != '\\') {
      return String.valueOf(c);
    }
    return "";
  }

  // ---- in the editor: what its keys and clicks run

  /** The file an editor shows (its document committed first when asked), or null. */
  private static PsiFile fileOf(Editor editor, boolean commit) {
    Project project = editor.getProject();
    if (project == null || project.isDisposed()) return null;
    PsiDocumentManager documents = PsiDocumentManager.getInstance(project);
    if (commit) documents.commitDocument(editor.getDocument());
    return documents.getPsiFile(editor.getDocument());
  }

  /** Ctrl+Space: the completion items at the caret in a popup; the chosen one replaces what was typed of it, then its tail goes in. */
  public static void showCompletion(Editor editor) {
    PsiFile file = fileOf(editor, true);
    if (file == null) return;
    int offset = editor.getCaretModel().getOffset();
    choose(editor, complete(file, offset, editor), item -> {
      LookupElementPresentation presentation = new LookupElementPresentation();
      item.renderElement(presentation);
      return presentation.getItemText() + (presentation.getTailText() != null ? presentation.getTailText() : "")
             + (presentation.getTypeText() != null ? "   " + presentation.getTypeText() : "");
    }, item -> com.intellij.openapi.command.CommandProcessor.getInstance().executeCommand(file.getProject(), () ->
      com.intellij.openapi.application.ApplicationManager.getApplication().runWriteAction(() -> {
        int start = prefixStart(editor.getDocument().getCharsSequence(), offset);
        editor.getDocument().replaceString(start, offset, item.getLookupString());
        int end = start + item.getLookupString().length();
        com.intellij.codeInsight.TailType tail = item instanceof TailTypeDecorator ? ((TailTypeDecorator<?>)item).getTailType() : null;
        editor.getCaretModel().moveToOffset(tail != null ? tail.processTail(editor, end) : end);
      }), "Completion", null));
  }

  /** Alt+Enter: the intentions available at the caret in a popup; the chosen one runs. */
  public static void showIntentions(Editor editor) {
    PsiFile file = fileOf(editor, true);
    if (file == null) return;
    choose(editor, availableIntentions(file.getProject(), editor, file), IntentionAction::getText,
           action -> invokeIntention(action, file.getProject(), editor, file));
  }

  /** The element that the reference at an offset of a file resolves to (a poly-variant one's first), or null. */
  private static PsiElement resolveAt(PsiFile file, int offset) {
    PsiReference reference = file.findReferenceAt(offset);
    if (reference instanceof PsiPolyVariantReference) {
      ResolveResult[] results = ((PsiPolyVariantReference)reference).multiResolve(false);
      return results.length == 0 ? null : results[0].getElement();
    }
    return reference == null ? null : reference.resolve();
  }

  /** Ctrl+B, Ctrl+click: opens the file of what the reference at the offset resolves to, at its place. */
  public static void gotoDeclaration(Editor editor, int offset) {
    PsiFile file = fileOf(editor, true);
    PsiElement target = file == null ? null : resolveAt(file, offset);
    PsiFile targetFile = target == null ? null : target.getContainingFile();
    if (targetFile == null || targetFile.getVirtualFile() == null) return;
    new com.intellij.openapi.fileEditor.OpenFileDescriptor(file.getProject(), targetFile.getVirtualFile(),
                                                           target instanceof PsiFile ? 0 : target.getTextOffset()).navigate(true);
  }

  /** Typing in an editor: the character goes through {@link #typeChar}; false when the editor shows no file. */
  public static boolean typeInEditor(Editor editor, char c) {
    PsiFile file = fileOf(editor, false);
    if (file == null) return false;
    typeChar(file.getProject(), editor, file, c);
    return true;
  }

  /** A popup list of the items (the first selected); Enter or a click runs the chosen one. */
  private static <T> void choose(Editor editor, List<T> items, Function<T, String> text, Consumer<T> chosen) {
    if (items.isEmpty()) return;
    JList<String> list = new JList<>(items.stream().map(text).toArray(String[]::new));
    list.setVisibleRowCount(Math.min(items.size(), 12));
    JBPopupFactory.getInstance().createListPopupBuilder(list).setItemChoosenCallback(() -> {
      editor.getContentComponent().requestFocus();
      chosen.accept(items.get(list.getSelectedIndex()));
    }).createPopup().showInBestPositionFor(editor);
  }

  // ---- injections

  public static List<InjectedLanguageManager.Injection> injections(PsiFile file) {
    List<InjectedLanguageManager.Injection> result = new ArrayList<>();
    InjectedLanguageManager manager = InjectedLanguageManager.getInstance(file.getProject());
    file.accept(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof PsiLanguageInjectionHost) result.addAll(manager.getInjections((PsiLanguageInjectionHost)element));
        super.visitElement(element);
      }
    });
    return result;
  }

  // ---- JSON schemas

  /** The schema that the registered providers give for a file, or null. */
  public static com.intellij.openapi.vfs.VirtualFile jsonSchemaFor(Project project, com.intellij.openapi.vfs.VirtualFile file) {
    for (com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory factory :
         LangExtensions.all("JavaScript.JsonSchema.ProviderFactory", com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory.class)) {
      for (com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider provider : factory.getProviders(project)) {
        if (provider.isAvailable(file)) return provider.getSchemaFile();
      }
    }
    return null;
  }

  // ---- inspections

  /** The registered local inspections of the file's language (those of "UAST" serve the JVM languages), as the editor runs them. */
  public static List<LocalInspectionTool> inspectionsFor(PsiFile file) {
    List<LocalInspectionTool> result = new ArrayList<>();
    com.intellij.lang.Language language = file.getLanguage();
    for (com.intellij.lang.LanguageExtensionPoint<?> bean : LangExtensions.all("com.intellij.localInspection", com.intellij.lang.LanguageExtensionPoint.class)) {
      boolean applies = bean.isForAnyLanguage() || language.isKindOf(bean.language)
                        || "UAST".equals(bean.language) && com.intellij.lang.Language.findInstance(com.intellij.lang.jvm.JvmMetaLanguage.class).matchesLanguage(language);
      if (applies) result.add((LocalInspectionTool)bean.getInstance());
    }
    return result;
  }

  public static List<ProblemDescriptor> inspect(LocalInspectionTool tool, PsiFile file) {
    ProblemsHolder holder = new ProblemsHolder(file, false);
    PsiElementVisitor visitor = tool.buildVisitor(holder, false, new LocalInspectionToolSession(file, 0, file.getTextLength()));
    List<PsiElement> elements = new ArrayList<>();
    file.accept(new PsiRecursiveElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        elements.add(element);
        super.visitElement(element);
      }
    });
    for (PsiElement element : elements) element.accept(visitor);
    return holder.getResults();
  }
}
