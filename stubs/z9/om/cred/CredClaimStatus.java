// Stand-in for the host's CredClaimStatus enum: one value per claim-status EvtCode.
package z9.om.cred;

public enum CredClaimStatus {
    IN_PROGRESS, CLAIMED, SUSPENDED, REMOVED, DELETED, EXTERNAL
}
