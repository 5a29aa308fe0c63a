/*
 * Carries one home-screen book entry, with an optional list of nested resource entries, across an
 * Android Parcel. The private constructor reads values in exactly the order writeToParcel writes
 * them. Each nullable Int is preceded by a 0/1 presence flag. The resource list is preceded by a
 * presence flag and a count, and each element is written and read through HomeBookResourceItem's
 * own parcel methods.
 */
package com.sysavan.biggerteaching.data.bean.home

import android.os.Parcel
import android.os.Parcelable

data class HomeBookBeanItem(val bookId: Int,
                            val cover: String?,
                            val name: String,
                            val parentId: Int,
                            val parentType: Int,
                            val status: Int,
                            val attempt: Int?,
                            val type: Int,
                            val title: String,//书的title
                            var jump: Int?,
                            var coverType: Int?,
                            var schoolRole: Int,
                            var teacherRole: Int,
                            var items: ArrayList<HomeBookResourceItem>?
    ,var isSelect:Boolean=false) :
    Parcelable {

    /**
     * Field order must mirror writeToParcel exactly, because any mismatch shifts every later read.
     * A null name or title in the parcel makes the !! throw NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt(),
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
        if (parcel.readInt()==0) null else {
            val lists= arrayListOf<HomeBookResourceItem>()
            // The count is read once, when the range is built and before the first element is
            // read, which matches the size written just before the elements.
            for (i in 0 until  parcel.readInt()){
                lists.add(HomeBookResourceItem.CREATOR.createFromParcel(parcel))
            }
            lists
        },
            parcel.readInt() != 0)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(bookId)
        parcel.writeString(cover)
        parcel.writeString(name)
        parcel.writeInt(parentId)
        parcel.writeInt(parentType)
        parcel.writeInt(status)
        // For example, attempt = null writes a single 0, while attempt = 5 writes 1 and then 5, so
        // the reader consumes one or two ints.
        if (attempt == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(attempt)
        }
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
        parcel.writeInt(schoolRole)
        parcel.writeInt(teacherRole)
        // An empty list writes 1 and then 0 and reads back as an empty list rather than null.
        if (items==null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            parcel.writeInt(items!!.size)
            items!!.forEach {
               it.writeToParcel(parcel,flags)
            }
        }
        // Written last, so the reader's final readInt picks it up; any nonzero value reads back as
        // true.
        parcel.writeInt(if (isSelect) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion object is named CREATOR, the name the Parcelable framework looks up to rebuild
     * instances.
     */
    companion object CREATOR : Parcelable.Creator<HomeBookBeanItem> {
        override fun createFromParcel(parcel: Parcel): HomeBookBeanItem {
            return HomeBookBeanItem(parcel)
        }

        override fun newArray(size: Int): Array<HomeBookBeanItem?> {
            return arrayOfNulls(size)
        }
    }
}
