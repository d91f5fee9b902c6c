// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.ide.presentation;

import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.Icon;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The icon of a file: what the @Presentation of its class gives, else its file type's icon. */
public class VirtualFilePresentation {
  private static final Map<Class<?>, PresentationProvider<?>> ourProviders = new ConcurrentHashMap<>();

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Icon getIcon(VirtualFile file) {
    Presentation presentation = file.getClass().getAnnotation(Presentation.class);
    if (presentation != null) {
      if (presentation.provider() != PresentationProvider.class) {
        PresentationProvider provider = ourProviders.computeIfAbsent(presentation.provider(), VirtualFilePresentation::create);
        Icon icon = provider.getIcon(file);
        if (icon != null) return icon;
      }
      if (!presentation.icon().isEmpty()) return IconLoader.getIcon(presentation.icon());
    }
    // A directory also falls through to its file type's icon here, while the platform gives the
    // folder icon to a directory whose file type is not a directory type.
    return file.getFileType().getIcon();
  }

  private static PresentationProvider<?> create(Class<?> aClass) {
    try {
      Constructor<?> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return (PresentationProvider<?>)constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create " + aClass.getName(), e);
    }
  }
}
