// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Constructor;
import java.util.*;

/** A language: one instance per id, registered when it is created; a dialect names its base language. */
public abstract class Language extends UserDataHolderBase {
  private static final Map<String, Language> ourById = new LinkedHashMap<>();
  private static final Map<Class<?>, Language> ourByClass = new LinkedHashMap<>();

  /** The language that every other language is a kind of. */
  public static final Language ANY = new Language("") {
  };

  private final String myId;
  private final String[] myMimeTypes;
  private final Language myBaseLanguage;

  protected Language(@NotNull String id) {
    this(id, new String[0]);
  }

  protected Language(@NotNull String id, @NotNull String... mimeTypes) {
    this(null, id, mimeTypes);
  }

  protected Language(@Nullable Language baseLanguage, @NotNull String id, @NotNull String... mimeTypes) {
    myBaseLanguage = baseLanguage;
    myId = id;
    myMimeTypes = mimeTypes;
    synchronized (ourById) {
      if (ourById.containsKey(id)) throw new IllegalStateException("language with id '" + id + "' is already registered");
      ourById.put(id, this);
      ourByClass.putIfAbsent(getClass(), this);
    }
  }

  @NotNull
  public String getID() {
    return myId;
  }

  @NotNull
  public String getDisplayName() {
    return myId;
  }

  @NotNull
  public String[] getMimeTypes() {
    return myMimeTypes;
  }

  @Nullable
  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  /** True when this language is the other or a dialect of it (through the base languages). */
  public final boolean isKindOf(Language another) {
    if (another == ANY) return true;
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l.equals(another)) return true;
    }
    return false;
  }

  public final boolean isKindOf(@NotNull String anotherLanguageId) {
    for (Language l = this; l != null; l = l.getBaseLanguage()) {
      if (l.getID().equals(anotherLanguageId)) return true;
    }
    return false;
  }

  /** The registered file type of this language, if any. */
  @Nullable
  public LanguageFileType getAssociatedFileType() {
    for (FileType type : FileTypeManager.getInstance().getRegisteredFileTypes()) {
      if (type instanceof LanguageFileType && ((LanguageFileType)type).getLanguage() == this) return (LanguageFileType)type;
    }
    return null;
  }

  @Nullable
  public static Language findLanguageByID(@Nullable String id) {
    if (id == null) return null;
    synchronized (ourById) {
      return ourById.get(id);
    }
  }

  @NotNull
  public static Collection<Language> getRegisteredLanguages() {
    synchronized (ourById) {
      return new ArrayList<>(ourById.values());
    }
  }

  /** The registered instance of a language class; a class not created yet is created now. */
  @NotNull
  public static <T extends Language> T findInstance(@NotNull Class<T> klass) {
    try {
      Class.forName(klass.getName(), true, klass.getClassLoader());
    }
    catch (ClassNotFoundException ignored) {
    }
    synchronized (ourById) {
      Language language = ourByClass.get(klass);
      if (language != null) return klass.cast(language);
    }
    try {
      Constructor<T> constructor = klass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("cannot create language " + klass.getName(), e);
    }
  }

  @Override
  public String toString() {
    return "Language: " + myId;
  }
}
