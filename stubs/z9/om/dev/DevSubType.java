// Stand-in for the host's DevSubType enum.
package z9.om.dev;

public enum DevSubType {
    IO_CONTROLLER_INTEGRATION
}
