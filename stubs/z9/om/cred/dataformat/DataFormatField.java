// Stand-in for the host's DataFormatField enum.
package z9.om.cred.dataformat;

public enum DataFormatField {
    CRED_NUM, FACILITY_CODE, ISSUE_CODE
}
