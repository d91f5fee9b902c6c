// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.command.undo.DocumentReference;
import com.intellij.openapi.command.undo.DocumentReferenceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

/** One reference per file (found by its path) and per document without a file. */
public class DocumentReferenceManagerImpl extends DocumentReferenceManager {
  private final Map<String, DocumentReference> myFileReferences = new java.util.HashMap<>();
  private final Map<Document, DocumentReference> myDocumentReferences = new WeakHashMap<>();

  @Override
  public synchronized DocumentReference create(VirtualFile file) {
    return myFileReferences.computeIfAbsent(file.getUrl(), k -> new DocumentReference() {
      @Override
      public Document getDocument() {
        return FileDocumentManager.getInstance().getDocument(file);
      }

      @Override
      public VirtualFile getFile() {
        return file;
      }

      @Override
      public String toString() {
        return "DocumentReference(" + file.getUrl() + ")";
      }
    });
  }

  @Override
  public synchronized DocumentReference create(Document document) {
    VirtualFile file = FileDocumentManager.getInstance().getFile(document);
    if (file != null) return create(file);
    return myDocumentReferences.computeIfAbsent(document, d -> new DocumentReference() {
      @Override
      public Document getDocument() {
        return d;
      }

      @Override
      public VirtualFile getFile() {
        return null;
      }
    });
  }
}
