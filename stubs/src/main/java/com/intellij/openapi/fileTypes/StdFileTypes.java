// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.icons.AllIcons;
import com.intellij.ide.highlighter.ArchiveFileType;
import com.intellij.lang.Language;

import javax.swing.Icon;

/**
 * The file types every host knows. XML and Java files are in the languages registered under the ids
 * "XML" and "JAVA" (by whoever provides those languages).
 */
public class StdFileTypes extends FileTypes {
  public static final LanguageFileType XML = new ById("XML", "XML", "xml", AllIcons.FileTypes.Xml);
  public static final LanguageFileType JAVA = new ById("JAVA", "Java", "java", AllIcons.FileTypes.Java);
  public static final FileType ARCHIVE = ArchiveFileType.INSTANCE;
  public static final LanguageFileType PLAIN_TEXT = PlainTextFileType.INSTANCE;
  public static final FileType UNKNOWN = UnknownFileType.INSTANCE;

  private static class ById extends LanguageFileType {
    private final String myId;
    private final String myDescription;
    private final String myExtension;
    private final Icon myIcon;

    ById(String id, String description, String extension, Icon icon) {
      super(null);
      myId = id;
      myDescription = description;
      myExtension = extension;
      myIcon = icon;
    }

    @Override
    public Language getLanguage() {
      Language language = Language.findLanguageByID(myId);
      return language != null ? language : Language.ANY;
    }

    @Override
    public String getName() {
      return myId;
    }

    @Override
    public String getDescription() {
      return myDescription;
    }

    @Override
    public String getDefaultExtension() {
      return myExtension;
    }

    @Override
    public Icon getIcon() {
      return myIcon;
    }
  }
}
