// Stand-in for the host's DevPlatform enum: the platforms this project names.
package z9.om.dev;

public enum DevPlatform {
    ACCESSGRID
}
