package sun.applet;

import java.net.URL;
import java.security.Identity;

/**
 * One file of a loaded JAR: its data, the base URL of the applet it was
 * loaded for, its path in the JAR and its signers.
 */
public class JARCacheEntry {

    private byte[] data;
    private URL baseURL;
    private String name;
    private Identity[] signers;

    void setData(byte[] data) {
        this.data = data;
    }

    void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    void setName(String name) {
        this.name = name;
    }

    void setSigners(Identity[] signers) {
        this.signers = signers;
    }

    public byte[] getData() {
        return data;
    }

    public Identity[] getSigners() {
        return signers;
    }
}
