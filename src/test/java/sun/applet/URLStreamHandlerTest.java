/*
 * Runs java.net.URL's main in a separate JVM, with java.base patched from the folder named by the
 * url.dir system property. It then checks the printed lines: first the base URL, then each later
 * spec resolved against it.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** URLStreamHandler run by the stand-in of the old JRE's URL, in a JVM of its own. */
class URLStreamHandlerTest {

    @TempDir
    File dir;

    @Test
    void resolvesAndWritesOutURLs() throws Exception {
        // The last spec, "//h:x/", has a port that is not a number; the expected output shows it
        // written out as host h with no port.
        String out = TestServer.run(dir, "java",
            "--patch-module", "java.base=" + System.getProperty("url.dir"),
            "-m", "java.base/java.net.URL", "http://h.example:8080/a/b.html",
            "/x/y.html", "c.html#top", "../d.html", "//o.example:81/e", "//h:x/");
        assertEquals("http://h.example:8080/a/b.html\n"
                     + "http://h.example:8080/x/y.html\n"
                     + "http://h.example:8080/a/c.html#top\n"
                     + "http://h.example:8080/d.html\n"
                     + "http://o.example:81/e\n"
                     + "http://h/\n", out);
    }
}
