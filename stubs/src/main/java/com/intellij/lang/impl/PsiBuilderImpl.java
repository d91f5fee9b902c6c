// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.ErrorElement;
import com.intellij.psi.impl.source.tree.FileElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The builder: the lexer's tokens are read up front; markers are kept in the order they start and
 * end (the "production"), and the tree is built from that list. Whitespace and comments before a
 * node's first token and after its last stay outside it (the root takes all).
 */
public class PsiBuilderImpl extends UserDataHolderBase implements PsiBuilder {
  private final Project myProject;
  private final CharSequence myText;
  private final TokenSet myWhitespaces;
  private final TokenSet myComments;
  private final IElementType[] myTypes;
  /** Token i spans myStarts[i] to myStarts[i + 1]. */
  private final int[] myStarts;
  private final int myCount;
  private int myCurrent;
  /** The index after the last non-whitespace token the parser went past. */
  private int myLastEnd;
  private final List<Object> myProduction = new ArrayList<>();

  public PsiBuilderImpl(@Nullable Project project, @NotNull ParserDefinition definition, @NotNull Lexer lexer, @NotNull CharSequence text) {
    myProject = project;
    myText = text;
    myWhitespaces = definition.getWhitespaceTokens();
    myComments = definition.getCommentTokens();
    List<IElementType> types = new ArrayList<>();
    List<Integer> starts = new ArrayList<>();
    lexer.start(text);
    int end = 0;
    IElementType type;
    while ((type = lexer.getTokenType()) != null) {
      types.add(type);
      starts.add(lexer.getTokenStart());
      end = lexer.getTokenEnd();
      lexer.advance();
    }
    myCount = types.size();
    myTypes = types.toArray(new IElementType[0]);
    myStarts = new int[myCount + 1];
    for (int i = 0; i < myCount; i++) myStarts[i] = starts.get(i);
    myStarts[myCount] = Math.max(end, text.length());
  }

  private boolean isSkipped(IElementType type) {
    return type == TokenType.WHITE_SPACE || myWhitespaces.contains(type) || myComments.contains(type);
  }

  private void skipWhitespace() {
    while (myCurrent < myCount && isSkipped(myTypes[myCurrent])) myCurrent++;
  }

  @Override
  public Project getProject() {
    return myProject;
  }

  @NotNull
  @Override
  public CharSequence getOriginalText() {
    return myText;
  }

  @Override
  public void advanceLexer() {
    skipWhitespace();
    if (myCurrent < myCount) {
      myCurrent++;
      myLastEnd = myCurrent;
    }
  }

  @Nullable
  @Override
  public IElementType getTokenType() {
    skipWhitespace();
    return myCurrent < myCount ? myTypes[myCurrent] : null;
  }

  @Override
  public void remapCurrentToken(IElementType type) {
    skipWhitespace();
    if (myCurrent < myCount) myTypes[myCurrent] = type;
  }

  @Nullable
  @Override
  public IElementType lookAhead(int steps) {
    skipWhitespace();
    int i = myCurrent;
    for (int step = 0; step < steps && i < myCount; step++) {
      i++;
      while (i < myCount && isSkipped(myTypes[i])) i++;
    }
    return i < myCount ? myTypes[i] : null;
  }

  @Nullable
  @Override
  public IElementType rawLookup(int steps) {
    int i = myCurrent + steps;
    return i >= 0 && i < myCount ? myTypes[i] : null;
  }

  @Override
  public int rawTokenTypeStart(int steps) {
    int i = Math.max(0, Math.min(myCount, myCurrent + steps));
    return myStarts[i];
  }

  @Override
  public int rawTokenIndex() {
    return myCurrent;
  }

  @Nullable
  @Override
  public String getTokenText() {
    skipWhitespace();
    return myCurrent < myCount ? myText.subSequence(myStarts[myCurrent], myStarts[myCurrent + 1]).toString() : null;
  }

  @Override
  public int getCurrentOffset() {
    skipWhitespace();
    return myStarts[myCurrent];
  }

  @Override
  public boolean eof() {
    skipWhitespace();
    return myCurrent >= myCount;
  }

  /**
   * The flag is ignored here because this builder always checks its markers, whereas the
   * platform's builder makes these marker checks depend on debug mode.
   */
  @Override
  public void setDebugMode(boolean dbgMode) {
  }

  @NotNull
  @Override
  public Marker mark() {
    skipWhitespace();
    StartMarker marker = new StartMarker(myCurrent, myLastEnd);
    myProduction.add(marker);
    return marker;
  }

  @Override
  public void error(@NotNull String messageText) {
    mark().error(messageText);
  }

  private int lastEventIndex(int beforePosition) {
    for (int i = beforePosition - 1; i >= 0; i--) {
      Object event = myProduction.get(i);
      return event instanceof StartMarker ? ((StartMarker)event).myIndex : ((DoneMarker)event).myIndex;
    }
    return 0;
  }

  private class StartMarker implements Marker {
    int myIndex;
    final int myLastEndAtMark;
    DoneMarker myDone;
    IElementType myType;
    String myErrorMessage;
    boolean myCollapse;

    StartMarker(int index, int lastEndAtMark) {
      myIndex = index;
      myLastEndAtMark = lastEndAtMark;
    }

    private int position() {
      int position = myProduction.indexOf(this);
      if (position < 0) throw new IllegalStateException("marker is no longer in the builder");
      return position;
    }

    private void checkNotDone() {
      if (myDone != null) throw new IllegalStateException("marker already done: " + myType);
    }

    /** Every marker started after this one must be done before it. */
    private void checkChildrenDone(int position) {
      for (int i = position + 1; i < myProduction.size(); i++) {
        Object event = myProduction.get(i);
        if (event instanceof StartMarker && ((StartMarker)event).myDone == null) {
          throw new IllegalStateException("another marker, started after this one, is not done yet");
        }
      }
    }

