// Stand-in for the host's CredTechnology enum.
package z9.om.cred;

public enum CredTechnology {
    ACCESSGRID
}
