package sun.applet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Certificate;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import sun.net.www.protocol.http.HttpURLConnection;
import sun.security.provider.SystemIdentity;

/**
 * An LRU-based cache of JAR files downloaded via HTTP or HTTPS.
 */

class JARCache implements Runnable {
    // Version of single JAR cache file format 
    public static final byte VERSION_INFO = 1;
	
	// Caching is disabled if this field is false.  If this field is true,
	// we attempted to initialize the cache directory and succeeded.
    private static boolean cachingEnabled = true;

	// An AppletResourceLoader method calls beginStoring, one or more calls
	// store, and doneStoring in order to load a newly downloaded JAR,
	// saving it and loading it into memory.  currentJAR holds the
	// the cached file object for the JAR from the call to beginStoring
	// until the call to doneStoring. 
    private CachedJAR currentJAR;

	// CachedJAR objects created by getJarSize are stored in this
	// Hashtable by URL until isCached is called.  Then they are retrieved
	// and used to access the files.
    private Hashtable openJARs = new Hashtable();

	// loadedJARs contains references to all the cache file objects that
	// correspond to JARs loaded for this applet.
    private Vector loadedJARs;
    private static Vector staticJARs; // Static versions for static methods

	// List keeping track of file accesses.  See class JARCacheFileList.
    private static JARCacheFileList fileList;

	// The JARCache class creates a separate thread to process signer
	// information, which is often time-consuming.  signerStream is
	// the stream that the signers are read from, signerList is the Vector
	// into which they are placed, and signerError indicates if a
	// read error has occurred.
    private Thread signerThread;
    private Object signerLock = new Object();
    private Vector signerList;
    private boolean signerError;
    private DataInputStream signerStream;

    private static Random random = new Random();

	// If the "cache.directory" property is not set, the DEFAULT_CACHE_DIR
	// sub-directory of one of two directories will be used, depending
	// on whether the user.home or java.home system property can be accessed
	// and written to under the given security policy.  If
	// "cache.directory" is set, this sub-directory will not be used.
    private static final String DEFAULT_CACHE_DIR = "jcache";

	// Default maximum cache size.  If the "cache.size" property is not
	// set, this value is used.
    private static final long DEFAULT_CACHE_SIZE = 20 * 1024 * 1024;

	// Extensions of cache files.  For each JAR file loaded into the cache
	// directory, there are up to four files present in the cache directory.
	// Assume that the basic string name for a given JAR file is
	// "abcdefghijkl".  There will be an index file named
	// "abcdefghijkl.i??" and a data file named "abcdefghijkl.d??".  The "??"
	// value is a two-digit decimal number.  Valid numbers range from 0
	// to 99 for the "00" to "09", "10", to "99" format.  The pairs of
	// index and data files are given distinct two-digit numbers to account
	// for cases where there is more than one JAR file with the same basic
	// name but existing in different domains, directories, or with different 
	// extensions.
    //
	// For example, a cached JAR file named http://host.example/test.jar might
	// be stored as "11ae0bb.i00" and "11ae0bb.d00".  A cached JAR file with
	// the same basic name but a different domain would be stored in a
	// separate pair of files with numbers other than 00, such as "11ae0bb.i01"
	// and "11ae0bb.d01".
    //
	// A context class loader and its resource loader cache each JAR file
	// by making calls to beginStoring, store, and doneStoring.  These
	// methods write to a temporary file rather than overwriting the data
	// file, in case there is an error downloading the JAR or JARs from the
	// specified domain.  After all the classes and resources belonging to
	// a specified domain have been loaded, the temporary file is renamed to
	// replace the old data file.  The TEMP_FILE_EXT is used for the
	// temporary files.  Likewise, the INDEX_FILE_EXT and DATA_FILE_EXT
	// are used for the index and data files that are cached. 
    private static final String INDEX_FILE_EXT = ".i";
    private static final String DATA_FILE_EXT = ".d";
    private static final String TEMP_FILE_EXT = ".tmp";

	// OLD_FILE_EXT and OLD_TEMP_EXT are the extensions of cache files and
	// their temporary files in an older format.  They are not read, but
	// they count toward the cache size and are deleted when the cache is
	// cleaned up.
    private static final String OLD_FILE_EXT = ".jc";
    private static final String OLD_TEMP_EXT = ".jcx";

	// maxSize holds the maximum total size of all files in the cache.
	// It is obtained from the "cache.size" system property.
    private static long maxSize;

    private static File cacheDir = null;

