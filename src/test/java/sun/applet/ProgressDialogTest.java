/*
 * Drives ProgressDialog through AppletResourceLoader.loadArchive against a TestServer serving a
 * JAR of 100000 random bytes. It checks the dialog's title, label texts, image placement, window
 * events and how long it stays on screen. load takes the newest Frame as the dialog, so each test
 * relies on the loader having just made one. Component 0 is the total line, 2 the file line and 3
 * the image.
 */
package sun.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dialog that the loader shows; JARCache is off in this JVM, so sizes come from HEAD. */
class ProgressDialogTest {

    TestServer server = new TestServer();
    byte[] jar = TestServer.jar("big.bin", TestServer.random(100000));
    /**
     * Whole kilobytes, rounded down by integer division, as the dialog's total line shows them.
     */
    String kb = jar.length / 1024 + "KB";

    ProgressDialogTest() throws Exception {
        server.put("app.jar", jar, 1700000000000L);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    // Loads app.jar through a new loader and returns its dialog.
    ProgressDialog load(String image, String title) throws Exception {
        // loadArchive returns once the download is done, while the dialog may still be on screen.
        new AppletResourceLoader(new URL(server.url())).loadArchive("app.jar", image, title);
        Frame[] frames = Frame.getFrames();
        return (ProgressDialog) frames[frames.length - 1];
    }

    static String text(ProgressDialog dialog, int label) {
        // progressStr holds the label's text and is read directly.
        return ((ProgressDialog.ProgressLabel) dialog.getComponent(label)).progressStr;
    }

    static long waitHidden(ProgressDialog dialog) throws InterruptedException {
        // Polls until the dialog hides itself and returns the time it was seen hidden.
        while (dialog.isVisible()) {
            Thread.sleep(50);
        }
        return System.currentTimeMillis();
    }

    @Test
    void showsKnownTotalUntilDownloadComplete() throws Exception {
        long start = System.currentTimeMillis();
        ProgressDialog dialog = load("", "Demo");
        assertTrue(dialog.isVisible());
        assertEquals("Starting product: Demo...", dialog.getTitle());
        // The dialog stays up at least 2000 ms from the start of the load, however fast the
        // download.
        assertTrue(waitHidden(dialog) - start >= 2000);
        assertEquals("Downloading program components: " + kb + " of " + kb + " (100%)", text(dialog, 0));
        assertEquals("Download complete.", text(dialog, 2));
    }

    @Test
    void showsUnknownTotalWithoutContentLength() throws Exception {
        // Without Content-Length the total reads Unknown, and only the amount downloaded is shown.
        server.sendLength = false;
        // A null image and an empty title give the default title.
        ProgressDialog dialog = load(null, "");
        assertEquals("Starting Application...", dialog.getTitle());
        waitHidden(dialog);
        assertEquals("Downloading program components: " + kb + " of Unknown", text(dialog, 0));
    }

    @Test
    void showsImageAboveLabelOrGoesOnWithoutIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        server.put("logo.png", png.toByteArray(), null);
        server.jarDelay = 1000;  // the image is in before the JAR

        ProgressDialog dialog = load(server.url() + "logo.png", "Demo");
        assertTrue(dialog.isVisible());
        Component image = dialog.getComponent(3);
        // The image keeps its 30 pixel height and sits above the total line.
        assertEquals(30, image.getHeight());
        assertTrue(image.getY() < dialog.getComponent(0).getY());
        // the same image, still loaded for the first dialog
        assertTrue(load(server.url() + "logo.png", "Again").isVisible());
        waitHidden(dialog);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the message for the missing image and restored in the
        // finally block.
        System.setOut(new PrintStream(printed, true));
        try {
            dialog = load(server.url() + "missing.png", "Demo");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Could not load progress dialog image: "
                                               + server.url() + "missing.png"), printed.toString());
        // The dialog still shows without its image.
        assertTrue(dialog.isVisible());
        waitHidden(dialog);
    }

    @Test
    void minimizedTitleShowsPercentAndClosingHidesAtOnce() throws Exception {
        ProgressDialog dialog = load("", "Demo");
        // Waits so the download has finished and the minimized title reads 100%.
        Thread.sleep(500);
        // Iconifying puts the percentage in front of the title, and deiconifying takes it off
        // again.
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_ICONIFIED));
        assertEquals("(100%) - Starting product: Demo...", dialog.getTitle());
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_DEICONIFIED));
        assertEquals("Starting product: Demo...", dialog.getTitle());
        // Closing hides the dialog at once, without waiting out its minimum time on screen.
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        assertFalse(dialog.isVisible());
    }

    @Test
    void noWindowForNothingToDownload(@TempDir File dir) throws Exception {
        // a file: codebase has no sizes to download
        Files.write(new File(dir, "app.jar").toPath(), jar);
        AppletResourceLoader loader = new AppletResourceLoader(dir.toURI().toURL());
        loader.loadArchive("app.jar", "", "Demo");
        Frame[] frames = Frame.getFrames();
        // The newest frame was never made displayable, yet the JAR's entry is still loaded from
        // the file: codebase.
        assertFalse(frames[frames.length - 1].isDisplayable());
        assertEquals(100000, loader.getResource("big.bin").getData().length);
    }

    @Test
    void fileLineShowsSignatureProcessing() throws Exception {
        // Made directly, with no thread group, to step the file line through getStream and the
        // signature calls without a download.
        ProgressDialog dialog = new ProgressDialog(null, "", "Demo");
        URL codebase = new URL(server.url());
        dialog.setJarList(new JARCache(), codebase, "app.jar");
        // A null stream is enough to set the file line to the JAR's name.
        dialog.getStream(new URL(codebase, "app.jar"), null);
        assertEquals("Retrieving file app.jar...", text(dialog, 2));
        dialog.startSignature();
        assertEquals("Processing digital signature from file app.jar...", text(dialog, 2));
        dialog.doneSignature();
        assertEquals("Retrieving file app.jar...", text(dialog, 2));
        // Closing starts the hide, which waitHidden waits out so the next test starts with no
        // dialog shown.
        dialog.close();
        waitHidden(dialog);
    }
}
