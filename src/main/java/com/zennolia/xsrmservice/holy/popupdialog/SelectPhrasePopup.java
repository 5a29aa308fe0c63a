/*
 * Lists phrase records by label and hands the tapped one to the caller. The constructor sets up a
 * vertical RecyclerView. Only when the list has entries does it attach a PhraseAdapter, whose item
 * click passes the record's kind and label on and then dismisses. The listener is typed as
 * PhraseSelectListener but is cast to PhrasePromoteAIPage at click time.
 */
package com.zennolia.xsrmservice.holy.popupdialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.zennolia.xsrmservice.R;
import razerdp.basepopup.BasePopupWindow;
import com.zennolia.xsrmservice.practice.PhrasePromoteAIPage;
import com.zennolia.xsrmservice.route.Record;

import java.util.List;

/**
 *   选择乐句 Popup
 */
public class SelectPhrasePopup extends BasePopupWindow {




    RecyclerView recyclerView;





    /**
     * Declares no methods. The selection reaches the caller only through the cast to
     * PhrasePromoteAIPage in the item click.
     */
    public static interface PhraseSelectListener{

    }



    /**
     * A listener that is not a PhrasePromoteAIPage compiles but throws ClassCastException on the
     * first tap.
     */
    public SelectPhrasePopup(Context context, List<Record> phrases, PhraseSelectListener listener) {
        super(context);
        setContentView(g());


        recyclerView = findViewById(R.id.rec);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);










        // With a null or empty list no adapter is attached, so the popup shows an empty list with
        // nothing to tap.
        if (phrases!=null && phrases.size()>0){

            BaseQuickAdapter adapter = new PhraseAdapter(phrases);
            recyclerView.setAdapter(adapter);


            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {

                    // The tapped record's kind and label are passed on before dismiss() is called.
                    Record phrase = phrases.get(position);
                    ((PhrasePromoteAIPage)listener).selectPhrase(phrase.kind, phrase.label);
                    dismiss();
                }
            });
        }




    }


    /**
     * Shows each record's label in the title view of select_phrase_item.
     */
    class PhraseAdapter extends BaseQuickAdapter<Record, BaseViewHolder> {

        public PhraseAdapter(@Nullable List<Record> data) {
            super(R.layout.select_phrase_item, data);
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, Record record) {

            holder.setText(R.id.title, record.label);


        }
    }












    public View g() {
        return createPopupById(R.layout.select_phrase_popup);
    }







}
