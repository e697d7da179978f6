package sun.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import sun.security.provider.SystemIdentity;

/**
 * Loads the JARs of an applet's archive from its codebase and finds the
 * resources in them.  Each JAR is taken from the JARCache when the cached
 * copy is up to date, else downloaded, shown in a ProgressDialog and stored
 * in the cache.  JARs named in class lists (*.lst entries) are loaded on
 * demand, when one of their classes is asked for; AppletClassHash keeps
 * those lists.
 */
public class AppletResourceLoader {

    private URL codebase;
    private JARCache jarCache;
    private AppletClassHash classHash;
    private ProgressDialog progress;

    // The entries of the JARs downloaded by this loader, by path
    private Hashtable entries = new Hashtable();

    public AppletResourceLoader(URL codebase) {
        this.codebase = codebase;
        jarCache = new JARCache();
        classHash = new AppletClassHash();
    }

    /**
     * Returns the URL of a JAR with the given name, relative to url.
     */
    static URL getJarURL(URL url, String name) throws MalformedURLException {
        return new URL(url, name);
    }

    /**
     * Loads the JARs of a comma-separated archive list, showing their
     * download in a progress dialog with the given image and title.  A JAR
     * that a class list already named is only loaded when it is needed.
     */
    public void loadArchive(String archive, String image, String title)
        throws IOException {
        progress = new ProgressDialog(Thread.currentThread().getThreadGroup(),
                                      image, title);
        try {
            progress.setJarList(jarCache, codebase, archive);
            StringTokenizer st = new StringTokenizer(archive, ",", false);
            while (st.hasMoreTokens()) {
                URL url = getJarURL(codebase, st.nextToken().trim());
                if (!classHash.containsJar(url.toString())) {
                    loadJar(url);
                }
            }
        } finally {
            progress.close();
        }
    }

    // Loads a JAR from the cache, or downloads and caches it.
    private void loadJar(URL url) throws IOException {
        if (!jarCache.isCached(url, codebase, this)) {
            InputStream in = jarCache.beginStoring(url);
            loadJar(codebase, progress.getStream(url, in));
            jarCache.doneStoring();
        }
    }

    /**
     * Reads a JAR stream entry by entry, keeping each entry in this loader
     * and handing it to the cache.  Class lists go to processOnDemandList.
     */
    void loadJar(URL baseURL, InputStream is) throws IOException {
        JarInputStream jis = new JarInputStream(is);
        JarEntry je;
        while ((je = jis.getNextJarEntry()) != null) {
            if (je.isDirectory()) {
                continue;
            }
            String name = je.getName();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int n;
            while ((n = jis.read(buff)) != -1) {
                bos.write(buff, 0, n);
            }
            byte[] data = bos.toByteArray();
            // The code signers are known once the entry has been read.
            Identity[] signers = getSigners(je.getCodeSigners());

            JARCacheEntry entry = new JARCacheEntry();
            entry.setData(data);
            entry.setBaseURL(baseURL);
            entry.setName(name);
            entry.setSigners(signers);
            entries.put(name, entry);
            jarCache.store(name, data, signers);
            if (name.endsWith(".lst")) {
                processOnDemandList(name, data);
            }
        }
        jis.close();
    }

    // Returns an identity of the system scope for each code signer: the
    // one that has the signer's public key, or a new one.
    private Identity[] getSigners(CodeSigner[] cs) throws IOException {
        if (cs == null) {
            return new Identity[0];
        }
        if (progress.isShowing()) {
            progress.startSignature();
        }
        Identity[] signers = new Identity[cs.length];
        IdentityScope scope = IdentityScope.getSystemScope();
        for (int i = 0; i < cs.length; i++) {
            X509Certificate cert = (X509Certificate)
                cs[i].getSignerCertPath().getCertificates().get(0);
            PublicKey key = cert.getPublicKey();
            signers[i] = scope.getIdentity(key);
            if (signers[i] == null) {
                try {
                    signers[i] = new SystemIdentity(
                        cert.getSubjectX500Principal().getName(), scope);
                    signers[i].setPublicKey(key);
                } catch (KeyManagementException e) {
                    throw new IOException(e.toString());
                }
            }
        }
        if (progress.isShowing()) {
            progress.doneSignature();
        }
        return signers;
    }

    /**
     * Hashes a class list, so that the JAR it names is loaded when one of
     * its classes is asked for.
     */
    void processOnDemandList(String path, byte[] clist) throws IOException {
        classHash.hashContent(clist, path);
    }

    /**
     * Returns the resource of the given path from the cached and loaded
     * JARs, loading the JAR that a class list names for it if needed, or
     * null if no JAR has it.
     */
    public JARCacheEntry getResource(String name) throws IOException {
        JARCacheEntry entry = findResource(name);
        if (entry == null) {
            // Class lists name classes as hashLine writes them.
            String className = name;
            if (name.endsWith(".class")) {
                className = name.substring(0, name.length() - 6).replace('/', '.');
            }
            String jar = classHash.findJar(className);
            if (jar.length() > 0) {
                loadJar(getJarURL(codebase, jar));
                entry = findResource(name);
            }
        }
        return entry;
    }

    private JARCacheEntry findResource(String name) {
        JARCacheEntry entry = jarCache.load(name);
        if (entry == null) {
            entry = (JARCacheEntry)entries.get(name);
        }
        return entry;
    }

    /**
     * Returns the resource of the given URL from the cached JARs, or else,
     * for a URL under the codebase, by its path.
     */
    public JARCacheEntry getResource(URL url) throws IOException {
        JARCacheEntry entry = JARCache.load(url);
        String base = codebase.toString();
        if (entry == null && url.toString().startsWith(base)) {
            entry = getResource(url.toString().substring(base.length()));
        }
        return entry;
    }

    /**
     * Releases the cached JARs of this loader and ends its signer thread.
     */
    public void release() {
        jarCache.dropLoaderRefs(this);
    }
}