	// Date format for the HTTP If-Modified-Since header
    private static final SimpleDateFormat HTTP_DATE_FORMAT =
	new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    static {
        // Get max size in bytes, with an optional K or M suffix.
        String size = System.getProperty("cache.size");
        if (size == null) {
            maxSize = DEFAULT_CACHE_SIZE;
        } else {
            String s = size.trim();
            long mult = 1;
            if (s.endsWith("M") || s.endsWith("m")) {
                mult = 1024 * 1024;
                s = s.substring(0, s.length() - 1);
            } else if (s.endsWith("K") || s.endsWith("k")) {
                mult = 1024;
                s = s.substring(0, s.length() - 1);
            }
            maxSize = mult * Long.valueOf(s).longValue();
        }
        // Get cache directory and validate it.
        String dir = System.getProperty("cache.directory");
        if (dir != null) {
            // Trim and convert to file path
            dir = dir.trim();
            cacheDir = new File(dir);
        } else {
            // A SecurityException thrown here is not caught.
            File f = new File(System.getProperty("user.home"), DEFAULT_CACHE_DIR);
            if (f != null && f.exists() && f.isDirectory() && f.canRead() && canWrite(f)) {
                // Can read and write to ~/jcache, so use it.
                cacheDir = f;
            } else {
                f = new File(System.getProperty("java.home"), DEFAULT_CACHE_DIR);
                if ((f == null || (f.exists() && f.isDirectory() && !canWrite(f))) ) {
                    // Fall back to a directory under the user profile home.
                    String profileHome = System.getProperty("user.profile.home");
                    if (profileHome != null) {
                        // Create the cache sub-directory of the profile if needed.
                        cacheDir = new File(profileHome, "Oracle Jar Cache");
                        if (cacheDir != null && !cacheDir.exists()) {
                            cacheDir.mkdir();
                        }
                    }
                } else {
                    // ~/jcache was not usable, so try java.home/jcache.
                    cacheDir = f;
                }
            }
        }

        // Show error if cache directory is not readable or not a directory,
		// but continue.
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory() ||
				!cacheDir.canRead() || !canWrite(cacheDir)) {
            if (dir != null) {
				System.out.println("Cache directory " + dir + 
							   " not found or not accessible.  " + 
							   "JAR caching disabled.");
            } else {
				System.out.println("Default cache directory not found.  " +
								   "JAR caching disabled.");
            }
            cachingEnabled = false;
        } else {
			// Print the canonical path of the cache directory
            String canDir;
            try {
                canDir = cacheDir.getCanonicalPath();
            } catch (IOException e) {
                canDir = cacheDir.getPath();
            }
			System.out.println("JAR caching enabled.\n" +
							   "  Cache directory: " + canDir + "\n" + 
							   "  Maximum cache size: " + maxSize + " bytes");
		}

		if (cachingEnabled) {
			// Create static variables used by static methods
			staticJARs = new Vector();
			fileList = new JARCacheFileList();

			// Set time zone for formatting If-Modified-Since dates
			HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
    }

