package com.intellij.persistence.database.console;

import com.intellij.persistence.jdbc.impl.RemoteDriverImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.UUID;

/**
 * The main class of the driver process that a data source's consoles and metadata loading run
 * through. It serves the JDBC driver named by its argument over RMI on the loopback address and
 * prints where on its first output line: "Port/ID: port/name", the port of the RMI registry and
 * the name the driver is bound under. It ends when its standard input closes, that is when the IDE
 * that started it is gone or stops it.
 */
public class RemoteJdbcServer {
  private static final String PORT_ID_PREFIX = "Port/ID:";

  public static void main(String[] args) throws Exception {
    if (args.length < 1) {
      System.err.println("Usage: RemoteJdbcServer <driver class>");
      System.exit(2);
    }
    InetAddress loopback = InetAddress.getLoopbackAddress();
    System.setProperty("java.rmi.server.hostname", loopback.getHostAddress());

    RemoteDriverImpl driver = new RemoteDriverImpl(args[0]);
    int port;
    try (ServerSocket socket = new ServerSocket(0, 0, loopback)) {
      port = socket.getLocalPort();
    }
    Registry registry = LocateRegistry.createRegistry(port, null, p -> new ServerSocket(p, 0, loopback));
    String name = "RemoteDriver-" + UUID.randomUUID();
    registry.bind(name, driver);

    System.out.println(PORT_ID_PREFIX + " " + port + "/" + name);
    System.out.flush();

    waitForInputEnd(System.in);
    System.exit(0);
  }

  private static void waitForInputEnd(InputStream in) {
    try {
      byte[] buffer = new byte[256];
      while (in.read(buffer) >= 0) {
        // nothing is read from the IDE; the stream only tells that it is there
      }
    }
    catch (IOException ignored) {
    }
  }
}
