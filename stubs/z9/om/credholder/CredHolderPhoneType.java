// Stand-in for the host's CredHolderPhoneType enum.
package z9.om.credholder;

public enum CredHolderPhoneType {
    MOBILE
}
