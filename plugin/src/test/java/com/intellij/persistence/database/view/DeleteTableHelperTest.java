package com.intellij.persistence.database.view;

import com.intellij.javaee.dataSource.DatabaseForeignKey;
import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.javaee.dataSource.DatabaseTableKey;
import com.intellij.persistence.database.DatabaseTableLongInfo;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The order in which tables with foreign keys are dropped, and the tables that can't be dropped. */
class DeleteTableHelperTest {
  private static DatabaseTableData table(String name) {
    return new DatabaseTableData(name, "S", "DB", "TABLE", null);
  }

  /** The key of child to parent, as the schema loader reads it: imported by the child, exported by the parent. */
  private static void reference(DatabaseTableData child, DatabaseTableData parent) {
    DatabaseForeignKey key = new DatabaseForeignKey(child, parent);
    key.setName("FK_" + child.getName());
    key.setRefTableName(parent.getName());
    key.setRefSchema("S");
    key.setRefCatalog("DB");
    child.getForeignKeys().add(key);
    DatabaseTableKey exported = new DatabaseTableKey(child);
    exported.setName(key.getName());
    parent.getExportedKeys().add(exported);
  }

  private static List<String> names(List<DatabaseTableLongInfo> tables) {
    return tables.stream().map(DatabaseTableLongInfo::getName).toList();
  }

  @Test
  void aTableIsDroppedBeforeTheTablesItReferences() {
    // C -> B -> A -> ROOT, and D apart; B and A both reference and are referenced, so their order comes from their keys
    DatabaseTableData root = table("ROOT"), a = table("A"), b = table("B"), c = table("C"), d = table("D");
    reference(a, root);
    reference(b, a);
    reference(c, b);
    assertEquals(List.of("C", "B", "A", "ROOT", "D"), names(DeleteTableHelper.getDeletionOrder(List.of(b, d, root, c, a), true)));

    // B stays, and it references A: A can't be dropped
    UnsupportedOperationException refused = assertThrows(UnsupportedOperationException.class, () -> DeleteTableHelper.getDeletionOrder(List.of(a, root, c), true));
    assertEquals("Can not delete table B, because constraint FK_B exists on table B.", refused.getMessage());
    assertEquals(List.of("C", "A", "ROOT"), names(DeleteTableHelper.getDeletionOrder(List.of(a, root, c), false)));
  }
}
