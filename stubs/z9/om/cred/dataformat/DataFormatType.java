// Stand-in for the host's DataFormatType enum.
package z9.om.cred.dataformat;

public enum DataFormatType {
    BINARY
}
