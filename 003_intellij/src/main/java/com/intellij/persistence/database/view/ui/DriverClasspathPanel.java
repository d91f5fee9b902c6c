/*
 * Edits the list of driver files (classpath entries) for a database driver or a local data source,
 * and reports changes to an owning configurable. The constructor registers the panel as a driver
 * listener and dispose unregisters it, so each panel must be disposed. createComponent builds the
 * list and must run before updateClasspath. updateClasspath fills the list model from the data
 * source or the driver and attaches a listener to it. Every later add, remove or change in that
 * model marks the owner modified, refreshes the empty-list hint and runs the optional onUpdate
 * callback, and getClasspath reads the user's entries back out.
 */
package com.intellij.persistence.database.view.ui;

import com.intellij.javaee.dataSource.DatabaseDriver;
import com.intellij.javaee.dataSource.DatabaseDriverListener;
import com.intellij.javaee.dataSource.DatabaseDriverManager;
import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.options.BaseConfigurableWithChangeSupport;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AnActionButton;
import com.intellij.ui.AnActionButtonRunnable;
import com.intellij.ui.AnActionButtonUpdater;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.ToolbarDecorator;
import com.intellij.ui.components.JBList;
import com.intellij.util.PathUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DriverClasspathPanel implements Disposable, DatabaseDriverListener {
  @NotNull private Project myProject;
  @Nullable private LocalDataSource myDataSource;
  @Nullable private DatabaseDriver myDriver;
  @NotNull private BaseConfigurableWithChangeSupport myOwner;
  private JBList myArtifactList;
  private JPanel myArtifactsPanel;
  /**
   * Optional callback run after each rebuild of the list and after each change to its contents;
   * while it is null, nothing is called.
   */
  private Runnable onUpdate;

  /**
   * One row of the list: the classpath element plus, when it has a classes root URL, the local
   * file that URL points to. Rows with fromParent set are drawn grey, cannot be removed and are
   * left out of getClasspath.
   */
  private static class ClassPathItem {
    @NotNull
    SimpleClasspathElement element;
    @Nullable
    File file;
    boolean fromParent;

    ClassPathItem(@NotNull SimpleClasspathElement element, boolean fromParent) {
      this.element = element;
      this.fromParent = fromParent;

      // Only the first classes root picks the file. An element with no roots keeps file null and
      // is rendered by its presentable name with a library icon.
      String url = ContainerUtil.getFirstItem(element.getClassesRootUrls());
      if (url != null) {
        file = new File(PathUtil.toPresentableUrl(url));
      }
    }
  }

  public DriverClasspathPanel(@NotNull Project project,
                              @Nullable DatabaseDriver databaseDriver,
                              @Nullable LocalDataSource dataSource,
                              @NotNull BaseConfigurableWithChangeSupport owner) {
    myProject = project;
    myDriver = databaseDriver;
    myDataSource = dataSource;
    myOwner = owner;

    DatabaseDriverManager.getInstance().addDriverListener(this);
  }

  public void dispose() {
    DatabaseDriverManager.getInstance().removeDriverListener(this);
  }

  public void setOnUpdate(Runnable onUpdate) {
    this.onUpdate = onUpdate;
  }

  public JPanel createComponent(boolean expand) {
    myArtifactsPanel = new JPanel(new BorderLayout());

    myArtifactList = new JBList();
    myArtifactList.setCellRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(JList list, Object value, int index, boolean selected,
                                           boolean hasFocus) {
        ClassPathItem item = (ClassPathItem) value;
        if (item != null) {
          File file = item.file;

          // Grey for inherited rows, the regular style for files that exist on disk, and the error
          // style for a missing file or for an element with no file at all.
          SimpleTextAttributes style = item.fromParent
                                       ? SimpleTextAttributes.GRAY_ATTRIBUTES
                                       : file != null && file.exists()
                                         ? SimpleTextAttributes.REGULAR_ATTRIBUTES
                                         : SimpleTextAttributes.ERROR_ATTRIBUTES;

          append(file != null ? file.getPath() : item.element.getPresentableName(), style);
          if (file != null) {
            // A missing file gets the plain file icon and a directory the folder icon. Anything
            // else gets the icon of the file type registered for its extension, so a ".jar" path
            // shows that type's icon.
            setIcon(!file.exists()
                    ? PlatformIcons.FILE_ICON
                    : file.isDirectory()
                      ? PlatformIcons.FOLDER_ICON
                      : FileTypeManager.getInstance().getFileTypeByExtension(FileUtilRt.getExtension(file.getName())).getIcon());
          }else{
            setIcon(PlatformIcons.LIBRARY_ICON);
          }
        } else {
          // A null value has no item to describe, so a placeholder is drawn and any icon left from
          // a previous row is cleared.
          append("?");
          setIcon(null);
        }
      }
    });

    JPanel artifactsListPanel = ToolbarDecorator.createDecorator(myArtifactList)
      .setAddAction(new AnActionButtonRunnable() {
        @Override
        public void run(AnActionButton button) {
          VirtualFile[] files = doChooseFiles();
          // One chosen file may expand to several classpath elements, and each is added as the
          // user's own entry. Once updateClasspath has attached its listener, each addition also
          // marks the owner modified.
          for (VirtualFile file : files) {
            for (SimpleClasspathElement cpe : SimpleClasspathElementFactory.createElements(file.getUrl())) {
              ((DefaultListModel)myArtifactList.getModel()).addElement(new ClassPathItem(cpe, false));
            }
          }
        }
      }).setRemoveActionUpdater(new AnActionButtonUpdater() {
        @Override
        public boolean isEnabled(AnActionEvent e) {
          ClassPathItem item = (ClassPathItem) myArtifactList.getSelectedValue();
          // Inherited rows stay in the list; only entries owned by the user or the data source can
          // be removed.
          return !item.fromParent;
        }
      })
      .createPanel();

    HideableDecorator artifactsDecorator = new HideableDecorator(myArtifactsPanel, "Driver files", false);
    artifactsDecorator.setContentComponent(artifactsListPanel);
    artifactsDecorator.setOn(expand);
    myArtifactsPanel.add(artifactsListPanel, BorderLayout.CENTER);

    return myArtifactsPanel;
  }

  private VirtualFile[] doChooseFiles() {
    // The subclass narrows what the chooser tree shows, on top of what the descriptor flags
    // already allow.
    FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, true, true, false, true) {
      @Override
      public boolean isFileVisible(VirtualFile file, boolean showHiddenFiles) {
        // Directories and archives are shown only when the base check also allows them.
        return super.isFileVisible(file, showHiddenFiles) && (file.isDirectory() || file.getFileType() == FileTypes.ARCHIVE);
      }
    };
    descriptor.setTitle("Select Database Driver Files");
    return FileChooser.chooseFiles(descriptor, myArtifactsPanel, myProject, null);
  }

  /**
   * Rebuilds the list model. With a data source, an empty list is filled from the source's own
   * classpath, while a non-empty list is kept as it is, so entries the user added or removed
   * survive a driver update or download. Without a data source, the driver's classpath elements
   * are listed; with neither, the list ends up empty.
   */
  public void updateClasspath() {
    DefaultListModel listModel = new DefaultListModel();
    boolean reused = false;

    if (myDataSource != null) {
      final ListModel oldModel = myArtifactList.getModel();
      if (oldModel.getSize() == 0) {
        final LocalDataSource source = myDataSource;
        for (SimpleClasspathElement cp : source.getOwnClasspath()) {
          listModel.addElement(new ClassPathItem(cp, false));
        }
      } else {
        // The old model is reused in place, so its existing listener keeps reporting changes.
        listModel = (DefaultListModel)oldModel;
        reused = true;
      }
    } else if (myDriver != null) {

      for (SimpleClasspathElement element : myDriver.getClasspathElements()) {
        listModel.addElement(new ClassPathItem(element, myDataSource != null));
      }
    }
    myArtifactList.setModel(listModel);
    updateEmptyText();
    // The listener is attached after setModel, so the initial fill does not mark the owner
    // modified. A reused old model keeps the listener it already has.
    if (!reused) listModel.addListDataListener(new ListDataListener() {
      @Override
      public void intervalAdded(ListDataEvent e) {
        onUpdateClasspath();
      }

      @Override
      public void intervalRemoved(ListDataEvent e) {
        onUpdateClasspath();
      }

      @Override
      public void contentsChanged(ListDataEvent e) {
        onUpdateClasspath();
      }
    });

    // Runs after every rebuild, even when the contents did not change.
    if (onUpdate != null) {
      onUpdate.run();
    }
  }

  /**
   * Chooses the hint shown when the list is empty. With a data source, the hint offers to download
   * the driver, or, once it is downloaded, names the driver with a link to its editor. Without a
   * data source, a download link appears only when the driver names an artifact. With no driver at
   * all, the user is asked to define libraries.
   */
  private void updateEmptyText() {
    if (myDriver != null) {
      if (myDataSource != null) {
        if (!myDriver.isDownloaded()) {
          myArtifactList.getEmptyText().clear()
            .appendText("Click to ")
            .appendText("download", SimpleTextAttributes.LINK_ATTRIBUTES, new DownloadActionListener())
            .appendText(" " + myDriver.getFullName() + " files");
        } else {
          myArtifactList.getEmptyText().clear()
            .appendText("Using ")
            .appendText(myDriver.getFullName(), SimpleTextAttributes.LINK_ATTRIBUTES, new ActionListener() {
              @Override
              public void actionPerformed(ActionEvent e) {
                // The link acts only when the owner is an edit controller; for any other owner,
                // clicking does nothing.
                if (myOwner instanceof DataSourceEditController) {
                  ((DataSourceEditController)myOwner).showEditorFor(myDriver);
                }
              }
            })
            .appendText(" driver files");
        }
      } else if (!StringUtil.isEmpty(myDriver.getArtifactName())) {
        myArtifactList.getEmptyText().clear()
          .appendText("Click to ")
          .appendText("download", SimpleTextAttributes.LINK_ATTRIBUTES, new DownloadActionListener())
          .appendText(" files");
      }  else {
        myArtifactList.setEmptyText("");
      }
    } else {
      myArtifactList.setEmptyText("Define datasource libraries");
    }
  }

  /**
   * Called for every model event, so each single addition or removal both flags the owner modified
   * and re-runs the callback.
   */
  private void onUpdateClasspath() {
    updateEmptyText();

    myOwner.setModified(true);
    if (onUpdate != null) {
      onUpdate.run();
    }
  }

  /**
   * Returns the user's own entries in list order. Null and inherited rows are skipped, so an empty
   * or all-inherited list yields an empty result.
   */
  public List<SimpleClasspathElement> getClasspath() {
    ListModel artifactListModel = myArtifactList.getModel();
    List<SimpleClasspathElement> fileList = new ArrayList<SimpleClasspathElement>();
    for (int i = 0; i < artifactListModel.getSize(); i++) {
      ClassPathItem item = (ClassPathItem) artifactListModel.getElementAt(i);
      if (item != null && !item.fromParent) {
        fileList.add(item.element);
      }
    }
    return fileList;
  }

  /**
   * Starts the driver download and rebuilds the list when the download calls back; with no driver,
   * a click does nothing.
   */
  private class DownloadActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (myDriver != null) {
        myDriver.downloadDriver(myArtifactsPanel, new Runnable() {
          @Override
          public void run() {
            updateClasspath();
          }
        });
      }
    }
  }

  @Override
  public void driverAdded(DatabaseDriver driver) {
    // do nothing
  }

  @Override
  public void driverRemoved(DatabaseDriver driver) {
    // do nothing
  }

  @Override
  public void driverUpdated(DatabaseDriver driver) {
    // Reference comparison: only events for this panel's own driver object trigger a rebuild.
    if (driver == myDriver) {
      updateClasspath();
    }
  }

  @Override
  public void driverFilesDownloaded(DatabaseDriver driver) {
    if (driver == myDriver) {
      updateClasspath();
    }
  }
}
