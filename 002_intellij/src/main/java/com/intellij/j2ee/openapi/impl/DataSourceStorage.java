/*
 * Keeps the list of data sources for the application or for a project, and saves it in two places:
 * the component state element built by getState, and a sidecar file (dataSources.ids) written to
 * disk as XML, JSON or a zipped form of either. A storage may have a parent storage. Listing,
 * lookups and modification counts combine its own entries with the parent's, global sources are
 * routed to the parent, and parent events are re-fired to this storage's listeners. Every change
 * bumps myModificationCount, and writeState rewrites the sidecar only when that count differs from
 * the one recorded at the last successful save. loadState reads the element at once, then merges
 * the sidecar contents on a pooled thread under myIOLock and fires a change event on the UI
 * thread.
 */
package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceListener;
import com.intellij.javaee.dataSource.DataSourceProvider;
import com.intellij.javaee.dataSource.DataSourceProviderFactory;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.RoamingType;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.SafeFileOutputStream;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.xml.NanoXmlUtil;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.io.json.JsonWriter;
import com.thoughtworks.xstream.io.xml.JDomReader;
import com.thoughtworks.xstream.io.xml.JDomWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "dataSourceStorage", roamingType = RoamingType.DISABLED, storages = {@Storage( file = "$APP_CONFIG$/dataSources.xml")})
public class DataSourceStorage implements PersistentStateComponent<Element>, Disposable {
  private static final Logger LOG = Logger.getInstance("com.intellij.javaee.module.view.dataSource.DataSourceStorage");
  // Name of the zip entry, plus .xml or .json, that holds the data sources inside a compressed
  // sidecar file.
  @NonNls static final String STORAGE_ENTRY_NAME = "dataSources";
  // File name of the application-level sidecar file under the options directory.
  @NonNls static final String APP_STORAGE_FILE = "dataSources.ids";
  @NonNls static final String COMPONENT_NAME = "dataSourceStorage";
  // Older boolean attribute, read only when the format attribute is absent; true selects
  // COMPRESSED_XML.
  @NonNls static final String COMPRESSED_ATTR_NAME = "compressed";
  @NonNls static final String FORMAT_ATTR_NAME = "format";
  // Attribute that carries myHash, the CRC32 of the sidecar last written.
  @NonNls static final String HASH_ATTR_NAME = "hash";
  // Attribute naming which kind of data source a serialized node is; readDataSources falls back to
  // a plain source attribute when it is absent.
  @NonNls private static final String DATA_SOURCE_SOURCE_NAME = "DataSourceSourceName";
  // Null for the application-level storage; set for a storage that layers its own entries on top
  // of another.
  private final DataSourceStorage myParentStorage;

  // Sidecar encoding; the compressed forms wrap the same text in a single zip entry.
  private static enum Format {
    XML,
    JSON,
    COMPRESSED_XML,
    COMPRESSED_JSON
  }

  // Copy-on-write, so the pooled loader thread can append while other threads iterate over
  // snapshots.
  private final List<DataSource> myDataSources = ContainerUtil.createLockFreeCopyOnWriteList();
  private final EventDispatcher<DataSourceListener> myDispatcher = EventDispatcher.create(DataSourceListener.class);
  // Bumped on every add, remove, change or reload, and compared with myLastSaveModificationCount
  // to decide whether the sidecar must be rewritten.
  private volatile long myModificationCount;
  // Starts at -1 so it differs from the starting count of 0 until a save or a load brings the two
  // into line.
  private volatile long myLastSaveModificationCount = -1;
  // Guards disk reads, disk writes and the reload from the element, so that no two of them
  // overlap.
  private final Object myIOLock = new Object();
  private Format myFormat = Format.XML;
  // CRC32 of the sidecar bytes last written; 0 when nothing was written or the list was empty. It
  // round-trips through the hash attribute.
  private long myHash;

  public static DataSourceStorage getStorage() {
    return ServiceManager.getService(DataSourceStorage.class);
  }

  // Application-level constructor: there is no parent, so sources read here are marked global.
  public DataSourceStorage(VirtualFileManager fileManager, LibraryTablesRegistrar libraryTablesRegistrar) {
    myParentStorage = null;
  }

