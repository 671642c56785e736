// Stand-in for a network (TCP/IP) receipt printer, which can't be had here. It listens on a loopback port and appends
// every byte it receives to a file, so a print can be read back. Start: java -cp target/classes standin.TcpPrinter [port] [file]
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts loopback TCP connections one at a time on a daemon thread and appends each connection's
 * bytes to the file; it never sends a byte back, unlike a real receipt printer, which can answer
 * status requests.
 */
public final class TcpPrinter {
    private final ServerSocket server;
    private final File file;

    // port 0 takes a free one
    public TcpPrinter(int port, File file) throws IOException {
        this.file = file;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "tcp-printer");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    // one connection at a time, as a printer takes them
    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept(); InputStream in = client.getInputStream();
                 FileOutputStream out = new FileOutputStream(file, true)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                // stopped, or the client went away: the next one is served
            }
        }
    }

    public static void main(String[] args) throws Exception {
        TcpPrinter printer = new TcpPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100,
                new File(args.length > 1 ? args[1] : "printer.bin"));
        System.out.println("printer stand-in on 127.0.0.1:" + printer.port() + ", writing to " + printer.file);
        Thread.currentThread().join();
    }
}
