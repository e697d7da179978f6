/*
 * Runs example.LoadArchive in a JVM of its own against a TestServer, then checks its printed
 * output and the cache directory it leaves. Each test sets the server's files, redirects and
 * flags, then calls load one or more times with a cache size and an archive list. The cache
 * messages in the output show whether a JAR was stored, loaded from the cache, re-downloaded or
 * left uncached. Runs within a test share one cache directory under the temp dir, so the order of
 * loads matters, for instance for which JAR is least recently used.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example host loads archives from a test server, each run in a JVM of
 * its own, since JARCache reads its settings once.
 */
class AppletResourceLoaderTest {

    /**
     * These are Last-Modified stamps for served files; T2 is 100000 ms, 100 seconds, after T1. A
     * JAR served with a different stamp makes its cached copy out of date.
     */
    static final long T1 = 1700000000000L, T2 = 1700000100000L;

    @TempDir
    File dir;
    /**
     * A new server for each test instance, stopped after each test.
     */
    TestServer server = new TestServer();
    /**
     * Empty by default, so the dialog has no image; one test sets a URL before loading.
     */
    String image = "";

    AppletResourceLoaderTest() throws Exception {
        // app.jar holds a 5-byte text and 3000 random bytes, the sizes the output lines check.
        server.put("app.jar", TestServer.jar("hello.txt", "hello", "big.bin", TestServer.random(3000)), T1);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    // Runs the example with the cache in dir/cache and the given cache size.
    String load(String size, String archive, String... resources) throws Exception {
        File cache = new File(dir, "cache");
        // jvm.flags and classes.dir are system properties of the test run. The JVM flags come
        // first, then the cache properties, the class path and the main class.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("jvm.flags").split(" ")));
        // The program's four arguments follow: codebase, archive, image and an empty title. Each
        // resource to print comes after them.
        args.addAll(Arrays.asList("-Dcache.directory=" + cache, "-Dcache.size=" + size,
                                  "-cp", System.getProperty("classes.dir"), "example.LoadArchive",
                                  server.url(), archive, image, ""));
        args.addAll(Arrays.asList(resources));
        return TestServer.run(dir, "java", args.toArray(new String[0]));
    }

    String[] cacheFiles() {
        // File.list returns null when the cache directory does not exist.
        return new File(dir, "cache").list();
    }

    File cacheFile(String ext) {
        // Takes the first file whose name ends with ext; the array index fails if there is none.
        return new File(dir, "cache").listFiles((d, name) -> name.endsWith(ext))[0];
    }

    @Test
    void loadsArchiveThenLoadsItFromCache() throws Exception {
        // The directory is made first; without it caching is off, as the missing-directory test
        // shows.
        new File(dir, "cache").mkdir();
        String first = load("2M", "app.jar", "hello.txt", "big.bin");
        // 2M is read as 2 × 1024 × 1024 = 2097152 bytes.
        assertTrue(first.contains("Maximum cache size: 2097152 bytes"), first);
        assertTrue(first.contains("Storing " + server.url() + "app.jar in JAR cache."), first);
        assertTrue(first.contains("hello.txt: 5 bytes, 0 signers\nbig.bin: 3000 bytes, 0 signers"), first);

        // The second run finds the JAR cached. missing.txt is in no JAR, so getResource returns
        // null and the program prints not found.
        String second = load("2M", "app.jar", "hello.txt", "big.bin", "missing.txt");
        assertTrue(second.contains("Loading " + server.url() + "app.jar from JAR cache."), second);
        assertTrue(second.contains("hello.txt: 5 bytes, 0 signers\nbig.bin: 3000 bytes, 0 signers\n"
                                   + "missing.txt: not found"), second);
    }

    @Test
    void endsWhenImageArrivesAfterDialogClosed() throws Exception {
        // the JAR is in before the image, so the dialog is closed and never shown
        server.put("logo.png", TestServer.random(100), null);
        // The image URL is served but fetched after the JAR has loaded, which leaves the closed
        // dialog with a window that LoadArchive's exit must end.
        image = server.url() + "logo.png";
        String out = load("1M", "app.jar", "hello.txt");
        assertTrue(out.contains("hello.txt: 5 bytes, 0 signers"), out);

        // none.jar is not on the server, so the load fails with a stack trace in the output. The
        // run still ends despite the dialog and its image.
        String failed = load("1M", "app.jar,none.jar", "hello.txt");
        assertTrue(failed.contains("java.io.FileNotFoundException: " + server.url() + "none.jar"), failed);
    }

    @Test
    void reDownloadsChangedJarsAndCachesNoUnstampedOnes() throws Exception {
        new File(dir, "cache").mkdir();
        // The first run only stores app.jar in the cache.
        load("1M", "app.jar");
        // the same Last-Modified, without a 304
        server.answerNotModified = false;
        // The stamp alone decides here, so app.jar is still taken from the cache.
        String same = load("1M", "app.jar", "hello.txt");
        assertTrue(same.contains("Loading " + server.url() + "app.jar from JAR cache."), same);

        // New content with the later T2 stamp makes the cached copy out of date, and the 7-byte
        // text comes from the new download.
        server.put("app.jar", TestServer.jar("hello.txt", "changed"), T2);
        String changed = load("1M", "app.jar", "hello.txt");
        assertTrue(changed.contains("Cached copy of " + server.url() + "app.jar is out of date."), changed);
        assertTrue(changed.contains("hello.txt: 7 bytes"), changed);

        String[] before = cacheFiles();
        // A null time serves plain.jar with no Last-Modified stamp. It is loaded but not cached,
        // so the cache directory keeps the same file names.
        server.put("plain.jar", TestServer.jar("plain.txt", "plain"), null);
        String plain = load("1M", "plain.jar", "plain.txt");
        assertTrue(plain.contains("The JAR will not be cached."), plain);
        assertTrue(plain.contains("plain.txt: 5 bytes"), plain);
        assertEquals(Arrays.asList(before), Arrays.asList(cacheFiles()));
    }

    @Test
    void loadsFromServerWhenCacheDirectoryIsMissing() throws Exception {
        // No mkdir here, so the cache directory is missing and caching is off.
        String out = load("1M", "app.jar", "hello.txt");
        assertTrue(out.contains("not found or not accessible.  JAR caching disabled."), out);
        // the size comes from a HEAD request
        int size = server.files.get("app.jar").length;
        assertTrue(out.contains("Total amount of JAR data to download: " + size + " bytes"), out);
        assertTrue(out.contains("hello.txt: 5 bytes"), out);
    }

    @Test
    void fullCacheDropsLeastRecentlyUsedJar() throws Exception {
        new File(dir, "cache").mkdir();
        // Random data barely compresses, so each JAR stays above 3000 bytes. With a 7K cache two
        // of them fit and a third fills it.
        for (String name : new String[] {"a.jar", "b.jar", "c.jar"}) {
            server.put(name, TestServer.jar("data", TestServer.random(3000)), T1);
        }
        // 7K is 7 × 1024 = 7168 bytes; a.jar, then b.jar, are stored in turn.
        load("7K", "a.jar");
        load("7K", "b.jar");
        // a.jar is used again, so b.jar is the least recently used
        String full = load("7K", "a.jar,c.jar");
        assertTrue(full.contains("Maximum cache size: 7168 bytes"), full);
        assertTrue(full.contains("JAR cache is full.  Cleaning up old files."), full);
        // Four files remain, a data and an index file for each of the two JARs kept.
        assertEquals(4, cacheFiles().length);

        // A larger cache shows which JAR was dropped: b.jar is stored again while a.jar and c.jar
        // come from the cache.
        String next = load("100K", "a.jar,b.jar,c.jar");
        assertTrue(next.contains("Loading " + server.url() + "a.jar from JAR cache."), next);
        assertTrue(next.contains("Storing " + server.url() + "b.jar in JAR cache."), next);
        assertTrue(next.contains("Loading " + server.url() + "c.jar from JAR cache."), next);
    }

    @Test
    void followsRedirectsOnlyToSameHostAndPortAndAtMostFive() throws Exception {
        new File(dir, "cache").mkdir();
        // Each rN redirects to the next name, and r6 redirects to app.jar. From r2 that is five
        // redirects to reach app.jar; from r1 it is six.
        String[] hops = {"r1.jar", "r2.jar", "r3.jar", "r4.jar", "r5.jar", "r6.jar", "app.jar"};
        for (int i = 0; i < 6; i++) {
            server.redirects.put(hops[i], server.url() + hops[i + 1]);
        }
        // This redirect leaves the server's host and port, so it must be refused.
        server.redirects.put("away.jar", "http://127.0.0.1:1/app.jar");

        String five = load("1M", "r2.jar", "hello.txt");
        assertTrue(five.contains("hello.txt: 5 bytes"), five);
        String six = load("1M", "r1.jar", "hello.txt");
        assertTrue(six.contains("illegal URL redirect"), six);
        String away = load("1M", "away.jar", "hello.txt");
        assertTrue(away.contains("illegal URL redirect"), away);
    }

    @Test
    void reDownloadsBrokenOrNewerCacheFiles() throws Exception {
        new File(dir, "cache").mkdir();
        load("1M", "app.jar");
        // Cutting the .d00 data file to 10 bytes breaks the cached copy. The next run reports the
        // read error and downloads and stores it again, and the run after that loads the repaired
        // copy from the cache.
        new RandomAccessFile(cacheFile(".d00"), "rw").setLength(10);
        String cut = load("1M", "app.jar", "big.bin");
        assertTrue(cut.contains("Error reading " + server.url() + "app.jar from JAR cache.  Re-downloading."), cut);
        assertTrue(cut.contains("big.bin: 3000 bytes"), cut);
        String again = load("1M", "app.jar", "big.bin");
        assertTrue(again.contains("Loading " + server.url() + "app.jar from JAR cache."), again);
        assertTrue(again.contains("big.bin: 3000 bytes"), again);

        // VERSION_INFO + 1 is written as the first byte of the index file, marking it as written
        // by a newer cache version. The JAR is then re-downloaded and stored again.
        RandomAccessFile index = new RandomAccessFile(cacheFile(".i00"), "rw");
        index.write(JARCache.VERSION_INFO + 1);
        index.close();
        String newer = load("1M", "app.jar", "big.bin");
        assertTrue(newer.contains("Re-downloading."), newer);
        assertTrue(newer.contains("Storing " + server.url() + "app.jar in JAR cache."), newer);
        assertTrue(newer.contains("big.bin: 3000 bytes"), newer);

        // an index file that can't be rewritten, even by root: loaded as if not cached
        String locked = cacheFile(".i00").getPath();
        // chattr +i sets the Linux immutable flag. The finally block clears it again so the temp
        // directory can be deleted.
        new ProcessBuilder("chattr", "+i", locked).start().waitFor();
        try {
            String unwritable = load("1M", "app.jar", "big.bin");
            assertTrue(unwritable.contains("Error writing " + server.url() + "app.jar to JAR cache."), unwritable);
            assertTrue(unwritable.contains("big.bin: 3000 bytes"), unwritable);
        } finally {
            new ProcessBuilder("chattr", "-i", locked).start().waitFor();
        }
    }

    @Test
    void signedJarKeepsItsSignersInCache() throws Exception {
        new File(dir, "cache").mkdir();
        // A copy of app.jar is signed with a key pair made in the temp dir, giving each entry one
        // signer.
        File jar = new File(dir, "signed.jar");
        Files.write(jar.toPath(), server.files.get("app.jar"));
        TestServer.run(dir, "keytool", "-genkeypair", "-keystore", "ks", "-storepass", "secret",
                       "-alias", "signer", "-dname", "CN=Signer", "-keyalg", "RSA");
        TestServer.run(dir, "jarsigner", "-keystore", "ks", "-storepass", "secret", "signed.jar", "signer");
        server.put("signed.jar", Files.readAllBytes(jar.toPath()), T1);

        // The same signer count after loading from the cache shows signers are kept with the
        // cached entries.
        String first = load("1M", "signed.jar", "hello.txt", "big.bin");
        assertTrue(first.contains("hello.txt: 5 bytes, 1 signers\nbig.bin: 3000 bytes, 1 signers"), first);
        String cached = load("1M", "signed.jar", "hello.txt", "big.bin");
        assertTrue(cached.contains("Loading " + server.url() + "signed.jar from JAR cache."), cached);
        assertTrue(cached.contains("hello.txt: 5 bytes, 1 signers\nbig.bin: 3000 bytes, 1 signers"), cached);
    }

    @Test
    void loadsListedJarWhenOneOfItsClassesIsAskedFor() throws Exception {
        new File(dir, "cache").mkdir();
        // app.jar carries the class list extra.lst naming pkg/Extra.class. extra.jar, named by
        // that list, is loaded only on demand, even though the archive list names it too.
        server.put("app.jar", TestServer.jar("hello.txt", "hello", "extra.lst", "pkg/Extra.class\n"), T1);
        server.put("extra.jar", TestServer.jar("pkg/Extra.class", "classbytes"), T1);

        String first = load("1M", "app.jar,extra.jar", "hello.txt", "pkg/Extra.class");
        // hello.txt is printed before extra.jar is stored, so extra.jar was fetched only when
        // pkg/Extra.class was asked for.
        assertTrue(first.indexOf("hello.txt: 5 bytes") < first.indexOf("Storing " + server.url() + "extra.jar"), first);
        assertTrue(first.contains("pkg/Extra.class: 10 bytes"), first);

        // the list comes from the cache too; lookups by URL
        String cached = load("1M", "app.jar,extra.jar", server.url() + "hello.txt",
                             server.url() + "pkg/Extra.class");
        assertTrue(cached.indexOf("hello.txt: 5 bytes") < cached.indexOf("Loading " + server.url() + "extra.jar"), cached);
        assertTrue(cached.contains(server.url() + "pkg/Extra.class: 10 bytes"), cached);
        // Nothing is stored in the second run: both JARs come from the cache.
        assertFalse(cached.contains("Storing"), cached);
    }
}
