// Stands in for the host platform: written from the plug-in's callers, plain.
package org.jetbrains.uast;

import com.intellij.psi.PsiMethod;
import org.jetbrains.annotations.NotNull;

import java.util.List;

/** A method or constructor (a constructor is named after its class). */
public interface UMethod extends UElement {
  String getName();

  @NotNull
  List<UParameter> getUastParameters();

  @NotNull
  PsiMethod getJavaPsi();
}
