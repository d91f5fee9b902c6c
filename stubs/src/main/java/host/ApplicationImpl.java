// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;

import javax.swing.SwingUtilities;
import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The one application: its components and services come from the descriptors (the host's own
 * META-INF/host.xml first). Its states are stored under PathManager.getOptionsPath(). There is no
 * read/write lock: read actions just run, write actions run telling the listeners.
 */
public class ApplicationImpl extends ComponentManagerImpl implements Application {
  private final ExecutorService myPool = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "pooled");
    t.setDaemon(true);
    return t;
  });
  private final List<ApplicationListener> myListeners = new CopyOnWriteArrayList<>();
  private final ThreadLocal<int[]> myWriteDepth = ThreadLocal.withInitial(() -> new int[1]);
  private final boolean myUnitTestMode;
  private volatile boolean myExiting;

  public ApplicationImpl(boolean unitTestMode) {
    super(null);
    myUnitTestMode = unitTestMode;
  }

  /** Creates the application, makes it current and creates its components. */
  public static ApplicationImpl start(boolean unitTestMode) {
    ApplicationImpl application = new ApplicationImpl(unitTestMode);
    // the options folder is there before any state is kept (components write their own files in it)
    new java.io.File(PathManager.getOptionsPath()).mkdirs();
    ApplicationManager.setApplication(application);
    application.createComponents();
    return application;
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> componentSpecs() {
    return PluginDescriptor.getInstance().applicationComponents;
  }

  @Override
  protected List<PluginDescriptor.ComponentSpec> serviceSpecs() {
    return PluginDescriptor.getInstance().applicationServices;
  }

  @Override
  protected boolean isProjectArea() {
    return false;
  }

  @Override
  protected String expandStorageMacros(String file) {
    String options = PathManager.getOptionsPath();
    for (String macro : new String[]{"$APP_CONFIG$", "$OPTIONS$"}) {
      if (file.startsWith(macro)) return options + file.substring(macro.length());
    }
    if (file.contains("$")) return null;
    return options + "/" + file;
  }

  /** Saves the open projects, the default project and the application's own states. */
  @Override
  public void saveAll() {
    ProjectManagerImpl projectManager = (ProjectManagerImpl)getService(ProjectManager.class);
    if (projectManager != null) projectManager.saveAll();
    save();
  }

  /** Closes the open projects (saving them), saves and disposes the application, unless a listener refuses. */
  @Override
  public synchronized void exit() {
    if (myExiting || isDisposed()) return;
    for (ApplicationListener l : myListeners) {
      if (!l.canExitApplication()) return;
    }
    myExiting = true;
    for (ApplicationListener l : myListeners) l.applicationExiting();
    ProjectManagerImpl projectManager = (ProjectManagerImpl)getService(ProjectManager.class);
    if (projectManager != null) {
      if (!projectManager.closeAll()) {
        myExiting = false;
        return;
      }
      projectManager.disposeDefaultProject();
    }
    save();
    Disposer.dispose(this);
    myPool.shutdown();
  }

  @Override
  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void invokeLater(Runnable runnable, ModalityState state) {
    // The modality state is ignored here, unlike the platform, which holds the runnable until that
    // modality state allows it to run.
    SwingUtilities.invokeLater(runnable);
  }

  @Override
  public void invokeLater(Runnable runnable, Condition<?> expired) {
    SwingUtilities.invokeLater(() -> {
      if (!expired.value(null)) runnable.run();
    });
  }

  @Override
  public void invokeLater(Runnable runnable, ModalityState state, Condition<?> expired) {
    invokeLater(runnable, expired);
  }

  @Override
  public void invokeAndWait(Runnable runnable) {
    invokeAndWait(runnable, ModalityState.NON_MODAL);
  }

  @Override
  public void invokeAndWait(Runnable runnable, ModalityState state) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void runReadAction(Runnable action) {
    // No lock is taken here, unlike the platform, where a read action holds the read lock and
    // waits while a write action runs.
    action.run();
  }

  @Override
  public <T> T runReadAction(Computable<T> computation) {
    return computation.compute();
  }

  @Override
  public void runWriteAction(Runnable action) {
    AccessToken token = acquireWriteActionLock(action.getClass());
    try {
      action.run();
    }
    finally {
      token.finish();
    }
  }

  @Override
  public AccessToken acquireReadActionLock() {
    return AccessToken.EMPTY_ACCESS_TOKEN;
  }

  @Override
  public AccessToken acquireWriteActionLock(Class<?> marker) {
    for (ApplicationListener l : myListeners) l.beforeWriteActionStart(marker);
    myWriteDepth.get()[0]++;
    for (ApplicationListener l : myListeners) l.writeActionStarted(marker);
    return new AccessToken() {
      @Override
      public void finish() {
        myWriteDepth.get()[0]--;
        for (ApplicationListener l : myListeners) l.writeActionFinished(marker);
      }
    };
  }

  @Override
  public boolean isWriteAccessAllowed() {
    return myWriteDepth.get()[0] > 0;
  }

  @Override
  public boolean isReadAccessAllowed() {
    // Always true here, whereas the platform grants read access only on the dispatch thread or
    // inside a read action.
    return true;
  }

  @Override
  public <T> T runWriteAction(Computable<T> computation) {
    Object[] result = new Object[1];
    runWriteAction((Runnable)() -> result[0] = computation.compute());
    @SuppressWarnings("unchecked") T t = (T)result[0];
    return t;
  }

  @Override
  public Future<?> executeOnPooledThread(Runnable action) {
    return myPool.submit(action);
  }

  @Override
  public boolean isDispatchThread() {
    return SwingUtilities.isEventDispatchThread();
  }

  @Override
  public boolean isUnitTestMode() {
    return myUnitTestMode;
  }

  @Override
  public boolean isHeadlessEnvironment() {
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * Empty here; the platform reports an error when the caller has no read access.
   */
  @Override
  public void assertReadAccessAllowed() {
  }

  /**
   * Empty here; the platform reports an error when called outside a write action.
   */
  @Override
  public void assertWriteAccessAllowed() {
  }

  /**
   * Empty here; the platform reports an error when called off the dispatch thread.
   */
  @Override
  public void assertIsDispatchThread() {
  }

  @Override
  public void addApplicationListener(ApplicationListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addApplicationListener(ApplicationListener listener, Disposable parent) {
    myListeners.add(listener);
    Disposer.register(parent, () -> myListeners.remove(listener));
  }

  @Override
  public void removeApplicationListener(ApplicationListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public ModalityState getDefaultModalityState() {
    return ModalityState.NON_MODAL;
  }
}
