/*
 * Lets the user choose right, left or both hands for one row of a RecyclerView list. Tapping a row
 * expands it and collapses the others. Tapping a hand icon goes through a Right, Left or
 * BothHandsClickListener to applyHandMode, which marks that choice on the row and clears it on
 * every other row. applyHandMode then looks up the row's records by title, reports to
 * HandModeListener and dismisses. The items list is shared with the caller, its flags are changed
 * in place, and the adapter reads those flags on every rebind.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.route.Record;
import com.zennolia.xsrmservice.widget.model.HandModeItem;

import java.util.List;
import java.util.Map;

/**
 *   选择手型 Popup
 */
public class SelectHandModePopup extends BasePopupWindow {




    RecyclerView recyclerView;
    HandModeAdapter adapter;
    /**
     * Not null-checked in applyHandMode, so it must be non-null whenever a record list is found
     * for a title.
     */
    HandModeListener listener;


     /**
      * Holds the caller's list itself, not a copy. The expanded and selected flags written here
      * are visible to the caller and drive convert().
      */
     List<HandModeItem> items;


    /**
     * phraseIndex is -1 for a title containing 整曲 and otherwise the index of the first expanded
     * row. handModeIndex is the kind of the chosen Record, and mode is the title, a slash and the
     * hand label.
     */
    public static interface HandModeListener{
        void onHandModeSelected(int phraseIndex,int handModeIndex, String mode);
    }



    /**
     * Builds a short code from the list size and the first item's flags, checked in the order
     * right, left, both. One item with showRight gives "-11". Three items whose first has
     * showRight false and showLeft true give "1.2". With no flag set the code is just "-1" or
     * "1.". An empty list throws at get(0).
     */
    public String buildModeCode(){
         StringBuilder builder = new StringBuilder();
         builder.append(items.size()==1?"-1":"1.");
         if (items.get(0).showRight){
             builder.append("1");
         }else if (items.get(0).showLeft){
             builder.append("2");
         }else if (items.get(0).showBoth){
             builder.append("3");
         }
        return  builder.toString();
    }


    /**
     * Maps a row title to its records. applyHandMode indexes the list found here by hand index, so
     * each list needs at least handIndex + 1 entries.
     */
    Map<String, List<Record>> phraseMap;

