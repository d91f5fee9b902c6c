/*
 * Tests two services of the persistence helper. The first test registers a manipulator class for a
 * model interface through an extension. It then asks a fresh registry for manipulators of a merged
 * model element and checks that a call on the result reaches both merged parts. The other two
 * tests run a composite write command over an array of steps. They check write access inside each
 * step, step order, the progress indicator handed back and undo as one command, and that a
 * throwing step stops the rest and is shown as a message with nothing left to undo.
 */
package com.intellij.persistence;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.command.undo.UndoableAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.persistence.model.manipulators.ManipulatorsRegistry;
import com.intellij.persistence.model.manipulators.PersistenceManipulator;
import com.intellij.util.Consumer;
import com.intellij.util.xml.DomService;
import host.ApplicationImpl;
import host.HostFixture;
import host.ProjectImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The persistence helper's manipulators registry and its undoable composite write. */
class PersistenceHelperImplTest {
  /** A model element of a model plug-in, and the manipulators it registers for it. */
  public interface Table {
    /**
     * The list returned is the one the test supplies, so adding to it is how a rename becomes
     * visible to the assertions.
     */
    List<String> names();
  }

  public interface Renamer extends PersistenceManipulator<Table> {
    void rename(String name);
  }

  /**
   * Its only constructor takes the Table, so whatever creates it must pass the element. rename
   * appends to whatever list names() gives back.
   */
  public static class TableRenamer implements Renamer {
    private final Table myTable;

    public TableRenamer(Table table) {
      myTable = table;
    }

    public void rename(String name) {
      myTable.names().add(name);
    }
  }

  /**
   * No class is ever registered for this interface, so the registry has nothing to return for it.
   */
  public interface Other extends PersistenceManipulator<Table> {
  }

  @Test
  void aManipulatorProviderRegistersItsManipulatorsAndAMergedElementGetsThemMerged() {
    ApplicationImpl application = HostFixture.application();
    // The provider is registered before the registry is created on the next line, so it is already
    // in place whenever the registry reads the extension point.
    application.registerExtension(ManipulatorsRegistry.EP_NAME.getName(), (Consumer<ManipulatorsRegistry>)registry ->
      registry.registerManipulator(Table.class, TableRenamer.class));
    ManipulatorsRegistry registry = new ManipulatorsRegistryImpl();

    List<String> first = new ArrayList<>();
    List<String> second = new ArrayList<>();
    // Each part's names() comes from its own supplier. One rename is expected to land in both
    // lists, so each lambda hands out its own list object.
    Table merged = DomService.getInstance().createModelMerger().mergeModels(Table.class, () -> first, () -> second);
    registry.getManipulator(merged, Renamer.class).rename("orders");
    assertEquals(List.of("orders"), first);
    assertEquals(List.of("orders"), second);
    // Null for an interface with no registered class, and null again when the element is a String
    // rather than a Table.
    assertNull(registry.getManipulator(merged, Other.class));
    assertNull(registry.getManipulator("no table", Renamer.class));
  }

  @Test
  void theCompositeWriteRunsEachStepInAWriteActionAsOneUndoableCommand() {
    ProjectImpl project = HostFixture.openProject();
    try {
      List<String> done = new ArrayList<>();
      // Each step adds its name and then records an undoable action that removes that name again,
      // so undoing the whole command should leave done empty.
      Runnable[] steps = new Runnable[2];
      for (int i = 0; i < steps.length; i++) {
        // A fresh local on each pass gives each lambda its own "step0" or "step1"; the loop
        // variable i could not be captured because it is not effectively final.
        String step = "step" + i;
        steps[i] = () -> {
          // Fails from inside the command if the helper runs a step without write access.
          assertTrue(ApplicationManager.getApplication().isWriteAccessAllowed());
          done.add(step);
          UndoManager.getInstance(project).undoableActionPerformed(new Undo(() -> done.remove(step)));
        };
      }
      // The Ref starts empty; the assertion below expects the helper to have filled it with an
      // indicator.
      Ref<ProgressIndicator> indicator = Ref.create();
      PersistenceHelper.getHelper().runCompositeWriteCommandAction(project, "Add Entities", List.of(), indicator, steps);
      assertEquals(List.of("step0", "step1"), done);
      assertNotNull(indicator.get());
      UndoManager undo = UndoManager.getInstance(project);
      // A single undo call emptying done shows that both recorded actions were grouped into one
      // undoable command.
      assertTrue(undo.isUndoAvailable(null));
      undo.undo(null);
      assertEquals(List.of(), done);
    }
    finally {
      HostFixture.close(project);
    }
  }

  @Test
  void aFailingStepStopsTheRestAndIsShown() {
    ProjectImpl project = HostFixture.openProject();
    List<String> shown = new ArrayList<>();
    // The test dialog records each message and answers OK in place of a real dialog. The previous
    // dialog is kept in old and restored in finally, so later tests see the usual behaviour.
    Messages.TestDialog old = Messages.setTestDialog(message -> {
      shown.add(message);
      return Messages.OK;
    });
    try {
      List<String> done = new ArrayList<>();
      PersistenceHelper.getHelper().runCompositeWriteCommandAction(project, "Add Entities", List.of(), Ref.create(),
                                                                   () -> done.add("first"),
                                                                   () -> { throw new IllegalStateException("no table ORDERS"); },
                                                                   () -> done.add("third"));
      // The third step never ran, and the message shown is exactly the exception's text. The first
      // step ran but recorded no undoable action, so there is nothing to undo.
      assertEquals(List.of("first"), done);
      assertEquals(List.of("no table ORDERS"), shown);
      assertFalse(UndoManager.getInstance(project).isUndoAvailable(null));
    }
    finally {
      Messages.setTestDialog(old);
      HostFixture.close(project);
    }
  }

  /**
   * Runs the given callback on undo; redo does nothing, since the tests never redo. It lists no
   * documents and reports itself global, matching the test's undo call with a null editor.
   */
  private static class Undo implements UndoableAction {
    private final Runnable myUndo;

    Undo(Runnable undo) {
      myUndo = undo;
    }

    public void undo() {
      myUndo.run();
    }

    public void redo() {
    }

    public com.intellij.openapi.command.undo.DocumentReference[] getAffectedDocuments() {
      return null;
    }

    public boolean isGlobal() {
      return true;
    }
  }
}
