// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.xml.impl;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.xml.XmlAttributeDescriptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds what a schema declares of an attribute. The schema is the one that the root tag's
 * xsi:schemaLocation (or xsi:noNamespaceSchemaLocation) names for the tag's namespace, read from
 * disk: a relative location starts in the file's directory, a file: URL is taken as it is, and for
 * an http(s) URL the file of the same name beside the XML file (the host fetches no schemas).
 */
class XmlSchemaDescriptors {
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  @Nullable
  static XmlAttributeDescriptor findAttributeDescriptor(@NotNull XmlAttribute attribute) {
    XmlTag tag = attribute.getParent();
    PsiFile file = attribute.getContainingFile();
    if (tag == null || !(file instanceof XmlFile)) return null;
    XmlFile schema = findSchema((XmlFile)file, tag.getNamespace());
    XmlTag schemaRoot = schema == null ? null : schema.getRootTag();
    if (schemaRoot == null) return null;
    XmlTag declaration = findAttributeDeclaration(schemaRoot, tag.getLocalName(), attribute.getLocalName());
    if (declaration == null) return null;
    String name = attribute.getLocalName();
    return new XmlAttributeDescriptor() {
      @NotNull
      @Override
      public String getName() {
        return name;
      }

      @Override
      public PsiElement getDeclaration() {
        return declaration;
      }
    };
  }

  @Nullable
  private static XmlFile findSchema(@NotNull XmlFile file, @NotNull String namespace) {
    XmlTag root = file.getRootTag();
    if (root == null) return null;
    String location = null;
    for (XmlAttribute a : root.getAttributes()) {
      if (!XSI.equals(a.getNamespace()) || a.getValue() == null) continue;
      if (a.getLocalName().equals("schemaLocation")) {
        String[] parts = a.getValue().trim().split("\\s+");
        for (int i = 0; i + 1 < parts.length; i += 2) {
          if (parts[i].equals(namespace)) location = parts[i + 1];
        }
      }
      else if (a.getLocalName().equals("noNamespaceSchemaLocation") && namespace.isEmpty()) {
        location = a.getValue().trim();
      }
    }
    if (location == null || location.isEmpty()) return null;
    VirtualFile schemaFile = resolve(file.getOriginalFile().getVirtualFile(), location);
    if (schemaFile == null) return null;
    PsiFile psi = file.getManager().findFile(schemaFile);
    return psi instanceof XmlFile ? (XmlFile)psi : null;
  }

  @Nullable
  private static VirtualFile resolve(@Nullable VirtualFile xmlFile, @NotNull String location) {
    if (location.startsWith("file:")) {
      return LocalFileSystem.getInstance().findFileByPath(location.replaceFirst("^file:(//)?", ""));
    }
    VirtualFile directory = xmlFile == null ? null : xmlFile.getParent();
    if (directory == null) return null;
    if (location.startsWith("http://") || location.startsWith("https://")) {
      return directory.findChild(location.substring(location.lastIndexOf('/') + 1));
    }
    return directory.findFileByRelativePath(location);
  }

  /**
   * The attribute tag of that name in the element declaration of that name (or in the complex type
   * the element names); else any attribute declaration of that name in the schema.
   */
  @Nullable
  private static XmlTag findAttributeDeclaration(@NotNull XmlTag schemaRoot, @NotNull String element, @NotNull String attribute) {
    XmlTag elementTag = findNamed(schemaRoot, "element", element);
    XmlTag found = elementTag == null ? null : findNamed(elementTag, "attribute", attribute);
    if (found == null && elementTag != null && elementTag.getAttributeValue("type") != null) {
      String type = elementTag.getAttributeValue("type");
      XmlTag typeTag = findNamed(schemaRoot, "complexType", type.substring(type.indexOf(':') + 1));
      if (typeTag != null) found = findNamed(typeTag, "attribute", attribute);
    }
    return found != null ? found : findNamed(schemaRoot, "attribute", attribute);
  }

  @Nullable
  private static XmlTag findNamed(@NotNull XmlTag tag, @NotNull String localName, @NotNull String name) {
    for (XmlTag sub : tag.getSubTags()) {
      if (sub.getLocalName().equals(localName) && name.equals(sub.getAttributeValue("name"))) return sub;
      XmlTag found = findNamed(sub, localName, name);
      if (found != null) return found;
    }
    return null;
  }
}
