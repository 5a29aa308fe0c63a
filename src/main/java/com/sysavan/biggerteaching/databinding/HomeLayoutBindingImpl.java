/*
 * Binds the home layout by mapping its views into seventeen slots, wrapping an included background
 * layout as a child binding, and wiring one click handler. Setting the click target through
 * setVariable or setClick marks dirty bit 0x2 and requests a rebind. executeBindings then takes
 * and clears the dirty bits under the object lock, and attaches the click listener only on a full
 * invalidation. A click on the bound container reads the current click target at that moment and
 * calls toSetting, so replacing the target never needs the listener reattached. The child
 * background binding is invalidated, checked for pending work, given the lifecycle owner and
 * rebound together with this one.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

public class HomeLayoutBindingImpl extends HomeLayoutBinding implements com.sysavan.biggerteaching.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Seventeen slots in all: slot 0 is the root, which holds the included background layout
        // in slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(17);
        sIncludes.setIncludes(0, 
            new String[] {"background_layout"},
            new int[] {2},
            new int[] {R.layout.background_layout});
        // Views that have ids but no expressions take slots 3 to 16, so the constructor can cast
        // bindings[n] for each of them.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rl_info, 3);
        sViewsWithIds.put(R.id.nc, 4);
        sViewsWithIds.put(R.id.tx, 5);
        sViewsWithIds.put(R.id.swipeRefresh, 6);
        sViewsWithIds.put(R.id.recyclerView, 7);
        sViewsWithIds.put(R.id.rl_dt, 8);
        sViewsWithIds.put(R.id.img_dt, 9);
        sViewsWithIds.put(R.id.rl_gold_ff, 10);
        sViewsWithIds.put(R.id.gold_ff, 11);
        sViewsWithIds.put(R.id.rl_rank, 12);
        sViewsWithIds.put(R.id.lqph, 13);
        sViewsWithIds.put(R.id.rl_homework_rank, 14);
        sViewsWithIds.put(R.id.zyph, 15);
        sViewsWithIds.put(R.id.sz, 16);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    // listeners
    private final android.view.View.OnClickListener mCallback4;

    public HomeLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private HomeLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; field 0 is the included background binding,
        // handled in onFieldChange.
        super(bindingComponent, root, 1
            , (com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding) bindings[2]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[4]
            , (com.yanzhenjie.recyclerview.SwipeRecyclerView) bindings[7]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[10]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[12]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
            , (android.widget.ImageView) bindings[16]
            , (de.hdodenhof.circleimageview.CircleImageView) bindings[5]
            , (android.widget.ImageView) bindings[15]
            );
        // Registers the included binding as a child so that its own changes come back through
        // onFieldChange.
        setContainedBinding(this.background);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // listeners
        mCallback4 = new com.sysavan.biggerteaching.generated.callback.OnClickListener(this, 1);
        // Runs after every field is assigned; it replaces the all-ones initial flags with 0x8 and
        // schedules the first executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x8 is set, which executeBindings uses to attach the click listener;
                // the child binding is invalidated separately on the next line.
                mDirtyFlags = 0x8L;
        }
        background.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A clean parent still reports pending work while the child background binding has any.
        if (background.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 selects the click target and id 2 the view model; any other id returns false,
        // telling the caller the variable was not handled.
        if (1 == variableId) {
            setClick((com.sysavan.biggerteaching.ui.fragment.HomeFragment.HomeClick) variable);
        }
        else if (2 == variableId) {
            setViewModel((com.sysavan.biggerteaching.viewmodel.home.HomeViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClick(@Nullable com.sysavan.biggerteaching.ui.fragment.HomeFragment.HomeClick Click) {
        this.mClick = Click;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Only stores the reference: no dirty bit is set and executeBindings never reads mViewModel,
     * so replacing it changes nothing on screen.
     */
    public void setViewModel(@Nullable com.sysavan.biggerteaching.viewmodel.home.HomeViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        background.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeBackground((com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeBackground(com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding Background, int fieldId) {
        // Field id 0 is the only change acted on; it sets bit 0x1, and any nonzero flag makes
        // hasPendingBindings return true.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock so changes that arrive during this pass set
        // fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.sysavan.biggerteaching.ui.fragment.HomeFragment.HomeClick click = mClick;

        // Setting the click target (0x2) does not reach this branch; the listener is attached once
        // per full invalidation and reads mClick only when clicked.
        if ((dirtyFlags & 0x8L) != 0) {

            this.mboundView1.setOnClickListener(mCallback4);
        }
        // The child binding runs its own pending work on every pass, whatever bits were set here.
        executeBindingsOn(background);
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        // localize variables for thread safety
        // click
        com.sysavan.biggerteaching.ui.fragment.HomeFragment.HomeClick click = mClick;
        // click != null
        boolean clickJavaLangObjectNull = false;



        // With no click target set, the click is ignored.
        clickJavaLangObjectNull = (click) != (null);
        if (clickJavaLangObjectNull) {




            click.toSetting();
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): background
        flag 1 (0x2L): click
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
