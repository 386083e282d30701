package com.pritezo.wearkit.apis.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * Screen shape
 */
data class WKShape(
        /**
         * screen shape.
         * - [SHAPE_RECTANGLE]: Rectangular screen.
         * - [SHAPE_CIRCLE]: Round screen.
         */
        val shape: Int,
        /**
         * Screen width.
         */
        val width: Int,
        /**
         * Screen height.
         */
        val height: Int,
        /**
         * Fillet radius of square screen.
         */
        var corners: Int
) : Parcelable {

    /**
     * Reads in the same order writeToParcel writes: shape, width, height, corners. Changing one
     * order without the other swaps values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
    )

    /**
     * Exact match only, so a shape value other than the two constants is neither circle nor
     * rectangle.
     */
    fun isShapeCircle(): Boolean = shape == SHAPE_CIRCLE

    fun isShapeRectangle(): Boolean = shape == SHAPE_RECTANGLE

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(shape)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(corners)
    }

    override fun describeContents(): Int = 0

    companion object {
        const val SHAPE_RECTANGLE = 0
        const val SHAPE_CIRCLE = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<WKShape> {
            override fun createFromParcel(parcel: Parcel): WKShape {
                return WKShape(parcel)
            }

            override fun newArray(size: Int): Array<WKShape?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * @param size screen size.
         */
        fun createCircle(size: Int): WKShape {
            // Width and height both take size, so createCircle(240) gives 240 x 240 with corners
            // 0.
            return WKShape(SHAPE_CIRCLE, size, size, 0)
        }

        /**
         * @param width screen width.
         * @param height screen height.
         * @param corners Fillet radius of square screen. 0 for square screen.
         */
        fun createRectangle(width: Int, height: Int, corners: Int = 0): WKShape {
            // Corners defaults to 0, giving sharp corners.
            return WKShape(SHAPE_RECTANGLE, width, height, corners)
        }
    }

}
