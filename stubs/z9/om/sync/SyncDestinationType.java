// Stand-in for the host's SyncDestinationType enum.
package z9.om.sync;

public enum SyncDestinationType {
    DEV
}
