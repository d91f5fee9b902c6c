// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import com.intellij.openapi.vfs.newvfs.events.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The files of the local disk. One VirtualFile stands for one path while it exists; changes made
 * through this file system, and those that a refresh finds, are told to the BulkFileListeners.
 */
public class LocalFileSystem extends VirtualFileSystem {
  public static final String PROTOCOL = "file";
  public static final String PROTOCOL_PREFIX = PROTOCOL + "://";

  private static final LocalFileSystem ourInstance = new LocalFileSystem();
  private final Map<String, LocalFile> myFiles = new HashMap<>();
  private final AtomicInteger myNextId = new AtomicInteger(1);
  private final AtomicInteger myNextStamp = new AtomicInteger(1);

  protected LocalFileSystem() {
  }

  public static LocalFileSystem getInstance() {
    return ourInstance;
  }

  @Override
  public String getProtocol() {
    return PROTOCOL;
  }

  /** The absolute path with '/' separators and no trailing '/' (but for a root). */
  static String normalize(String path) {
    String p = new File(path.replace('/', File.separatorChar)).getAbsolutePath();
    try {
      p = new File(p).toPath().normalize().toString();
    }
    catch (RuntimeException ignored) {
    }
    p = p.replace(File.separatorChar, '/');
    while (p.length() > 1 && p.endsWith("/") && !p.endsWith(":/")) p = p.substring(0, p.length() - 1);
    return p;
  }

  @Override
  public VirtualFile findFileByPath(String path) {
    if (path == null || path.isEmpty()) return null;
    String normalized = normalize(path);
    synchronized (this) {
      LocalFile file = myFiles.get(normalized);
      if (file != null) {
        if (file.myIoFile.exists()) return file;
        forget(normalized);
      }
      File io = new File(normalized);
      if (!io.exists()) return null;
      file = new LocalFile(normalized);
      myFiles.put(normalized, file);
      return file;
    }
  }

  public VirtualFile findFileByIoFile(File file) {
    return file == null ? null : findFileByPath(file.getAbsolutePath());
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return file == null ? null : refreshAndFindFileByPath(file.getAbsolutePath());
  }

  @Override
  public VirtualFile refreshAndFindFileByPath(String path) {
    String normalized = normalize(path);
    LocalFile known;
    synchronized (this) {
      known = myFiles.get(normalized);
    }
    if (known != null) refreshFiles(Collections.singletonList(known), false);
    else {
      int index = normalized.lastIndexOf('/');
      if (index > 0) {
        LocalFile parent;
        synchronized (this) {
          parent = myFiles.get(normalized.substring(0, index));
        }
        if (parent != null) refreshFiles(Collections.singletonList(parent), false);
      }
    }
    return findFileByPath(normalized);
  }

  /** Looks at every file this file system knows and tells what changed on disk. */
  @Override
  public void refresh(boolean asynchronous) {
    // The asynchronous flag is ignored in this stub: the refresh and its events finish before the
    // call returns, whereas the platform runs the refresh in the background when the flag is true.
    List<LocalFile> all;
    synchronized (this) {
      all = new ArrayList<>(myFiles.values());
    }
    refreshFiles(all, false);
  }

  public void refreshIoFiles(Iterable<File> files) {
    List<VirtualFile> list = new ArrayList<>();
    for (File f : files) {
      VirtualFile vf = refreshAndFindFileByIoFile(f);
      if (vf != null) list.add(vf);
    }
  }

  public void refreshFiles(Iterable<? extends VirtualFile> files) {
    refreshFiles(files, false);
  }

  public void refreshFiles(Iterable<? extends VirtualFile> files, boolean recursive) {
    List<VFileEvent> events = new ArrayList<>();
    synchronized (this) {
      for (VirtualFile f : files) {
        if (f instanceof LocalFile) collectChanges((LocalFile)f, recursive, events);
      }
    }
    if (events.isEmpty()) return;
    VirtualFileManager.fireBefore(events);
    synchronized (this) {
      for (VFileEvent event : events) {
        if (event instanceof VFileDeleteEvent) forget(((LocalFile)event.getFile()).myPath);
      }
    }
    VirtualFileManager.fireAfter(events);
  }

