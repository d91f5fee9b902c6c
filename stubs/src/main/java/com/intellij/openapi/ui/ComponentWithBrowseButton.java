// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.openapi.ui;

import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.*;
import java.awt.*;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/** A component with a "..." button after it. */
public class ComponentWithBrowseButton<Comp extends JComponent> extends JPanel {
  private final Comp myComponent;
  private final FixedSizeButton myBrowseButton;

  public ComponentWithBrowseButton(Comp component, ActionListener browseActionListener) {
    super(new BorderLayout(2, 0));
    myComponent = component;
    add(component, BorderLayout.CENTER);
    // The platform also binds Shift+Enter in the component to press this button; this stub adds no
    // shortcut.
    myBrowseButton = new FixedSizeButton(component);
    if (browseActionListener != null) myBrowseButton.addActionListener(browseActionListener);
    add(myBrowseButton, BorderLayout.EAST);
  }

  public final Comp getChildComponent() {
    return myComponent;
  }

  public FixedSizeButton getButton() {
    return myBrowseButton;
  }

  public void addActionListener(ActionListener listener) {
    myBrowseButton.addActionListener(listener);
  }

  public void removeActionListener(ActionListener listener) {
    myBrowseButton.removeActionListener(listener);
  }

  public void setButtonEnabled(boolean enabled) {
    myBrowseButton.setEnabled(enabled);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    myBrowseButton.setEnabled(enabled);
    myComponent.setEnabled(enabled);
  }

  public void setTextFieldPreferredWidth(int charCount) {
    Dimension size = myComponent.getPreferredSize();
    size.width = myComponent.getFontMetrics(myComponent.getFont()).charWidth('a') * charCount;
    myComponent.setPreferredSize(size);
  }

  /** Lets the user choose a file and puts its path into the component. */
  public static class BrowseFolderActionListener<T extends JComponent> implements ActionListener {
    private final String myTitle;
    private final String myDescription;
    protected final ComponentWithBrowseButton<T> myTextComponent;
    private final TextComponentAccessor<T> myAccessor;
    private final Project myProject;
    private final FileChooserDescriptor myFileChooserDescriptor;

    public BrowseFolderActionListener(String title, String description, ComponentWithBrowseButton<T> textField, Project project,
                                      FileChooserDescriptor fileChooserDescriptor, TextComponentAccessor<T> accessor) {
      myTitle = title;
      myDescription = description;
      myTextComponent = textField;
      myProject = project;
      myFileChooserDescriptor = fileChooserDescriptor;
      myAccessor = accessor;
    }

    protected String getComponentText() {
      return myAccessor.getText(myTextComponent.getChildComponent()).trim();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // This sets the title and description on the caller's descriptor itself, so they stay set
      // for later uses; the platform applies them to a copy and leaves the given descriptor as it
      // was.
      if (myTitle != null) myFileChooserDescriptor.setTitle(myTitle);
      if (myDescription != null) myFileChooserDescriptor.setDescription(myDescription);
      String text = getComponentText();
      VirtualFile toSelect = text.isEmpty() ? null : LocalFileSystem.getInstance().findFileByPath(text.replace(File.separatorChar, '/'));
      VirtualFile chosen = FileChooser.chooseFile(myFileChooserDescriptor, myTextComponent, myProject, toSelect);
      if (chosen != null) onFileChosen(chosen);
    }

    protected void onFileChosen(VirtualFile chosenFile) {
      myAccessor.setText(myTextComponent.getChildComponent(), chosenFile.getPresentableUrl());
    }
  }
}
