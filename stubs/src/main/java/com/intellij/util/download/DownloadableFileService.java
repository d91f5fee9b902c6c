// Stands in for the host platform: written from the plug-in's callers, plain.
package com.intellij.util.download;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.io.*;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;

/**
 * Reads lists of downloadable file sets and downloads them. A list is an XML file:
 * <pre>
 * &lt;root&gt;
 *   &lt;artifact name="mysql-connector" version="5.1.22"&gt;
 *     &lt;item url="https://host/path/mysql-connector-java-5.1.22.jar" name="mysql-connector-java-5.1.22.jar"/&gt;
 *   &lt;/artifact&gt;
 * &lt;/root&gt;
 * </pre>
 * An item without a name is saved under the last part of its url.
 */
public class DownloadableFileService {
  private static final Logger LOG = Logger.getInstance(DownloadableFileService.class);
  private static final DownloadableFileService ourInstance = new DownloadableFileService();

  public static DownloadableFileService getInstance() {
    return ourInstance;
  }

  /**
   * In this stub, fetchVersions only reads the given local lists, and groupId is used just to name
   * the list in a warning. The platform's service also uses groupId to look up a list on its
   * download server.
   */
  public DownloadableFileSetVersions<DownloadableFileSetDescription> createFileSetVersions(final String groupId, final URL... localUrls) {
    return () -> {
      List<DownloadableFileSetDescription> result = new ArrayList<>();
      for (URL url : localUrls) {
        if (url == null) continue;
        try (InputStream in = url.openStream()) {
          Document document = new SAXBuilder().build(in);
          for (Object o : document.getRootElement().getChildren("artifact")) {
            result.add(readArtifact((Element)o));
          }
        }
        catch (Exception e) {
          LOG.warn("cannot read the " + groupId + " list " + url + ": " + e.getMessage());
        }
      }
      return result;
    };
  }

  private static DownloadableFileSetDescription readArtifact(Element artifact) {
    final String name = artifact.getAttributeValue("name", artifact.getAttributeValue("id", ""));
    final String version = artifact.getAttributeValue("version", "");
    final List<DownloadableFileDescription> files = new ArrayList<>();
    for (Object o : artifact.getChildren("item")) {
      Element item = (Element)o;
      final String url = item.getAttributeValue("url", "");
      String fileName = item.getAttributeValue("name");
      if (fileName == null || fileName.isEmpty()) fileName = url.substring(url.lastIndexOf('/') + 1);
      files.add(new FileDescription(url, fileName));
    }
    return new DownloadableFileSetDescription() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getVersionString() {
        return version;
      }

      @Override
      public List<? extends DownloadableFileDescription> getFiles() {
        return files;
      }

      @Override
      public String toString() {
        return name + " " + version;
      }
    };
  }

  public FileDownloader createDownloader(final DownloadableFileSetDescription description) {
    return targetDir -> {
      if (!targetDir.isDirectory() && !targetDir.mkdirs()) throw new IOException("cannot create " + targetDir);
      List<Pair<File, DownloadableFileDescription>> result = new ArrayList<>();
      for (DownloadableFileDescription file : description.getFiles()) {
        File target = new File(targetDir, file.getDefaultFileName());
        File temp = new File(targetDir, file.getDefaultFileName() + ".part");
        URLConnection connection = new URL(file.getDownloadUrl()).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        try (InputStream in = connection.getInputStream()) {
          Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
          temp.delete();
          throw new IOException("cannot download " + file.getDownloadUrl() + ": " + e.getMessage(), e);
        }
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        result.add(Pair.create(target, file));
      }
      return result;
    };
  }

  private static class FileDescription implements DownloadableFileDescription {
    private final String myUrl;
    private final String myFileName;

    FileDescription(String url, String fileName) {
      myUrl = url;
      myFileName = fileName;
    }

    @Override
    public String getDownloadUrl() {
      return myUrl;
    }

    @Override
    public String getPresentableFileName() {
      return myFileName;
    }

    @Override
    public String getPresentableDownloadUrl() {
      return myUrl;
    }

    @Override
    public String getDefaultFileName() {
      return myFileName;
    }
  }
}
