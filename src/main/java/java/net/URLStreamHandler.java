package java.net;

import java.io.File;
import java.io.IOException;

/**
 * The abstract class URLStreamHandler is the common superclass
 * for all stream protocol handlers. A stream
 * protocol handler knows how to make a connection for a particular protocol
 * type, such as http or https.
 *
 * @see     java.net.URL
 */
public abstract class URLStreamHandler {

    /**
     * Opens a connection to the object referenced by the
     * URL argument.
     *
     * @param   u   the URL that this connects to.
     * @return  a soft abstraction of the connection that this URL represents
     * @exception  IOException  thrown if an I/O error occurs while opening
     *               the connection.
     */
    protected abstract URLConnection openConnection(URL u) throws IOException;

    /**
     * Parse the string representation of a URL into a
     * URL object.
     *
     * @param url the received URL object.
     * @param spec the received URL string.
     * @param start the index within the URL string at which parsing starts.
     * @param limit the index within the URL string at which parsing stops.
     */
    protected void parseURL(URL url, String spec, int start, int limit) {
	//
        // Initialize field from the URL object.
        //
        String protocol = url.getProtocol();
	String host = url.getHost();
	int port = url.getPort();
	String file = url.getFile();
	String ref = url.getRef();

	//
	// Check for schema.
	//
	if ((start <= (limit - 2)) &&
	    (spec.charAt(start) == '/') &&
	    (spec.charAt(start + 1) == '/')) {
	    //
	    // Absolute path given. Scan looking for host and port.
	    //
	    start += 2;
	    int hostIndex = spec.indexOf('/', start);
	    if (hostIndex < 0) hostIndex = limit;
	    int atIndex = spec.indexOf('@', start);
	    int portIndex = spec.indexOf(':', start);
	    // a ':' in front of the '@' belongs to the user info, not to the port
	    if (atIndex < hostIndex && atIndex >= 0 &&
		portIndex < atIndex && portIndex >= 0) {
		portIndex = spec.indexOf(':', atIndex);
	    }
	    // The port is reset so that an authority with no port, or one that does not parse as a
	    // number, never keeps the context URL's port: "//h:x/" gives -1.
	    port = -1;
	    if (portIndex < hostIndex && portIndex >= 0) {
		try {
		    port = Integer.parseInt(spec.substring(portIndex + 1, hostIndex));
		} catch (Exception e) { /* leave the port at -1 */ }
		// With an empty host before ':', as in "//:80/", the host of the context URL is kept.
		if (portIndex > start)
		    host = spec.substring(start, portIndex);
	    } else {
		host = spec.substring(start, hostIndex);
	    }
	    start = hostIndex;
	    // With an authority in spec, the path comes only from spec and is not resolved against the
	    // context file.
	    file = null;
	} else if (host == null) {
	    host = "";
	}

	if (start < limit) {
	    if (file != null) {
		// The context file is cut just after its first '?', which is kept, so "/a/b?x=1" becomes
		// "/a/b?".
		int queryIndex = file.indexOf('?');
		if (queryIndex > -1) {
		    queryIndex = file.lastIndexOf('?', queryIndex);
		    file = file.substring(0, queryIndex + 1);
		}
	    }
	    if (spec.charAt(start) == '/') {
		//
		// Say absolute path.
		//
		file = spec.substring(start, limit);
		
	    } else if (file != null && file.length() > 0) {
		// A relative spec replaces the last segment of the context path, and either '/' or the
		// platform separator counts as a break: "/a/b.html" with "c.html" gives "/a/c.html".
		int lastSlash = Math.max(file.lastIndexOf('/'),
					 file.lastIndexOf(File.separatorChar));
		file = file.substring(0, lastSlash) + "/" +
		    spec.substring(start, limit);
	    } else {
		file = "/" + spec.substring(start, limit);
	    }
	}
	if (file == null || file.length() == 0) {
	    file = "/";
	}
	for (;;) {
	    // "/a/./b" becomes "/a/b" by dropping the "/.".
	    int index = file.indexOf("/./");
	    if (index < 0) break;
	    file = file.substring(0, index) + file.substring(index + 2);
	}
	// Each "/../" is removed together with the segment before it, so "/a/b/../c" becomes "/a/c"
	// and a leading "/../c" becomes "/c". A trailing "/.." with no slash after it is left as it
	// is.
	for (;;) {
	    int index = file.indexOf("/../");
	    if (index < 0) break;
	    int limitIndex = index;
	    if ((index = file.lastIndexOf('/', limitIndex - 1)) >= 0) {
		file = file.substring(0, index) + file.substring(limitIndex + 3);
	    } else {
		file = file.substring(limitIndex + 3);
	    }
	}
	setURL(url, protocol, host, port, file, ref);
    }

    /**
     * Converts a URL of a specific protocol to a String. 
     *
     * @param   u   the URL.
     * @return  a string representation of the URL argument.
     */
    protected String toExternalForm(URL u) {
	String result = u.getProtocol() + ":";
	// Host and port are written only when the host is non-empty, and a port of -1 is left out.
	if (u.getHost() != null && u.getHost().length() > 0) {
	    result += "//" + u.getHost();
	    if (u.getPort() != -1) {
		result += ":" + u.getPort();
	    }
	}
	result += u.getFile();
	if (u.getRef() != null) {
	    result += "#" + u.getRef();
	}
	return result;
    }

    /**
     * Sets the fields of the URL. Only a URL belonging to this handler
     * may be changed; the URL keeps its own protocol.
     * @param u the URL.
     * @param protocol The protocol of the URL.
     * @param host The host located in the URL.
     * @param port The port of the URL.
     * @param file the file located in the URL.
     * @param ref The reference to a file.
     */
    protected void setURL(URL u, String protocol, String host, int port,
			  String file, String ref) {
	if (this != u.handler) {
	    throw new SecurityException("handler for url different from " +
					"this handler");
	}
	// The protocol argument is ignored, and the URL keeps its own.
	u.set(u.getProtocol(), host, port, file, ref);
    }


}
