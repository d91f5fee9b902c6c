/*
 * Application-wide registry of database drivers, kept as a tree under one root LocalDatabaseDriver
 * that has no container. The constructor loads a bundled XML resource into the root with the flag
 * true, and later the framework's loadState passes saved state from databaseDrivers.xml to the
 * same root with false. getState writes only the root's direct children, each through
 * getState(false). Lookups, creation, attachment and removal all go through the root or a driver's
 * container; listeners are notified only through fireDriverEvent, which updateDriver and
 * removeDriver do not call.
 */
package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverListener;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

@State(
  name = "LocalDatabaseDriverManager", 
  storages = @Storage(file = "$APP_CONFIG$/databaseDrivers.xml")
)
public class LocalDatabaseDriverManager extends DatabaseDriverManager implements PersistentStateComponent<Element> {
  /**
   * Classpath path of the bundled driver definitions read by the constructor.
   */
  public static final String URL_DRIVERS_LOCATION = "resources/database-drivers.xml";

  /**
   * Event codes accepted by fireDriverEvent; any other value calls no listener method.
   */
  public static final int EVEN_ADDED = 1;
  public static final int EVEN_REMOVED = 2;
  public static final int EVEN_UPDATED = 3;
  public static final int EVEN_DOWNLOADED = 4;

  public static final Logger LOG = Logger.getInstance(LocalDatabaseDriverManager.class);

  /**
   * Its children are the top-level drivers; the root itself is never written, since getState emits
   * only its children.
   */
  private final LocalDatabaseDriver myRootDriver = new LocalDatabaseDriver(null);
  /**
   * A plain list: a listener added twice is notified twice, and remove drops one entry.
   */
  private final List<DatabaseDriverListener> myListeners = new ArrayList<DatabaseDriverListener>();

  public static LocalDatabaseDriverManager getLocalInstance() {
    // The cast assumes the registered DatabaseDriverManager service is this class.
    return (LocalDatabaseDriverManager)getInstance();
  }

  public LocalDatabaseDriverManager() {
    // A missing or unreadable resource is logged as a warning and does not stop construction.
    try {
      URL url = getClass().getClassLoader().getResource(URL_DRIVERS_LOCATION);
      myRootDriver.loadState(JDOMUtil.loadDocument(url).getRootElement(), true);
    } catch (Exception e) {
      LOG.warn(e);
    }
  }

  @Override
  @Nullable
  public Element getState() {
    final Element result = new Element("LocalDatabaseDriverManager");
    for (LocalDatabaseDriver driver : myRootDriver.getChildren()) {
      result.addContent(driver.getState(false));
    }
    return result;
  }

  @Override
  public void loadState(Element state) {
    myRootDriver.loadState(state, false);
  }

  @Override
  public List<LocalDatabaseDriver> getRootDrivers() {
    return myRootDriver.getChildren();
  }

  @Override
  public List<LocalDatabaseDriver> getAllDrivers() {
    final List<LocalDatabaseDriver> result = new ArrayList<LocalDatabaseDriver>();
    // The false flag is what sets this list apart from getInstantiableDrivers, which passes true.
    myRootDriver.getChildren(result, false);
    return result;
  }

  @Override
  public List<LocalDatabaseDriver> getInstantiableDrivers() {
    final List<LocalDatabaseDriver> result = new ArrayList<LocalDatabaseDriver>();
    myRootDriver.getChildren(result, true);
    return result;
  }

  @Override
  public LocalDatabaseDriver getDriver(final String id) {
    return myRootDriver.findChildDriver(id);
  }

  @Override
  public LocalDatabaseDriver createDriver(final DatabaseDriver container, String name, String driverClass, String urlTemplate) {
    // A null container places the new driver directly under the root, i.e. at top level.
    final LocalDatabaseDriver parent = container == null ? myRootDriver : (LocalDatabaseDriver)container;
    // The driver class doubles as the id unless a driver with that id is already registered; e.g.
    // a second driver for an already used class name gets a null id.
    String driverId = driverClass;
    if (getDriver(driverId) != null) {
      driverId = null;
    }
    return new LocalDatabaseDriver(parent, driverId, name, driverClass, urlTemplate);
  }

  @Override
  public void updateDriver(DatabaseDriver driver) {
    LocalDatabaseDriver driverImpl = (LocalDatabaseDriver)driver;
    // Attaches only if absent, so repeated calls for the same driver never add it twice.
    if (!driverImpl.getContainer().getChildren().contains(driverImpl)) {
      driverImpl.getContainer().addChild(driverImpl);
    }
  }

  @Override
  public void removeDriver(DatabaseDriver driver) {
    LocalDatabaseDriver driverImpl = (LocalDatabaseDriver)driver;
    // Removing a driver its container does not hold is a no-op.
    if (driverImpl.getContainer().getChildren().contains(driverImpl)) {
      driverImpl.getContainer().removeChild(driverImpl);
    }
  }

  @Override
  public void addDriverListener(DatabaseDriverListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void removeDriverListener(DatabaseDriverListener listener) {
    myListeners.remove(listener);
  }

  public void fireDriverEvent(DatabaseDriver driver, int event) {
    // Listeners are called in registration order with the method matching the code.
    for (DatabaseDriverListener listener : myListeners) {
      switch (event) {
        case EVEN_ADDED: listener.driverAdded(driver); break;
        case EVEN_REMOVED: listener.driverRemoved(driver); break;
        case EVEN_UPDATED: listener.driverUpdated(driver); break;
        case EVEN_DOWNLOADED: listener.driverFilesDownloaded(driver); break;
      }
    }
  }
}
