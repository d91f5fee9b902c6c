/*
 * Checks that starting the application alone leaves "dataSources.ids" of unknown type. It also
 * checks that DbFileTypeFactoryBase, driven with a recording consumer, offers exactly one file
 * type: the data source storage type under extension "ids", marked binary.
 */
package com.intellij.persistence.database;

import com.intellij.j2ee.openapi.impl.DataSourceStorageFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeConsumer;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.UnknownFileType;
import host.HostFixture;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The .ids storage file type. The program registers it through DbFileTypeFactory, which the
 * edition check refuses; the file type itself is tried behind it, through DbFileTypeFactoryBase.
 */
class DbFileTypeFactoryBaseTest {
  @Test
  void idsFileTypeComesOnlyFromBehindTheEditionCheck() {
    HostFixture.application();
    assertSame(UnknownFileType.INSTANCE, FileTypeManager.getInstance().getFileTypeByFileName("dataSources.ids"));

    List<String> made = new ArrayList<>();
    // The one-argument consume forwards to the two-argument form with the type's default
    // extension, so either way of registering ends in one recorded line of simple class name,
    // extensions and binary flag.
    new DbFileTypeFactoryBase().createFileTypes(new FileTypeConsumer() {
      public void consume(FileType fileType) {
        consume(fileType, fileType.getDefaultExtension());
      }

      public void consume(FileType fileType, String extensions) {
        made.add(fileType.getClass().getSimpleName() + " " + extensions + " " + fileType.isBinary());
      }
    });
    assertEquals(List.of(DataSourceStorageFileType.class.getSimpleName() + " ids true"), made);
  }
}