  private void collectChanges(LocalFile file, boolean recursive, List<VFileEvent> events) {
    if (!file.myIoFile.exists()) {
      if (!file.myDeleted) events.add(new VFileDeleteEvent(this, file, true));
      file.myDeleted = true;
      return;
    }
    if (!file.myIoFile.isDirectory()) {
      long ts = file.myIoFile.lastModified();
      if (ts != file.myKnownTimeStamp) {
        long old = file.myModificationStamp;
        file.myKnownTimeStamp = ts;
        file.myModificationStamp = myNextStamp.incrementAndGet();
        events.add(new VFileContentChangeEvent(this, file, old, file.myModificationStamp, true));
      }
      return;
    }
    if (file.myKnownChildren != null) {
      Set<String> now = listNames(file.myIoFile);
      for (String name : now) {
        if (!file.myKnownChildren.contains(name)) events.add(new VFileCreateEvent(this, file, name, new File(file.myIoFile, name).isDirectory(), true));
      }
      for (String name : file.myKnownChildren) {
        if (!now.contains(name)) {
          LocalFile child = myFiles.get(childPath(file.myPath, name));
          if (child == null) {
            child = new LocalFile(childPath(file.myPath, name));
            child.myDeleted = true;
          }
          events.add(new VFileDeleteEvent(this, child, true));
        }
      }
      file.myKnownChildren = now;
    }
    if (recursive) {
      for (LocalFile child : new ArrayList<>(myFiles.values())) {
        if (child != file && child.myPath.equals(childPath(file.myPath, child.getName())) && !child.myDeleted) collectChanges(child, true, events);
      }
    }
  }

  private static Set<String> listNames(File dir) {
    String[] names = dir.list();
    Set<String> result = new TreeSet<>();
    if (names != null) Collections.addAll(result, names);
    return result;
  }

  static String childPath(String parent, String name) {
    return parent.endsWith("/") ? parent + name : parent + "/" + name;
  }

  /** Drops a path and everything below it from the known files. */
  private void forget(String path) {
    LocalFile file = myFiles.remove(path);
    if (file != null) file.myDeleted = true;
    String prefix = childPath(path, "");
    for (Iterator<Map.Entry<String, LocalFile>> it = myFiles.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, LocalFile> e = it.next();
      if (e.getKey().startsWith(prefix)) {
        e.getValue().myDeleted = true;
        it.remove();
      }
    }
  }

  /** Moves a known path and everything below it to a new path, keeping the VirtualFile objects. */
  private void repath(String oldPath, String newPath) {
    Map<String, LocalFile> moved = new HashMap<>();
    String prefix = childPath(oldPath, "");
    for (Iterator<Map.Entry<String, LocalFile>> it = myFiles.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, LocalFile> e = it.next();
      String p = e.getKey();
      if (p.equals(oldPath) || p.startsWith(prefix)) {
        it.remove();
        LocalFile f = e.getValue();
        f.setPath(newPath + p.substring(oldPath.length()));
        moved.put(f.myPath, f);
      }
    }
    myFiles.putAll(moved);
  }

  private static LocalFile local(VirtualFile file) throws IOException {
    if (!(file instanceof LocalFile)) throw new IOException("not a local file: " + file);
    return (LocalFile)file;
  }

  private static void fire(VFileEvent event, Runnable change) {
    List<VFileEvent> events = Collections.singletonList(event);
    VirtualFileManager.fireBefore(events);
    change.run();
    VirtualFileManager.fireAfter(events);
  }

  @Override
  public void deleteFile(Object requestor, VirtualFile vFile) throws IOException {
    LocalFile file = local(vFile);
    IOException[] error = new IOException[1];
    fire(new VFileDeleteEvent(requestor, file, false), () -> {
      if (!deleteRecursively(file.myIoFile)) error[0] = new IOException("cannot delete " + file.myIoFile);
      synchronized (this) {
        forget(file.myPath);
        LocalFile parent = myFiles.get(parentPath(file.myPath));
        if (parent != null && parent.myKnownChildren != null) parent.myKnownChildren.remove(file.getName());
      }
    });
    if (error[0] != null) throw error[0];
  }

