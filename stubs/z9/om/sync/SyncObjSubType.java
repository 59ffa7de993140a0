// Stand-in for the host's SyncObjSubType enum.
package z9.om.sync;

public enum SyncObjSubType {
    CRED_DOOR
}
