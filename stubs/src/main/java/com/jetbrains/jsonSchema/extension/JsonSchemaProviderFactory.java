// Stands in for the host platform: written from the plug-in's callers, plain.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.project.Project;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Gives the schema providers of a project (extension point JavaScript.JsonSchema.ProviderFactory). */
public interface JsonSchemaProviderFactory {
  @NotNull
  List<JsonSchemaFileProvider> getProviders(@NotNull Project project);

  /** A resource next to a class, as an in-memory file; null when there is no such resource. */
  @Nullable
  static VirtualFile getResourceFile(@NotNull Class<?> baseClass, @NotNull String resourcePath) {
    try (InputStream in = baseClass.getResourceAsStream(resourcePath)) {
      if (in == null) return null;
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      String name = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
      return new LightVirtualFile(name, text);
    }
    catch (IOException e) {
      return null;
    }
  }
}
