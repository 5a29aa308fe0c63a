/*
 * Implements two-way binding for the login layout. Two EditTexts mirror the view model's userName
 * and password fields, two image buttons take their visibility from its clearVisible and
 * passwordVisible values, and three callbacks forward clicks to the click target. Each observed
 * value has a local field slot and a dirty bit: onFieldChange sets the bit when that value
 * changes, the setters set bits for the click target and view model, and executeBindings reads and
 * clears the bits under the lock and updates only the views whose bits are set. Typing in an
 * EditText runs an inverse listener that writes the text back into the matching view model field.
 */
package com.sysavan.biggerteaching.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.sysavan.biggerteaching.R;

import me.hgj.jetpackmvvm.demo.data.bindadapter.CustomBindAdapter;

public class LoginLayoutBindingImpl extends LoginLayoutBinding implements com.sysavan.biggerteaching.generated.callback.Function0.Listener, com.sysavan.biggerteaching.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Nine slots: root 0, the EditTexts 1 and 3, the clickable views 2, 4 and 5, the included
        // background layout 6, and the id-only containers 7 and 8.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"background_layout"},
            new int[] {6},
            new int[] {R.layout.background_layout});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rl_username, 7);
        sViewsWithIds.put(R.id.rl_password, 8);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.EditText mboundView1;
    @NonNull
    private final android.widget.EditText mboundView3;
    // listeners
    private final kotlin.jvm.functions.Function0 mCallback3;
    private final android.view.View.OnClickListener mCallback1;
    private final android.view.View.OnClickListener mCallback2;
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener mboundView1androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.userName.get()
            //         is viewmodel.userName.set((java.lang.String) text)
            java.lang.String text = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView1);
            // localize variables for thread safety
            // viewmodel
            com.sysavan.biggerteaching.viewmodel.login.LoginViewModel viewmodel = mViewmodel;
            // viewmodel.userName
            androidx.databinding.ObservableField<java.lang.String> viewmodelUserName = null;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel.userName != null
            boolean viewmodelUserNameJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {

                viewmodelUserName = viewmodel.getUserName();

                viewmodelUserNameJavaLangObjectNull = (viewmodelUserName) != (null);
                if (viewmodelUserNameJavaLangObjectNull) {




                    viewmodelUserName.set(((java.lang.String) (text)));
                }
            }
        }
    };
    /**
     * Works like the username listener, but for the password EditText and viewmodel.password.
     */
    private androidx.databinding.InverseBindingListener mboundView3androidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.password.get()
            //         is viewmodel.password.set((java.lang.String) text)
            java.lang.String text = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(mboundView3);
            // localize variables for thread safety
            // viewmodel.password != null
            boolean viewmodelPasswordJavaLangObjectNull = false;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            com.sysavan.biggerteaching.viewmodel.login.LoginViewModel viewmodel = mViewmodel;
            // viewmodel.password
            androidx.databinding.ObservableField<java.lang.String> viewmodelPassword = null;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {

                viewmodelPassword = viewmodel.getPassword();

                viewmodelPasswordJavaLangObjectNull = (viewmodelPassword) != (null);
                if (viewmodelPasswordJavaLangObjectNull) {




                    viewmodelPassword.set(((java.lang.String) (text)));
                }
            }
        }
    };

    public LoginLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private LoginLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five observed local fields: 0 background binding, 1 userName, 2 password, 3 clearVisible
        // and 4 passwordVisible, matching the cases in onFieldChange.
        super(bindingComponent, root, 5
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.Button) bindings[5]
            , (com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding) bindings[6]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.RelativeLayout) bindings[7]
            );
        this.clearPassword.setTag(null);
        this.clearUsername.setTag(null);
        this.login.setTag(null);
        setContainedBinding(this.loginBackground);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.EditText) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (android.widget.EditText) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // listeners
        mCallback3 = new com.sysavan.biggerteaching.generated.callback.Function0(this, 3);
        mCallback1 = new com.sysavan.biggerteaching.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.sysavan.biggerteaching.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x80 alone forces a full rebind, because every mask tested in
                // executeBindings includes it.
                mDirtyFlags = 0x80L;
        }
        loginBackground.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (loginBackground.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is the click target and id 3 the view model; other ids return false.
        if (1 == variableId) {
            setClick((com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick) variable);
        }
        else if (3 == variableId) {
            setViewmodel((com.sysavan.biggerteaching.viewmodel.login.LoginViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setClick(@Nullable com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick Click) {
        this.mClick = Click;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    /**
     * Bit 0x40 makes the next pass re-read all four view model values, since the masks 0xc2, 0xc4,
     * 0xc8 and 0xd0 each include it.
     */
    public void setViewmodel(@Nullable com.sysavan.biggerteaching.viewmodel.login.LoginViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        loginBackground.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot that executeBindings passed to updateRegistration; each handler
        // sets that slot's bit only when fieldId is 0.
        switch (localFieldId) {
            case 0 :
                return onChangeLoginBackground((com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding) object, fieldId);
            case 1 :
                return onChangeViewmodelUserName((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 2 :
                return onChangeViewmodelPassword((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 3 :
                return onChangeViewmodelClearVisible((androidx.databinding.ObservableInt) object, fieldId);
            case 4 :
                return onChangeViewmodelPasswordVisible((androidx.databinding.ObservableInt) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoginBackground(com.sysavan.biggerteaching.databinding.BackgroundLayoutBinding LoginBackground, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelUserName(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelUserName, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPassword(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelPassword, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelClearVisible(androidx.databinding.ObservableInt ViewmodelClearVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPasswordVisible(androidx.databinding.ObservableInt ViewmodelPasswordVisible, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Defaults stay in place when the view model or a field is null: null text, and visibility
        // 0, which is View.VISIBLE, so both clear buttons show.
        long dirtyFlags = 0;
        int viewmodelClearVisibleGet = 0;
        androidx.databinding.ObservableInt viewmodelClearVisible = null;
        int viewmodelPasswordVisibleGet = 0;
        java.lang.String viewmodelPasswordGet = null;
        java.lang.String viewmodelUserNameGet = null;
        androidx.databinding.ObservableInt viewmodelPasswordVisible = null;
        // Copies and clears the flags under the lock so changes during this pass set fresh bits
        // for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick click = mClick;
        androidx.databinding.ObservableField<java.lang.String> viewmodelPassword = null;
        com.sysavan.biggerteaching.viewmodel.login.LoginViewModel viewmodel = mViewmodel;
        androidx.databinding.ObservableField<java.lang.String> viewmodelUserName = null;

        // 0xde combines the four value bits (0x2, 0x4, 0x8, 0x10) with the view model and
        // full-rebind bits (0x40, 0x80); a change of only the click target (0x20) skips all view
        // model reads.
        if ((dirtyFlags & 0xdeL) != 0) {


            // 0xc2 is userName 0x2 plus view model 0x40 plus full 0x80. Example: a change to only
            // the password sets 0x4, so this block is skipped and only the 0xc4 block runs.
            if ((dirtyFlags & 0xc2L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.userName
                        viewmodelUserName = viewmodel.getUserName();
                    }
                // Subscribes slot 1 to the current userName object, so its later changes reach
                // onChangeViewmodelUserName and set 0x2.
                updateRegistration(1, viewmodelUserName);


                if (viewmodelUserName != null) {
                    // read viewmodel.userName.get()
                    viewmodelUserNameGet = viewmodelUserName.get();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.password
                        viewmodelPassword = viewmodel.getPassword();
                    }
                // Slot 2 tracks the current password object in the same way, setting 0x4 on
                // change.
                updateRegistration(2, viewmodelPassword);


                if (viewmodelPassword != null) {
                    // read viewmodel.password.get()
                    viewmodelPasswordGet = viewmodelPassword.get();
                }
            }
            // clearVisible is read here and applied to the username clear button further down.
            if ((dirtyFlags & 0xc8L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.clearVisible
                        viewmodelClearVisible = viewmodel.getClearVisible();
                    }
                updateRegistration(3, viewmodelClearVisible);


                if (viewmodelClearVisible != null) {
                    // read viewmodel.clearVisible.get()
                    viewmodelClearVisibleGet = viewmodelClearVisible.get();
                }
            }
            // passwordVisible controls the password clear button, not the EditText.
            if ((dirtyFlags & 0xd0L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.passwordVisible
                        viewmodelPasswordVisible = viewmodel.getPasswordVisible();
                    }
                updateRegistration(4, viewmodelPasswordVisible);


                if (viewmodelPasswordVisible != null) {
                    // read viewmodel.passwordVisible.get()
                    viewmodelPasswordVisibleGet = viewmodelPasswordVisible.get();
                }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x80L) != 0) {

            // Attached only on a full rebind; the callbacks read mClick when they fire, so a new
            // click target needs no reattaching.
            this.clearPassword.setOnClickListener(mCallback2);
            this.clearUsername.setOnClickListener(mCallback1);
            // The login button goes through CustomBindAdapter.setOnClick with a Function0 callback
            // rather than a plain OnClickListener.
            CustomBindAdapter.setOnClick(this.login, mCallback3);
            // Only the inverse listener is registered; the before, on and after text callbacks are
            // null.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView1, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView1androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView3, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView3androidTextAttrChanged);
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            // Applies the value read in the 0xd0 block, or 0 when the view model or field was
            // null.
            this.clearPassword.setVisibility(viewmodelPasswordVisibleGet);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            this.clearUsername.setVisibility(viewmodelClearVisibleGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            // Runs when the username or view model changed, or on a full rebind, writing the
            // field's value back into the EditText.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewmodelUserNameGet);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewmodelPasswordGet);
        }
        // The child binding runs its own pending work on every pass.
        executeBindingsOn(loginBackground);
    }
    // callback impls
    public final kotlin.Unit _internalCallbackInvoke(int sourceId ) {
        // localize variables for thread safety
        // click
        com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick click = mClick;
        // click != null
        boolean clickJavaLangObjectNull = false;

        // Returns null in both cases; with no click target the login press is ignored.
        clickJavaLangObjectNull = (click) != (null);
        if (clickJavaLangObjectNull) {
            click.login();
        }
        return null;
    }
    public final void _internalCallbackOnClick(int sourceId , android.view.View view) {
        // Id 1 comes from the username clear button and id 2 from the password clear button, and
        // the same number is passed on to clear.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // click != null
                boolean clickJavaLangObjectNull = false;
                // click
                com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick click = mClick;



                clickJavaLangObjectNull = (click) != (null);
                if (clickJavaLangObjectNull) {




                    click.clear(1);
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // click != null
                boolean clickJavaLangObjectNull = false;
                // click
                com.sysavan.biggerteaching.ui.ac.LoginActivity.ProxyClick click = mClick;



                clickJavaLangObjectNull = (click) != (null);
                if (clickJavaLangObjectNull) {




                    click.clear(2);
                }
                break;
            }
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loginBackground
        flag 1 (0x2L): viewmodel.userName
        flag 2 (0x4L): viewmodel.password
        flag 3 (0x8L): viewmodel.clearVisible
        flag 4 (0x10L): viewmodel.passwordVisible
        flag 5 (0x20L): click
        flag 6 (0x40L): viewmodel
        flag 7 (0x80L): null
    flag mapping end*/
}
