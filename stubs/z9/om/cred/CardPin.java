// Stand-in for the host's CardPin entity.
package z9.om.cred;

import javax.persistence.*;

@Entity
public class CardPin {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;
    private java.math.BigInteger credNum;
    private Integer facilityCode;
    private java.math.BigInteger issueCode;
    private String registrationCode;
    private String registrationUrl;
    @Enumerated(EnumType.STRING)
    private CredClaimStatus claimStatus;

    public Integer getUnid() { return unid; }
    public void setUnid(Integer unid) { this.unid = unid; }

    public java.math.BigInteger getCredNum() { return credNum; }
    public void setCredNum(java.math.BigInteger credNum) { this.credNum = credNum; }

    public Integer getFacilityCode() { return facilityCode; }
    public void setFacilityCode(Integer facilityCode) { this.facilityCode = facilityCode; }

    public java.math.BigInteger getIssueCode() { return issueCode; }
    public void setIssueCode(java.math.BigInteger issueCode) { this.issueCode = issueCode; }

    public String getRegistrationCode() { return registrationCode; }
    public void setRegistrationCode(String registrationCode) { this.registrationCode = registrationCode; }

    public String getRegistrationUrl() { return registrationUrl; }
    public void setRegistrationUrl(String registrationUrl) { this.registrationUrl = registrationUrl; }

    public CredClaimStatus getClaimStatus() { return claimStatus; }
    public void setClaimStatus(CredClaimStatus claimStatus) { this.claimStatus = claimStatus; }
}
