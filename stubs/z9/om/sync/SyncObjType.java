// Stand-in for the host's SyncObjType enum.
package z9.om.sync;

public enum SyncObjType {
    CRED
}
