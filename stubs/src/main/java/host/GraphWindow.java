// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.graph.builder.GraphBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A window that shows a graph builder's view (a diagram; the view's menu on the empty space holds its
 * toggles). Closing it disposes the builder; closing the project closes it.
 */
public class GraphWindow extends JFrame {
  public GraphWindow(Project project, String title, GraphBuilder<?, ?> builder) {
    super(title);
    getContentPane().add(new JScrollPane(builder.getView()));
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setSize(900, 650);
    setLocationRelativeTo(null);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        builder.dispose();
      }
    });
    Disposer.register(project, () -> {
      if (isDisplayable()) dispose();
    });
  }
}
