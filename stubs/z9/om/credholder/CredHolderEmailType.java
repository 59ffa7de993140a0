// Stand-in for the host's CredHolderEmailType enum.
package z9.om.credholder;

public enum CredHolderEmailType {
    HOME
}
