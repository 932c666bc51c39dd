/*
 * Launches stubs/StandIn.java as a separate java process the first time port() is called, and
 * gives the same port to every later caller. Startup is detected by connecting to the port, and
 * the process is destroyed when the JVM shuts down.
 */
package LannoVel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

/**
 * Starts stubs/StandIn.java once for the test run, on a free port of 127.0.0.1.
 */
public final class StandInProcess {
  private static int port;

  public static synchronized int port() throws Exception {
    // Zero means not started yet; synchronized keeps concurrent callers from starting two
    // processes.
    if (port != 0) return port;
    int free;
    // Binding port 0 gets a free port number, and the socket is closed at once so the child can
    // bind it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      free = socket.getLocalPort();
    }
    // Runs the source file directly with the current JVM; the relative path needs the project root
    // as the working directory.
    Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "stubs/StandIn.java", String.valueOf(free)).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    // Up to 200 tries 100 ms apart, about 20 seconds, ending early if the process exits; the first
    // successful connect records the port.
    for (int i = 0; i < 200 && process.isAlive(); i++) {
      try (Socket socket = new Socket("127.0.0.1", free)) {
        return port = free;
      } catch (IOException ex) {
        Thread.sleep(100);
      }
    }
    throw new IllegalStateException("stubs/StandIn.java did not start");
  }
}
