/*
 * Stand-in for the old JRE's system identity scope, which JDK 17 no longer
 * has: an in-memory IdentityScope that makes itself the system scope when
 * its class is loaded.  The security property system.scope names it (see
 * stubs/security.properties), so IdentityScope.getSystemScope() loads it.
 * It is patched into java.base (see pom.xml).
 */
package sun.security.provider;

import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Hashtable;

public class SystemScope extends IdentityScope {

    static {
        setSystemScope(new SystemScope());
    }

    // The identities of this scope by name
    private Hashtable identities = new Hashtable();

    private SystemScope() {
        super("system");
    }

    public int size() {
        return identities.size();
    }

    public Identity getIdentity(String name) {
        return (Identity)identities.get(name);
    }

    public Identity getIdentity(PublicKey key) {
        Enumeration e = identities.elements();
        while (e.hasMoreElements()) {
            Identity ident = (Identity)e.nextElement();
            if (key.equals(ident.getPublicKey())) {
                return ident;
            }
        }
        return null;
    }

    public synchronized void addIdentity(Identity identity)
        throws KeyManagementException {
        if (identities.containsKey(identity.getName())) {
            throw new KeyManagementException("identity " + identity.getName() +
                                             " is already in the system scope");
        }
        identities.put(identity.getName(), identity);
    }

    public void removeIdentity(Identity identity) {
        identities.remove(identity.getName());
    }

    public Enumeration identities() {
        return identities.elements();
    }
}
