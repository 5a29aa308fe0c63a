/*
 * Lists resource groups. Each row shows an icon chosen by coverType, selection styling and a
 * rotating arrow. A selected group with at least one child expands an inner list of child names.
 * Taps on a child go to BookResourceOP, either through op with the child's bookId or, for
 * coverType 5, through op1. One click flag shared by all rows blocks further forwards for one
 * second after each accepted tap.
 */
package com.sysavan.biggerteaching.ui.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.data.bean.home.HomeBookBeanItem
import com.sysavan.biggerteaching.data.bean.home.HomeBookResourceItem
import me.hgj.jetpackmvvm.demo.app.ext.init

class BookResourcesAdapter(data: MutableList<HomeBookBeanItem>, op: BookResourceOP) :
    BaseQuickAdapter<HomeBookBeanItem, BaseViewHolder>(R.layout.book_resourcces_item_layout, null) {
    /**
     * Assigned from the constructor parameter in the init block, so it is set before any row
     * binds.
     */
    lateinit var  op : BookResourceOP;
    init {
        this.op = op
    }
    /**
     * Shared by every row and inner list. It is cleared when a tap is forwarded and set back to
     * true by a post delayed 1000 ms on the tapped view.
     */
    var click = true
    override fun convert(holder: BaseViewHolder, item: HomeBookBeanItem) {
        val rlAll = holder.getView<RelativeLayout>(R.id.all)
        val img = holder.getView<ImageView>(R.id.img)
        val more = holder.getView<ImageView>(R.id.more)
        val name = holder.getView<TextView>(R.id.name)
        name.setText(item.name)
        val type = item.coverType?.toInt()
        // Only coverType 1 to 5 set an icon; any other value leaves the recycled ImageView's
        // previous image.
        when(item.coverType){
            1->img.setImageResource(R.mipmap.kecheng_icon_yinpin)
            2->img.setImageResource(R.mipmap.kecheng_icon_sdk)
            3->img.setImageResource(R.mipmap.kecheng_icon_shipin)
            4->img.setImageResource(R.mipmap.kecheng_icon_wenben)
            5->img.setImageResource(R.mipmap.kecheng_icon_dati)

        }
        if (item.isSelect){
            rlAll.setBackground(context.getDrawable(R.drawable.book_resource_item_sel));
            name.setTextColor(Color.parseColor("#F36C00"))
            more.setImageResource(R.mipmap.shangkeicon_more_sel)
        }else{
            rlAll.setBackground(context.getDrawable(R.drawable.book_last_resource_item_nor));
            name.setTextColor(Color.parseColor("#FFFFFF"))
            more.setImageResource(R.mipmap.shangke_icon_more)

        }
        val rec = holder.getView<RecyclerView>(R.id.rec);
        // With no children, the inner list gets an empty adapter and the arrow returns to 0
        // degrees, so a recycled row does not keep another group's children.
        if (item.items == null){
            rec.init(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false),RecAdapter(mutableListOf()),false)
            more.setRotation(0f)
            return
        }
        // items is already known to be non-null here. Only a selected group with at least one
        // child expands and turns the arrow 90 degrees; every other case falls to the empty-list
        // branch.
        if (item.isSelect && item.items?.size!! > 0){
            val recAdapter = RecAdapter(item.items!!)
            rec.init(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false),recAdapter,false)
            more.setRotation(90f)
            recAdapter.setOnItemClickListener { adapter, view, position ->
                if (click){
                    click = false
                    // op gets the tapped child's bookId; coverType 4 is sent to op as type 5.
                    // coverType 5 goes to op1 with the full item list, the parent row position and
                    // the tapped child index.
                    when(item.coverType){
                        1->{
                            op.op(1, item.items!![position].bookId)
                        }
                        2->{
                            op.op(2, item.items!![position].bookId)
                        }
                        3->{
                            op.op(3, item.items!![position].bookId)
                        }
                        4->{
                            op.op(5, item.items!![position].bookId)
                        }
                        5->{
                            op.op1(item.items,holder.position, position)
                        }

                    }
                }


                // The reset is posted on every tap, including gated ones. For example, taps at 0
                // ms and 500 ms forward only the first, then set click to true at 1000 ms and
                // again at 1500 ms.
                view.postDelayed({
                    click = true
                },1000)

            }
        }else{
            rec.init(LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false), RecAdapter(mutableListOf()),false)
            more.setRotation(0f)
        }

    }

    /**
     * op carries a type and a child bookId for single resources; op1 carries the group's full
     * child list, the parent row position and the tapped child index.
     */
    interface BookResourceOP{
        fun op(type : Int, id : Int)
        fun op1(items: ArrayList<HomeBookResourceItem>?, position : Int, index: Int)
    }
    /**
     * Inner list rows show only the child's name.
     */
    inner class RecAdapter(data: MutableList<HomeBookResourceItem>) :
        BaseQuickAdapter<HomeBookResourceItem, BaseViewHolder>(R.layout.book_recource_item_item_layout,data) {
        override fun convert(holder: BaseViewHolder, item: HomeBookResourceItem) {
            holder.setText(R.id.name, item. name)
        }
    }



}
