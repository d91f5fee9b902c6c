// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide;

import java.lang.annotation.Annotation;

/** The display names of classes: a @Presentation(typeName) when the class has one, else its name in words. */
public class TypePresentationService {
  private static final TypePresentationService ourInstance = new TypePresentationService();

  public static TypePresentationService getService() {
    return ourInstance;
  }

  public String getTypePresentableName(Class<?> aClass) {
    if (aClass == null) return null;
    for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      for (Annotation a : c.getAnnotations()) {
        if (!a.annotationType().getName().equals("com.intellij.ide.presentation.Presentation")) continue;
        try {
          Object typeName = a.annotationType().getMethod("typeName").invoke(a);
          if (typeName instanceof String && !((String)typeName).isEmpty()) return (String)typeName;
        }
        catch (ReflectiveOperationException ignored) {
        }
      }
    }
    String name = aClass.getSimpleName();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char ch = name.charAt(i);
      if (i > 0 && Character.isUpperCase(ch) && !Character.isUpperCase(name.charAt(i - 1))) sb.append(' ');
      sb.append(ch);
    }
    return sb.toString();
  }

  public String getTypeName(Object o) {
    return o == null ? null : getTypePresentableName(o.getClass());
  }
}
