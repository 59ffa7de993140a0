package z9.drivers.accessgrid

/**
 * AccessGrid-specific controller state extension
 */
class AccessGridControllerStateExtension