    /**
     * setContentView(g()) must run before findViewById. The adapter is built over the same list
     * instance held in items.
     */
    public SelectHandModePopup(Context context, Map<String, List<Record>> phrases, List<HandModeItem> handItems, HandModeListener listener) {
        super(context);
        setContentView(g());


        this.listener = listener;
        recyclerView = findViewById(R.id.rec_hands_mode);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        items = handItems;
        phraseMap = phrases;

        adapter = new HandModeAdapter(items);
        recyclerView.setAdapter(adapter);



        ///=================================================================
        // ==============================选择事件===========================

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                for (int k=0;k<items.size();k++){
                    items.get(k).expanded = (position==k);
                }

                adapter.notifyDataSetChanged();
            }
        });







    }




    /**
     * Inner rather than static, so getPopup() can return the enclosing popup to the three click
     * listeners.
     */
    class HandModeAdapter extends BaseQuickAdapter<HandModeItem, BaseViewHolder>{

        public HandModeAdapter(@Nullable List<HandModeItem> data) {
            super(R.layout.select_hand_item, data);
        }

        SelectHandModePopup getPopup() {
            return SelectHandModePopup.this;
        }

        /**
         * Runs on every bind and rebind. Visibility and icons are recomputed from the item's
         * flags, and new click listeners replace the old ones, each tied to this holder and item.
         */
        @Override
        protected void convert(@NonNull BaseViewHolder holder, HandModeItem handModeItem) {

            RelativeLayout rlTitle = holder.getView(R.id.rl_title);
            RelativeLayout rlRight = holder.getView(R.id.rl_right);
            RelativeLayout rlLeft = holder.getView(R.id.rl_left);
            RelativeLayout rlBoth = holder.getView(R.id.rl_both);

            LinearLayout llShow = holder.getView(R.id.ll_show);

            ImageView imgRight = holder.getView(R.id.img_right);
            ImageView imgIndex = holder.getView(R.id.img_index);
            ImageView imgLeft = holder.getView(R.id.img_left);
            ImageView imgBoth = holder.getView(R.id.img_both);


            holder.setText(R.id.title, handModeItem.title);
            // Hidden hand options use GONE, so they take no space in the row.
            rlRight.setVisibility(handModeItem.showRight?View.VISIBLE:View.GONE);
            rlLeft.setVisibility(handModeItem.showLeft?View.VISIBLE:View.GONE);
            rlBoth.setVisibility(handModeItem.showBoth?View.VISIBLE:View.GONE);


            imgRight.setImageResource(handModeItem.rightSelected?R.mipmap.lx_icon_ys_sel:R.mipmap.lx_icon_ys_nor);
            imgLeft.setImageResource(handModeItem.leftSelected?R.mipmap.lx_icon_zs_sel:R.mipmap.lx_icon_zs_nor);
            imgBoth.setImageResource(handModeItem.bothSelected?R.mipmap.lx_icon_ss_sel:R.mipmap.lx_icon_ss_nor);


            llShow.setVisibility(handModeItem.expanded?View.VISIBLE:View.GONE);
            imgIndex.setImageResource(handModeItem.expanded?R.mipmap.lx_icon_up_x:R.mipmap.lx_icon_down_x);


            imgRight.setOnClickListener(new RightHandClickListener(this, holder, handModeItem));

            imgLeft.setOnClickListener(new LeftHandClickListener(this, holder, handModeItem));

            imgBoth.setOnClickListener(new BothHandsClickListener(this, holder, handModeItem));


        }
    }


    /**
     * handIndex means 0 right, 1 left, 2 both. Every row except position loses all three
     * selections. An index outside 0..2 leaves the target row's flags unchanged and the hand label
     * empty.
     */
    public void applyHandMode(int position, int handIndex, String title){

        int phrasePosition = 0;

        String hmString = "";
        for (int k=0;k<items.size();k++){
            if (k!=position){
                items.get(k).rightSelected = false;
                items.get(k).leftSelected = false;
                items.get(k).bothSelected = false;
            }else{
                switch (handIndex){
                    case 0:
                        items.get(position).rightSelected = true;
                        items.get(position).leftSelected = false;
                        items.get(position).bothSelected = false;
                        hmString = "右手练习";
                        break;
                    case 1:
                        items.get(position).rightSelected = false;
                        items.get(position).leftSelected = true;
                        items.get(position).bothSelected = false;
                        hmString = "左手练习";
                        break;
                    case 2:
                        items.get(position).rightSelected = false;
                        items.get(position).leftSelected = false;
                        items.get(position).bothSelected = true;
                        hmString = "双手练习";
                        break;
                }
            }
        }

       // Records are looked up by the row title. If there are none the listener is not called, but
       // dismiss() still runs.
       List<Record> records = phraseMap.get(title);





       // For example, a title of "Intro" with handIndex 0 gives "Intro/右手练习".
       String atitle  =  title+"/"+hmString;
        // phrasePosition becomes the first expanded row, or stays 0 when no row is expanded. It is
        // not taken from position.
        for (int k=0;k<items.size();k++){
            if (items.get(k).expanded){
                phrasePosition = k;
                break;
            }
        }



        if (records!=null){

            // 整曲 uses -1 as phrase index
            if (atitle.contains("整曲")){
                // records.get(handIndex) throws IndexOutOfBoundsException when the list has fewer
                // than handIndex + 1 entries.
                listener.onHandModeSelected(-1, records.get(handIndex).kind,atitle);

            }else{
                listener.onHandModeSelected(phrasePosition, records.get(handIndex).kind,atitle);
            }



        }
         dismiss();
    }




    public View g() {
        return createPopupById(R.layout.select_handmode_layout);
    }


    /**
     * Rebinds every row so that changes the caller made to the shared items list show up.
     */
    public void refreshAdapter(){
        if (adapter!=null){
            adapter.notifyDataSetChanged();
        }
    }












}