  // Child storage: parent events are re-fired to this storage's listeners, and the forwarding
  // listener is tied to this storage's disposal.
  public DataSourceStorage(DataSourceStorage parentStorage) {
    myParentStorage = parentStorage;
    myParentStorage.addDataSourceListener(new DataSourceListener() {
      @Override
      public void dataSourceAdded(DataSource dataSource) {
        myDispatcher.getMulticaster().dataSourceAdded(dataSource);
      }

      @Override
      public void dataSourceRemoved(DataSource dataSource) {
        myDispatcher.getMulticaster().dataSourceRemoved(dataSource);
      }

      @Override
      public void dataSourceChanged(DataSource dataSource) {
        myDispatcher.getMulticaster().dataSourceChanged(dataSource);
      }
    }, this);
  }

  public DataSourceStorage getParentStorage() {
    return myParentStorage;
  }

  // Resolves the sidecar path. The application uses the options directory, a directory-based
  // project uses .idea/dataSources.ids, and any other project uses the project file path with its
  // extension replaced by .ids. Returns null when the project has no base dir or no project file;
  // the result uses forward slashes.
  @Nullable
  private static String getStoragePath(@Nullable Project project) {
    final String path;
    if (project == null) {
      path = PathManager.getOptionsPath() + "/" + APP_STORAGE_FILE;
    }
    else {
      final VirtualFile baseDir = project.getBaseDir();
      if (baseDir == null) return null;
      final File ideaFolder = new File(FileUtil.toSystemDependentName(baseDir.getPath()), ".idea");
      if (ideaFolder.isDirectory()) {
        path = ideaFolder.getPath() + "/" + "dataSources.ids";
      }
      else {
        VirtualFile projectFile = project.getProjectFile();
        if (projectFile == null) return null;
        final String fileName = FileUtil.getNameWithoutExtension(projectFile.getPath());
        path = fileName + "." + "ids";
      }
    }
    return FileUtil.toSystemIndependentName(path);
  }

  @Override
  public Element getState() {
    Element element = new Element(COMPONENT_NAME);
    writeState(null, element);
    return element;
  }

  @Override
  public void loadState(final Element state) {
    readState(null, state);
  }

