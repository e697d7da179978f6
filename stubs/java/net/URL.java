/*
 * Stand-in for the old JRE's java.net.URL, as far as
 * src/main/java/java/net/URLStreamHandler.java works with it: the fields
 * and members that the handler uses, a constructor that hands the spec to
 * the handler's parseURL, and toString through its toExternalForm.  JDK 17's
 * own URL can't run that handler.  It is compiled together with
 * URLStreamHandler into a folder of its own and run by
 *   java --patch-module java.base=<that folder> -m java.base/java.net.URL base spec...
 * which prints each spec resolved against the base URL.
 */
package java.net;

import java.io.IOException;

public final class URL {

    private String protocol;
    private String host;
    private int port = -1;
    private String file;
    private String ref;

    // The handler that parses and writes out this URL
    transient URLStreamHandler handler;

    /**
     * Parses spec in the context of the given URL.  The protocol and the
     * reference after '#' are taken off the spec here; the rest is parsed by
     * the handler.  A context of the same protocol gives its host, port and
     * file to be resolved against.
     */
    public URL(URL context, String spec) throws MalformedURLException {
        int start = 0;
        int limit = spec.length();
        int colon = spec.indexOf(':');
        int slash = spec.indexOf('/');
        if (colon > 0 && (slash < 0 || colon < slash)) {
            protocol = spec.substring(0, colon).toLowerCase();
            start = colon + 1;
        }
        if (context != null &&
            (protocol == null || protocol.equals(context.protocol))) {
            protocol = context.protocol;
            host = context.host;
            port = context.port;
            file = context.file;
        }
        if (protocol == null) {
            throw new MalformedURLException("no protocol: " + spec);
        }
        int i = spec.indexOf('#', start);
        if (i >= 0) {
            ref = spec.substring(i + 1);
            limit = i;
        }
        handler = new Handler();
        handler.parseURL(this, spec, start, limit);
    }

    void set(String protocol, String host, int port, String file, String ref) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.file = file;
        this.ref = ref;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getFile() {
        return file;
    }

    public String getRef() {
        return ref;
    }

    public String toString() {
        return handler.toExternalForm(this);
    }

    /**
     * Prints the first argument as a URL, then each later one resolved
     * against it.
     */
    public static void main(String[] args) throws MalformedURLException {
        URL base = new URL(null, args[0]);
        System.out.println(base);
        for (int i = 1; i < args.length; i++) {
            System.out.println(new URL(base, args[i]));
        }
    }

    // The handler of this stand-in: it parses and writes out URLs of any
    // protocol, and opens no connections.
    static class Handler extends URLStreamHandler {
        protected URLConnection openConnection(URL u) throws IOException {
            throw new UnknownServiceException("no connections: " + u);
        }
    }
}
