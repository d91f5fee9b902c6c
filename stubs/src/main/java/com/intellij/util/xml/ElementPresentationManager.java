// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.xml;

import com.intellij.ide.TypePresentationService;
import com.intellij.openapi.util.IconLoader;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/** How model objects are shown: their name, icon and the name of their kind. */
public class ElementPresentationManager {
  private ElementPresentationManager() {
  }

  /**
   * The object's name: a named element's name, or what its getName() gives (a model value's text).
   */
  @Nullable
  public static String getElementName(@Nullable Object element) {
    if (element == null) return null;
    if (element instanceof PsiNamedElement) return ((PsiNamedElement)element).getName();
    try {
      Method getName = element.getClass().getMethod("getName");
      getName.setAccessible(true);
      Object name = getName.invoke(element);
      if (name instanceof GenericValue) return ((GenericValue<?>)name).getStringValue();
      return name == null ? null : name.toString();
    }
    catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    }
  }

  /** The name of the object's kind (its class's @Presentation type name, or the class name in words). */
  @Nullable
  public static String getTypeNameForObject(@Nullable Object element) {
    return element == null ? null : TypePresentationService.getService().getTypeName(element);
  }

  /** The icon a @Presentation(icon) of the object's class or of one of its interfaces names, if any. */
  @Nullable
  public static Icon getIcon(@Nullable Object element) {
    if (element == null) return null;
    for (Class<?> c = element.getClass(); c != null; c = c.getSuperclass()) {
      Icon icon = presentationIcon(c);
      if (icon != null) return icon;
      for (Class<?> i : c.getInterfaces()) {
        icon = presentationIcon(i);
        if (icon != null) return icon;
      }
    }
    return null;
  }

  private static Icon presentationIcon(Class<?> aClass) {
    for (Annotation a : aClass.getAnnotations()) {
      if (!a.annotationType().getName().equals("com.intellij.ide.presentation.Presentation")) continue;
      try {
        Object path = a.annotationType().getMethod("icon").invoke(a);
        if (path instanceof String && !((String)path).isEmpty()) return IconLoader.getIcon((String)path, aClass);
      }
      catch (ReflectiveOperationException ignored) {
      }
    }
    return null;
  }
}
