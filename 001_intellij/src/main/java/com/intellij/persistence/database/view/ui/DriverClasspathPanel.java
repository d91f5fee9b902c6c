/*
 * Shows and edits a database driver's or data source's classpath as a list of file entries inside
 * a collapsible "Driver files" panel. The constructor registers the panel with
 * DatabaseDriverManager as a driver listener, and dispose removes it again. createComponent must
 * run before updateClasspath or getClasspath, because both use the list it builds. updateClasspath
 * fills the list model from the data source's own classpath or from the driver's elements, then
 * attaches a listener so later additions and removals mark the owner modified and run the onUpdate
 * callback. getClasspath reads back every entry not flagged as inherited.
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

    @NotNull
    private Project myProject;

    @Nullable
    private LocalDataSource myDataSource;

    @Nullable
    private DatabaseDriver myDriver;

    @NotNull
    private BaseConfigurableWithChangeSupport myOwner;

    private JBList myArtifactList;

    private JPanel myArtifactsPanel;

    /**
     * Optional callback, possibly null, run after each rebuild in updateClasspath and after each
     * later change to the list.
     */
    private Runnable onUpdate;

    /**
     * List entry pairing a classpath element with a File built from its first classes root URL.
     * fromParent marks inherited entries: they are drawn grey, cannot be removed, and are left out
     * of getClasspath.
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
            // Only the first classes root URL is used. If the element has no roots, file stays
            // null and the renderer falls back to the element's presentable name and a library
            // icon.
            final String url = ContainerUtil.getFirstItem(element.getClassesRootUrls());
            if (url != null) {
                file = new File(PathUtil.toPresentableUrl(url));
            }
        }

        @Override
        public String toString() {
            final String url = ContainerUtil.getFirstItem(element.getClassesRootUrls());
            return url == null ? "" : PathUtil.toPresentableUrl(url);
        }
    }

    public DriverClasspathPanel(@NotNull Project project, @Nullable DatabaseDriver driver, @Nullable LocalDataSource dataSource, @NotNull BaseConfigurableWithChangeSupport owner) {
        myProject = project;
        myDriver = driver;
        myDataSource = dataSource;
        myOwner = owner;
        // This registration is undone in dispose. Until then, driverUpdated and
        // driverFilesDownloaded rebuild the list whenever the event is for this panel's driver.
        DatabaseDriverManager.getInstance().addDriverListener(this);
    }

    public void dispose() {
        DatabaseDriverManager.getInstance().removeDriverListener(this);
    }

    public void setOnUpdate(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    /**
     * expand sets whether the hideable "Driver files" section starts open.
     */
    public JPanel createComponent(final boolean expand) {

        myArtifactsPanel = new JPanel(new BorderLayout());

        myArtifactList = new JBList();
        myArtifactList.setCellRenderer(new ColoredListCellRenderer() {
            @Override
            @SuppressWarnings({"ConstantConditions"})
            protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
                ClassPathItem item = (ClassPathItem)value;
                if (item != null) {
                    File file = item.file;
                    // Inherited entries are always grey. Own entries are regular when their file
                    // exists, and error-styled when the file is missing or there is none; for
                    // example, an own entry whose jar was deleted from disk is shown in the error
                    // style.
                    final SimpleTextAttributes style = item.fromParent ? SimpleTextAttributes.GRAY_ATTRIBUTES :
                            file != null && file.exists() ? SimpleTextAttributes.REGULAR_ATTRIBUTES :
                                    SimpleTextAttributes.ERROR_ATTRIBUTES;
                    append(file != null ? file.getPath() : item.element.getPresentableName(), style);
                    if (file != null) {
                        // Missing files get the plain file icon, directories get the folder icon,
                        // and other files get the icon of the file type registered for their
                        // extension.
                        setIcon(!file.exists() ? PlatformIcons.FILE_ICON :
                                file.isDirectory() ? PlatformIcons.FOLDER_ICON :
                                        FileTypeManager.getInstance().getFileTypeByExtension(FileUtilRt.getExtension(file.getName())).getIcon());
                    } else {
                        setIcon(PlatformIcons.LIBRARY_ICON);
                    }
                } else {
                    append("?");
                    setIcon(null);
                }
            }
        });

        final JPanel artifactsListPanel = ToolbarDecorator.createDecorator(myArtifactList).setAddAction(
                new AnActionButtonRunnable() {
                    public void run(AnActionButton button) {
                        VirtualFile[] files = doChooseFiles();
                        for (VirtualFile file : files) {
                            // Each chosen file's URL becomes one or more elements, and each
                            // element is added as an own entry. Once updateClasspath has attached
                            // its listener, every addElement fires intervalAdded, which marks the
                            // owner modified.
                            List<SimpleClasspathElement> cps = SimpleClasspathElementFactory.createElements(new String[]{file.getUrl()});
                            for (SimpleClasspathElement cp : cps) {
                                ((DefaultListModel)myArtifactList.getModel()).addElement(new ClassPathItem(cp, false));
                            }
                        }
                    }
                }
        )
                .setRemoveActionUpdater(new AnActionButtonUpdater() {
                    // The remove button is enabled only when the selected entry is not inherited.
                    public boolean isEnabled(AnActionEvent e) {
                        ClassPathItem item = (ClassPathItem)myArtifactList.getSelectedValue();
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
        // The flags allow choosing plain files and jars, with multiple selection. The overridden
        // visibility check then narrows what the dialog lists.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(true, false, true, true, false, true) {
            @Override
            public boolean isFileVisible(final VirtualFile file, final boolean showHiddenFiles) {
                // Directories and archives are shown only when the base check also allows them.
                return super.isFileVisible(file, showHiddenFiles) && (file.isDirectory() ||
                       file.getFileType() == FileTypes.ARCHIVE);
            }
        };

        descriptor.setTitle("Select Database Driver Files");
        return FileChooser.chooseFiles(descriptor, myArtifactsPanel, myProject, null);
    }

    /**
     * With a data source, an empty list is filled from the data source's own classpath, while a
     * non-empty list keeps its current model, so user edits survive driver events. Without a data
     * source, the list comes from the driver's elements. With neither, the list ends up empty.
     */
    public void updateClasspath() {
        DefaultListModel listModel = new DefaultListModel();
        boolean reused = false;

        if (myDataSource != null) {
            ListModel oldModel = myArtifactList.getModel();
            if (oldModel.getSize() == 0) {
                for (SimpleClasspathElement cp : myDataSource.getOwnClasspath()) {
                    listModel.addElement(new ClassPathItem(cp, false));
                }
            } else {
                listModel = (DefaultListModel)oldModel;
                // Marking the model as reused stops a second listener from being attached to it,
                // which would otherwise run onUpdateClasspath twice for every change.
                reused = true;
            }
        } else if (myDriver != null) {
            for (SimpleClasspathElement element : myDriver.getClasspathElements()) {
                listModel.addElement(new ClassPathItem(element, myDataSource != null));
            }
        }

        myArtifactList.setModel(listModel);
        updateEmptyText();

        // The listener is added only after the model is filled, so the initial fill does not mark
        // the owner modified.
        if (!reused) listModel.addListDataListener(new ListDataListener() {

            public void intervalAdded(ListDataEvent e) {
                onUpdateClasspath();
            }

            public void intervalRemoved(ListDataEvent e) {
                onUpdateClasspath();
            }

            public void contentsChanged(ListDataEvent e) {
                onUpdateClasspath();
            }
        });

        // onUpdate runs on every rebuild, even when the reused model did not change.
        if (onUpdate != null) {
            onUpdate.run();
        }
    }

    /**
     * Chooses the hint shown while the list is empty. With a data source: a download link if the
     * driver is not yet downloaded, otherwise a link to the driver. Without a data source: a
     * download link only when the driver has an artifact name. With no driver at all: a prompt to
     * define libraries.
     */
    private void updateEmptyText() {
        if (myDriver != null ){
            if (myDataSource != null) {
                if (!myDriver.isDownloaded()){
                    myArtifactList.getEmptyText().clear()
                            .appendText("Click to ")
                            .appendText(
                                    "download",
                                    SimpleTextAttributes.LINK_ATTRIBUTES,
                                    new DownloadActionListener()
                            )
                            .appendText(" " + myDriver.getFullName() + " files");
                } else {
                    myArtifactList.getEmptyText().clear()
                            .appendText("Using ")
                            .appendText(
                                    myDriver.getFullName(),
                                    SimpleTextAttributes.LINK_ATTRIBUTES,
                                    new ActionListener() {
                                        public void actionPerformed(ActionEvent e) {
                                            // The link opens the driver's editor only when the
                                            // owner is a DataSourceEditController; for any other
                                            // owner, clicking does nothing.
                                            if (myOwner instanceof DataSourceEditController) {
                                                ((DataSourceEditController)myOwner).showEditorFor(myDriver);
                                            }
                                        }
                                    })
                            .appendText(" driver files");
                }
            } else {
                if (StringUtil.isNotEmpty(myDriver.getArtifactName())) {
                    myArtifactList.getEmptyText().clear()
                            .appendText("Click to ")
                            .appendText("download",
                                    SimpleTextAttributes.LINK_ATTRIBUTES,
                                    new DownloadActionListener())
                            .appendText(" files");
                } else {
                    myArtifactList.setEmptyText("");
                }
            }
        } else {
            myArtifactList.setEmptyText("Define datasource libraries");
        }
    }

    /**
     * Runs for every add, remove or change event on the list model, and refreshes the empty-list
     * hint, since an addition or removal can empty or fill the list.
     */
    private void onUpdateClasspath() {
        updateEmptyText();
        myOwner.setModified(true);
        if (onUpdate != null) {
            onUpdate.run();
        }
    }

    /**
     * Returns own entries in list order, skipping null and inherited items; an empty list yields
     * an empty result.
     */
    public List<SimpleClasspathElement> getClasspath() {
        ListModel artifactListModel = myArtifactList.getModel();
        List<SimpleClasspathElement> fileList = new ArrayList<SimpleClasspathElement>();
        for (int i = 0; i < artifactListModel.getSize(); i++) {
            ClassPathItem item = (ClassPathItem)artifactListModel.getElementAt(i);
            if (item != null && !item.fromParent) {
                fileList.add(item.element);
            }
        }
        return fileList;
    }

    /**
     * Starts the driver download and, through the completion callback, rebuilds the list so the
     * downloaded files appear.
     */
    private class DownloadActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            if (myDriver != null) {
                myDriver.downloadDriver(myArtifactsPanel, new Runnable() {
                    public void run() {
                        updateClasspath();
                    }
                });
            }
        }
    }

    /**
     * Adding or removing other drivers does not affect this panel.
     */
    public void driverAdded(DatabaseDriver driver) {

    }

    public void driverRemoved(DatabaseDriver driver) {

    }

    public void driverUpdated(DatabaseDriver driver) {
        // The comparison is by reference, so only events for this exact driver instance trigger a
        // rebuild.
        if (driver == myDriver) {
            updateClasspath();
        }
    }

    public void driverFilesDownloaded(DatabaseDriver driver) {
        if (driver == myDriver) {
            updateClasspath();
        }
    }
}
