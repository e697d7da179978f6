package example;

import java.awt.Frame;
import java.net.URL;

import sun.applet.AppletResourceLoader;
import sun.applet.JARCacheEntry;

/**
 * Does the host's part: loads an applet's archive through an
 * AppletResourceLoader and prints each resource asked for.
 * <pre>
 * LoadArchive codebase archive image title [resource ...]
 * </pre>
 * A resource is a path in the archive's JARs or a URL.  An empty image or
 * title gives the dialog none.
 */
public class LoadArchive {

    public static void main(String[] args) throws Exception {
        int status = 0;
        AppletResourceLoader loader = new AppletResourceLoader(new URL(args[0]));
        try {
            loader.loadArchive(args[1], args[2], args[3]);
            for (int i = 4; i < args.length; i++) {
                JARCacheEntry entry;
                if (args[i].indexOf("://") > 0) {
                    entry = loader.getResource(new URL(args[i]));
                } else {
                    entry = loader.getResource(args[i]);
                }
                if (entry == null) {
                    System.out.println(args[i] + ": not found");
                } else {
                    System.out.println(args[i] + ": " + entry.getData().length +
                                       " bytes, " + entry.getSigners().length +
                                       " signers");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            status = 1;
        } finally {
            // The loader's signer thread keeps the JVM alive until release.
            loader.release();

            // The progress dialog hides itself once it has been on screen
            // long enough.  An image that arrives after it closed still gives
            // it a window, never shown, that keeps AWT alive: exit ends the JVM.
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++) {
                while (frames[i].isVisible()) {
                    Thread.sleep(100);
                }
            }
            System.exit(status);
        }
    }
}
