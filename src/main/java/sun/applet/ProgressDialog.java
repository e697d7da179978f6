/*
 * Shows a progress window while a comma-separated list of JAR files downloads. setJarList sums the
 * JAR sizes and, when the total is nonzero, builds the components; the window is laid out and
 * shown either at once or from imageUpdate once an optional image has loaded, and showDialog then
 * starts a low-priority thread running run(). Streams wrapped by getStream report byte counts to
 * addBytes, which moves the bar directly, while that thread polls the count every 200 ms to redraw
 * the text label and, when minimized, the title. close, or closing the window, sets closed, after
 * which the thread finishes its loop and disposes the window.
 */
package sun.applet;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

class ProgressDialog
extends Frame
implements ImageObserver, Runnable
{
    /**
     * Total bytes expected: -1 when any JAR size is unknown, and 0 when there is nothing to show.
     */
    private int total;
    /**
     * Bytes read so far across all wrapped streams; written by the reading threads and polled by
     * run().
     */
    private int progress;
    private ImageCanvas imageCanvas;
    private ProgressLabel fileLabel;
    private ProgressBar progressBar;
    private ProgressLabel progressLabel;
    private Image image;
    /**
     * Latest percentage text, reused in the title while the window is minimized; it starts as the
     * zero-percent string.
     */
    private String imageStr,

                   totalStr,
                   percentStr = percentFormatter.format(0L),
                   titleStr;
    private String filename;
    /**
     * Image size in pixels, -1 until imageUpdate reports it.
     */
    private int imageWidth = -1,
                imageHeight = -1;
    /**
     * Shared preferred width of the labels and the bar, set in layoutComponents.
     */
    private int componentWidth;
    private ThreadGroup group;
    private Thread progressUpdater;
    private long upTime;
    /**
     * created is set only when setJarList builds the window, and getStream and close check it;
     * closed stops showDialog from showing the window and ends run's loop.
     */
    private boolean created = false,
                    closed = false,
                    hasImage = false,
                    isMinimized = false;
    /**
     * Guards showing against closing, so a window closed before it would be shown never appears
     * and never starts its thread.
     */
    private Object showHideLock = new Object();
    private static NumberFormat mbFormatter, kbFormatter, percentFormatter;
    private static final int RECTANGLE_WIDTH = 10;
    private static final int RECTANGLE_HEIGHT = 15;
    /**
     * Minimum time in milliseconds that the window stays up before run() disposes it.
     */
    private static final int MIN_TIME = 2000;

    /**
     * Its pattern is set once in setJarList: the three-argument template for a known total, the
     * one-argument template for an unknown one.
     */
    private MessageFormat progressFormatter = new MessageFormat("");
    private static String titleTemplate,
                          defaultTitle,
                          downloadingTemplate,
                          unknownTemplate,
                          kbTemplate,
                          mbTemplate,
                          fileTemplate,
                          signatureTemplate,
                          complete;

    static {
        mbFormatter = NumberFormat.getInstance();
        mbFormatter.setMinimumFractionDigits(2);
        mbFormatter.setMaximumFractionDigits(2);
        kbFormatter = NumberFormat.getInstance();
        percentFormatter = NumberFormat.getPercentInstance();

        // set the default values
        titleTemplate = "Starting product: {0}...";
        defaultTitle = "Starting Application...";
        downloadingTemplate = "Downloading program components: {0} of {1} ({2})";
        unknownTemplate = "Downloading program components: {0} of Unknown";
        kbTemplate = "{0}KB";
        mbTemplate = "{0}MB";
        fileTemplate = "Retrieving file {0}...";
        signatureTemplate = "Processing digital signature from file {0}...";
        complete = "Download complete.";

        // overwrite defaults with values from the resource bundle
        try {
          // getBundle throws if the bundle is absent, and each getString throws on a missing key;
          // the catch then ends the copying, so keys before the missing one keep bundle values and
          // the rest keep the defaults.
          ResourceBundle bundle = ResourceBundle.getBundle("oracle.jinitiator.resources.ProgressDialog");
          if (bundle != null) {
            titleTemplate = bundle.getString("TITLE");
            defaultTitle = bundle.getString("DEFAULT_TITLE");
            downloadingTemplate = bundle.getString("DOWNLOADING");
            unknownTemplate = bundle.getString("UNKNOWN");
            kbTemplate = bundle.getString("KB");
            mbTemplate = bundle.getString("MB");
            fileTemplate = bundle.getString("FILE");
            signatureTemplate = bundle.getString("SIGNATURE");
            complete = bundle.getString("COMPLETE");
          }
        }
        catch (MissingResourceException mre) {
          // this is ok because if an entry is missing, then the defaults
          // will be used
        }

    }

    /**
     * Only stores state; no component exists until setJarList. A null or empty title gives the
     * default title, otherwise with the default template a title "X" becomes "Starting product:
     * X...".
     */
    ProgressDialog(ThreadGroup tg, String imageStr, String title) {
        group = tg;
        if (imageStr != null && !imageStr.equals("")) {
            hasImage = true;
            this.imageStr = imageStr;
        }
        if (title != null && !title.equals("")) {
            Format formatter = new MessageFormat(titleTemplate);
            titleStr = formatter.format(new Object[] { title });
        }
        else {
            titleStr = defaultTitle;
        }
    }

    /**
     * Each trimmed name is resolved against url and its size asked of the cache; with sizes 1000
     * and 2000 for "a.jar, b.jar" the total is 3000.
     */
    void setJarList(JARCache jc, URL url, String jarList) throws IOException {
        System.out.println("Getting JAR file sizes...");
        total = 0;

        StringTokenizer st = new StringTokenizer(jarList, ",", false);
        while (st.hasMoreTokens()) {
            long size = jc.getJarSize(AppletResourceLoader.getJarURL(url, st.nextToken().trim()));
            // One unknown size makes the whole total unknown, so the loop stops there.
            if (size == -1) {
                total = -1;
                break;
            }
            total += size;
        }

        if (total != -1)
            System.out.println("Total amount of JAR data to download: " + total + " bytes");
        else
            System.out.println("Total JAR size is unknown");

        // A zero total (an empty list or zero-size JARs) creates no window, so created stays false
        // and getStream returns streams unwrapped.
        if (total != 0) {
            if (total > 0) {
                progressFormatter.applyPattern(downloadingTemplate);
                // pre-format the string
                totalStr = getSizeString(total);
            }
            else if (total < 0) {
                progressFormatter.applyPattern(unknownTemplate);
            }
            createComponents();
        }
    }

    /**
     * When an image is requested, layout and showing are left to imageUpdate, because the layout
     * width depends on the image's width.
     */
    private void createComponents() {
        created = true;

        setResizable(false);
        setTitle(titleStr);
        setBackground(SystemColor.control);

        // Closing hides the window and marks it closed; minimizing moves the percentage into the
        // title, since the window's contents are then hidden.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev) {
                    closeNow();
                }

                public void windowIconified(WindowEvent ev) {
                    isMinimized = true;
                    if (percentStr != null) {
                        setTitle("(" + percentStr + ") - " + titleStr);
                    }
                }

                public void windowDeiconified(WindowEvent ev) {
                    isMinimized = false;
                    setTitle(titleStr);
                }
            });

        setLayout(new GridBagLayout());

        progressLabel = new ProgressLabel();
        add(progressLabel);
        progressBar = new ProgressBar();
        add(progressBar);
        fileLabel = new ProgressLabel();
        add(fileLabel);

        // try to load the image, if it is not null
        if (hasImage) {
            imageCanvas = new ImageCanvas();
            add(imageCanvas);
            try {
                // A malformed image URL falls back to the layout without an image at once.
                URL u = new URL(imageStr);
                Toolkit tk = Toolkit.getDefaultToolkit();
                image = tk.getImage(u);
                if (image != null) {
                    // the dialog is laid out and shown from imageUpdate(), called
                    // here for an image already loaded, which gets no callbacks
                    if (prepareImage(image, this)) {
                        imageUpdate(image, ImageObserver.WIDTH | ImageObserver.HEIGHT | ImageObserver.ALLBITS,
                                    0, 0, image.getWidth(null), image.getHeight(null));
                    }
                }
            }
            catch (MalformedURLException mue) {
                imageError();
                hasImage = false;
                layoutComponents();
                showDialog();
            }
        }
        else {
            layoutComponents();
            showDialog();
        }
    }

    /**
     * Must run after the image size is known, since the component width may widen to it; addNotify
     * creates the native peer before the font is measured.
     */
    private void layoutComponents() {
        addNotify();

        // determine the width of the progressLabel by using the template
        FontMetrics fm = getFontMetrics(getFont());
        // Measures the progress template filled with sample values: 103809024 bytes takes the MB
        // branch of getSizeString, giving 99.00MB, and 1 formats as 100%.
        Object entry[] = new Object[] { getSizeString(103809024L), getSizeString(103809024L), percentFormatter.format(1L) };
        componentWidth = fm.stringWidth((new MessageFormat(downloadingTemplate)).format(entry));
        // Adds a 5% margin, kept as an int: a width of 300 becomes 315.
        componentWidth += componentWidth * .05;
        if (hasImage && imageWidth > componentWidth) {
            componentWidth = imageWidth;
        }

        GridBagLayout gbLayout = (GridBagLayout)getLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = constraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;

        int space = 5;
        // With an image, the image takes row 0 and the label, bar and file label move down one row
        // each.
        if (hasImage) {
            constraints.insets = new Insets(space,space,space,space);
            gbLayout.setConstraints(imageCanvas, constraints);
            constraints.insets = new Insets(0, space, 2, space);
            constraints.gridy++;
        }
        else {
            space = 8;
            constraints.insets = new Insets(10, space, 5, space);
        }

        gbLayout.setConstraints(progressLabel, constraints);
        constraints.gridy++;
        constraints.insets = new Insets(0, space, 0, space);
        gbLayout.setConstraints(progressBar, constraints);
        constraints.gridy++;
        constraints.insets = new Insets(space, space, space, space);
        gbLayout.setConstraints(fileLabel, constraints);

        // pack sizes the window, which is then centered on the screen; cacheSize needs the bar's
        // packed size, so it comes last.
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = getSize();
        setLocation((screenSize.width - dialogSize.width)/2,
                    (screenSize.height - dialogSize.height)/2);

        progressBar.cacheSize();
    }

    /**
     * Called from createComponents or from imageUpdate; upTime marks when the window appeared, for
     * run's MIN_TIME wait.
     */
    private void showDialog() {
        synchronized (showHideLock) {
            if (!closed) {
                progressUpdater = new Thread(group, this, "Progress Updater");
                progressUpdater.setPriority(Thread.MIN_PRIORITY);
                progressUpdater.start();

                setVisible(true);
                upTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returning true asks for more updates; returning false stops them, so layout and showing
     * happen only once.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y,
        int width, int height)
    {
        if ((infoflags & ImageObserver.HEIGHT) != 0) {
            imageHeight = height;
        }
        if ((infoflags & ImageObserver.WIDTH) != 0) {
            imageWidth = width;
        }
        // ALLBITS marks a complete still image, FRAMEBITS a complete animation frame; either is
        // enough to show the window.
        if ((infoflags & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0) {
        	// update was successful, create the progress dialog
            imageStr = null;
            layoutComponents();
            showDialog();
        }
        else if ((infoflags & ImageObserver.ERROR) != 0) {
            imageError();
            hasImage = false;
            image = null;
            imageStr = null;

            layoutComponents();
            showDialog();
            return false;
        }
        else {
            return true; // continue to have this method called
        }

        return false;
    }

    /**
     * Prints only while imageStr is still set, so callers invoke it before clearing that field.
     */
    private final void imageError() {
        if (imageStr != null) {
            System.out.println("Could not load progress dialog image: " + imageStr);
        }
    }

    /**
     * Keeps only the text after the last slash: "/lib/a.jar" becomes "a.jar".
     */
    private void setCurrentJar(URL url) {
        String newFile = url.getFile();

        // strip the path, keeping only the file name
        int firstSlash = newFile.indexOf("/");
        if (firstSlash != -1) {
            newFile = newFile.substring(newFile.lastIndexOf("/")+1);
        }

        // text to be dynamically updated
        Format formatter = new MessageFormat(fileTemplate);
        String message = formatter.format( new Object[] { newFile });
        fileLabel.setText(message);

        // store for the signature messages
        filename = newFile;
    }

    /**
     * Uses the name stored by the last setCurrentJar, which is null before any stream has been
     * wrapped.
     */
    void startSignature() {
        Format formatter = new MessageFormat(signatureTemplate);
        String message = formatter.format( new Object[] { filename });
        fileLabel.setText(message);
    }

    void doneSignature() {
        // setCurrentJar(url) won't do here, because we don't have
        // a new filename
        Format formatter = new MessageFormat(fileTemplate);
        String message = formatter.format( new Object[] { filename });
        fileLabel.setText(message);
    }

    /**
     * Wraps the stream only when the window exists, and each wrapped stream updates the file label
     * first.
     */
    InputStream getStream(URL url, InputStream origStream) {
        if (created) {
            setCurrentJar(url);
            return new ProgressInputStream(origStream, this);
        }
        else {
            return origStream;
        }
    }

    /**
     * Clamps to a known total: with total 3000 and progress 2900, adding 500 gives 3000. An
     * unknown total lets the count grow while the bar stays empty.
     */
    void addBytes(long n) {
        progress += n;
        if (total != -1 && progress > total)
            progress = total;
        progressBar.setProgress(progress);
    }

    /**
     * When the window was never created, only closed is set.
     */
    void close() {
        synchronized(showHideLock) {
            if (created) {
                // This forces the bar to full even if fewer bytes than the total were read. An
                // unknown total (-1) keeps the bytes read. Setting closed lets run() finish its loop.
                if (total != -1)
                    progress = total;
                progressBar.setProgress(total);
                fileLabel.setText(complete);
            }
            closed = true;
        }
    }

    /**
     * Hides the window at once; run() then leaves its loop and disposes the window.
     */
    private void closeNow() {
        synchronized(showHideLock) {
            setVisible(false);
            closed = true;
        }
    }

    /**
     * The MB branch starts at 1024000, below 1024*1024: 500000 gives 488KB by integer division,
     * while 1030000 gives 0.98MB.
     */
    private final static String getSizeString(long size) {
        String amt;
        Format formatter;

        if (size >= 1024000) {
            amt = mbFormatter.format(size / (1024.0 * 1024.0) );
            formatter = new MessageFormat(mbTemplate);
        }
        else {
            amt = kbFormatter.format(size / 1024);
            formatter = new MessageFormat(kbTemplate);
        }

        return formatter.format(new Object[] {amt});
    }

    public void run() {
        int oldProgress,
            newProgress = -1;

        // NOTE: progressFormatter is set by setJarList -- don't change it in here
        int n = 2;
        int oldPercentage,
            newPercentage = 0;
        while (n > 0) {
            oldProgress = newProgress;
            newProgress = progress;
            // Redraws the label only when the byte count has changed since the last pass.
            if (newProgress != oldProgress) {
                if (total > 0) {
                    oldPercentage = newPercentage;
                    // For example, 1500 of 3000 bytes gives 50.
                    newPercentage = (int)(((double)newProgress / total) * 100);
                    if (oldPercentage != newPercentage) {
                        // always keep the last one to insert into the frame title
                        percentStr = percentFormatter.format(newPercentage / 100.0);
                        if (isMinimized) {
                            setTitle("(" + percentStr  + ") - " + titleStr);
                        }
                    }
                    Object entry[] = new Object[] {
                        getSizeString(newProgress),
                        totalStr,
                        percentStr
                    };
                    progressLabel.setText(progressFormatter.format(entry));
                }
                else {
                    // Unknown total: only the bytes read so far are shown.
                    Object entry[] = new Object[] {
                        getSizeString(newProgress)
                    };
                    progressLabel.setText(progressFormatter.format(entry));
                }
            }

            if (closed) {
                --n;
            }
            else {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                }
            }
        }
        long time = System.currentTimeMillis();
        // Keeps the window up at least MIN_TIME: if it was shown for 500 ms, the thread sleeps
        // 1500 ms more.
        if (time - upTime < MIN_TIME) {
            try {
                Thread.sleep(MIN_TIME - (time - upTime));
            } catch (InterruptedException ie) {
            }
        }
        // Releases the window and the image, then drops the thread and group references.
        dispose();
        if (image != null)
            image.flush();
        group = null;
        progressUpdater = null;
    }


    // inner classes for each component

    class ImageCanvas extends Canvas {
        public void paint (Graphics g) {
            Dimension size = getSize();
            // Centers the image horizontally at the top of the canvas.
            g.drawImage(image, (size.width - imageWidth) / 2, 0, this);
        }

        public Dimension getPreferredSize() {
            return new Dimension(imageWidth, imageHeight);
        }
    }

    class ProgressBar extends Canvas {
        /**
         * numRects is the number of cells filled; maxRects is how many fit, the last one possibly
         * partial.
         */
        int numRects;
        int maxRects;
        int width;
        int height;

        /**
         * Must run after pack: a width of 317 leaves 315 inside the border, which gives 31 cells
         * with a remainder of 5, so 32 cells.
         */
        public void cacheSize() {
            Dimension size = getSize();
            width = size.width;
            height = size.height;

            maxRects = (width - 2) / RECTANGLE_WIDTH;
            if ((width - 2) % RECTANGLE_WIDTH != 0) {
                maxRects++;
            }
        }

        /**
         * Each full cell is 9 px wide with a 1 px gap; when the bar is full, the last cell
         * stretches to the inner edge, for example 5 px after 31 cells.
         */
        public void paint (Graphics g) {
            g.setColor(getBackground());
            g.draw3DRect(0, 0, width - 1, height - 1, false);
            g.setColor(SystemColor.textHighlight);
            int rects = numRects;
            if (numRects == maxRects) {
                rects -= 1;
            }
            for (int i = 0; i < rects; i++) {
                g.fillRect(1 + i * RECTANGLE_WIDTH, 1, 
                    RECTANGLE_WIDTH - 1, RECTANGLE_HEIGHT);
            }

            if (numRects == maxRects) {
                g.fillRect(1 + rects * RECTANGLE_WIDTH, 1, 
                    (width - 2) - rects * RECTANGLE_WIDTH, RECTANGLE_HEIGHT);
            }
        }

        public Dimension getPreferredSize() {
            Dimension d = new Dimension();
            d.width = componentWidth;
            d.height = RECTANGLE_HEIGHT + 2;
            return d;
        }

        /**
         * With an inner width of 315, a total of 1000 and p of 500, the count is 315*500/(1000*10)
         * = 15 cells; the arithmetic is done in long.
         */
        void setProgress(long p) {
            // save the old number of rectangles
            int oldRects = numRects;

            if (total <= 0) {
                numRects = 0;
            }
            else if (p >= total) {
                numRects = maxRects;
            }
            else {
                numRects = (int) ( (width - 2) * p /
                                   ((long) total * RECTANGLE_WIDTH ) );
            }

            // don't show 0% progress unless it is really 0
            // as in, no bytes have been downloaded
            if (p > 0 && numRects == 0 && total > 0) {
                numRects = 1;
            }
            
            // Repaints only the strip of cells that changed.
            if (oldRects != numRects) {
                if (oldRects > numRects) {
                    // fewer rectangles than before: repaint the cleared ones
                    repaint(1 + numRects * RECTANGLE_WIDTH, 1, 
                        (oldRects - numRects) * RECTANGLE_WIDTH - 1, RECTANGLE_HEIGHT);
                }
                else {
                    // normal case -- @numRects > @oldRects
                    repaint(1 + oldRects * RECTANGLE_WIDTH, 1, 
                        (numRects - oldRects) * RECTANGLE_WIDTH - 1, RECTANGLE_HEIGHT);
                }
            }
        }
    }

    class ProgressLabel extends Canvas {
        String progressStr = "";
        /**
         * Set by getPreferredSize, which layout calls before the first paint, and used by paint.
         */
        int baseline;

        public void paint (Graphics g) {
            g.drawString(progressStr, 0, baseline);
        }

        public Dimension getPreferredSize() {
            Dimension d = new Dimension();
            FontMetrics fontMetrics = getFontMetrics(getFont());
            d.height = fontMetrics.getLeading() + fontMetrics.getMaxAscent()
                + fontMetrics.getMaxDescent();
            baseline = fontMetrics.getLeading() + fontMetrics.getMaxAscent();
            d.width = componentWidth;
            return d;
        }

        /**
         * Called from run() and from the download threads; repaint schedules the redraw.
         */
        public void setText(String s) {
            progressStr = s;
            repaint();
        }
    }

}
