// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.vfs;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.Topic;
import host.ComponentManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Finds virtual files by url. The file systems are the local one ("file"), the jar one ("jar"), and
 * those that the descriptors register: extensions of com.intellij.virtualFileSystem and application
 * components that are VirtualFileSystems.
 */
public class VirtualFileManager {
  public static final Topic<BulkFileListener> VFS_CHANGES = new Topic<>("NewVirtualFileSystem changes", BulkFileListener.class);
  public static final ExtensionPointName<Object> VIRTUAL_FILE_SYSTEM_EP = ExtensionPointName.create("com.intellij.virtualFileSystem");

  private static volatile VirtualFileManager ourFallback;
  private final List<VirtualFileSystem> myRegistered = new CopyOnWriteArrayList<>();
  private volatile long myModificationCount;

  public static VirtualFileManager getInstance() {
    Application application = ApplicationManager.getApplication();
    if (application != null) {
      VirtualFileManager service = application.getService(VirtualFileManager.class);
      if (service != null) return service;
    }
    // Without an application, or when it has no such service, one lazily made instance serves
    // every caller, unlike the platform, which gets the manager only as an application service.
    if (ourFallback == null) {
      synchronized (VirtualFileManager.class) {
        if (ourFallback == null) ourFallback = new VirtualFileManager();
      }
    }
    return ourFallback;
  }

  /** Programmatic registration of a file system, as a test or the host's start may need. */
  public void registerFileSystem(VirtualFileSystem fileSystem) {
    myRegistered.add(fileSystem);
  }

  public List<VirtualFileSystem> getFileSystems() {
    List<VirtualFileSystem> result = new ArrayList<>();
    result.add(LocalFileSystem.getInstance());
    result.add(JarFileSystem.getInstance());
    result.addAll(myRegistered);
    Application application = ApplicationManager.getApplication();
    if (application != null) {
      for (Object o : Extensions.getExtensions(VIRTUAL_FILE_SYSTEM_EP)) {
        if (o instanceof VirtualFileSystem) result.add((VirtualFileSystem)o);
      }
      if (application instanceof ComponentManagerImpl) {
        for (Object o : ((ComponentManagerImpl)application).getComponents()) {
          if (o instanceof VirtualFileSystem) result.add((VirtualFileSystem)o);
        }
      }
    }
    return result;
  }

  public VirtualFileSystem getFileSystem(String protocol) {
    if (protocol == null) return null;
    for (VirtualFileSystem fs : getFileSystems()) {
      if (protocol.equals(fs.getProtocol())) return fs;
    }
    return null;
  }

  public VirtualFile findFileByUrl(String url) {
    VirtualFileSystem fs = getFileSystem(extractProtocol(url));
    return fs == null ? null : fs.findFileByPath(extractPath(url));
  }

  public VirtualFile refreshAndFindFileByUrl(String url) {
    VirtualFileSystem fs = getFileSystem(extractProtocol(url));
    return fs == null ? null : fs.refreshAndFindFileByPath(extractPath(url));
  }

  public void syncRefresh() {
    for (VirtualFileSystem fs : getFileSystems()) fs.refresh(false);
  }

  public void asyncRefresh(Runnable postAction) {
    // The refresh runs synchronously and postAction runs on the calling thread before this
    // returns, unlike the platform, where the refresh is asynchronous and the action runs later.
    syncRefresh();
    if (postAction != null) postAction.run();
  }

  public void refreshWithoutFileWatcher(boolean asynchronous) {
    // The asynchronous flag is ignored, and the refresh is always synchronous.
    syncRefresh();
  }

  public long getModificationCount() {
    return myModificationCount;
  }

  /** Tells the application's BulkFileListeners of changes; the local and jar file systems call it. */
  public static void fireBefore(List<? extends VFileEvent> events) {
    Application application = ApplicationManager.getApplication();
    if (application == null || events.isEmpty()) return;
    application.getMessageBus().syncPublisher(VFS_CHANGES).before(events);
  }

  public static void fireAfter(List<? extends VFileEvent> events) {
    if (events.isEmpty()) return;
    getInstance().myModificationCount++;
    Application application = ApplicationManager.getApplication();
    if (application == null) return;
    application.getMessageBus().syncPublisher(VFS_CHANGES).after(events);
  }

  public static String constructUrl(String protocol, String path) {
    return protocol + "://" + path;
  }

  /** The protocol of a url, or null when it has none. */
  public static String extractProtocol(String url) {
    int index = url.indexOf("://");
    return index < 0 ? null : url.substring(0, index);
  }

  public static String extractPath(String url) {
    int index = url.indexOf("://");
    return index < 0 ? url : url.substring(index + 3);
  }
}
