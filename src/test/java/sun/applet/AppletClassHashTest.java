package sun.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppletClassHashTest {

    @Test
    void mapsListedClassesToTheirJars() throws Exception {
        AppletClassHash hash = new AppletClassHash();
        assertEquals("", hash.findJar("a.b.C"));

        hash.hashContent("a/b/C.class\nres/x.txt\n\n".getBytes(), "lib/one.lst");
        hash.hashContent("a/b/C.class\nD.class\n".getBytes(), "two.zip");
        // the .jar name is derived from the list's path; the first list keeps a name
        assertEquals("lib/one.jar", hash.findJar("a.b.C"));
        assertEquals("lib/one.jar", hash.findJar("res/x.txt"));
        assertEquals("two.jar", hash.findJar("D"));
        assertEquals("", hash.findJar("E"));

        // a known JAR has its path replaced; an unknown one is not added
        assertTrue(hash.containsJar("http://h.example/x/one.jar"));
        assertEquals("http://h.example/x/one.jar", hash.findJar("a.b.C"));
        assertFalse(hash.containsJar("three.jar"));
    }
}
