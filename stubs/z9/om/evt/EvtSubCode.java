// Stand-in for the host's EvtSubCode enum.
package z9.om.evt;

public enum EvtSubCode {
    EXTERNAL
}
