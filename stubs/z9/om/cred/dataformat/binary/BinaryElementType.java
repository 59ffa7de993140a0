// Stand-in for the host's BinaryElementType enum: a field, or a parity bit.
package z9.om.cred.dataformat.binary;

public enum BinaryElementType {
    FIELD, EVEN_PARITY, ODD_PARITY
}