	// Try to write to a new file object in a given directory.  This method
	// is used to test whether the directory is writable.
    private static final boolean canWrite(File dir) {
        File f = new File(dir, "jinit" + random.nextInt() +
						  System.currentTimeMillis());
        boolean res = false;
		FileOutputStream fos = null;
        try {
			fos = new FileOutputStream(f);
            res = true;
        } catch (IOException e) {
        } finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			f.delete();
        }
        return res;
    }

    protected JARCache() {
		if (cachingEnabled) {
			loadedJARs = new Vector();
			signerThread = new Thread(this, "JAR Cache Loader");
			signerThread.start();
		}
    }

    /**
	 * Each ResourceLoader reads signer information in a separate thread.
	 * This method gives that thread something to execute while the main
	 * thread continues downloading and caching classes.  The signer
	 * information is read from the cache index files.
	 */

    public void run() {
        Thread thisThread = Thread.currentThread();
        synchronized(signerLock) {
            while (signerThread == thisThread) {
                try {
                    if (signerStream == null) {
                        signerLock.wait();
                        if (signerThread != thisThread) {
                            return;
                        }
                    }
                    try {
                        // Read signer information from the file and populate
						// the signer data Vector
                        IdentityScope scope = IdentityScope.getSystemScope();
                        int count = signerStream.readInt();
                        ObjectInputStream ois = new ObjectInputStream(signerStream);
                        for (int i=0; i<count; i++) {
                            // Read name and key
                            String name = ois.readUTF();
                            PublicKey key = (PublicKey)ois.readObject();
                            // Read certificates
                            int s = ois.readInt();
                            Certificate[] certs = new Certificate[s];
                            for (int c=0; c<s; c++) {
                                certs[c] = (Certificate)ois.readObject();
                            }
                            // If identity already exists in system scope, add
							// it to the new signer list and ignore certificates.
							// Otherwise create a SystemIdentity for it.
							Identity ident = scope.getIdentity(key);
                            if (ident == null) {
                                ident = new SystemIdentity(name, scope);
                                ident.setPublicKey(key);
                                for (int c=0; c<s; c++) {
                                    ident.addCertificate(certs[c]);
                                }
                            }
                            signerList.addElement(ident);
                        }
                    } catch (IOException ex) {
                        signerError = true;
                    } catch (ClassNotFoundException ex) {
                        signerError = true;
                    } catch (KeyManagementException ex) {
                        signerError = true;
                    }
                    signerStream = null;
                    signerList = null;
                    signerLock.notify();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    /**
	 * Return size of a given JAR file.
	 * If the JAR file is downloaded over HTTP or HTTPS, then the value
	 * returned is the content length for the HTTP connection.  A Content-Length
	 * header must be present.  If the JAR file is downloaded using some other
	 * method, then 0 is returned.
	 * <p>
	 * Note that this method cannot be made static.  It stores the CachedJAR
	 * object for a JAR file in the openJARs table, and isCached later uses
	 * that object instead of creating a new one.
	 */

    long getJarSize(URL url) throws IOException {
        long size = 0;
        if (url.getProtocol().equals("http") || url.getProtocol().equals("https")) {
            // Always cache HTTP JARs.  JAR files over other protocols are
			// not cached.

			if (cachingEnabled) {
				CachedJAR cachedJAR = new CachedJAR(url);
				openJARs.put(url, cachedJAR);
				size = cachedJAR.getSize();
				cachedJAR.disconnect();
			} else {
				HttpURLConnection con =
					(HttpURLConnection)url.openConnection();
				con.setRequestMethod("HEAD");
				size = con.getContentLength();
				// Disconnect after reading the header.
				con.disconnect();
			}
        }
        return size;
    }

    /**
	 * Returns true if a given JAR file from a given HTTP or HTTPS domain
	 * is cached and cached copy of JAR is up-to-date, checked by its
	 * modification date.  If this method returns false, then the given
	 * JAR file needs to be re-downloaded from its normal location.
	 */

    protected boolean isCached(URL url, URL baseURL,
							   AppletResourceLoader loader) {
		if (cachingEnabled && (url.getProtocol().equals("http") || 
							   url.getProtocol().equals("https"))) {
			CachedJAR cachedJAR = (CachedJAR)openJARs.get(url);
			if (cachedJAR != null) {
				// A CachedJAR has already been created by getJarSize.
				openJARs.remove(url);
				cachedJAR.initialize(baseURL, loader);
			} else {
				cachedJAR = new CachedJAR(url, baseURL, loader);
			} 
			if (cachedJAR.isUpToDate()) {
				loadedJARs.addElement(cachedJAR);
				staticJARs.addElement(cachedJAR);
				return true;
			} else {
				// If caching is not disabled,
				// currentJAR is set to non-null here.  It is checked
				// in later methods to determine if the current JAR should be
				// cached.
				currentJAR = cachedJAR;
			}
        }
        return false;
    }

    /**
	 * This is the first of three methods called by AppletResourceLoader
	 * to cache a given JAR file.  It returns an input stream that can be used
	 * to read the JAR file from the original download location.  Data read
	 * from this input stream is cached by subsequent calls to store and
	 * doneStoring.
	 *
	 * This method expects that the field currentJAR contains the cache file
	 * object for the JAR currently being downloaded.  If that object still
	 * has an open input stream for the JAR, then that stream is used to
	 * read the JAR.  See getJarSize and isCached for more information.
	 */

    protected InputStream beginStoring(URL url) throws IOException {
        InputStream is = null;
		if (cachingEnabled) {
			if (currentJAR != null) {
				try {
					currentJAR.beginWriting();
					is = currentJAR.getInputStream();
				} catch (IOException e) {
					writeError();
				}
			}
        }
		if (is == null) {
            // If is is non-null, then the cache is the current active
			// connection and we should not interfere.  If is is null, then
			// open a new connection for the JAR file.
            is = HttpURLConnection.openConnectionCheckRedirects(url.openConnection());
        }
		return is;
    }

	/**
	 * This is the second of three method calls AppletResourceLoader uses
	 * to cache a JAR file.  This method is called As the loader reads
	 * each ZipEntry object from the JAR file.
	 * <p>
	 * The JARCache object writes the ZipEntry's file data to a temporary file.
	 * It also stores a reference to each signer in a Vector of signers,
	 * and remembers the offset, data length, and index to this Vector for each
	 * entry.  When the third AppletResourceLoader caching method,
	 * doneStoring, is called , the index data is written to the appropriate file.
	 */

    protected void store(String name, byte[] data, Identity[] signers) {
        if (cachingEnabled && currentJAR != null) {
			try {
				currentJAR.writeEntry(name, data, signers);
			} catch (IOException e) {
				writeError();
			}
        }
    }

	/**
	 * This is the third of three method calls AppletResourceLoader uses
	 * to cache a JAR file.  It is called after all entries for a given
	 * JAR have been written.
	 *
	 * This method completes the temporary file for the cache file by
	 * setting its header information and writing out its index.  It deletes
	 * the appropriate data file, replacing it with the temporary file, thus
	 * avoiding complications that would arise by trying to read and write
	 * to the data file at the same time.
	 *
	 * This method also deletes old cache files if the cache is full.
	 */
	
    protected void doneStoring() {
        if (cachingEnabled && currentJAR != null) {
            try {
				currentJAR.doneWriting();
            } catch (IOException e) {
				writeError();
            }
            currentJAR = null;
        }
    }

    /**
	 * Load a file from the loadedJARs list of cached JAR files.
	 */

    protected JARCacheEntry load(String name) {
		if (!cachingEnabled) {
			return null;
		}

		// Look in list of loaded JAR files starting with most recently
		// added one.
		CachedJAR cached = null;
		boolean found = false;
		for (int i=loadedJARs.size()-1; i>=0; i--) {
			cached = (CachedJAR)loadedJARs.elementAt(i);
			if (cached.contains(name)) {
				found = true;
				break;
			}
		}
		if (found) {
			try {
				return cached.readEntry(name);
			} catch (IOException e) {
				readError(cached);
			}
		}
		return null;
    }

    /**
	 * Static version of load method.  If caching is not enabled,
	 * always returns null.  Then all loading is performed by applet
	 * class loaders, not by the JARCache object.
	 */

    protected static JARCacheEntry load(URL url) {
		if (!cachingEnabled) {
			return null;
		}

		// Look in list starting with most recently added JAR file.
		CachedJAR cached = null;
		boolean found = false;
		for (int i=staticJARs.size()-1; i>=0; i--) {
			cached = (CachedJAR)staticJARs.elementAt(i);
			if (cached.contains(url)) {
				found = true;
				break;
			}
		}
		if (found) {
			try {
				return cached.readEntry(url);
			} catch (IOException e) {
			}
		}
		return null;
    }

	/**
	 * After a set of applet class loaders  and their corresponding resource
	 * loaders have been destroyed, this method gets called so that the
	 * cache resource list maintained in staticJARs removes the corresponding
	 * CachedJAR objects, and their data files are closed.
	 * <p>
	 * This method also destroys the signer thread.  The next JARCache object,
	 * if any, creates a new thread to instantly process signer information.
	 */

    protected void dropLoaderRefs(AppletResourceLoader loader) {
		if (cachingEnabled) {
			for (int i=staticJARs.size()-1; i>=0; i--) {
				if (((CachedJAR)staticJARs.elementAt(i)).getLoader() == loader) {
					try {
						((CachedJAR)staticJARs.elementAt(i)).raf.close();
					} catch (IOException e) {}
					staticJARs.removeElementAt(i);
				}
			}	

			// Destroy signer cache thread if present
			synchronized(signerThread) {
				synchronized(signerLock) { 
					signerThread = null;
					signerLock.notify();
				}
			}
		}
    }

	/**
	 * Check for cache size.  While the cache is larger than the maximum
	 * size, delete the oldest cache files.
	 */

    private void cleanup() {
	long totalSize = 0;
	String[] files = cacheDir.list();
	for (int i=0; i<files.length; i++) {
	    if (isIndexFile(files[i]) || isDataFile(files[i]) ||
		files[i].endsWith(TEMP_FILE_EXT) ||
		files[i].endsWith(OLD_FILE_EXT) ||
		files[i].endsWith(OLD_TEMP_EXT)) {
			totalSize += (new File(cacheDir, files[i])).length();
	    }
	}
	if (totalSize > maxSize) {
	    System.out.println("JAR cache is full.  Cleaning up old files.");
	}
	while (totalSize > maxSize) {
	    long freed = 0;
	    // Free oldest file
	    File f = null;
	    synchronized(fileList) {
		f = fileList.getOldestFile();
		if (f == null) {
		    generateFileList();
		    f = fileList.getOldestFile();
		}
	    }
	    freed = freeFile(f);
	    if (freed == 0) {
		// Couldn't find any more files to delete.  This is either
		// because the cache has been cleared, or because there is
		// only one JAR in the cache and it is larger than the max
		// size.  Either way, stop and continue.
		break;
	    }
	    totalSize -= freed;
	}
    }


	/**
	 * Tries to delete a given file.  For an index file, this method
	 * also deletes the corresponding data file.  Returns bytes deleted.
	 */

    private long freeFile(File f) {
	long ret = 0;
	if (f != null && f.exists()) {
	    if (isIndexFile(f.getName())) {
		// Check and delete corresponding data file.
		// Only delete the index file if the data file was
		// non-existent or successfully deleted.
		File dataFile = getDataFile(f.getName());
		boolean didExist = dataFile.exists();
		ret += delete(dataFile);
		if (!didExist || ret>0) {
		    ret += delete(f);
		}
	    } else {
		// Otherwise delete file - should be a data file or a
		// temp file
		ret += delete(f);
	    }
	}
	return ret;
    }

	/**
	 * Tries to delete a given file.  Returns bytes deleted.
	 */

    private long delete(File f) {
	long ret = 0;
	if (f.exists()) {
	    long len = f.length();
	    f.delete();
	    if (!f.exists()) {
			ret += len;
	    }
	}
	return ret;
    }

	/**
	 * Adds all index, temporary and old-format files to LRU file list.
	 */

    private void generateFileList() {
	String[] files = cacheDir.list();
	for (int i=0; i<files.length; i++) {
	    if (isIndexFile(files[i]) || files[i].endsWith(TEMP_FILE_EXT) ||
			files[i].endsWith(OLD_FILE_EXT) ||
			files[i].endsWith(OLD_TEMP_EXT)) {
		fileList.insert(new File(cacheDir, files[i]));
	    }
	}
    }


    /**
	 * Match all index files of the form (filename).i?? where ?? are
	 * two digits.
     */

    private boolean isIndexFile(String name) {
	int len = name.length();
	// Test for presence of .i at beginnng of extension
	if (name.lastIndexOf(INDEX_FILE_EXT) != (len - 4)) {
	    return false;
	}
	// Test if last two characters are numeric
	if (!Character.isDigit(name.charAt(len - 1)) ||
	    !Character.isDigit(name.charAt(len - 2))) {
	    return false;
	}
	return true;
    }

    private boolean isDataFile(String name) {
	int len = name.length();
	// Test for presence of .d at beginnng of extension
	if (name.lastIndexOf(DATA_FILE_EXT) != (len - 4)) {
	    return false;
	}
	// Test if last two characters are numeric
	if (!Character.isDigit(name.charAt(len - 1)) ||
	    !Character.isDigit(name.charAt(len - 2))) {
	    return false;
	}
	return true;
    }

    private File getDataFile(String name) {
	String prefix = name.substring(0, name.length() - 4);
	String extension = name.substring(name.length() - 2);
	return new File(cacheDir, prefix + DATA_FILE_EXT + extension);
    }

	/**
	 * Handle error reading JAR from cache.  This method causes the
	 * JAR to be re-downloaded.
	 */

    private void readError(CachedJAR cachedJAR) {
        System.out.println("Error reading " + cachedJAR.getURL() +
						   " from JAR cache.  Re-downloading.");

		// Remove cache file from list of loaded and saved JARs
		loadedJARs.removeElement(cachedJAR);
		staticJARs.removeElement(cachedJAR);

		// Delete the cache files and make this JAR the currentJAR so that
		// it is cached again while it is re-downloaded.

		cachedJAR.remove();
		currentJAR = cachedJAR;

		try {
			InputStream is = beginStoring(cachedJAR.getURL());
			cachedJAR.getLoader().loadJar(cachedJAR.getBaseURL(), is);
			doneStoring();
		} catch (IOException ex) {
			// The download failed: close and delete the temp file.
			cachedJAR.remove();
			currentJAR = null;
		}
    }

	/**
	 * Handle error writing JAR to cache.  We print a message for the
	 * user and remove the cache file. 
	 */

    private void writeError() {
        System.out.println("Error writing " + currentJAR.getURL() + " to JAR cache.");

		// Close streams and delete index, data and temp files.
		currentJAR.remove();
		currentJAR = null;
    }

    /**
	 * A single JAR in the cache, stored as an index file and a data file.
	 */

    private class CachedJAR implements FilenameFilter {
        private URL url;
        private long lastMod;
        private long expiration;

        private String fileName;

		// Version of cache file format
        private byte version;

	// upToDate is set when object is constructed by checking HTTP headers.
	private boolean upToDate;

	// dataFile and indexFile are File objects which point to real data
	// containing the actual JAR contentsand index information.
	// The tempFile file is used to store data while a cached file is
	// being written.
	private File dataFile;
	private File indexFile;
	private File tempFile;

        private HttpURLConnection httpConn;
        private InputStream urlInStream;

        // This is an in-memory cache of file locations and signers.
        private Hashtable contents; // key = String path, value = ContentsEntry
        private URL baseURL;

        private String baseURLString;

        // Stream for writing the temp file and file for reading the data file.
        private BufferedOutputStream bos;
        private RandomAccessFile raf;
        private int total;
        private AppletResourceLoader loader;

		// Vector of signers (Identity objects).  ContentsEntry objects
		// refer to signers by their index in this Vector.
        private Vector signers;

        // The length of this jar in bytes.
		// Used to store result for getJarSize().
        private long size;

        long getSize() {
            return size;
        }

		// Initializes CachedJAR object for getJarSize() and isCached(),
		// which are called for a JAR before it is loaded.
        CachedJAR(URL url) {
			this.url = url;
            urlInStream = null;
            httpConn = null;
            generateFileName();
			upToDate = checkUpToDate();
        }
		
		// Used by isCached() when getJarSize() has not already created
		// a CachedJAR object for the JAR.
        CachedJAR(URL url, URL baseURL, AppletResourceLoader loader) {
            this(url);
			initialize(baseURL, loader);
        }

		void initialize(URL baseURL, AppletResourceLoader loader) {
            this.baseURL = baseURL;
            baseURLString = baseURL.toString();
            this.loader = loader;
            contents = new Hashtable();
            signers = new Vector();
  	        tempFile = new File(cacheDir, fileName + TEMP_FILE_EXT);

			if (upToDate) {
				try {
					raf = new RandomAccessFile(dataFile, "r");
					readIndex();
				} catch (IOException ex) {
					// Any error here means that we cannot read from cache.
					System.out.println("Error reading " + url +
									   " from JAR cache.  Re-downloading.");
					upToDate = false;
					if (raf != null) {
						try {
							raf.close();
						} catch (IOException e) {}
					}
				}
			}
			if (upToDate) {
				System.out.println("Loading " + url + " from JAR cache.");
			}
		}

		private boolean isUpToDate() {
			return upToDate;
		}

		// Get URL of this cached JAR and of the applet that the class loader
		// it belongs to is loading classes for.  The URL of the cached JAR
		// is the URL of the original JAR file on the network.  The baseURL
		// is the URL that the applet originally started loading classes from,
		// which is typically the URL of the page containing the applet.
		private URL getURL() {
			return url;
		}

		private URL getBaseURL() {
			return baseURL;
		}

		// Get AppletResourceLoader object that this cache handler was 
		// created by.
		private AppletResourceLoader getLoader() {
			return loader;
		}

		// Delete files used by this cache object
		private void remove() {
            if (bos != null) {
                try {
                    bos.close();
                } catch(IOException e) {}
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {}
            }
            if (indexFile != null) {
                indexFile.delete();
            }
            if (dataFile != null) {
                dataFile.delete();
            }
            if (tempFile != null) {
                tempFile.delete();
            }
		}

        private void writeIndex() throws IOException {
            DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(indexFile)));
            // Write version info
            os.writeByte(VERSION_INFO);
            // Write URL string, lastMod, and expiration time.
            os.writeUTF(url.toString());
            os.writeLong(lastMod);
            os.writeLong(expiration);
            // Write signers
            os.writeInt(signers.size());
            ObjectOutputStream oos = new ObjectOutputStream(os);
            for (int i=0; i<signers.size(); i++) {
                Identity ident = (Identity)signers.elementAt(i);
                oos.writeUTF(ident.getName());
                oos.writeObject(ident.getPublicKey());
                Certificate[] certs = ident.certificates();
                oos.writeInt(certs.length);
                for (int c=0; c<certs.length; c++) {
                    oos.writeObject(certs[c]);
                }
            }
            // The signers must reach the stream before the file entries.
            oos.flush();
            // Write file entries
            Enumeration keys = contents.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                ContentsEntry e = (ContentsEntry)contents.get(key);
                os.writeInt(key.length());
                os.writeBytes(key);
                if (e.identities != null) {
                    os.writeInt(e.identities.length);
                    for (int i=0; i<e.identities.length; i++) {
                        os.writeInt(e.identities[i]);
                    }
                } else {
                    os.writeInt(0);
                }
                os.writeInt(e.offset);
                os.writeInt(e.length);
            }
            os.close();
        }

		// Read the header of the index file for the current JAR.
		// If a non-null DataInputStream is provided, then the data
		// is read from the provided stream instead of having to open
		// a new one.
		private String readIndexHeader(DataInputStream is) throws IOException {
            boolean close = false;
            String headerURL = null;
            if (is == null) {
                is = new DataInputStream(new BufferedInputStream(
								new FileInputStream(indexFile)));
                close = true;
            }
            try {
                version = is.readByte();
                headerURL = is.readUTF();
                lastMod = is.readLong();
                expiration = is.readLong();
            } finally {
                if (close) {
                    is.close();
                }
            }
			return headerURL;
		}

        private void readIndex() throws IOException {
            DataInputStream dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(indexFile)));

			// Skip past the header of the index file.
            readIndexHeader(dis); 

            // The signer information is read in another thread, since
			// this operation can be very time-consuming.
			synchronized (signerThread) {
                synchronized (signerLock) {
                    signerList = signers;
                    signerStream = dis;
                    signerError = false;

					// Notify signer thread and wait until it has read
					// the signers.
                    signerLock.notify();
                    try {
                        signerLock.wait();
                    } catch (InterruptedException e) {
						signerError = true;
                    }
					if (signerError) {
						dis.close();
						throw new IOException();
					}
                }
            }

            SecurityManager security = System.getSecurityManager();

            while(true) {
                int s;
                try {
                    // Read path name
                    byte[] buff = new byte[dis.readInt()];
                    dis.readFully(buff);
                    String path = new String(buff);

                    // Construct package name
                    if (path.endsWith(".class")) {
                        String pkg = path.substring(0, path.length() -
								6).replace('/', '.');
                        int j = pkg.lastIndexOf('.');
                        if (j >= 0) {
                            pkg = pkg.substring(0, j);
                        } else {
                            pkg = "";
                        }
                        if (security != null) {
                            security.checkPackageDefinition(pkg);
                        }
                    }

                    // Read signer signatures
                    s = dis.readInt();
                    int[] ids = new int[s];
                    for (int i=0; i<s; i++) {
                        ids[i] = dis.readInt();
                    }
                    int offset = dis.readInt();
                    int length = dis.readInt();
					// Add entry to contents table
                    contents.put(path, new ContentsEntry(ids, offset, length));
                    // Store package list.
                    if (path.endsWith(".lst")) {
						byte[] clist = new byte[length];
						synchronized (raf) {
							raf.seek(offset);
							raf.readFully(clist);
						}
                        loader.processOnDemandList(path, clist);
                    }
                } catch (EOFException e) {
                    break;
                }
            }
            dis.close();
        }

        private void beginWriting() throws IOException {
			// JARs without a time stamp are not cached
			if (lastMod == 0) {
				return;
			}
            System.out.println("Storing " + url + " in JAR cache.");
            bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            total = 0;
        }

        private void writeEntry(String path, byte[] data, Identity[] identities) throws IOException {
			// JARs without a time stamp are not cached
			if (lastMod == 0) {
				return;
			}
            bos.write(data);
            // Find signers locations.
            int[] definedSigners = null;
            synchronized (signers) {
                if (identities != null) {
                    definedSigners = new int[identities.length];
                    for (int i=0; i<identities.length; i++) {
                        definedSigners[i] = -1;
                        for (int s=0; s<signers.size(); s++) {
                            if (identities[i].equals(signers.elementAt(s))) {
                                definedSigners[i] = s;
                                break;
                            }
                        }
                        if (definedSigners[i] == -1) {
                            definedSigners[i] = signers.size();
                            signers.addElement(identities[i]);
                        }
                    }
                }
            }
            contents.put(path, new ContentsEntry(definedSigners, total, data.length));
            total += data.length;
        }

        // Write the index and replace the data file with the temp file,
		// then clean up the cache if it is full.
        private void doneWriting() throws IOException {
			// JARs without a time stamp are not cached
			if (lastMod == 0) {
				return;
			}
            bos.close();
            dataFile.delete();
            indexFile.delete();
            writeIndex();
            tempFile.renameTo(dataFile);
			cleanup();
        }

        private JARCacheEntry readEntry(String path) throws IOException {
            ContentsEntry e = (ContentsEntry)contents.get(path);
            byte[] buff = new byte[e.length];
            synchronized(raf) {
                raf.seek(e.offset);
                raf.readFully(buff);
            }
            JARCacheEntry result = new JARCacheEntry();
            result.setData(buff);
            result.setBaseURL(baseURL);
            result.setName(path);
            Identity[] foundSigners = new Identity[e.identities.length];
            for (int i=0; i<foundSigners.length; i++) {
                foundSigners[i] = (Identity)signers.elementAt(e.identities[i]);
            }
            result.setSigners(foundSigners);
            return result;
        }

		// Read an entry with a given URL rather than just a name.
        private JARCacheEntry readEntry(URL url) throws IOException {
            String path = url.toString().substring(baseURLString.length());
            return readEntry(path);
        }

		// See if cache file contains a given path
        private boolean contains(String path) {
            return contents.containsKey(path);
        }

        // See if cache file contains a given URL
        private boolean contains(URL url) {
			String pathURLString = url.toString(); 
            if (pathURLString.startsWith(baseURLString)) {
                return contains(pathURLString.substring(baseURLString.length()));
            } else {
                return false;
            }
        }

        private InputStream getInputStream() {
            return urlInStream;
        }

        private void disconnect() {
            // No connection is opened for a cache file of a newer version.
            if (httpConn != null) {
                httpConn.disconnect();
            }
            urlInStream = null;
        }

        private boolean checkUpToDate() {
            boolean inCachedAlready = false;
            byte[] cached = new byte[100];
            for (int i=0; i<100; i++) {
                cached[i] = 0;
            }
			String[] files = cacheDir.list(this);
			if (files != null) {
				for (int i=0; i<files.length; i++) {
				   // Two-digit index number which is appended to the
				   // index and data file names.
				   String numStr = files[i].substring(files[i].length() - 2);
				   int index = Integer.valueOf(numStr).intValue();
				   indexFile = new File(cacheDir, files[i]);
				   dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + numStr);
				   if (!dataFile.exists()) {
						// Old data file now missing
						continue;
				    }

				    // Mark all currently used cache indices.
				    cached[index] = 1;
				    inCachedAlready = true;

					// Check if cached by reading the URL.  If one cached
					// file is missing, try the next one
				    try {
						// Get cached index URL string, and if this can be read,
						// and if it is identical to the current JAR URL string,
						// then assume this is the file to read
						String cachedURL = readIndexHeader(null);
						if (cachedURL == null || !cachedURL.equalsIgnoreCase(url.toString())) {
						   inCachedAlready = false;
						} else {
						   // All is OK if here.  Fall through
						   break;
						}
				    } catch (IOException e) {
						inCachedAlready = false;
				    }
                }
            }

            if (!inCachedAlready) {
                int freeIndex = 0;
                // Find free index number
                while(freeIndex < 100) {
                    if (cached[freeIndex] == 0) {
                        break;
                    }
                    freeIndex++;
                }
                if (freeIndex > 99) {
                    freeIndex = 99; // Use last index number.
                }
				if (freeIndex < 10) {
					indexFile = new File(cacheDir, fileName + INDEX_FILE_EXT + "0" + freeIndex);
					dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + "0" + freeIndex);
				} else {
					indexFile = new File(cacheDir, fileName + INDEX_FILE_EXT + freeIndex);
					dataFile = new File(cacheDir, fileName + DATA_FILE_EXT + freeIndex);
				}
            } else {
				if (version > VERSION_INFO) {
					// Newer version number.  Need to re-download.
                    System.out.println("Cache file for " + url +
									   " is incompatible with this version " +
									   "of JInitiator.  Re-downloading.");
					return false;
				}
                try {
                    RandomAccessFile rafFile = new RandomAccessFile(indexFile, "rw");
                    rafFile.write(VERSION_INFO);
                    rafFile.close();
                } catch (IOException e) {
					// This JAR's cache files can't be written: delete them
					// and download the JAR as if it were not cached.
					System.out.println("Error writing " + url + " to JAR cache.");
					remove();
					inCachedAlready = false;
					lastMod = 0;
                }
            }

            // Check HTTP headers
            try {
                httpConn = (HttpURLConnection)url.openConnection();
                httpConn.setAllowUserInteraction(false);
                
                if (inCachedAlready) {
                    httpConn.setIfModifiedSince(lastMod);
                    
                    // Also send the cached time stamp as an HTTP date header.
                    String dt;
                    synchronized (HTTP_DATE_FORMAT) {
                        dt = HTTP_DATE_FORMAT.format(new Date(lastMod));
                    }
                    httpConn.setRequestProperty("If-Modified-Since", dt);
                }
                httpConn = openConnectionCheckRedirects(httpConn);
				int respCode = httpConn.getResponseCode();
                urlInStream = httpConn.getInputStream();
				if (respCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    disconnect();
                    return true;
                } else if (respCode < 200 || respCode > 299) {
                    // If you get a 200 - 299 message from the web server,
					// then the location given is valid.  If you don't get a
					// message in that range (such as a 301 or 404) then the
					// location given is a redirect or error page.
					return false;
				}
                size = httpConn.getContentLength(); // used in getJarSize
                long oldLastMod = lastMod;
                lastMod = httpConn.getLastModified();
                expiration = httpConn.getExpiration();

				// JARs that do not have a time stamp should not be cached.
				if (lastMod == 0) {
					System.out.println("Web server did not provide a time stamp for " +
									   url + ".  The JAR will not be cached.");
				} else if (lastMod == oldLastMod) {
					disconnect();
					return true;
				} else if (inCachedAlready) {
					System.out.println("Cached copy of " + url + " is out of date.");
					System.out.println("  Server copy: " + new Date(lastMod));
					System.out.println("  Cached copy: " + new Date(oldLastMod));
				}
            } catch (IOException e) {
				// Fall through to return false.
            }
			return false;
        }

        /** 
         * open URLConnection with redirect check
         * @param  urlConnection connection to open
         * @return URLConnection result
         * @throws IOException
         */
        private HttpURLConnection openConnectionCheckRedirects(HttpURLConnection urlConnection)
            throws IOException {
            
            boolean redir;
            int redirects = 0;
            HttpURLConnection conn = urlConnection;
            do {
                // We have to handle redirects ourselves
                // because there's nowhere to get the redirect 
                // info.
                redir = false;
                conn.setInstanceFollowRedirects(false); 
                conn.getInputStream();
                switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MULT_CHOICE:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case HttpURLConnection.HTTP_USE_PROXY:
                    redir = true;
                }

                // Handle manual redirection.
                if (redir) {                        
                    URL base = conn.getURL();
                    String loc = conn.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        target = new URL (base, loc);
                    }
                    conn.disconnect();
                    
                    // Redirection should be limited to the same protocol,
					// the same port and the same host.
                    if (target == null 
                        || !base.getProtocol().equals(target.getProtocol())
                        || base.getPort() != target.getPort() 
                        || !hostsEqual(base, target)
                        || redirects >= 5) {
                        throw new SecurityException("illegal URL redirect");
                    }

                    conn = (HttpURLConnection) target.openConnection();
                    redirects++;
                }
             } while (redir);
             return conn;
        }	

        // Check two hosts for equality.
        private boolean hostsEqual(URL u1, URL u2) {
            final String h1 = u1.getHost();
            final String h2 = u2.getHost();

            if (h1 == null) {
                return h2 == null;
            } else if (h2 == null) {
                return false;
            } else if (h1.equalsIgnoreCase(h2)) {
                return true;
            }
            // Have to resolve addresses before comparing, otherwise a
            // short host name and its qualified form would compare different
            try {
                return InetAddress.getByName(h1).equals(InetAddress.getByName(h2));
            } catch (UnknownHostException ex) {
                return false;
            } catch (SecurityException ex) {
                return false;
            }
        }

        private void generateFileName() {
            long hashCode;
            if (url.getFile().length() < 16) {
                // If the file part of the URL is short, just use its hash code
                hashCode = url.hashCode();
            } else {
                // Use parts of the URL to generate the hash.
                final String fileName = url.getFile();
                int lastSlash = fileName.lastIndexOf('/');
                final String dirName = fileName.substring(0, lastSlash);
                final String file = fileName.substring(lastSlash + 1);
                hashCode = url.getHost().toLowerCase().hashCode() ^
										dirName.hashCode() ^ 
										file.hashCode() ^ 
										url.getProtocol().hashCode();
            }

            if (hashCode < 0) {
                hashCode += Integer.MAX_VALUE;
            }
            fileName = Long.toString(hashCode, 16);
        }

		/** 
		 * Implements method belonging to FilenameFilter interface.
		 * This method is used as a FileNameFilter when the cache directory
		 * is enumerated to find cache files for the current JAR URL.  The
		 * cache files are those that begin with "(fileName).i".
		 */

        public boolean accept(File dir, String name) {
            if (name.startsWith(fileName + INDEX_FILE_EXT)) {
				return true;
            } else {
                return false;
            }
        }
    }

    private class ContentsEntry {
        private int[] identities;
        private int offset;
        private int length;

        private ContentsEntry(int[] ids, int off, int len) {
            identities = ids;
            offset = off;
            length = len;
        }
    }
}
