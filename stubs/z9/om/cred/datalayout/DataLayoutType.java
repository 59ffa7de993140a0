// Stand-in for the host's DataLayoutType enum.
package z9.om.cred.datalayout;

public enum DataLayoutType {
    BASIC
}
