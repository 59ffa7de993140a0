// Stand-in for the host's DevUse enum.
package z9.om.dev;

public enum DevUse {
    IO_CONTROLLER_SECONDARY
}
