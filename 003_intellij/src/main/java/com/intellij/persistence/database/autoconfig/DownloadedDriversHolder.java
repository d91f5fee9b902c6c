/*
 * Records, at application level, which driver classes have downloaded files, mapping each class
 * name to a sorted list of file URLs. The map is persisted to other.xml as driver elements holding
 * file elements. On construction it can take state captured by the nested Prev component, which
 * only reads and never writes. isDownloaded counts a driver as downloaded only while every
 * recorded file still resolves, is valid and is up to date for its mapping.
 */
package com.intellij.persistence.database.autoconfig;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "DownloadedDatabaseDrivers",
  storages = {
    @Storage(
      file = "$APP_CONFIG$/other.xml"
    )}
)
public class DownloadedDriversHolder implements PersistentStateComponent<Element> {
  // A TreeMap keeps driver classes sorted, so getState writes them in a stable order.
  private Map<String, Collection<String>> myDownloadedMap = new TreeMap<String, Collection<String>>();

  // If Prev captured state, it seeds the map; a later loadState on this component clears and
  // replaces it.
  public DownloadedDriversHolder(Prev prev) {
    if (prev.state != null) {
      loadState(prev.state);
    }
  }

  // Unknown driver means false, and one missing, invalid or outdated file also means false; for
  // example, two recorded URLs with one file deleted gives false, while an empty URL list gives
  // true.
  public boolean isDownloaded(@NotNull JdbcDriversMappings.JdbcMapping mapping) {
    final Collection<String> urls = myDownloadedMap.get(mapping.getDriverClass());
    if (urls == null) return false;

    final VirtualFileManager fileManager = VirtualFileManager.getInstance();
    for (String url : urls) {
      final VirtualFile file = fileManager.findFileByUrl(url);
      if (file == null || !file.isValid() || !mapping.isUpToDate(file)) return false;
    }
    return true;
  }

  // Replaces any earlier list for the driver; URLs are sorted so the stored order does not depend
  // on the order of the files array.
  public void setDownloaded(String driver, VirtualFile[] files) {
    List<String> urls = ContainerUtil.map(files, new Function<VirtualFile, String>() {
      @Override
      public String fun(VirtualFile virtualFile) {
        return virtualFile.getUrl();
      }
    });
    Collections.sort(urls);
    myDownloadedMap.put(driver, urls);
  }

  public String[] getDownloaded(String driver) {
    return ArrayUtil.toStringArray(myDownloadedMap.get(driver));
  }

  public static DownloadedDriversHolder getInstance() {
    return ServiceManager.getService(DownloadedDriversHolder.class);
  }

  @Override
  public Element getState() {
    Element element = new Element("drivers");
    for (Map.Entry<String, Collection<String>> entry : myDownloadedMap.entrySet()) {
      final Element driver = new Element("driver");
      driver.setAttribute("class", entry.getKey());
      for (String url : entry.getValue()) {
        final Element file = new Element("file");
        file.setAttribute("url", url);
        driver.addContent(file);
      }
      element.addContent(driver);
    }
    return element;
  }

  // getState returns null, so this component never writes; it only hands what it loaded to the
  // constructor of DownloadedDriversHolder.
  @State(name = "RailsDataSourcesUpdater", storages = {@Storage(file = "$APP_CONFIG$/other.xml")})
  public static class Prev implements PersistentStateComponent<Element> {
    Element state;

    @Nullable
    @Override
    public Element getState() {
      return null;
    }

    @Override
    public void loadState(Element state) {
      this.state = state;
    }
  }

  @Override
  public void loadState(Element state) {
    // Clearing first makes loaded state replace the map instead of merging into it.
    myDownloadedMap.clear();

    for (Object driverObject : state.getChildren("driver")) {
      final Element driver = (Element)driverObject;
      final String clazz = driver.getAttributeValue("class");

      final List<String> urls = new ArrayList<String>();
      for (Object fileObject : driver.getChildren("file")) {
        final Element file = (Element)fileObject;
        urls.add(file.getAttributeValue("url"));
      }

      myDownloadedMap.put(clazz, urls);
    }
  }
}
