/*
 * Holds the SSH proxy settings of a local data source, reads and writes them as XML child
 * elements, and opens a JSch session that forwards a free local port to the database host.
 * deserialize builds an instance from a reader and returns null when nothing meaningful is set. If
 * the input also carries remote-host, remote-port and local-port entries, it first rewrites the
 * data source URL to point at the remote address. myLocalPort is the only mutable state:
 * createTunnel sets it, and getLocalPort returns null until then.
 */
package com.intellij.javaee.module.view.dataSource;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataSourceSshTunnelConfiguration {
  public static final String ELEMENT_NAME = "ssh-properties";

  @NotNull
  private final String myProxyHost;
  @NotNull
  private final String myProxyPort;
  @NotNull
  private final String myUser;
  @NotNull
  private final String myPassword;
  @NotNull
  private final String myPrivateKeyPath;
  @NotNull
  private final String myPassphrase;
  /**
   * Not serialized and not compared by equalConfiguration; set only by a successful createTunnel.
   */
  private String myLocalPort;
  private final boolean myEnabled;
  private final boolean myUsePassword;

  public DataSourceSshTunnelConfiguration(@NotNull String proxyHost,
                                          @NotNull String proxyPort,
                                          @NotNull String user,
                                          @NotNull String password,
                                          @NotNull String privateKeyPath,
                                          @NotNull String passphrase,
                                          boolean enabled,
                                          boolean usePassword) {
    myProxyHost = proxyHost;
    myUser = user;
    myPassword = password;
    myPrivateKeyPath = privateKeyPath;
    myPassphrase = passphrase;
    myProxyPort = proxyPort;
    myEnabled = enabled;
    myUsePassword = usePassword;
  }

  /**
   * Unknown child elements are skipped. A missing tag keeps its default: empty strings, enabled
   * false and usePassword true.
   */
  @Nullable
  public static DataSourceSshTunnelConfiguration deserialize(HierarchicalStreamReader xmlReader,
                                                             @NotNull LocalDataSource dataSource) {
    String proxyHost = "";
    String proxyPort = "";
    String user = "";
    String password = "";
    String privateKeyPath = "";
    String passphrase = "";
    String remoteHost = "";
    String remotePort = "";
    String localPort = "";
    boolean enabled = false;
    boolean usePassword = true;
    while (xmlReader.hasMoreChildren()) {
      xmlReader.moveDown();
      final String name = xmlReader.getNodeName();
      final String value = xmlReader.getValue();
      if ("proxy-host".equals(name)) {
        proxyHost = value;
      }
      else if ("proxy-port".equals(name)) {
        proxyPort = value;
      }
      else if ("user".equals(name)) {
        user = value;
      }
      else if ("use-password".equals(name)) {
        usePassword = StringUtil.parseBoolean(value, true);
      }
      else if ("password".equals(name)) {
        password = value;
      }
      else if ("passphrase".equals(name)) {
        passphrase = value;
      }
      else if ("private-key-path".equals(name)) {
        privateKeyPath = value;
      }
      else if ("remote-host".equals(name)) {
        remoteHost = value;
      }
      else if ("remote-port".equals(name)) {
        remotePort = value;
      }
      else if ("local-port".equals(name)) {
        localPort = value;
      }
      else if ("enabled".equals(name)) {
        enabled = StringUtil.parseBoolean(value, false);
      }
      xmlReader.moveUp();
    }

    if (!StringUtil.isEmpty(remoteHost) && !StringUtil.isEmpty(remotePort) && !StringUtil.isEmpty(localPort)) {
      String url = dataSource.getUrl();
      // Quoting makes the port strings match and substitute literally rather than as regex syntax.
      url = url.replaceFirst(Pattern.quote(":" + localPort), Matcher.quoteReplacement(":" + remotePort));
      url = url.replace("localhost", remoteHost);
      url = url.replace("127.0.0.1", remoteHost);
      dataSource.setUrl(url);
    }

    DataSourceSshTunnelConfiguration configuration =
      new DataSourceSshTunnelConfiguration(proxyHost, proxyPort, user, password, privateKeyPath, passphrase, enabled, usePassword);
    // isEmpty ignores the proxy port and the use-password flag, so input carrying only those
    // yields null.
    return configuration.isEmpty() ? null : configuration;
  }

  /**
   * Returns null when the tunnel is disabled or the data source has no driver. The target host and
   * port come from the driver's parsing of the current URL, and an empty port falls back to the
   * driver's default.
   */
  public Session createTunnel(@NotNull LocalDataSource dataSource) throws JSchException {
    if (!isEnabled() || dataSource.getDatabaseDriver() == null) {
      return null;
    }

    final String connectionUrl = dataSource.getUrl();
    Map<String, String> dbProps = dataSource.getDatabaseDriver().parseUrlProperties(connectionUrl);

    String remoteHost = dbProps.get("host");
    String remotePort = dbProps.get("port");
    if (StringUtil.isEmpty(remotePort)) {
      remotePort = dataSource.getDatabaseDriver().getDefaultPort();
    }

    // pick a free local port for the forwarding
    int localPort = -1;
    try {
      // Port 0 lets the operating system choose a free port. The socket is closed before
      // forwarding, so the port is only known to be free at this moment; the BindException branch
      // below reports the case where binding later fails.
      ServerSocket serverSocket = new ServerSocket(0);
      try {
        localPort = serverSocket.getLocalPort();
      } finally {
        serverSocket.close();
      }
    }
    catch (IOException e) {
      throw new JSchException("Can't find a free port", e);
    }
    JSch jsch = new JSch();
    // Host keys are checked against known_hosts in the .ssh folder under the user's home
    // directory.
    jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
    // In key mode the private key is registered with the decoded passphrase before the session is
    // created.
    if (!isUsePassword()) {
      jsch.addIdentity(getPrivateKeyPath(), PasswordUtil.decodePassword(getPassphrase()));
    }
    // An unparseable proxy port is passed to JSch as -1.
    Session session = jsch.getSession(getUser(), getProxyHost(), StringUtil.parseInt(getProxyPort(), -1));
    if (isUsePassword()) {
      session.setPassword(PasswordUtil.decodePassword(getPassword()));
    }
    // The session must be connected before local forwarding can be set up.
    session.connect();
    try {
      session.setPortForwardingL(localPort, remoteHost, StringUtil.parseInt(remotePort, -1));
    } catch (JSchException e) {
      // Disconnecting here means a failed forward leaves no open session behind. A BindException
      // cause is rewrapped with the port number; any other failure is rethrown unchanged.
      session.disconnect();
      final Throwable cause = e.getCause();
      if (!(cause instanceof BindException)) {
        throw e;
      }
      throw new JSchException("Can't bind local port " + localPort, cause);
    }
    // Recorded only after forwarding succeeds, so a failure leaves the previous value in place.
    myLocalPort = String.valueOf(localPort);

    return session;
  }

  /**
   * Writes the same tags that deserialize reads, except remote-host, remote-port and local-port,
   * so the URL rewrite in deserialize applies only to input that still carries those entries.
   * Password and passphrase are written as stored, in the form PasswordUtil.decodePassword is
   * given in createTunnel.
   */
  public void serialize(@NotNull HierarchicalStreamWriter serializer) {
    serializer.startNode(ELEMENT_NAME);

    DataSource.writeTag(serializer, "enabled", Boolean.toString(myEnabled));
    DataSource.writeTag(serializer, "proxy-host", myProxyHost);
    DataSource.writeTag(serializer, "proxy-port", myProxyPort);
    DataSource.writeTag(serializer, "user", myUser);
    DataSource.writeTag(serializer, "use-password", Boolean.toString(myUsePassword));
    DataSource.writeTag(serializer, "password", myPassword);
    DataSource.writeTag(serializer, "private-key-path", myPrivateKeyPath);
    DataSource.writeTag(serializer, "passphrase", myPassphrase);

    serializer.endNode();
  }

  @NotNull
  public String getProxyHost() {
    return myProxyHost;
  }

  @NotNull
  public String getUser() {
    return myUser;
  }

  @NotNull
  public String getProxyPort() {
    return myProxyPort;
  }

  @NotNull
  public String getPassword() {
    return myPassword;
  }

  @NotNull
  public String getPrivateKeyPath() {
    return myPrivateKeyPath;
  }

  @NotNull
  public String getPassphrase() {
    return myPassphrase;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public boolean isUsePassword() {
    return myUsePassword;
  }

  public String getLocalPort() {
    return myLocalPort;
  }

  /**
   * nullize treats empty and null strings as equal on both sides. myLocalPort is left out, so two
   * configurations differing only in the tunnel port in use compare equal.
   */
  public boolean equalConfiguration(@NotNull DataSourceSshTunnelConfiguration configuration) {
    if (myEnabled != configuration.myEnabled) return false;
    if (myUsePassword != configuration.myUsePassword) return false;
    if (!StringUtil.equals(StringUtil.nullize(myProxyHost), StringUtil.nullize(configuration.myProxyHost))) return false;
    if (!StringUtil.equals(StringUtil.nullize(myProxyPort), StringUtil.nullize(configuration.myProxyPort))) return false;
    if (!StringUtil.equals(StringUtil.nullize(myUser), StringUtil.nullize(configuration.myUser))) return false;
    if (!StringUtil.equals(StringUtil.nullize(myPassword), StringUtil.nullize(configuration.myPassword))) return false;
    if (!StringUtil.equals(StringUtil.nullize(myPrivateKeyPath), StringUtil.nullize(configuration.myPrivateKeyPath))) return false;
    if (!StringUtil.equals(StringUtil.nullize(myPassphrase), StringUtil.nullize(configuration.myPassphrase))) return false;
    return true;
  }

  /**
   * True only when the tunnel is disabled and the host, user, password, key path and passphrase
   * are all empty. The proxy port and use-password flag do not count.
   */
  public boolean isEmpty() {
    if (myEnabled) return false;
    if (StringUtil.isNotEmpty(myProxyHost)) return false;
    if (StringUtil.isNotEmpty(myUser)) return false;
    if (StringUtil.isNotEmpty(myPassword)) return false;
    if (StringUtil.isNotEmpty(myPrivateKeyPath)) return false;
    if (StringUtil.isNotEmpty(myPassphrase)) return false;
    return true;
  }
}
