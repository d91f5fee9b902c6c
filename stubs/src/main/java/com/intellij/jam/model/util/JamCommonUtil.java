// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.jam.model.util;

import com.intellij.psi.PsiClass;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

/** Helpers over the Java classes that annotation models are read from. */
public class JamCommonUtil {
  private JamCommonUtil() {
  }

  /**
   * Gives the class and then each class it extends to the processor, nearest first, until it
   * returns false (then false). Classes already in the visited collection (or seen on the way)
   * end the walk, so a cyclic hierarchy ends too.
   */
  public static boolean processSuperClassList(@Nullable PsiClass firstClass, @NotNull Collection<PsiClass> visited,
                                              @NotNull Processor<PsiClass> processor) {
    for (PsiClass aClass = firstClass; aClass != null; aClass = aClass.getSuperClass()) {
      if (visited.contains(aClass)) return true;
      visited.add(aClass);
      if (!processor.process(aClass)) return false;
    }
    return true;
  }
}
