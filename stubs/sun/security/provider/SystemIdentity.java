/*
 * Stand-in for the old JRE's sun.security.provider.SystemIdentity, which
 * JDK 17 no longer has: an identity kept in the system identity scope.
 * It holds only the constructor that JARCache and AppletResourceLoader call.
 * It is patched into java.base (see pom.xml).
 */
package sun.security.provider;

import java.security.Identity;
import java.security.IdentityScope;
import java.security.KeyManagementException;

public class SystemIdentity extends Identity {

    /**
     * Creates an identity with the given name and adds it to the scope.
     */
    public SystemIdentity(String name, IdentityScope scope)
        throws KeyManagementException {
        super(name, scope);
    }
}
