package sun.applet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * This class holds the hashtables that map each class listed in a
 * JAR index to its JAR file.
 */
public class AppletClassHash {

	/**
	 * Short name of the jar being hashed, which every line from hashLine is tagged with.
	 */
	protected String jarfile = "";

	/**
	 * classHash maps class name to short jar name, and jarHash maps short jar name to full path.
	 */
	protected Hashtable classHash = new Hashtable();
	protected Hashtable jarHash	= new Hashtable();
	/**
	 * Hashes the bytes contained in an array which contains
	 * a list of all of the classes contained within a JAR file for
	 * quicker retrieval.
	 *
	 * @param b an array of bytes which contains the list of classes contained
	 * 		  within the JAR file
	 * @param jarname The pathname of the JAR file
	 * @exception IOException if the reader could not be closed after
	 *            a read error.
	 */
	synchronized public void hashContent(byte[] b, String jarname)
		throws IOException {

		BufferedReader bufRead = null;

		try {
				// The short name and the key both take the extension ".jar": "lib/foo.zip" gives
				// "foo.jar" and "lib/foo.jar".
				int i = jarname.lastIndexOf("/");
				jarfile = jarname.substring(i +1);
				i = jarfile.lastIndexOf(".") + 1;
				jarfile = jarfile.substring(0, i);
				jarfile = jarfile.concat("jar");

				int j = jarname.lastIndexOf(".") + 1;
				String key = jarname.substring(0, j);
				key = key.concat("jar");
				jarHash.put(jarfile, key);

			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			bufRead = new BufferedReader(new InputStreamReader(bais));
			String line;

			while ((line = bufRead.readLine()) != null)
				hashLine(line);
			bufRead.close();
		}
		catch (FileNotFoundException fileE) {
		}
		catch (IOException errIO) {
			if (bufRead != null)
				bufRead.close();
		}
	}


	/**
	 * Check to see if the jar has already been hashed and
	 * if so, just update the URL.
	 */
	synchronized public boolean containsJar(String jarname) {

	    // The short name is derived as in hashContent. A known jar has its stored path replaced by
	    // jarname exactly as given.
	    int i = jarname.lastIndexOf("/");
	    String jfile = jarname.substring(i + 1);

	    i = jfile.lastIndexOf(".") + 1;
	    jfile = jfile.substring(0, i);
	    jfile = jfile.concat("jar");

	    if (jarHash.containsKey(jfile)) {
		jarHash.put(jfile, jarname);
		return true;
	    }
	    return false;
	}


	/**
	 * Looks up occurrence of provided class name in the hashtable,
	 * for classes previously hashed from jar index file.
	 */
	synchronized public String findJar(String className) {
		String jar = null;

		// An unknown class gives "" rather than null.
		if (classHash.isEmpty())
			return "";

		jar = (String)classHash.get(className);

		if (jar != null)
			return (String)jarHash.get(jar);

		return "";
	}

	/**
	 * Adds the entry of the given line to the hash table that maps
	 * a class name to its jar file.
	 *
	 *@param currLine The current line in the jar index file.
	 */
	protected void hashLine(String currLine) {

		if (currLine == null)
			return;
		else if (currLine.endsWith(".class")) {
			// This strips ".class" (6 characters) and changes '/' to '.', so "a/b/C.class" becomes
			// "a.b.C".
			String classEntry =	currLine.substring(0, currLine.length() - 6);
			// Replace / with .
			String className = classEntry.replace('/', '.');
			// The first jar to list a name keeps it, and later duplicates are ignored.
			if (classHash.get(className) == null)
				// put key with file name in hash table
				classHash.put(className, jarfile);
		}
		else if (!currLine.equals("") && classHash.get(currLine) == null) {
				classHash.put(currLine, jarfile);
		}
	}
}
