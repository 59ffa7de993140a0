// Stand-in for the host's DevMod enum: each dev mod knows its sub type.
package z9.om.dev;

public enum DevMod {
    IO_CONTROLLER_ACCESSGRID_INTEGRATION(DevSubType.IO_CONTROLLER_INTEGRATION);

    private final DevSubType devSubType;

    DevMod(DevSubType devSubType) { this.devSubType = devSubType; }

    public DevSubType getDevSubType() { return devSubType; }
}
