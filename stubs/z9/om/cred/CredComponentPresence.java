// Stand-in for the host's CredComponentPresence enum.
package z9.om.cred;

public enum CredComponentPresence {
    OPTIONAL, REQUIRED
}
