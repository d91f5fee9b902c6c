// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.project.ProjectManager;

import javax.swing.SwingUtilities;
import java.io.File;

/**
 * The start ({@code ./run <project-folder>}): starts the application, opens the project on the folder
 * (creating it if missing) and shows its window. Closing the window saves and ends the program.
 */
public class Main {
  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: host.Main <project-folder>");
      System.exit(2);
    }
    File folder = new File(args[0]);
    SwingUtilities.invokeAndWait(() -> {
      ApplicationImpl.start(false);
      ProjectImpl project = ((ProjectManagerImpl)ProjectManager.getInstance()).openProject(folder);
      new IdeFrame(project, true).setVisible(true);
    });
  }
}
