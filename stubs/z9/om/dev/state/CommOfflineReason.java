// Stand-in for the host's CommOfflineReason enum.
package z9.om.dev.state;

public enum CommOfflineReason {
    AUTHENTICATION
}
