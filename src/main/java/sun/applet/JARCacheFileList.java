package sun.applet;

import java.io.File;
import java.util.Vector;

/**
 * The files of the JAR cache, oldest first by their last-modified time.
 * JARCache rewrites an index file each time it checks that JAR, so the
 * oldest index file belongs to the least recently used JAR.
 */
class JARCacheFileList {

    private Vector files = new Vector();

    /**
     * Adds a file in its place by last-modified time.
     */
    void insert(File f) {
        long time = f.lastModified();
        int i = files.size();
        while (i > 0 && ((File)files.elementAt(i - 1)).lastModified() > time) {
            i--;
        }
        files.insertElementAt(f, i);
    }

    /**
     * Takes the oldest file off the list and returns it, or null when the
     * list is empty.
     */
    File getOldestFile() {
        if (files.isEmpty()) {
            return null;
        }
        File f = (File)files.firstElement();
        files.removeElementAt(0);
        return f;
    }
}