    @NotNull
    @Override
    public Marker precede() {
      StartMarker marker = new StartMarker(myIndex, myLastEndAtMark);
      myProduction.add(position(), marker);
      return marker;
    }

    @Override
    public void drop() {
      checkNotDone();
      myProduction.remove(position());
    }

    @Override
    public void rollbackTo() {
      checkNotDone();
      int position = position();
      while (myProduction.size() > position) myProduction.remove(myProduction.size() - 1);
      myCurrent = myIndex;
      myLastEnd = myLastEndAtMark;
    }

    @Override
    public void done(@NotNull IElementType type) {
      checkNotDone();
      checkChildrenDone(position());
      myType = type;
      // The node ends right after the last non-whitespace, non-comment token passed, so trailing
      // whitespace and comments always stay outside it; the platform lets a marker set custom edge
      // binders, which this builder has no way to do.
      myDone = new DoneMarker(this, Math.max(myLastEnd, lastEventIndex(myProduction.size())));
      myProduction.add(myDone);
    }

    @Override
    public void collapse(@NotNull IElementType type) {
      done(type);
      myCollapse = true;
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull Marker before) {
      checkNotDone();
      StartMarker beforeMarker = (StartMarker)before;
      int beforePosition = beforeMarker.position();
      if (beforePosition <= position()) throw new IllegalStateException("the other marker must start after this one");
      for (int i = position() + 1; i < beforePosition; i++) {
        Object event = myProduction.get(i);
        if (event instanceof StartMarker && ((StartMarker)event).myDone == null) {
          throw new IllegalStateException("another marker, started after this one, is not done yet");
        }
      }
      int index = beforeMarker.myIndex;
      while (index > myIndex && isSkipped(myTypes[index - 1])) index--;
      index = Math.max(index, lastEventIndex(beforePosition));
      myType = type;
      myDone = new DoneMarker(this, index);
      myProduction.add(beforePosition, myDone);
    }

    @Override
    public void doneBefore(@NotNull IElementType type, @NotNull Marker before, @NotNull String errorMessage) {
      doneBefore(type, before);
      StartMarker beforeMarker = (StartMarker)before;
      int beforePosition = beforeMarker.position();
      StartMarker error = new StartMarker(beforeMarker.myIndex, beforeMarker.myLastEndAtMark);
      error.myType = TokenType.ERROR_ELEMENT;
      error.myErrorMessage = errorMessage;
      error.myDone = new DoneMarker(error, beforeMarker.myIndex);
      myProduction.add(beforePosition, error.myDone);
      myProduction.add(beforePosition, error);
    }

    @Override
    public void error(@NotNull String message) {
      myErrorMessage = message;
      done(TokenType.ERROR_ELEMENT);
    }

    @Override
    public void errorBefore(@NotNull String message, @NotNull Marker before) {
      myErrorMessage = message;
      doneBefore(TokenType.ERROR_ELEMENT, before);
    }

    @Override
    public String toString() {
      return "Marker(" + myType + ")";
    }
  }

  private static class DoneMarker {
    final StartMarker myStart;
    final int myIndex;

    DoneMarker(StartMarker start, int index) {
      myStart = start;
      myIndex = index;
    }
  }

  @NotNull
  @Override
  public ASTNode getTreeBuilt() {
    if (myProduction.isEmpty() || !(myProduction.get(0) instanceof StartMarker)) throw new IllegalStateException("no root marker");
    StartMarker root = (StartMarker)myProduction.get(0);
    if (root.myDone == null || myProduction.get(myProduction.size() - 1) != root.myDone) {
      throw new IllegalStateException("the root marker must be the first started and the last done");
    }
    for (Object event : myProduction) {
      if (event instanceof StartMarker && ((StartMarker)event).myDone == null) throw new IllegalStateException("marker not done: " + event);
    }
    CompositeElement rootNode = createNode(root);
    List<CompositeElement> stack = new ArrayList<>();
    stack.add(rootNode);
    int token = 0;
    for (int i = 1; i < myProduction.size() - 1; i++) {
      Object event = myProduction.get(i);
      CompositeElement top = stack.get(stack.size() - 1);
      if (event instanceof StartMarker) {
        StartMarker start = (StartMarker)event;
        token = insertTokens(top, token, start.myIndex);
        if (start.myCollapse) {
          int end = Math.max(token, start.myDone.myIndex);
          top.rawAddChild(new LeafElement(start.myType, myText.subSequence(myStarts[token], myStarts[end])), null);
          token = end;
          i = myProduction.indexOf(start.myDone);
          continue;
        }
        CompositeElement node = createNode(start);
        top.rawAddChild(node, null);
        stack.add(node);
      }
      else {
        token = insertTokens(top, token, ((DoneMarker)event).myIndex);
        stack.remove(stack.size() - 1);
      }
    }
    insertTokens(rootNode, token, myCount);
    return rootNode;
  }

  /**
   * Every node here is a plain composite, file or error element; the platform builds nodes through
   * its AST factory, which lets element types that create their own nodes do so.
   */
  private CompositeElement createNode(StartMarker marker) {
    if (marker.myType == TokenType.ERROR_ELEMENT) return new ErrorElement(marker.myErrorMessage == null ? "" : marker.myErrorMessage);
    if (marker.myType instanceof IFileElementType) return new FileElement(marker.myType);
    return new CompositeElement(marker.myType);
  }

  private int insertTokens(CompositeElement parent, int from, int to) {
    for (int i = from; i < to; i++) {
      parent.rawAddChild(new LeafElement(myTypes[i], myText.subSequence(myStarts[i], myStarts[i + 1])), null);
    }
    return Math.max(from, to);
  }
}
