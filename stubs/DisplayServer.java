/*
 * Stand-in for the phone's display server, the program that Open and Web ask whether the Mac takes a
 * link. It listens on a Unix socket file named "elrodex-display" in the temporary folder, since
 * Java binds no abstract socket names; ShadowLocalSocket connects Open's abstract name there.
 * Each connection sends one line "url <base64 link> <base64 referrer host or -> [mac]", which is
 * printed decoded and answered "url mac" when it carries the mac flag or the link's host is named
 * on the command line, else "url phone". Start it with: java stubs/DisplayServer.java [host ...]
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class DisplayServer {

    /** The folder that holds the socket files of abstract names; tests point it at their own. */
    public static Path folder = Path.of(System.getProperty("java.io.tmpdir"));

    public static void main(String[] macHosts) throws IOException {
        Path file = folder.resolve("elrodex-display");
        Files.deleteIfExists(file);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(file));
            System.out.println("display server on " + file + ", the Mac takes " + Arrays.toString(macHosts));
            while (true) {
                try (SocketChannel peer = server.accept()) {
                    String line = new BufferedReader(Channels.newReader(peer, StandardCharsets.UTF_8)).readLine();
                    String answer = answer(line, Arrays.asList(macHosts));
                    Channels.newOutputStream(peer).write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    System.out.println("connection lost: " + e.getMessage());
                }
            }
        }
    }

    static String answer(String line, List<String> macHosts) {
        String[] part = line == null ? new String[0] : line.split(" ");
        try {
            if (part.length < 3 || !part[0].equals("url")) {
                throw new IllegalArgumentException("not a request");
            }
            String link = decode(part[1]);
            String referrer = part[2].equals("-") ? "-" : decode(part[2]);
            String host = URI.create(link).getHost();
            boolean mac = (part.length > 3 && part[3].equals("mac"))
                || macHosts.stream().anyMatch(h -> h.equalsIgnoreCase(host));
            System.out.println(link + " from " + referrer + (mac ? ": to the Mac" : ": to the phone"));
            return mac ? "url mac" : "url phone";
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage() + ": " + line);
            return "bad request";
        }
    }

    static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
