// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes smart pointers. Changes made through the tree keep elements; when a file is read anew,
 * the pointer finds the element of the same class over the same range in the new tree.
 */
public class SmartPointerManager {
  @NotNull
  public static <E extends PsiElement> SmartPsiElementPointer<E> createPointer(@NotNull E element) {
    return new Pointer<>(element);
  }

  private static class Pointer<E extends PsiElement> implements SmartPsiElementPointer<E> {
    private E myElement;
    private final PsiFile myFile;
    private final TextRange myRange;
    private final Class<?> myClass;

    Pointer(E element) {
      myElement = element;
      myFile = element.getContainingFile();
      myRange = element.getTextRange();
      myClass = element.getClass();
    }

    @Nullable
    @Override
    public E getElement() {
      if (myElement.isValid()) return myElement;
      if (myFile == null || !myFile.isValid() || myRange == null) return null;
      for (PsiElement e = myFile.findElementAt(myRange.getStartOffset()); e != null && !(e instanceof PsiFile); e = e.getParent()) {
        TextRange range = e.getTextRange();
        if (range == null || range.getStartOffset() != myRange.getStartOffset() || range.getLength() > myRange.getLength()) break;
        if (myClass.isInstance(e) && range.equals(myRange)) {
          @SuppressWarnings("unchecked") E found = (E)e;
          myElement = found;
          return found;
        }
      }
      return null;
    }
  }
}
