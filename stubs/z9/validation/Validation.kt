// Stand-in for the host's validation helpers: HeadlessValidationMgr and NonConflictingBasicDataLayoutValidator.
package z9.validation

import z9.om.cred.dataformat.binary.BinaryFormat

object HeadlessValidationMgr {
    @Volatile
    private var headless = false

    @JvmStatic
    fun setHeadless(flag: Boolean) {
        headless = flag
    }
}

object NonConflictingBasicDataLayoutValidator {
    /** Two binary formats conflict when a read of the same bit length could match both. */
    @JvmStatic
    fun wouldConflict(a: BinaryFormat, b: BinaryFormat): Boolean = a.maxBits == b.maxBits
}
