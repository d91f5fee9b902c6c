// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.ArchiveFileType;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.vfs.VirtualFile;
import host.ComponentManagerImpl;
import host.PluginDescriptor;
import org.w3c.dom.Element;

import java.lang.reflect.Field;
import java.util.*;

/**
 * Knows the file types and which extensions and file names are of which type. Besides the host's own
 * (plain text, archives, XML, Java), the types come from the descriptors: the factories on
 * com.intellij.fileTypeFactory and the com.intellij.fileType elements; a factory that cannot be made is
 * left out.
 */
public class FileTypeManager {
  private static final Logger LOG = Logger.getInstance(FileTypeManager.class);
  private static final FileTypeManager ourInstance = new FileTypeManager();

  private final List<FileType> myTypes = new ArrayList<>();
  private final Map<String, FileType> myExtensions = new HashMap<>();
  private final Map<String, FileType> myFileNames = new HashMap<>();
  private boolean myLoaded;

  public static FileTypeManager getInstance() {
    ourInstance.ensureLoaded();
    return ourInstance;
  }

  protected FileTypeManager() {
    registerFileType(PlainTextFileType.INSTANCE, "txt", "text", "log");
    // the host's YAML support stands in as plain text (Liquibase changelogs may be YAML)
    registerFileType(PlainTextFileType.INSTANCE, "yaml", "yml");
    // comma- and tab-separated values are text (the plug-in shows them as a grid beside the text)
    registerFileType(PlainTextFileType.INSTANCE, "csv", "tsv");
    registerFileType(ArchiveFileType.INSTANCE, "zip", "jar", "war", "ear", "swc", "ane", "egg", "apk");
    registerFileType(StdFileTypes.XML, "xml", "xsd", "tld", "xsl", "xslt", "dtd", "wsdl", "jnlp", "fxml");
    registerFileType(StdFileTypes.JAVA, "java");
  }

  private void ensureLoaded() {
    Application application = ApplicationManager.getApplication();
    synchronized (this) {
      if (myLoaded || !(application instanceof ComponentManagerImpl)) return;
      myLoaded = true;
    }
    ComponentManagerImpl area = (ComponentManagerImpl)application;
    PluginDescriptor descriptor = PluginDescriptor.getInstance();
    for (Element e : descriptor.extensions.getOrDefault("com.intellij.fileTypeFactory", Collections.emptyList())) {
      String implementation = e.getAttribute("implementation");
      try {
        FileTypeFactory factory = (FileTypeFactory)area.instantiate(ComponentManagerImpl.loadClass(implementation));
        factory.createFileTypes(new FileTypeConsumer() {
          @Override
          public void consume(FileType fileType) {
            registerFileType(fileType, fileType.getDefaultExtension());
          }

          @Override
          public void consume(FileType fileType, String extensions) {
            registerFileType(fileType, splitExtensions(extensions));
          }
        });
      }
      catch (RuntimeException | LinkageError ex) {
        // the cause tells why (e.g. an edition check that refuses the factory)
        LOG.warn("file type factory " + implementation + " is left out: " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
      }
    }
    for (Element e : descriptor.extensions.getOrDefault("com.intellij.fileType", Collections.emptyList())) {
      String implementation = e.getAttribute("implementationClass");
      try {
        Class<?> aClass = ComponentManagerImpl.loadClass(implementation);
        String fieldName = e.getAttribute("fieldName");
        FileType type;
        if (!fieldName.isEmpty()) {
          Field field = aClass.getDeclaredField(fieldName);
          field.setAccessible(true);
          type = (FileType)field.get(null);
        }
        else {
          type = (FileType)area.instantiate(aClass);
        }
        // Only the extensions and fileNames attributes are read; the platform's fileType element
        // also takes patterns and case-insensitive file names, which are dropped here.
        registerFileType(type, splitExtensions(e.getAttribute("extensions")));
        for (String name : splitExtensions(e.getAttribute("fileNames"))) associateFileName(type, name);
      }
      catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
        LOG.warn("file type " + implementation + " is left out: " + ex.getMessage());
      }
    }
  }

  private static String[] splitExtensions(String extensions) {
    List<String> result = new ArrayList<>();
    if (extensions != null) {
      for (String s : extensions.split(FileTypeConsumer.EXTENSION_DELIMITER)) {
        if (!s.trim().isEmpty()) result.add(s.trim());
      }
    }
    return result.toArray(new String[0]);
  }

  public synchronized void registerFileType(FileType type, String... extensions) {
    if (!myTypes.contains(type)) myTypes.add(type);
    for (String extension : extensions) {
      if (extension != null && !extension.isEmpty()) myExtensions.put(extension.toLowerCase(Locale.ENGLISH), type);
    }
  }

  public void registerFileType(FileType type, List<String> extensions) {
    registerFileType(type, extensions.toArray(new String[0]));
  }

  public synchronized void associateExtension(FileType type, String extension) {
    registerFileType(type, extension);
  }

  public synchronized void associateFileName(FileType type, String fileName) {
    if (!myTypes.contains(type)) myTypes.add(type);
    myFileNames.put(fileName, type);
  }

  public synchronized FileType[] getRegisteredFileTypes() {
    return myTypes.toArray(FileType.EMPTY_ARRAY);
  }

  public synchronized FileType getFileTypeByExtension(String extension) {
    FileType type = extension == null ? null : myExtensions.get(extension.toLowerCase(Locale.ENGLISH));
    return type != null ? type : UnknownFileType.INSTANCE;
  }

  public synchronized FileType getFileTypeByFileName(String fileName) {
    FileType type = myFileNames.get(fileName);
    if (type != null) return type;
    // compound extensions first: "shop.mv.db" tries "mv.db", then "db"
    for (int index = fileName.indexOf('.'); index >= 0; index = fileName.indexOf('.', index + 1)) {
      type = myExtensions.get(fileName.substring(index + 1).toLowerCase(Locale.ENGLISH));
      if (type != null) return type;
    }
    return UnknownFileType.INSTANCE;
  }

  /**
   * The type comes from the name alone here; the IntelliJ Platform also lets overriders and
   * content detection decide, for example for a file with no known extension.
   */
  public FileType getFileTypeByFile(VirtualFile file) {
    if (file.isDirectory()) return UnknownFileType.INSTANCE;
    return getFileTypeByFileName(file.getName());
  }

  public synchronized FileType findFileTypeByName(String name) {
    for (FileType type : myTypes) {
      if (type.getName().equals(name)) return type;
    }
    return null;
  }

  /** The extensions registered for a type. */
  public synchronized List<String> getAssociations(FileType type) {
    // Only extensions are listed, as sorted strings; the platform's associations are name matchers
    // and include exact file names.
    List<String> result = new ArrayList<>();
    for (Map.Entry<String, FileType> e : myExtensions.entrySet()) {
      if (e.getValue() == type) result.add(e.getKey());
    }
    Collections.sort(result);
    return result;
  }
}