  private static boolean deleteRecursively(File f) {
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) deleteRecursively(c);
    }
    return f.delete() || !f.exists();
  }

  static String parentPath(String path) {
    int index = path.lastIndexOf('/');
    if (index < 0 || path.length() == 1) return null;
    if (index == 0) return "/";
    if (index == 2 && path.charAt(1) == ':') return path.substring(0, 3);
    return path.substring(0, index);
  }

  @Override
  public void moveFile(Object requestor, VirtualFile vFile, VirtualFile newParent) throws IOException {
    LocalFile file = local(vFile);
    LocalFile parent = local(newParent);
    File target = new File(parent.myIoFile, file.getName());
    if (target.exists()) throw new IOException("already exists: " + target);
    VirtualFile oldParent = file.getParent();
    IOException[] error = new IOException[1];
    fire(new VFileMoveEvent(requestor, file, oldParent, parent), () -> {
      try {
        Files.move(file.myIoFile.toPath(), target.toPath());
        synchronized (this) {
          String old = file.myPath;
          repath(old, normalize(target.getPath()));
          forgetChildName(old);
          LocalFile p = myFiles.get(parentPath(file.myPath));
          if (p != null && p.myKnownChildren != null) p.myKnownChildren.add(file.getName());
        }
      }
      catch (IOException e) {
        error[0] = e;
      }
    });
    if (error[0] != null) throw error[0];
  }

  private void forgetChildName(String oldPath) {
    LocalFile oldParent = myFiles.get(parentPath(oldPath));
    if (oldParent != null && oldParent.myKnownChildren != null) oldParent.myKnownChildren.remove(oldPath.substring(oldPath.lastIndexOf('/') + 1));
  }

  @Override
  public void renameFile(Object requestor, VirtualFile vFile, String newName) throws IOException {
    LocalFile file = local(vFile);
    File target = new File(file.myIoFile.getParentFile(), newName);
    if (target.exists()) throw new IOException("already exists: " + target);
    String oldName = file.getName();
    IOException[] error = new IOException[1];
    fire(new VFilePropertyChangeEvent(requestor, file, VirtualFile.PROP_NAME, oldName, newName, false), () -> {
      try {
        Files.move(file.myIoFile.toPath(), target.toPath());
        synchronized (this) {
          String old = file.myPath;
          repath(old, normalize(target.getPath()));
          forgetChildName(old);
          LocalFile p = myFiles.get(parentPath(file.myPath));
          if (p != null && p.myKnownChildren != null) p.myKnownChildren.add(newName);
        }
      }
      catch (IOException e) {
        error[0] = e;
      }
    });
    if (error[0] != null) throw error[0];
  }

  @Override
  public VirtualFile createChildFile(Object requestor, VirtualFile vDir, String fileName) throws IOException {
    return createChild(requestor, vDir, fileName, false);
  }

  @Override
  public VirtualFile createChildDirectory(Object requestor, VirtualFile vDir, String dirName) throws IOException {
    return createChild(requestor, vDir, dirName, true);
  }

  private VirtualFile createChild(Object requestor, VirtualFile vDir, String name, boolean directory) throws IOException {
    LocalFile dir = local(vDir);
    File io = new File(dir.myIoFile, name);
    if (io.exists()) throw new IOException("already exists: " + io);
    IOException[] error = new IOException[1];
    fire(new VFileCreateEvent(requestor, dir, name, directory, false), () -> {
      try {
        if (directory ? !io.mkdirs() : !io.createNewFile()) error[0] = new IOException("cannot create " + io);
        synchronized (this) {
          if (dir.myKnownChildren != null) dir.myKnownChildren.add(name);
        }
      }
      catch (IOException e) {
        error[0] = e;
      }
    });
    if (error[0] != null) throw error[0];
    VirtualFile child = findFileByIoFile(io);
    if (child == null) throw new IOException("cannot create " + io);
    return child;
  }

  @Override
  public VirtualFile copyFile(Object requestor, VirtualFile vFile, VirtualFile newParent, String copyName) throws IOException {
    VirtualFile copy = createChildFile(requestor, newParent, copyName);
    copy.setBinaryContent(vFile.contentsToByteArray());
    return copy;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public String extractPresentableUrl(String path) {
    return path.replace('/', File.separatorChar);
  }

  /**
   * This stub treats any system with '/' separators as case sensitive, macOS included, whereas the
   * platform treats the default macOS file system as case-insensitive.
   */
  @Override
  public boolean isCaseSensitive() {
    return File.separatorChar == '/';
  }

  /** A file or folder of the local disk. */
  private class LocalFile extends VirtualFile implements VirtualFileWithId {
    /**
     * In this stub, ids count up from 1 in each run, and a path that was forgotten and then found
     * again gets a new id; the platform keeps ids in its persistent records.
     */
    private final int myId = myNextId.getAndIncrement();
    private String myPath;
    private File myIoFile;
    private long myKnownTimeStamp;
    private long myModificationStamp = myNextStamp.incrementAndGet();
    private Set<String> myKnownChildren;
    private boolean myDeleted;

    LocalFile(String path) {
      setPath(path);
      myKnownTimeStamp = myIoFile.lastModified();
    }

    void setPath(String path) {
      myPath = path;
      myIoFile = new File(path.replace('/', File.separatorChar));
    }

    @Override
    public int getId() {
      return myId;
    }

    @Override
    public String getName() {
      int index = myPath.lastIndexOf('/');
      return index < 0 || index == myPath.length() - 1 ? myPath : myPath.substring(index + 1);
    }

    @Override
    public VirtualFileSystem getFileSystem() {
      return LocalFileSystem.this;
    }

    @Override
    public String getPath() {
      return myPath;
    }

    @Override
    public boolean isWritable() {
      return myIoFile.canWrite();
    }

    @Override
    public void setWritable(boolean writable) throws IOException {
      boolean old = isWritable();
      if (old == writable) return;
      fire(new VFilePropertyChangeEvent(this, this, PROP_WRITABLE, old, writable, false), () -> myIoFile.setWritable(writable));
      if (isWritable() != writable) throw new IOException("cannot change the writable flag of " + myIoFile);
    }

    @Override
    public boolean isDirectory() {
      return myIoFile.isDirectory();
    }

    @Override
    public boolean isValid() {
      return !myDeleted && myIoFile.exists();
    }

    @Override
    public VirtualFile getParent() {
      String parent = parentPath(myPath);
      return parent == null ? null : findFileByPath(parent);
    }

    @Override
    public VirtualFile[] getChildren() {
      if (!myIoFile.isDirectory()) return EMPTY_ARRAY;
      Set<String> names = listNames(myIoFile);
      List<VirtualFile> children = new ArrayList<>();
      for (String name : names) {
        VirtualFile child = findFileByPath(childPath(myPath, name));
        if (child != null) children.add(child);
      }
      synchronized (LocalFileSystem.this) {
        myKnownChildren = names;
      }
      return children.toArray(EMPTY_ARRAY);
    }

    @Override
    public VirtualFile findChild(String name) {
      File child = new File(myIoFile, name);
      return child.exists() ? findFileByPath(childPath(myPath, name)) : null;
    }

    @Override
    public OutputStream getOutputStream(final Object requestor, final long newModificationStamp, final long newTimeStamp) throws IOException {
      final long oldStamp = myModificationStamp;
      final OutputStream out = new FileOutputStream(myIoFile);
      return new FilterOutputStream(out) {
        private boolean myClosed;

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
          out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
          if (myClosed) return;
          myClosed = true;
          long stamp = newModificationStamp >= 0 ? newModificationStamp : myNextStamp.incrementAndGet();
          List<VFileEvent> events = Collections.singletonList(new VFileContentChangeEvent(requestor, LocalFile.this, oldStamp, stamp, false));
          VirtualFileManager.fireBefore(events);
          super.close();
          if (newTimeStamp > 0) myIoFile.setLastModified(newTimeStamp);
          myModificationStamp = stamp;
          myKnownTimeStamp = myIoFile.lastModified();
          VirtualFileManager.fireAfter(events);
        }
      };
    }

    @Override
    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(myIoFile.toPath());
    }

    @Override
    public long getTimeStamp() {
      return myIoFile.lastModified();
    }

    @Override
    public long getModificationStamp() {
      return myModificationStamp;
    }

    @Override
    public long getLength() {
      return myIoFile.length();
    }

    /**
     * The asynchronous flag is ignored in this stub: the changes are found and their events fired
     * before postRunnable runs, all within this call.
     */
    @Override
    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
      refreshFiles(Collections.singletonList(this), recursive);
      if (postRunnable != null) postRunnable.run();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      return new FileInputStream(myIoFile);
    }

    @Override
    public boolean isInLocalFileSystem() {
      return true;
    }

    @Override
    public String getCanonicalPath() {
      try {
        return myIoFile.getCanonicalPath().replace(File.separatorChar, '/');
      }
      catch (IOException e) {
        return myPath;
      }
    }
  }
}
