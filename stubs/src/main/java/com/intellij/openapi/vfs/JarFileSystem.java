// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import java.io.*;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The entries of jar and zip files, read-only. A path is the local path of the archive, "!/", and the
 * path of the entry: "/lib/driver.jar!/org/h2/Driver.class"; "/lib/driver.jar!/" is the archive's root.
 */
public class JarFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "jar";
  public static final String PROTOCOL_PREFIX = "jar://";
  public static final String JAR_SEPARATOR = "!/";

  private static final JarFileSystem ourInstance = new JarFileSystem();
  private final Map<String, Archive> myArchives = new HashMap<>();

  public static JarFileSystem getInstance() {
    return ourInstance;
  }

  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  /** The root of an archive on the local disk. */
  public VirtualFile getJarRootForLocalFile(VirtualFile file) {
    return file == null ? null : findFileByPath(file.getPath() + JAR_SEPARATOR);
  }

  /** The archive itself, on the local disk, that holds an entry. */
  public VirtualFile getVirtualFileForJar(VirtualFile entryVFile) {
    if (entryVFile == null) return null;
    String path = entryVFile.getPath();
    int index = path.indexOf(JAR_SEPARATOR);
    return index < 0 ? null : LocalFileSystem.getInstance().findFileByPath(path.substring(0, index));
  }

  public VirtualFile getLocalVirtualFileFor(VirtualFile entryVFile) {
    return getVirtualFileForJar(entryVFile);
  }

  public ZipFile getJarFile(VirtualFile entryVFile) throws IOException {
    VirtualFile jar = getVirtualFileForJar(entryVFile);
    return jar == null ? null : new ZipFile(jar.getPath().replace('/', File.separatorChar));
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    int index = path.indexOf(JAR_SEPARATOR);
    if (index < 0) return null;
    String jarPath = LocalFileSystem.normalize(path.substring(0, index));
    String entry = path.substring(index + JAR_SEPARATOR.length());
    while (entry.endsWith("/")) entry = entry.substring(0, entry.length() - 1);
    Archive archive = archive(jarPath);
    return archive == null ? null : archive.myFiles.get(entry);
  }

  private synchronized Archive archive(String jarPath) {
    File io = new File(jarPath.replace('/', File.separatorChar));
    Archive archive = myArchives.get(jarPath);
    if (!io.isFile()) {
      if (archive != null) archive.myValid = false;
      myArchives.remove(jarPath);
      return null;
    }
    if (archive == null || archive.myTimeStamp != io.lastModified() || archive.myLength != io.length()) {
      if (archive != null) archive.myValid = false;
      try {
        archive = new Archive(jarPath, io);
      }
      catch (IOException e) {
        return null;
      }
      myArchives.put(jarPath, archive);
    }
    return archive;
  }

  /**
   * The asynchronous flag is ignored in this stub: every known archive is re-checked before the
   * call returns, whereas the platform runs the refresh in the background when the flag is true.
   */
  @Override
  public void refresh(boolean asynchronous) {
    List<String> paths;
    synchronized (this) {
      paths = new ArrayList<>(myArchives.keySet());
    }
    for (String path : paths) archive(path);
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(String path) {
    return findFileByPath(path);
  }

  private static IOException readOnly() {
    return new IOException("archives are read-only here");
  }

  @Override
  public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
    throw readOnly();
  }

  @Override
  public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
    throw readOnly();
  }

  @Override
  public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
    throw readOnly();
  }

  @Override
  public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
    throw readOnly();
  }

  @Override
  public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
    throw readOnly();
  }

  @Override
  public VirtualFile copyFile(Object requestor, VirtualFile virtualFile, VirtualFile newParent, String copyName) throws IOException {
    throw readOnly();
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  public String extractPresentableUrl(String path) {
    String p = path.endsWith(JAR_SEPARATOR) ? path.substring(0, path.length() - JAR_SEPARATOR.length()) : path;
    return p.replace('/', File.separatorChar);
  }

  /** The entries of one archive as it was when it was read. */
  private class Archive {
    final String myJarPath;
    final File myIoFile;
    final long myTimeStamp;
    final long myLength;
    final Map<String, EntryFile> myFiles = new HashMap<>();
    volatile boolean myValid = true;

    Archive(String jarPath, File io) throws IOException {
      myJarPath = jarPath;
      myIoFile = io;
      myTimeStamp = io.lastModified();
      myLength = io.length();
      myFiles.put("", new EntryFile(this, "", true, myTimeStamp, 0));
      try (ZipFile zip = new ZipFile(io)) {
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
          ZipEntry entry = e.nextElement();
          String name = entry.getName();
          while (name.startsWith("/")) name = name.substring(1);
          while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
          if (name.isEmpty()) continue;
          add(name, entry.isDirectory(), entry.getTime(), entry.getSize());
        }
      }
    }

    private EntryFile add(String name, boolean directory, long time, long size) {
      EntryFile existing = myFiles.get(name);
      if (existing != null) return existing;
      int slash = name.lastIndexOf('/');
      EntryFile parent = slash < 0 ? myFiles.get("") : add(name.substring(0, slash), true, time, 0);
      EntryFile file = new EntryFile(this, name, directory, time, size);
      myFiles.put(name, file);
      parent.myChildren.add(file);
      return file;
    }
  }

  private class EntryFile extends VirtualFile {
    private final Archive myArchive;
    private final String myEntryName;
    private final boolean myDirectory;
    private final long myTime;
    private final long mySize;
    private final List<VirtualFile> myChildren = new ArrayList<>();

    EntryFile(Archive archive, String entryName, boolean directory, long time, long size) {
      myArchive = archive;
      myEntryName = entryName;
      myDirectory = directory;
      myTime = time;
      mySize = size;
    }

    @Override
    public String getName() {
      if (myEntryName.isEmpty()) return myArchive.myIoFile.getName();
      return myEntryName.substring(myEntryName.lastIndexOf('/') + 1);
    }

    @Override
    public VirtualFileSystem getFileSystem() {
      return JarFileSystem.this;
    }

    @Override
    public String getPath() {
      return myArchive.myJarPath + JAR_SEPARATOR + myEntryName;
    }

    @Override
    public boolean isWritable() {
      return false;
    }

    @Override
    public boolean isDirectory() {
      return myDirectory;
    }

    @Override
    public boolean isValid() {
      return myArchive.myValid && myArchive.myIoFile.isFile();
    }

    @Override
    public VirtualFile getParent() {
      if (myEntryName.isEmpty()) return null;
      int slash = myEntryName.lastIndexOf('/');
      return myArchive.myFiles.get(slash < 0 ? "" : myEntryName.substring(0, slash));
    }

    @Override
    public VirtualFile[] getChildren() {
      return myChildren.toArray(EMPTY_ARRAY);
    }

    @Override
    public OutputStream getOutputStream(Object requestor, long newModificationStamp, long newTimeStamp) throws IOException {
      throw readOnly();
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      try (InputStream in = getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
      }
    }

    @Override
    public long getTimeStamp() {
      return myTime;
    }

    @Override
    public long getLength() {
      return mySize;
    }

    /**
     * The asynchronous and recursive flags are ignored in this stub: the whole archive is
     * re-checked at once and postRunnable runs before the call returns, whereas the platform runs
     * postRunnable after the refresh finishes when asynchronous is true.
     */
    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
      archive(myArchive.myJarPath);
      if (postRunnable != null) postRunnable.run();
    }

    /** The entry's bytes, read at once so the archive is closed again. */
    @Override
    public InputStream getInputStream() throws IOException {
      if (myDirectory) throw new IOException("a folder has no content: " + getPath());
      try (ZipFile zip = new ZipFile(myArchive.myIoFile)) {
        ZipEntry entry = zip.getEntry(myEntryName);
        if (entry == null) throw new FileNotFoundException(getPath());
        try (InputStream in = zip.getInputStream(entry)) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
          return new ByteArrayInputStream(out.toByteArray());
        }
      }
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof EntryFile && ((EntryFile)o).getPath().equals(getPath());
    }

    @Override
    public int hashCode() {
      return getPath().hashCode();
    }
  }
}