  // Default projects are skipped. The format comes from the format attribute, upper-cased, so
  // compressed_json gives COMPRESSED_JSON and an unknown value such as yaml falls back to XML.
  // When that attribute is missing, compressed="true" gives COMPRESSED_XML.
  void readState(final Project project, final Element element) {
    if (project != null && project.isDefault()) return;

    final Format prevFormat = myFormat;
    final String formatAttr = element.getAttributeValue(FORMAT_ATTR_NAME);
    if (formatAttr != null) {
      try {
        myFormat = Format.valueOf(formatAttr.toUpperCase(Locale.ENGLISH));
      }
      catch (IllegalArgumentException e) {
        myFormat = Format.XML;
      }
    }
    else {
      final String oldCompressedAttr = element.getAttributeValue(COMPRESSED_ATTR_NAME);
      myFormat = Boolean.parseBoolean(oldCompressedAttr) ? Format.COMPRESSED_XML : Format.XML;
    }
    // Taken before the clear below. If a reload switches format while sources were already held,
    // the counters are left apart so the sidecar is rewritten in the new format.
    final boolean formatChanged = !myDataSources.isEmpty() && myFormat != prevFormat;

    String hashString = element.getAttributeValue(HASH_ATTR_NAME);
    // Kept so that a later failed sidecar load can tell whether a file was expected.
    myHash = hashString == null ? 0 : Long.parseLong(hashString);

    // Counts the reload as a change before the list is emptied and refilled from the element.
    incModificationCount();
    myDataSources.clear();

    synchronized (myIOLock) {
      readDataSources(project, new JDomReader(element), myDataSources);
    }

    // A null argument means the whole list may have changed.
    myDispatcher.getMulticaster().dataSourceChanged(null);
    // dataSources.ids
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        final List<DataSource> result = new ArrayList<DataSource>();
        synchronized (myIOLock) {
          try {
            // loadFromDisk returns false for a missing path or file, a zip without a matching
            // entry, or a parse failure.
            if (!loadFromDisk(project, getStoragePath(project), result)) {
              // A nonzero hash means a sidecar was written before. Lowering the saved count moves
              // it off the current count (when the two matched), so the next save writes the file
              // again.
              if (myHash != 0) {
                myLastSaveModificationCount--;
              }
              return;
            }

            incModificationCount();
            // Drops loaded entries already in the list, going by their equals. Sources matched by
            // uuid were updated in place by readDataSources and were never put in result.
            result.removeAll(myDataSources);
            myDataSources.addAll(result);

            // The sidecar now matches memory, so it is marked as saved; after a format switch the
            // counters stay apart to force a rewrite.
            if (!formatChanged) {
              myLastSaveModificationCount = myModificationCount;
            }
          }
          catch (ProcessCanceledException e) {
            // On cancellation the state is treated as saved, so writeState does not overwrite the
            // unread sidecar with the element-only list.
            myLastSaveModificationCount = myModificationCount;
            return;
          }
        }
        // Listeners are notified on the UI thread after the lock is released.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
          @Override
          public void run() {
            myDispatcher.getMulticaster().dataSourceChanged(null);
          }
        });
      }
    });
  }

  // The sidecar is saved only when a path resolves and there are unsaved changes. For a project,
  // an existing file must be made writable first; application-level saves skip that check. The
  // count is checked again under the lock because another thread may have saved in the meantime.
  void writeState(final Project project, final Element element) {
    if (project != null && project.isDefault()) return;

    final String storagePath = getStoragePath(project);
    if (storagePath != null && myLastSaveModificationCount != myModificationCount) {
      final VirtualFile virtualFile = project == null ? null : VirtualFileManager.getInstance().findFileByUrl(VfsUtil.pathToUrl(storagePath));
      final boolean readOnly = virtualFile != null && ReadonlyStatusHandler.getInstance(project).ensureFilesWritable(virtualFile).hasReadonlyFiles();
      if (!readOnly) {
        synchronized (myIOLock) {
          if (myLastSaveModificationCount != myModificationCount) {
            if (writeToDisk(project, storagePath)) {
              myLastSaveModificationCount = myModificationCount;
            }
          }
        }
      }
    }

    // An empty list in XML format writes no attributes and no children at all.
    if (!myDataSources.isEmpty() || myFormat != Format.XML) {
      element.setAttribute(FORMAT_ATTR_NAME, myFormat.name().toLowerCase(Locale.ENGLISH));
    }

    if (!myDataSources.isEmpty()) {
      // Written after writeToDisk above, so it carries that call's CRC32. It is 0 after a failed
      // write, or the earlier value when no write was needed.
      element.setAttribute(HASH_ATTR_NAME, String.valueOf(myHash));

      JDomWriter xmlWriter = new JDomWriter(element);
      for (DataSource dataSource : myDataSources) {
        dataSource.serializeSettings(project, xmlWriter, true);
      }
    }
  }

  @Nullable
  private static DataSource createExtDataSource(final Project project, final String sourceName, final String name) {
    for (DataSourceProviderFactory factory : Extensions.getExtensions(DataSourceProviderFactory.EP_NAME)) {
      final DataSourceProvider dataSourceProvider = factory.getDataSourceProvider(name);
      if (dataSourceProvider != null) {
        DataSource dataSource = dataSourceProvider.createNewDataInstance(project, sourceName);
        if (dataSource != null) {
          return dataSource;
        }
      }
    }
    return null;
  }


  public List<DataSource> getDataSources() {
    return getDataSources(new ArrayList<DataSource>());
  }

  // Own entries come first, then the parent's, so any scan of this list finds a local source
  // before a parent one with the same name or id.
  public <T extends Collection<DataSource>> T getDataSources(T result) {
    result.addAll(myDataSources);
    if (myParentStorage != null) {
      myParentStorage.getDataSources(result);
    }
    return result;
  }

  // A name clash is logged as an error, but the source is still added. Global sources go to the
  // parent when there is one; otherwise the source is initialised, stored here, counted and
  // announced.
  public void addDataSource(DataSource dataSource) {
    if (getDataSourceByName(dataSource.getName()) != null) {
      LOG.error("Element " + dataSource.getName() + " already exists");
    }
    if (dataSource.isGlobal() && myParentStorage != null) {
      myParentStorage.addDataSource(dataSource);
    }
    else {
      dataSource.init();
      myDataSources.add(dataSource);

      incModificationCount();
      myDispatcher.getMulticaster().dataSourceAdded(dataSource);
    }
  }

  @Nullable
  public DataSource getDataSourceByName(String name) {
    for (final DataSource dataSource : getDataSources()) {
      LOG.assertTrue(dataSource.getName() != null);
      if (dataSource.getName().equalsIgnoreCase(name)) {
        return dataSource;
      }
    }
    return null;
  }

  @Nullable
  public DataSource getDataSourceById(String id) {
    return getDataSourcesByIdInner(id, getDataSources());
  }

  // Exact, case-sensitive uuid match over the given list; the first hit wins.
  private DataSource getDataSourcesByIdInner(final String id, List<DataSource> dataSources) {
    for (DataSource dataSource : dataSources) {
      LOG.assertTrue(dataSource.getUniqueId() != null);
      if (dataSource.getUniqueId().equals(id)) {
        return dataSource;
      }
    }
    return null;
  }

  // Removes the source here if it is present, otherwise tries the parent; a source held by neither
  // changes nothing.
  public void removeDataSource(DataSource dataSource) {
    if (myDataSources.remove(dataSource)) {
      incModificationCount();
      myDispatcher.getMulticaster().dataSourceRemoved(dataSource);
    }
    else if (myParentStorage != null) {
      myParentStorage.removeDataSource(dataSource);
    }
  }

  public void addDataSourceListener(DataSourceListener listener) {
    myDispatcher.addListener(listener);
  }

  public void addDataSourceListener(DataSourceListener listener, Disposable parent) {
    myDispatcher.addListener(listener, parent);
  }

  public void removeDataSourceListener(DataSourceListener listener) {
    myDispatcher.removeListener(listener);
  }

  // Moves a source when its global flag disagrees with where it sits, by calling removeDataSource
  // and then addDataSource. A global source held here goes to the parent, and a local source held
  // by the parent comes here. A source already in the right place is counted and announced here,
  // or the update is passed on to the parent.
  public void updateDataSource(final DataSource dataSource) {
    final boolean isMy = myDataSources.contains(dataSource);
    if (myParentStorage != null && dataSource.isGlobal() == isMy) {
      removeDataSource(dataSource);
      addDataSource(dataSource);
    } else if (isMy) {
      incModificationCount();
      myDispatcher.getMulticaster().dataSourceChanged(dataSource);
    } else if (myParentStorage != null) {
      myParentStorage.updateDataSource(dataSource);
    }

  }


  private void incModificationCount() {
    myModificationCount++;
  }

  // Adds the parent's count, so a change in either storage changes the result.
  public long getModificationCount() {
    if (myParentStorage != null) {
      return myModificationCount + myParentStorage.getModificationCount();
    }
    return myModificationCount;
  }

  public void dispose() {
  }

  // Reads each child node of the current node, and skips a uuid already in result as a duplicate.
  // A uuid matching a source already held reuses that object, deserializing into it without adding
  // it again. Otherwise a LOCAL source is created directly and any other kind through the
  // extension providers. A node with neither a match nor a known source is dropped.
  private void readDataSources(final Project project, final HierarchicalStreamReader xmlReader, final List<DataSource> result) {
    while (xmlReader.hasMoreChildren()) {
      xmlReader.moveDown();

      final String source =
              ObjectUtils.chooseNotNull(xmlReader.getAttribute(DATA_SOURCE_SOURCE_NAME), xmlReader.getAttribute("source"));
      final String uuid = xmlReader.getAttribute("uuid");

      // merging duplicates
      if (uuid == null || getDataSourcesByIdInner(uuid, result) == null) {
        DataSource dataSource = uuid == null ? null : getDataSourcesByIdInner(uuid, myDataSources);
        boolean shouldAdd = dataSource == null;
        if (dataSource == null && source != null) {
          if ("LOCAL".equals(source)) {
            dataSource = new LocalDataSource(null, null, null, null, null);
          }
          else {
            dataSource = createExtDataSource(project, source, source);
          }
        }
        if (dataSource != null) {
          dataSource.deserialize(project, xmlReader, false);
          // Sources read by the root storage are marked global; those read by a child storage are
          // not.
          dataSource.setGlobal(myParentStorage == null);
          dataSource.init();
          if (shouldAdd) {
            result.add(dataSource);
          }
        }
      }

      xmlReader.moveUp();
    }
  }


  // Writes the sidecar through MyStream and records its CRC32 in myHash. An empty list deletes the
  // file and returns true with the hash at 0. On failure the user is notified, the hash stays 0,
  // and returning false keeps the counters apart so the next save retries.
  private boolean writeToDisk(@Nullable Project project, @NotNull String storagePath) {
    myHash = 0;

    final File original = new File(PathUtil.toPresentableUrl(storagePath));
    if (myDataSources.isEmpty()) {
      if (original.exists()) {
        original.delete();
      }
      return true;
    }

    HierarchicalStreamWriter xmlWriter = null;
    String errorMessage = null;
    MyStream safeStream = null;
    try {
      safeStream = new MyStream(original);

      final boolean compressed = myFormat == Format.COMPRESSED_XML || myFormat == Format.COMPRESSED_JSON;
      final boolean isXml = myFormat == Format.XML || myFormat == Format.COMPRESSED_XML;
      // MyStream sits below the zip stream, so for the compressed formats the hash covers the
      // zipped bytes.
      final OutputStream os = compressed ? new ZipOutputStream(safeStream) : safeStream;

      if (os instanceof ZipOutputStream) {
        ((ZipOutputStream)os).putNextEntry(new ZipEntry(STORAGE_ENTRY_NAME + (isXml ? ".xml" : ".json")));
      }

      final PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

      if (isXml) {
        xmlWriter = new PrettyPrintWriter(printWriter);
        printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      }
      else {
        // Every value is written as a JSON string, whatever type XStream reports for it.
        xmlWriter = new JsonWriter(printWriter, new JsonWriter.Format(new char[]{' '}, new char[]{'\n'}, 2)) {
          @Override
          protected void addValue(String value, Type type) {
            super.addValue(value, Type.STRING);
          }
        };
      }

      // The root node is named component and has the name dataSourceStorage; loadDataSources
      // requires that root when reading.
      xmlWriter.startNode("component");
      xmlWriter.addAttribute("name", COMPONENT_NAME);

      for (DataSource dataSource : myDataSources) {
        dataSource.serialize(project, xmlWriter);
      }

      xmlWriter.endNode();
      xmlWriter.close();
    }
    catch (XStreamException e) {
      errorMessage = e.getMessage();
    }
    catch (IOException e) {
      errorMessage = e.getMessage();
    }
    finally {
      if (xmlWriter != null) {
        try {
          xmlWriter.close();
        }
        catch (Exception e) {
          errorMessage = e.getMessage();
        }
      }
    }

    if (errorMessage != null) {
      LOG.warn(errorMessage);
      DataSourceUiUtil.showNotification(project, "", "Failed to save data sources:<br>" + errorMessage, true);
      return false;
    }

    myHash = safeStream.getHash();
    return true;
  }

  // Tries the file as a zip first: a dataSources.xml or dataSources.json entry is parsed, and a
  // zip holding only other entries is rejected. A file with no entries is read again as plain text
  // and its header is sniffed: a root tag means XML, anything else means JSON.
  private boolean loadFromDisk(final Project project, final String storagePath, final List<DataSource> result) {
    final File file = storagePath == null ? null : new File(PathUtil.toPresentableUrl(storagePath));
    if (file == null || !file.exists() || file.isDirectory()) return false;

    ZipInputStream zis = null;
    try {
      zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));

      // look for the data sources entry; a plain file has no zip entries at all
      boolean isReallyZip = false;
      ZipEntry zipEntry = zis.getNextEntry();
      while (zipEntry != null) {
        final InputStreamReader streamReader = new InputStreamReader(zis, "UTF-8");
        if (Comparing.equal(zipEntry.getName(), STORAGE_ENTRY_NAME + ".xml")) {
          loadDataSources(project, new XppReader(streamReader), result);
          return true;
        }
        else if (Comparing.equal(zipEntry.getName(), STORAGE_ENTRY_NAME + ".json")) {
          loadDataSources(project, new JettisonMappedXmlDriver().createReader(streamReader), result);
          return true;
        }
        isReallyZip = true;
        zipEntry = zis.getNextEntry();
      }
      if (isReallyZip) {
        LOG.warn("No datasource entries found in: " + file);
        return false;
      }
      boolean isXml = true;
      final Reader formatPicker = new InputStreamReader(new FileInputStream(file), "UTF-8");
      try {
        isXml = StringUtil.isNotEmpty(NanoXmlUtil.parseHeader(formatPicker).getRootTagLocalName());
      }
      finally {
        formatPicker.close();
      }
      final Reader fileReader = new InputStreamReader(new FileInputStream(file), "UTF-8");
      try {
        return isXml ? loadDataSources(project, new XppReader(fileReader), result)
                     : loadDataSources(project, new JettisonMappedXmlDriver().createReader(fileReader), result);
      }
      finally {
        fileReader.close();
      }
    }
    catch (ProcessCanceledException e) {
      throw e;
    }
    catch (Exception e1) {
      // A message longer than 1024 characters is cut to that length plus an ellipsis before
      // logging, keeping the original stack trace. The file is then copied aside.
      if (e1.getMessage() != null && e1.getMessage().length() > 1024) {
        RuntimeException e2 = new RuntimeException(e1.getMessage().substring(0, 1024) + "...");
        e2.setStackTrace(e1.getStackTrace());
        e1 = e2;
      }
      LOG.warn(e1);
      backupCorruptedVersion(file);
    }
    finally {
      if (zis != null) {
        try {
          zis.close();
        }
        catch (IOException ignore) {
        }
      }
    }
    return false;
  }

  // Copies the file next to itself as name.corrupted.timestamp.extension and shows an error
  // notification. For example, dataSources.ids becomes
  // dataSources.corrupted.<yyyyMMdd-HHmmss>.ids. A failed copy is only logged.
  private static void backupCorruptedVersion(final File file) {
    if (file.exists()) {
      try {
        final String backupName = FileUtil.getNameWithoutExtension(file) + ".corrupted." +
                                  new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(System.currentTimeMillis())) + "." +
                                  FileUtilRt.getExtension(file.getName());
        final File backup = new File(file.getParentFile(), backupName);
        FileUtil.copy(file, backup);

        final String message = file.getAbsolutePath() + " is corrupted. Backup copy " + backup.getName() + " is created.";
        final Notification notification =
                new Notification("System Messages", "Failed to load data sources", message, NotificationType.ERROR);
        Notifications.Bus.notify(notification);
      }
      catch (IOException e2) {
        LOG.warn(e2);
      }
    }
  }

  // Parses only when the root node is component; any other root yields no sources but still
  // returns true. The reader is closed either way.
  private boolean loadDataSources(final Project project,
                                  final HierarchicalStreamReader reader,
                                  final List<DataSource> result) {
    try {
      if ("component".equals(reader.getNodeName())) {
        readDataSources(project, reader, result);
      }
      return true;
    }
    finally {
      if (reader != null) {
        reader.close();
      }
    }
  }

  // Output stream that feeds every byte passed to any of its write overloads into a CRC32, read
  // back by getHash.
  private static class MyStream extends SafeFileOutputStream {
    private final CRC32 myCrc = new CRC32();

    public MyStream(File original) throws FileNotFoundException {
      super(original);
    }

    @Override
    public void write(byte[] b) throws IOException {
      super.write(b);
      myCrc.update(b);
    }

    @Override
    public void write(int b) throws IOException {
      // CRC32.update(int) uses only the low eight bits, which matches what a single-byte write
      // stores.
      super.write(b);
      myCrc.update(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      super.write(b, off, len);
      myCrc.update(b, off, len);
    }

    public long getHash() {
      return myCrc.getValue();
    }
  }
}
