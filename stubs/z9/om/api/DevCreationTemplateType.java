// Stand-in for the host's DevCreationTemplateType enum (GENERIC stands for any other template type).
package z9.om.api;

public enum DevCreationTemplateType {
    IO_CONTROLLER_ACCESSGRID_INTEGRATION, GENERIC
}
