// Stand-in for the app's licence server, which can't be had here. It always refuses: every request to any path is
// answered with "<time>/INVALID/<device id>", AES/CBC encrypted with the app's own key and IV and written in hex, as
// ServerCheckTask decrypts it. Start: java -cp target/classes standin.LicenceServer [port] [values dir]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LicenceServer {
    private final HttpServer server;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;
    public int requests;

    // key and iv as the app joins them from its colour strings
    public LicenceServer(int port, String key, String iv) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(), "AES");
        this.iv = new IvParameterSpec(iv.getBytes());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        requests++;
        String query = exchange.getRequestURI().getRawQuery();
        String device = "-";
        try {
            String[] fields = new String(crypt(Cipher.DECRYPT_MODE, hex(query.substring(query.indexOf('=') + 1))),
                    StandardCharsets.UTF_8).trim().split("/");
            device = fields[fields.length - 1];
        } catch (Exception e) {
            // a request without a readable key is refused all the same
        }
        byte[] body;
        try {
            body = hex(crypt(Cipher.ENCRYPT_MODE,
                    (System.currentTimeMillis() + "/INVALID/" + device).getBytes(StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // NoPadding as the app uses it: the plain text is filled with NUL bytes to the block size.
    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, key, iv);
        return cipher.doFinal(mode == Cipher.ENCRYPT_MODE ? Arrays.copyOf(data, (data.length + 15) / 16 * 16) : data);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static byte[] hex(String text) {
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    // the value of a string resource in the app's values files, without its '#', as MainActivity.joinWithoutHash takes it
    private static String value(File dir, String name) throws IOException {
        Pattern p = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>");
        for (File f : dir.listFiles()) {
            Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (m.find()) return m.group(1).replace("#", "");
        }
        throw new IOException("no string " + name + " in " + dir);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File values = new File(args.length > 1 ? args[1] : "src/main/res/values");
        new LicenceServer(port, value(values, "darkBlue") + value(values, "darkPurple"),
                value(values, "darkGreen") + value(values, "darkRed"));
        System.out.println("licence stand-in refusing on 127.0.0.1:" + port);
    }
}
