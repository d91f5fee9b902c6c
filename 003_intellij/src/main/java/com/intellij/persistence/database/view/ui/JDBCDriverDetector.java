/*
 * Finds classes on a given classpath that implement java.sql.Driver by reading their class files
 * with ASM instead of loading them. updatePossibleDriverClasses walks each classpath root, either
 * synchronously under a modal progress or as a background task. It hands the collected class names
 * to a callback on the UI thread. For each class file, isInheritor reads the bytes through a
 * resource provider that searches the classpath entries, and follows the superclass and interface
 * chain recursively. Answers are cached per file and per class name as 1 or -1, and the walk runs
 * while holding a lock on the file cache map.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.ide.highlighter.ArchiveFileType;
import com.intellij.javaee.module.view.dataSource.DataSourceUiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.persistence.DatabaseMessages;
import com.intellij.util.Function;
import com.intellij.util.NullableFunction;

import gnu.trove.TObjectIntHashMap;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Driver;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.asm4.AnnotationVisitor;
import org.jetbrains.asm4.ClassReader;
import org.jetbrains.asm4.ClassVisitor;
import org.jetbrains.asm4.FieldVisitor;
import org.jetbrains.asm4.MethodVisitor;
import org.jetbrains.asm4.Opcodes;

public class JDBCDriverDetector {
  private final Project myProject;
  private final List<VirtualFile> myClasspath;
  // cached results: 1 - yes, -1 - no, 0 - not checked yet
  private final TObjectIntHashMap<VirtualFile> myContainsDriverMap = new TObjectIntHashMap<VirtualFile>();
  /**
   * Keyed by internal class name with slashes, e.g. "org/x/Drv", using the same 1, -1, 0
   * convention as the map above.
   */
  private final TObjectIntHashMap<String> myImplementsDriverMap = new TObjectIntHashMap<String>();
  /**
   * The lock object is the file cache map itself, so the scan loop synchronizes on that map.
   */
  private final Object myCacheLock;
  private Function<String, InputStream> myResourceProvider;
  /**
   * Progress of the scan in flight, if any; a new scan cancels it first. It is written by the
   * background task and read on the UI thread.
   */
  private volatile ProgressIndicator myAsyncProgress;

  public JDBCDriverDetector(Project project, List<VirtualFile> classpath) {
    myCacheLock = myContainsDriverMap;
    myProject = project;
    myClasspath = classpath;
    myAsyncProgress = new EmptyProgressIndicator();
    myResourceProvider = null;
    myContainsDriverMap.clear();
    myImplementsDriverMap.clear();
  }

  @NotNull
  private List<VirtualFile> getVirtualFiles() {
    return myClasspath;
  }

  public Project getProject() {
    return myProject;
  }

  /**
   * packageName is the dotted path built during the walk, ending in the file name, e.g.
   * "org.x.Drv.class". Dropping the six characters of ".class" gives "org.x.Drv", and slashes turn
   * it into "org/x/Drv" for the check against "java/sql/Driver".
   */
  private boolean isJavaSqlDriverDescendant(VirtualFile file, String packageName, Function<String, InputStream> loader) {
    if (!"class".equals(file.getExtension())) return false;
    final String className = packageName.substring(0, packageName.length() - ".class".length());
    return isInheritor(className.replace('.', '/'), Driver.class.getName().replace('.', '/'), true, loader);
  }

  /**
   * Builds the provider once and reuses it for later scans; it searches the classpath list given
   * to the constructor.
   */
  private Function<String, InputStream> getClassLoaderAndCheckCaches() {
    if (myResourceProvider == null) {
      final List<VirtualFile> files = getVirtualFiles();
      myResourceProvider = new NullableFunction<String, InputStream>() {
        @Override
        public InputStream fun(String url) {
          return JDBCDriverDetector.getResourceAsStream(url, files);
        }
      };
    }
    return myResourceProvider;
  }

  /**
   * Tries entries in classpath order and returns the first readable match. Directories are
   * searched directly, archives through their jar root, and other files are skipped. A read error
   * moves on to the next entry, and null means no entry holds the resource.
   */
  @Nullable
  private static InputStream getResourceAsStream(String url, Collection<VirtualFile> files) {
    for (VirtualFile file : files) {
      VirtualFile root;
      if (file.isDirectory()) {
        root = file;
      } else if (file.getFileType() instanceof ArchiveFileType) {
        root = JarFileSystem.getInstance().getJarRootForLocalFile(file);
      } else {
        root = null;
      }

      if (root == null) {
        continue;
      }

      VirtualFile child = root.findFileByRelativePath(url);
      if (child == null) continue;
      try {
        return child.getInputStream();
      } catch (IOException e) {
        continue;
      }
    }
    return null;
  }


  /**
   * Decides whether className extends or implements baseClassName, and caches the answer. A class
   * whose bytes cannot be found returns false without being cached, so it is looked up again next
   * time; a parse error is logged and cached as -1. Example: for A extends B, where B implements
   * java/sql/Driver, A's superclass B is not the base, so B is checked recursively. B's interface
   * list matches, so B is cached as 1, and then A is cached as 1.
   */
  private boolean isInheritor(final String className,
                              final String baseClassName,
                              final boolean isInterface,
                              final Function<String, InputStream> resourceProvider) {
    boolean inheritor = false;
    int flag = myImplementsDriverMap.get(className);
    if (flag != 0) {
      inheritor = flag == 1;
    }
    else {
      final String classResource = className + ".class";
      final InputStream inputStream = resourceProvider.fun(classResource);
      if (inputStream == null) {
        return false;
      }
      try {
        final Ref<Boolean> result = new Ref<Boolean>(Boolean.FALSE);
        final ClassReader reader = new ClassReader(inputStream);
        // Only the class header matters, so the annotation, field and method visitors return null
        // to skip those parts.
        reader.accept(new ClassVisitor(Opcodes.ASM4) {
          @Override
          public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            return null;
          }

          @Override
          public FieldVisitor visitField(int access,
                                         String name,
                                         String desc,
                                         String signature,
                                         Object value) {
            return null;
          }

          @Override
          public MethodVisitor visitMethod(int access,
                                           String name,
                                           String desc,
                                           String signature,
                                           String[] exceptions) {
            return null;
          }

          @Override
          public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            // A class file whose declared name differs from the requested one contributes nothing.
            if (!name.equals(className)) {
              return;
            }
            final boolean isIntf = (access & Opcodes.ACC_INTERFACE) != 0;
            // When the base being sought is a class, an interface can never qualify.
            if (isIntf && !isInterface) {
              return;
            }
            // A direct superclass match counts only when the class and the base are the same kind.
            // Otherwise the superclass is checked recursively, and the chain ends where a class's
            // bytes are not found on the classpath.
            if (superName != null && (isIntf == isInterface && superName.equals(baseClassName) || isInheritor(superName, baseClassName,
                                                                                                              isInterface,
                                                                                                              resourceProvider))) {
              result.set(Boolean.TRUE);
              return;
            }
            // Interfaces, and through recursion their super-interfaces, are searched only when the
            // base is an interface.
            if (isInterface) {
              for (final String anInterface : interfaces) {
                if (anInterface.equals(baseClassName) || isInheritor(anInterface, baseClassName, isInterface, resourceProvider)) {
                  result.set(Boolean.TRUE);
                  return;
                }
              }
            }
          }
        }, ClassReader.SKIP_DEBUG);
        inheritor = result.get().booleanValue();
      }
      catch (Exception e) {
        DataSourceUiUtil.LOG.warn(e);
      }
      finally {
        try {
          inputStream.close();
        }
        catch (Exception e) {
          // Ignore
        }
      }
      myImplementsDriverMap.put(className, inheritor ? 1 : -1);
    }
    return inheritor;
  }

  public interface ClassesUpdater {
    void updateDriverClasses(Collection<String> fqns);
  }

  /**
   * Runs a fresh scan, cancelling one still in progress. With sync true, it blocks under a
   * cancellable modal progress; otherwise it runs as a background task whose indicator becomes
   * myAsyncProgress. In both modes, the result is delivered through invokeLater in the modality
   * state current at the call, and only if the scan was not cancelled.
   */
  public void updatePossibleDriverClasses(final boolean sync, final ClassesUpdater onDone) {
    if (myAsyncProgress != null && myAsyncProgress.isRunning()) {
      myAsyncProgress.cancel();
    }
    myAsyncProgress = new EmptyProgressIndicator();

    final List<VirtualFile> roots = getVirtualFiles();
    final ModalityState state = ModalityState.current();
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        final ProgressIndicator progress = ProgressManager.getInstance().getProgressIndicator();
        progress.setIndeterminate(true);
        final Collection<String> classes = new HashSet<String>();

        try {
          final Function<String, InputStream> resourceProvider = getClassLoaderAndCheckCaches();
          synchronized (myCacheLock) {
            for (VirtualFile root : roots) {
              // Local files are mapped to their jar root; when none is returned, the entry itself
              // is scanned, and entries from other file systems are used directly.
              final VirtualFile jarRoot = root.getFileSystem() instanceof LocalFileSystem ?
                      JarFileSystem.getInstance().getJarRootForLocalFile(root) : root;
              addPossibleDriverClasses(jarRoot == null ? root : jarRoot, classes, "", progress, resourceProvider);

            }
          }
        } finally {
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            @Override
            public void run() {
              // The field is cleared only if no newer scan has replaced it in the meantime.
              if (myAsyncProgress == progress) myAsyncProgress = null;

              // Because this runs in finally, it is reached even when the scan throws on
              // cancellation; the cancelled progress then suppresses the callback.
              if (!progress.isCanceled()) {
                onDone.updateDriverClasses(classes);
              }
            }
          }, state);
        }
      }
    };

    if (sync) {
      ProgressManager.getInstance().runProcessWithProgressSynchronously(
              runnable,
              DatabaseMessages.message("progress.scan.for.drivers.title"),
              true,
              myProject
      );
    }
    else {
      ProgressManager.getInstance().run(new Task.Backgroundable(myProject,
              DatabaseMessages.message("progress.scan.for.drivers.title"),
              false,
              PerformInBackgroundOption.ALWAYS_BACKGROUND
      ) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          myAsyncProgress = indicator;
          runnable.run();
        }
      });
    }
  }

  /**
   * Walks root depth-first, adding each driver class name it finds to fqns and returning whether
   * the subtree holds any. packageName grows by one dotted segment per level, e.g. "" then "org",
   * "org.x", and finally "org.x.Drv.class" at a file.
   */
  private boolean addPossibleDriverClasses(VirtualFile root,
                                           Collection<String> fqns,
                                           String packageName,
                                           ProgressIndicator progress,
                                           Function<String, InputStream> loader) {
    progress.checkCanceled();
    boolean result = false;

    // A subtree already known to hold no driver is skipped. A cached 1 does not short-circuit, so
    // such a subtree is walked again and its classes are re-added.
    int flag = myContainsDriverMap.get(root);
    if (flag == -1) {
      return false;
    }

    if (root.isDirectory()) {
      progress.setText(DatabaseMessages.message("progress.scan.for.drivers.text", root.getPath()));
      progress.setText2("");

      @NotNull String name;
      for (VirtualFile child : root.getChildren()) {
        name = child.getName();
        // Subdirectories whose names are not Java identifiers cannot be packages and are skipped;
        // files are always visited.
        if (!child.isDirectory() || StringUtil.isJavaIdentifier(name)) {
          result |= addPossibleDriverClasses(child, fqns, packageName + (packageName.isEmpty() ? "" : ".") + name, progress, loader);
        }
      }
    }
    else {
      progress.setText2(DatabaseMessages.message("progress.scan.for.drivers.text2", root.getPresentableName()));

      if (isJavaSqlDriverDescendant(root, packageName, loader)) {
        final String className = packageName.substring(0, packageName.length() - ".class".length());
        if (fqns != null) {
          fqns.add(className);
        }
        result = true;
      }
    }

    // Records the outcome for every visited file and directory, so later scans can skip subtrees
    // cached as -1.
    myContainsDriverMap.put(root, result ? 1 : -1);

    return result;
  }
}
