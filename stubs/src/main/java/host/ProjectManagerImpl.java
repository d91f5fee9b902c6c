// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Disposer;

import java.io.File;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Opens projects on folders (creating the folder and its .idea if missing) and closes them, telling
 * the listeners. Opening: components are created (their states loaded), startup activities run, the
 * components and listeners hear projectOpened, then post-startup activities run. Closing saves.
 */
public class ProjectManagerImpl extends ProjectManager {
  private final ApplicationImpl myApplication;
  private final List<ProjectImpl> myOpenProjects = new CopyOnWriteArrayList<>();
  private final List<ProjectManagerListener> myListeners = new CopyOnWriteArrayList<>();
  private final Map<Project, List<ProjectManagerListener>> myProjectListeners = new HashMap<>();
  private ProjectImpl myDefaultProject;

  public ProjectManagerImpl(ApplicationImpl application) {
    myApplication = application;
  }

  public static ProjectManagerImpl getInstanceImpl() {
    return (ProjectManagerImpl)getInstance();
  }

  public ProjectImpl openProject(File folder) {
    File dir = folder.getAbsoluteFile();
    for (ProjectImpl p : myOpenProjects) {
      if (p.getBaseDirectory().equals(dir)) return p;
    }
    ProjectImpl project = new ProjectImpl(myApplication, dir, false);
    project.getConfigDirectory().mkdirs();
    project.createProjectComponents();
    StartupManagerImpl startup = (StartupManagerImpl)StartupManager.getInstance(project);
    startup.runStartupActivities();
    project.fireProjectOpened();
    myOpenProjects.add(project);
    for (ProjectManagerListener l : listeners(project)) l.projectOpened(project);
    startup.runPostStartupActivities();
    return project;
  }

  /** Closes the project unless a listener refuses: saves it, tells listeners and components, disposes it. */
  public boolean closeProject(Project project) {
    if (!(project instanceof ProjectImpl) || !myOpenProjects.contains(project)) return false;
    for (ProjectManagerListener l : listeners(project)) {
      if (!l.canCloseProject(project)) return false;
    }
    ProjectImpl p = (ProjectImpl)project;
    for (ProjectManagerListener l : listeners(project)) l.projectClosing(project);
    p.save();
    p.fireProjectClosed();
    myOpenProjects.remove(p);
    for (ProjectManagerListener l : listeners(project)) l.projectClosed(project);
    synchronized (myProjectListeners) {
      myProjectListeners.remove(project);
    }
    Disposer.dispose(p);
    return true;
  }

  /** Closes every open project; false if one refused. */
  public boolean closeAll() {
    for (ProjectImpl p : new ArrayList<>(myOpenProjects)) {
      if (!closeProject(p)) return false;
    }
    return true;
  }

  /** Saves the open projects and the default project. */
  public void saveAll() {
    for (ProjectImpl p : myOpenProjects) p.save();
    if (myDefaultProject != null) myDefaultProject.save();
  }

  public void disposeDefaultProject() {
    if (myDefaultProject != null) {
      myDefaultProject.save();
      Disposer.dispose(myDefaultProject);
      myDefaultProject = null;
    }
  }

  private List<ProjectManagerListener> listeners(Project project) {
    List<ProjectManagerListener> result = new ArrayList<>(myListeners);
    synchronized (myProjectListeners) {
      result.addAll(myProjectListeners.getOrDefault(project, Collections.emptyList()));
    }
    return result;
  }

  @Override
  public Project[] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }

  @Override
  public synchronized Project getDefaultProject() {
    if (myDefaultProject == null) {
      // The default project keeps its settings in a defaultProject/.idea folder under the config
      // path, whereas the platform keeps them in a single project.default.xml file among the
      // application options.
      myDefaultProject = new ProjectImpl(myApplication, new File(PathManager.getConfigPath(), "defaultProject"), true);
      myDefaultProject.createProjectComponents();
    }
    return myDefaultProject;
  }

  @Override
  public void addProjectManagerListener(ProjectManagerListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
    synchronized (myProjectListeners) {
      myProjectListeners.computeIfAbsent(project, k -> new ArrayList<>()).add(listener);
    }
  }

  @Override
  public void removeProjectManagerListener(ProjectManagerListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public void removeProjectManagerListener(Project project, ProjectManagerListener listener) {
    synchronized (myProjectListeners) {
      List<ProjectManagerListener> list = myProjectListeners.get(project);
      if (list != null) list.remove(listener);
    }
  }
}
