/*
 * Serves byte arrays from in-memory maps over HTTP on a loopback port the system picks. Tests fill
 * files, modified and redirects, then point clients at url(). Each request runs on a pooled thread
 * through handle, which chooses 302, 404, 304 or 200 and sends a body only for a 200 GET. The
 * fields sendLength, answerNotModified and jarDelay change how those answers are sent. Static
 * helpers build JAR bytes, make seeded random bytes and run a JDK tool in a child process.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * An HTTP server on 127.0.0.1 for the tests.  It serves the files put in it,
 * with a Last-Modified time where one is given, and answers
 * If-Modified-Since with 304.
 */
class TestServer {

    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Long> modified = new HashMap<>();
    final Map<String, String> redirects = new HashMap<>();
    boolean sendLength = true;
    boolean answerNotModified = true;
    int jarDelay;  // milliseconds before a JAR's body is sent
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets requests run side by side, so one held back by jarDelay does not
        // stall the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * A null lastModified is stored as null, and handle then sends no Last-Modified header for
     * that path.
     */
    void put(String path, byte[] data, Long lastModified) {
        files.put(path, data);
        modified.put(path, lastModified);
    }

    void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // Drops the leading slash, so a request for "/lib/a.jar" looks up the key "lib/a.jar";
        // getPath leaves out any query.
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] data = files.get(path);
        Long mod = modified.get(path);
        int code = data == null ? 404 : 200;
        // A redirect takes precedence over a stored file and is answered with 302 even when no
        // file exists.
        if (redirects.containsKey(path)) {
            ex.getResponseHeaders().set("Location", redirects.get(path));
            code = 302;
        } else if (mod != null) {
            DateTimeFormatter http = DateTimeFormatter.RFC_1123_DATE_TIME;
            ex.getResponseHeaders().set("Last-Modified",
                http.format(Instant.ofEpochMilli(mod).atZone(ZoneOffset.UTC)));
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            // HTTP dates carry whole seconds, so a mod of 1000500 ms is sent as second 1000; a
            // client that echoes it back parses to 1000000, which is less than mod, and gets 200
            // rather than 304.
            if (answerNotModified && since != null &&
                ZonedDateTime.parse(since, http).toInstant().toEpochMilli() >= mod) {
                code = 304;
            }
        }
        // A length of -1 sends headers only, so a HEAD answer for a file gets its Content-Length
        // set by hand.
        if (code != 200 || ex.getRequestMethod().equals("HEAD")) {
            if (code == 200 && sendLength) {
                ex.getResponseHeaders().set("Content-Length", "" + data.length);
            }
            ex.sendResponseHeaders(code, -1);
        } else {
            if (path.endsWith(".jar")) {
                try {
                    // An interrupt only cuts the wait short; the body is still sent.
                    Thread.sleep(jarDelay);
                } catch (InterruptedException e) {
                }
            }
            // For this server a length of 0 means a chunked body, so sendLength false leaves out
            // Content-Length.
            ex.sendResponseHeaders(200, sendLength ? data.length : 0);
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    /** A JAR of the given entries: name, content, name, content... */
    static byte[] jar(Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JarOutputStream jos = new JarOutputStream(bos);
        // Takes arguments in name and content pairs; content is either a String, encoded in the
        // platform charset, or a byte array.
        for (int i = 0; i < entries.length; i += 2) {
            jos.putNextEntry(new ZipEntry((String) entries[i]));
            Object data = entries[i + 1];
            jos.write(data instanceof String ? ((String) data).getBytes() : (byte[]) data);
        }
        // Closing writes the JAR's central directory, which has to happen before the bytes are
        // taken.
        jos.close();
        return bos.toByteArray();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeding with n means every call with the same size returns the same bytes.
        new java.util.Random(n).nextBytes(b);
        return b;
    }

    /** Runs a JDK tool or a JVM, asserts that it ends, and returns what it printed. */
    static String run(File dir, String tool, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/" + tool);
        cmd.addAll(Arrays.asList(args));
        // Output goes to a file in dir so the child never blocks on a full pipe.
        File out = File.createTempFile("out", ".txt", dir);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
            .redirectOutput(out).start();
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        // Kills a child that outlived the timeout; after a normal exit this has no effect.
        p.destroyForcibly();
        String text = new String(Files.readAllBytes(out.toPath()));
        // The assertion comes after the read so a failure message shows what the child printed.
        assertTrue(ended, "did not end: " + cmd + "\n" + text);
        return text;
    }
}
