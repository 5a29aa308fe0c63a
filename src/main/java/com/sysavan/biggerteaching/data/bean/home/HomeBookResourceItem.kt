/*
 * Describes one resource entry, which appears inside a book's items list and is flattened into a
 * Parcel field by field. HomeBookBeanItem writes each element with this writeToParcel and reads it
 * back through this CREATOR, so this field layout sits inside the book's parcel data. Unlike the
 * book, parentType is nullable here and there is no nested list or selection flag.
 */
package com.sysavan.biggerteaching.data.bean.home

import android.os.Parcel
import android.os.Parcelable

data class HomeBookResourceItem(val bookId: Int,
                                val cover: String?,
                                val name: String,
                                val parentId: Int,
                                val parentType: Int?,
                                val status: Int,
                                val type: Int,
                                val title: String?,
                                var jump: Int?,
                                var coverType: Int?) :
    Parcelable {
    /**
     * name is read with !!, so a null name throws NullPointerException, while cover and title may
     * come back null.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt()) {
    }

    /**
     * No length header or end marker is written, so a field added here without a matching read
     * desynchronises the following elements and the book's isSelect value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bookId)
        parcel.writeString(cover)
        parcel.writeString(name)
        parcel.writeInt(parentId)
        // parentType = 3 writes 1 and then 3, while null writes only 0, matching the conditional
        // read in the constructor.
        if (parentType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(parentType)
        }
        parcel.writeInt(status)
        parcel.writeInt(type)
        parcel.writeString(title)
        if (jump == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(jump!!)
        }
        if (coverType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(coverType!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<HomeBookResourceItem> {
        override fun createFromParcel(parcel: Parcel): HomeBookResourceItem {
            return HomeBookResourceItem(parcel)
        }

        override fun newArray(size: Int): Array<HomeBookResourceItem?> {
            return arrayOfNulls(size)
        }
    }
}
