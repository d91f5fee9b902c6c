// Stands in for the host platform: the stand-in's own machinery, no plug-in API.
package host;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * File templates: a template named "Kind.ext" is the class path resource "Kind.ext.ft" under
 * fileTemplates/ (or its internal/, j2ee/, code/ folders). Its ${NAME}, ${PROJECT_NAME}, ${USER}
 * and ${DATE} are filled in.
 */
public class FileTemplates {
  private static final String[] FOLDERS = {"fileTemplates/", "fileTemplates/internal/", "fileTemplates/j2ee/", "fileTemplates/code/"};

  public static String getExtension(String templateName) {
    int dot = templateName == null ? -1 : templateName.lastIndexOf('.');
    return dot < 0 ? "" : templateName.substring(dot + 1);
  }

  /** The template's text with its variables filled; null if there is no such template. */
  public static String getText(String templateName, Project project, String name) {
    String text = load(templateName);
    if (text == null) return null;
    return text.replace("${NAME}", name)
      .replace("${PROJECT_NAME}", project == null ? "" : project.getName())
      .replace("${USER}", System.getProperty("user.name", ""))
      .replace("${DATE}", new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
  }

  private static String load(String templateName) {
    for (String folder : FOLDERS) {
      try (InputStream in = FileTemplates.class.getClassLoader().getResourceAsStream(folder + templateName + ".ft")) {
        if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      catch (IOException ignored) {
      }
    }
    return null;
  }
}
