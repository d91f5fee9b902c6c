/*
 * Starts the application and opens a project on the Swing thread, loads the PluginDescriptor and
 * checks that the host hands out every service, project component, extension, action and the
 * Database tool window that the descriptor registers. Extensions of bean extension points go to
 * createBeanClass, which instantiates the classes that each bean names. DbFileTypeFactory is the
 * one expected refusal. The project is closed inside the same Swing-thread block.
 */
package host;

import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.actionSystem.EditorActionHandlerBean;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.persistence.database.DbFileTypeFactory;
import com.intellij.persistence.database.view.DatabaseView;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import javax.swing.SwingUtilities;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The start: the descriptor loads and the stand-in host creates every class that it registers. */
class StartTest {
  @Test
  void hostCreatesWhatTheDescriptorRegisters() throws Exception {
    // Everything runs inside invokeAndWait, so a failed assertion reaches JUnit wrapped in an
    // InvocationTargetException.
    SwingUtilities.invokeAndWait(() -> {
      ApplicationImpl application = HostFixture.application();
      ProjectImpl project = HostFixture.openProject();
      PluginDescriptor descriptor = PluginDescriptor.getInstance();
      assertTrue(descriptor.pluginIds.contains("com.intellij.persistence"));

      // Services and components are looked up by their interface class, loaded by name.
      for (PluginDescriptor.ComponentSpec spec : descriptor.applicationServices) {
        assertNotNull(application.getService(ComponentManagerImpl.loadClass(spec.interfaceClass)), spec.interfaceClass);
      }
      for (PluginDescriptor.ComponentSpec spec : descriptor.projectServices) {
        assertNotNull(project.getService(ComponentManagerImpl.loadClass(spec.interfaceClass)), spec.interfaceClass);
      }
      for (PluginDescriptor.ComponentSpec spec : descriptor.projectComponents) {
        assertNotNull(project.getComponent(ComponentManagerImpl.loadClass(spec.interfaceClass)), spec.interfaceClass);
      }

      for (Map.Entry<String, List<Element>> entry : descriptor.extensions.entrySet()) {
        // Every extension must target a declared extension point, whose projectArea flag picks the
        // project or the application as the place to look.
        PluginDescriptor.ExtensionPointSpec ep = descriptor.extensionPoints.get(entry.getKey());
        assertNotNull(ep, "undeclared extension point " + entry.getKey());
        ComponentManagerImpl area = ep.projectArea ? project : application;
        List<Object> extensions = Arrays.asList(area.getExtensions(entry.getKey()));
        for (Element e : entry.getValue()) {
          String name = e.getAttribute(e.hasAttribute("implementation") ? "implementation" : "implementationClass");
          // the edition check refuses DbFileTypeFactory, and the host goes on without it
          if (ep.beanClass == null && !name.equals(DbFileTypeFactory.class.getName())) {
            assertTrue(extensions.stream().anyMatch(x -> x.getClass().getName().equals(name)), name);
          }
        }
        if (entry.getKey().equals("com.intellij.fileType")) {  // a file type is the object in a field of its class
          for (Element e : entry.getValue()) {
            // Only the first of the semicolon-separated extensions is looked up, e.g. "a;b" gives
            // "a".
            FileType type = FileTypeManager.getInstance().getFileTypeByExtension(e.getAttribute("extensions").split(";")[0]);
            assertEquals(e.getAttribute("implementationClass"), type.getClass().getName());
          }
        }
        else if (ep.beanClass != null) extensions.forEach(bean -> createBeanClass(area, bean));
      }
      // The refusal arrives as an IllegalStateException whose cause carries the edition-check
      // message.
      IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> application.instantiate(DbFileTypeFactory.class));
      assertTrue(refusal.getCause().getMessage().contains("edition check refuses"));

      ActionManagerImpl actionManager = (ActionManagerImpl)ActionManager.getInstance();
      // Every action id that the plugin registers must resolve to an action.
      for (String id : actionManager.getPluginActionIds()) assertNotNull(actionManager.getAction(id), id);
      // the groups that the code looks up by id and casts
      for (String id : new String[]{"DatabaseViewPopupMenu", "DatabaseViewToolbar", "Console.TableResult.Group", "Console.EditorTableResult.Group",
                                    "Console.TableResult.Group.Secondary", "Console.TableResult.PopupGroup", "Console.TabPopupGroup"}) {
        assertInstanceOf(DefaultActionGroup.class, actionManager.getAction(id), id);
      }

      // The Database tool window sits on the right, with a DatabaseView as the disposer of its
      // first content.
      ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow("Database");
      assertEquals(ToolWindowAnchor.RIGHT, window.getAnchor());
      assertInstanceOf(DatabaseView.class, window.getContentManager().getContent(0).getDisposer());
      HostFixture.close(project);
    });
  }

  /** The class that an extension bean names (its implementation, factory or class name). */
  private static void createBeanClass(ComponentManagerImpl area, Object bean) {
    // Checked through EditorActionManager: the handler registered for the bean's action must be an
    // instance of the named class.
    if (bean instanceof EditorActionHandlerBean) {  // made with the handler it wraps
      EditorActionHandlerBean handler = (EditorActionHandlerBean)bean;
      assertInstanceOf(ComponentManagerImpl.loadClass(handler.implementationClass), EditorActionManager.getInstance().getActionHandler(handler.action));
      return;
    }
    // A bean may carry several of these fields, so each is tried in turn; getField finds only
    // public fields, missing ones are skipped, and a value that is not a String is ignored.
    for (String field : new String[]{"implementationClass", "factoryClass", "className", "instance", "implementation"}) {
      try {
        Object name = bean.getClass().getField(field).get(bean);
        if (name instanceof String) assertNotNull(area.instantiate(ComponentManagerImpl.loadClass((String)name)), (String)name);
      }
      catch (NoSuchFieldException ignored) {
      }
      catch (IllegalAccessException e) {
        // A field that exists but cannot be read fails the test instead of being skipped.
        throw new IllegalStateException(e);
      }
    }
  }
}
