/*
 * Packs a danmu text coordinate into one Int. The value is either a raw pixel offset in the signed
 * 20-bit range, or a mode in bits 20–23 above a 20-bit two's-complement offset. Specs are built
 * with relative, absolute or make, then decoded by resolveX and resolveY through getMode and
 * getOffset against container and content sizes. Any packed relative value is at least 0x100000,
 * so it never overlaps the raw range, and isRawAbsolute uses that to tell the two apart.
 */
package com.pritezo.wearkit.apis.ability.dial

import kotlin.jvm.JvmStatic

/**
 * Helper for dial-side danmu text coordinates.
 */
object DanMuCoord {

    const val MODE_SHIFT: Int = 20

    /**
     * Mode bits sit at 0x00F00000, and bit 31 is never set, so packed specs are always positive.
     */
    const val MODE_MASK: Int = 0xF shl MODE_SHIFT

    const val OFFSET_MASK: Int = (1 shl MODE_SHIFT) - 1

    private const val OFFSET_SIGN_BIT: Int = 1 shl (MODE_SHIFT - 1)
    /**
     * Offsets span -524288..524287, the signed range of 20 bits.
     */
    const val MIN_OFFSET: Int = -(1 shl (MODE_SHIFT - 1))
    const val MAX_OFFSET: Int = (1 shl (MODE_SHIFT - 1)) - 1

    const val MODE_ABSOLUTE: Int = 0x0
    const val MODE_START: Int = 0x1
    const val MODE_END: Int = 0x2
    const val MODE_CENTER: Int = 0x3

    const val LEFT = 0x1
    const val RIGHT = 0x2
    const val CENTER = 0x3

    const val TOP = 0x1
    const val BOTTOM = 0x2


    @JvmStatic
    @JvmOverloads
    fun relative(anchor: Int, offset: Int = 0): Int {
        // LEFT/RIGHT/CENTER have the same values as MODE_START/END/CENTER, and TOP/BOTTOM share 1
        // and 2, so the anchor is passed straight through as the mode.
        require(anchor == LEFT || anchor == RIGHT || anchor == CENTER) {
            "anchor must be LEFT/TOP, RIGHT/BOTTOM or CENTER"
        }
        return make(anchor, offset)
    }

    @JvmStatic
    fun absolute(px: Int): Int {
        require(isValidOffset(px)) { "DanMuCoord absolute pixel out of range: $px" }
        return px
    }

    @JvmStatic
    fun getMode(spec: Int): Int {
        if (isRawAbsolute(spec)) {
            return MODE_ABSOLUTE
        }
        // For example, relative(LEFT, -5) packs to 0x1FFFFB; masking leaves 0x100000, which shifts
        // down to mode 1.
        val mode = spec and MODE_MASK ushr MODE_SHIFT
        require(mode in MODE_START..MODE_CENTER) { "invalid DanMuCoord spec:$spec" }
        return mode
    }

    @JvmStatic
    fun getOffset(spec: Int): Int {
        if (isRawAbsolute(spec)) {
            return spec
        }
        val unsignedOffset = spec and OFFSET_MASK
        return if (spec and OFFSET_SIGN_BIT != 0) {
            // Sign-extends from bit 19, so 0xFFFFB becomes 0xFFFFFFFB, which is -5.
            0xFFF00000.toInt() or unsignedOffset
        } else {
            unsignedOffset
        }
    }

    @JvmStatic
    fun isPackedRelative(spec: Int): Boolean {
        if (isRawAbsolute(spec)) {
            return false
        }
        return spec and MODE_MASK ushr MODE_SHIFT in MODE_START..MODE_CENTER
    }

    @JvmStatic
    fun isRawAbsolute(spec: Int): Boolean {
        return isValidOffset(spec)
    }

    /**
     * Packs [mode] and [offset] into a single value.
     */
    @JvmStatic
    fun make(mode: Int, offset: Int): Int {
        require(mode in MODE_ABSOLUTE..MODE_CENTER) {
            "unsupported DanMuCoord mode:$mode"
        }
        require(isValidOffset(offset)) { "DanMuCoord offset out of range: $offset" }
        if (mode == MODE_ABSOLUTE) {
            return offset
        }
        // Masking keeps only the low 20 bits of a negative offset's two's complement, so it cannot
        // spill into the mode bits.
        return mode shl MODE_SHIFT or (offset and OFFSET_MASK)
    }

    @JvmStatic
    fun resolveX(spec: Int, containerWidth: Int, contentWidth: Int): Int {
        require(containerWidth > 0) { "containerWidth must be positive" }
        require(contentWidth > 0) { "contentWidth must be positive" }
        val offset = getOffset(spec)
        return when (getMode(spec)) {
            MODE_ABSOLUTE,
            MODE_START,
            -> offset

            // For example, relative(RIGHT, -10) in a 466 px container with 100 px content gives
            // 466 - 100 - 10 = 356.
            MODE_END -> containerWidth - contentWidth + offset

            // Integer division drops the odd pixel: (466 - 99) / 2 = 183.
            MODE_CENTER -> (containerWidth - contentWidth) / 2 + offset

            else -> throw IllegalArgumentException("unsupported DanMuCoord mode for X: ${getMode(spec)}")
        }
    }

    @JvmStatic
    fun resolveY(spec: Int, containerHeight: Int, contentHeight: Int): Int {
        require(containerHeight > 0) { "containerHeight must be positive" }
        require(contentHeight > 0) { "contentHeight must be positive" }
        val offset = getOffset(spec)
        return when (getMode(spec)) {
            MODE_ABSOLUTE,
            MODE_START,
            -> offset

            // Same end and center arithmetic as resolveX, applied to heights.
            MODE_END -> containerHeight - contentHeight + offset

            MODE_CENTER -> (containerHeight - contentHeight) / 2 + offset

            else -> throw IllegalArgumentException("unsupported DanMuCoord mode for Y: ${getMode(spec)}")
        }
    }

    private fun isValidOffset(offset: Int): Boolean {
        return offset in MIN_OFFSET..MAX_OFFSET
    }

}
