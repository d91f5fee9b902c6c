// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.psi.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes cached values, and keeps them on a data holder: one per provider class, so the same
 * provider asked again on the same holder gives the kept value while it holds.
 */
public class CachedValuesManager {
  private static final Key<Map<Class<?>, CachedValue<?>>> CACHED_VALUES = Key.create("CACHED_VALUES");
  private static final CachedValuesManager ourInstance = new CachedValuesManager();

  @NotNull
  public static CachedValuesManager getManager(@NotNull Project project) {
    return ourInstance;
  }

  @NotNull
  public <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider) {
    return new CachedValueImpl<>(provider);
  }

  @NotNull
  public <T> CachedValue<T> createCachedValue(@NotNull CachedValueProvider<T> provider, boolean trackValue) {
    return new CachedValueImpl<>(provider);
  }

  public <T> T getCachedValue(@NotNull UserDataHolder dataHolder, @NotNull CachedValueProvider<T> provider) {
    return cachedValue(dataHolder, provider).getValue();
  }

  public static <T> T getCachedValue(@NotNull PsiElement element, @NotNull CachedValueProvider<T> provider) {
    return ourInstance.getCachedValue((UserDataHolder)element, provider);
  }

  @SuppressWarnings("unchecked")
  private static <T> CachedValue<T> cachedValue(UserDataHolder holder, CachedValueProvider<T> provider) {
    synchronized (holder) {
      Map<Class<?>, CachedValue<?>> values = holder.getUserData(CACHED_VALUES);
      if (values == null) {
        values = new HashMap<>();
        holder.putUserData(CACHED_VALUES, values);
      }
      CachedValue<T> value = (CachedValue<T>)values.get(provider.getClass());
      if (value == null) {
        value = new CachedValueImpl<>(provider);
        values.put(provider.getClass(), value);
      }
      return value;
    }
  }
}
