// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A document over a StringBuilder. Each change tells the listeners before and after, moves the range
 * markers, raises the modification stamp and is recorded as an undoable step (with the project's undo
 * manager when an editor of a project shows the document, else the application's).
 */
public class DocumentImpl extends UserDataHolderBase implements Document {
  private final StringBuilder myText;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<WeakReference<RangeMarkerImpl>> myMarkers = new ArrayList<>();
  private long myModificationStamp;
  private boolean myReadOnly;
  private boolean myAcceptSlashR;
  private int[] myLineStarts;
  private Project myUndoProject;
  private boolean myUndoEnabled = true;
  private boolean myChanging;

  public DocumentImpl(@NotNull CharSequence text) {
    myText = new StringBuilder(text);
  }

  public DocumentImpl(@NotNull CharSequence text, boolean acceptSlashR) {
    this(text);
    myAcceptSlashR = acceptSlashR;
  }

  public void setAcceptSlashR(boolean accept) {
    myAcceptSlashR = accept;
  }

  public boolean acceptsSlashR() {
    return myAcceptSlashR;
  }

  /** Whether changes are recorded as undoable steps (not for output such as a console's). */
  public void setUndoEnabled(boolean enabled) {
    myUndoEnabled = enabled;
  }

  /** The project whose undo manager records this document's changes. */
  public void setUndoProject(Project project) {
    myUndoProject = project;
  }

  @NotNull
  @Override
  public synchronized String getText() {
    return myText.toString();
  }

  @NotNull
  @Override
  public synchronized String getText(@NotNull TextRange range) {
    return myText.substring(range.getStartOffset(), range.getEndOffset());
  }

  @NotNull
  @Override
  public CharSequence getCharsSequence() {
    return getText();
  }

  @NotNull
  @Override
  public CharSequence getImmutableCharSequence() {
    return getText();
  }

  @Override
  public synchronized int getTextLength() {
    return myText.length();
  }

  private int[] lineStarts() {
    if (myLineStarts == null) {
      List<Integer> starts = new ArrayList<>();
      starts.add(0);
      for (int i = 0; i < myText.length(); i++) {
        char c = myText.charAt(i);
        if (c == '\n' || c == '\r' && (i + 1 >= myText.length() || myText.charAt(i + 1) != '\n')) starts.add(i + 1);
      }
      myLineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
    }
    return myLineStarts;
  }

  /** A trailing line break begins an empty last line; an empty document has one line. */
  @Override
  public synchronized int getLineCount() {
    return lineStarts().length;
  }

  @Override
  public synchronized int getLineNumber(int offset) {
    if (offset < 0 || offset > myText.length()) throw new IndexOutOfBoundsException("offset " + offset + " of " + myText.length());
    int[] starts = lineStarts();
    int low = 0, high = starts.length - 1;
    while (low < high) {
      int mid = (low + high + 1) >>> 1;
      if (starts[mid] <= offset) low = mid;
      else high = mid - 1;
    }
    return low;
  }

  @Override
  public synchronized int getLineStartOffset(int line) {
    int[] starts = lineStarts();
    if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("line " + line + " of " + starts.length);
    return starts[line];
  }

  @Override
  public synchronized int getLineEndOffset(int line) {
    int[] starts = lineStarts();
    if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("line " + line + " of " + starts.length);
    if (line + 1 >= starts.length) return myText.length();
    int end = starts[line + 1] - 1;
    if (end > starts[line] && myText.charAt(end) == '\n' && myText.charAt(end - 1) == '\r') end--;
    return end;
  }

  @Override
  public void insertString(int offset, @NotNull CharSequence s) {
    replaceString(offset, offset, s);
  }

  @Override
  public void deleteString(int startOffset, int endOffset) {
    replaceString(startOffset, endOffset, "");
  }

  @Override
  public void setText(@NotNull CharSequence text) {
    replaceString(0, getTextLength(), text);
  }

  @Override
  public void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    String newText = s.toString();
    // Text with \r is quietly changed to \n here, while the platform's document, unless it accepts
    // \r, rejects such text with an assertion error.
    if (!myAcceptSlashR && newText.indexOf('\r') >= 0) newText = newText.replace("\r\n", "\n").replace('\r', '\n');
    String oldText;
    long oldStamp;
    synchronized (this) {
      if (startOffset < 0 || endOffset > myText.length() || startOffset > endOffset) {
        throw new IndexOutOfBoundsException("range " + startOffset + ".." + endOffset + " of " + myText.length());
      }
      oldText = myText.substring(startOffset, endOffset);
      oldStamp = myModificationStamp;
    }
    if (oldText.equals(newText)) return;
    // No write-access check is made here, whereas the platform's document requires a write action
    // for every change.
    if (myReadOnly) throw new IllegalStateException("the document is read-only");
    if (myChanging) throw new IllegalStateException("the document is changed from its own listener");
    Event event = new Event(startOffset, oldText, newText, oldStamp);
    myChanging = true;
    try {
      for (DocumentListener listener : myListeners) listener.beforeDocumentChange(event);
      synchronized (this) {
        myText.replace(startOffset, endOffset, newText);
        myLineStarts = null;
        myModificationStamp = Math.max(myModificationStamp + 1, System.nanoTime());
        moveMarkers(startOffset, oldText.length(), newText.length());
      }
    }
    finally {
      myChanging = false;
    }
    for (DocumentListener listener : myListeners) listener.documentChanged(event);
    // The document records its own undo step after the listeners run; on the platform the undo
    // manager records changes itself, by listening to documents.
    recordUndo(startOffset, oldText, newText);
  }

  private void moveMarkers(int offset, int oldLength, int newLength) {
    for (Iterator<WeakReference<RangeMarkerImpl>> it = myMarkers.iterator(); it.hasNext(); ) {
      RangeMarkerImpl marker = it.next().get();
      if (marker == null || !marker.isValid()) {
        it.remove();
        continue;
      }
      marker.documentChanged(offset, oldLength, newLength);
      if (!marker.isValid()) it.remove();
    }
  }

  private void recordUndo(int offset, String oldText, String newText) {
    if (!myUndoEnabled || ApplicationManager.getApplication() == null) return;
    UndoManager manager = myUndoProject != null && !myUndoProject.isDisposed() ? UndoManager.getInstance(myUndoProject) : UndoManager.getGlobalInstance();
    DocumentReferenceManager references = DocumentReferenceManager.getInstance();
    if (manager == null || references == null || manager.isUndoInProgress() || manager.isRedoInProgress()) return;
    DocumentReference reference = references.create(this);
    manager.undoableActionPerformed(new UndoableAction() {
      @Override
      public void undo() {
        replaceWritable(offset, offset + newText.length(), oldText);
      }

      @Override
      public void redo() {
        replaceWritable(offset, offset + oldText.length(), newText);
      }

      @Override
      public DocumentReference[] getAffectedDocuments() {
        return new DocumentReference[]{reference};
      }

      @Override
      public boolean isGlobal() {
        return false;
      }
    });
  }

  private void replaceWritable(int start, int end, String text) {
    if (end <= getTextLength()) replaceString(start, end, text);
  }

  @Override
  public boolean isWritable() {
    return !myReadOnly;
  }

  @Override
  public void setReadOnly(boolean isReadOnly) {
    myReadOnly = isReadOnly;
  }

  @Override
  public synchronized long getModificationStamp() {
    return myModificationStamp;
  }

  /** Sets the stamp, as the file's stamp after loading or saving. */
  public synchronized void setModificationStamp(long stamp) {
    myModificationStamp = stamp;
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addDocumentListener(@NotNull DocumentListener listener, @NotNull Disposable parentDisposable) {
    addDocumentListener(listener);
    Disposer.register(parentDisposable, () -> removeDocumentListener(listener));
  }

  @Override
  public void removeDocumentListener(@NotNull DocumentListener listener) {
    myListeners.remove(listener);
  }

  @NotNull
  @Override
  public RangeMarker createRangeMarker(int startOffset, int endOffset) {
    return createRangeMarker(startOffset, endOffset, false);
  }

  @NotNull
  @Override
  public synchronized RangeMarker createRangeMarker(int startOffset, int endOffset, boolean surviveOnExternalChange) {
    // surviveOnExternalChange is ignored, so such a marker behaves like any other, while the
    // platform keeps its range when the whole text is reloaded from outside.
    RangeMarkerImpl marker = new RangeMarkerImpl(this, startOffset, endOffset);
    registerMarker(marker);
    return marker;
  }

  @NotNull
  @Override
  public RangeMarker createRangeMarker(@NotNull TextRange textRange) {
    return createRangeMarker(textRange.getStartOffset(), textRange.getEndOffset());
  }

  synchronized void registerMarker(RangeMarkerImpl marker) {
    myMarkers.add(new WeakReference<>(marker));
  }

  @Override
  public String toString() {
    return "DocumentImpl[" + (myText.length() > 40 ? myText.substring(0, 40) + "..." : myText) + "]";
  }

  private class Event extends DocumentEvent {
    private final int myOffset;
    private final String myOld;
    private final String myNew;
    private final long myOldStamp;

    Event(int offset, String oldText, String newText, long oldStamp) {
      super(DocumentImpl.this);
      myOffset = offset;
      myOld = oldText;
      myNew = newText;
      myOldStamp = oldStamp;
    }

    @Override
    public Document getDocument() {
      return DocumentImpl.this;
    }

    @Override
    public int getOffset() {
      return myOffset;
    }

    @Override
    public int getOldLength() {
      return myOld.length();
    }

    @Override
    public int getNewLength() {
      return myNew.length();
    }

    @Override
    public CharSequence getOldFragment() {
      return myOld;
    }

    @Override
    public CharSequence getNewFragment() {
      return myNew;
    }

    @Override
    public long getOldTimeStamp() {
      return myOldStamp;
    }

    @Override
    public String toString() {
      return "DocumentEvent[" + myOffset + ": '" + myOld + "' -> '" + myNew + "']";
    }
  }
}
