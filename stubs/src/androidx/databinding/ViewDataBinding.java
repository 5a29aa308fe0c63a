// Stand-in for androidx.databinding:databinding-runtime's ViewDataBinding (the runtime is not served here).
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of the generated binding classes: finds the views of a bound layout, keeps the observed
 * fields registered, and runs executeBindings once after changes (on the main looper, or at once
 * through executePendingBindings).
 */
public abstract class ViewDataBinding extends BaseObservable {
    /**
     * Bound roots are kept in this map; the real class stores the binding in the root view's own
     * tag (R.id.dataBinding) instead.
     */
    private static final Map<View, ViewDataBinding> BOUND_ROOTS = new WeakHashMap<>();

    /**
     * Rebinds are posted to this Handler as plain messages; the real class uses a Choreographer
     * frame callback where it can, so its rebinds wait for the next frame.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final View mRoot;
    private final FieldListener[] mLocalFields;
    private ViewDataBinding mContainingBinding;
    private LifecycleOwner mLifecycleOwner;
    private boolean mRebindPosted;
    private boolean mExecuting;

    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mRebindPosted = false;
            }
            // Runs the bindings even while the root is detached; the real runnable waits, through
            // an attach-state listener, until the root is attached to a window again.
            executePendingBindings();
        }
    };

    private final DefaultLifecycleObserver mStartObserver = new DefaultLifecycleObserver() {
        @Override
        public void onStart(LifecycleOwner owner) {
            executePendingBindings();
        }
    };

    /**
     * No thread check here: the real constructor throws IllegalStateException when the calling
     * thread has no Looper.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFields = new FieldListener[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    public LifecycleOwner getLifecycleOwner() {
        return mLifecycleOwner;
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        if (mLifecycleOwner == lifecycleOwner) {
            return;
        }
        if (mLifecycleOwner != null) {
            mLifecycleOwner.getLifecycle().removeObserver(mStartObserver);
        }
        mLifecycleOwner = lifecycleOwner;
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().addObserver(mStartObserver);
        }
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /** Runs the pending bindings now; an included binding hands on to the one that contains it. */
    public void executePendingBindings() {
        if (mContainingBinding != null) {
            mContainingBinding.executePendingBindings();
        } else {
            executeBindingsInternal();
        }
    }

    private void executeBindingsInternal() {
        if (mExecuting) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mExecuting = true;
        try {
            // No OnRebindCallback is told of the rebind or can halt it, unlike in the real class.
            executeBindings();
        } finally {
            mExecuting = false;
        }
    }

    protected static void executeBindingsOn(ViewDataBinding other) {
        other.executeBindingsInternal();
    }

    /** Schedules executeBindings on the main looper (deferred until start while the owner is stopped). */
    protected void requestRebind() {
        if (mContainingBinding != null) {
            mContainingBinding.requestRebind();
            return;
        }
        if (mLifecycleOwner != null
                && !mLifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        synchronized (this) {
            if (mRebindPosted) {
                return;
            }
            mRebindPosted = true;
        }
        mMainHandler.post(mRebindRunnable);
    }

    protected void setContainedBinding(ViewDataBinding included) {
        if (included != null) {
            included.mContainingBinding = this;
        }
    }

    protected void setRootTag(View view) {
        synchronized (BOUND_ROOTS) {
            BOUND_ROOTS.put(view, this);
        }
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (BOUND_ROOTS) {
            return view == null ? null : BOUND_ROOTS.get(view);
        }
    }

    /** Observes {@code observable} in slot {@code localFieldId}, dropping what the slot observed before. */
    protected boolean updateRegistration(int localFieldId, Observable observable) {
        FieldListener old = mLocalFields[localFieldId];
        if (old != null && old.target == observable) {
            return false;
        }
        if (old != null) {
            old.target.removeOnPropertyChangedCallback(old);
            mLocalFields[localFieldId] = null;
        }
        if (observable == null) {
            return old != null;
        }
        FieldListener listener = new FieldListener(this, localFieldId, observable);
        mLocalFields[localFieldId] = listener;
        observable.addOnPropertyChangedCallback(listener);
        return true;
    }

    private void handleFieldChange(int localFieldId, Object object, int fieldId) {
        if (onFieldChange(localFieldId, object, fieldId)) {
            requestRebind();
        }
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Walks the layout under {@code root} and returns its views by binding index: the root by its
     * "layout/name_N" tag, bound views by their "binding_N" tags, the others by {@code viewsWithIds};
     * an included layout (its root tagged "layout/name_0") is bound to its own binding class.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapView(bindingComponent, root, bindings, includes, viewsWithIds, true);
        return bindings;
    }

    private static void mapView(DataBindingComponent component, View view, Object[] bindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds, boolean isRoot) {
        if (getBinding(view) != null) {
            return;
        }
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (isRoot && text.startsWith("layout")) {
                index = trailingNumber(text, text.lastIndexOf('_') + 1);
            } else if (text.startsWith("binding_")) {
                index = trailingNumber(text, "binding_".length());
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        IncludedLayouts.Entry entry = includes == null || index < 0 ? null : includes.entries[index];
        boolean[] used = entry == null ? null : new boolean[entry.layouts.length];
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Each matching child is bound alone; the real class also requires the tag to end in
            // _0 and binds a run of children from a merge include through the View[] mapper.
            int k = entry == null ? -1 : entry.match(child.getTag(), used);
            if (k >= 0) {
                used[k] = true;
                bindings[entry.indexes[k]] = DataBindingUtil.bind(component, child, entry.layoutIds[k]);
            } else {
                mapView(component, child, bindings, includes, viewsWithIds, false);
            }
        }
    }

    private static int trailingNumber(String text, int start) {
        if (start <= 0 || start >= text.length()) {
            return -1;
        }
        try {
            return Integer.parseInt(text.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The layouts included under each binding index of a layout. */
    protected static class IncludedLayouts {
        final Entry[] entries;

        public IncludedLayouts(int bindingCount) {
            entries = new Entry[bindingCount];
        }

        public void setIncludes(int index, String[] layouts, int[] indexes, int[] layoutIds) {
            entries[index] = new Entry(layouts, indexes, layoutIds);
        }

        static final class Entry {
            final String[] layouts;
            final int[] indexes;
            final int[] layoutIds;

            Entry(String[] layouts, int[] indexes, int[] layoutIds) {
                this.layouts = layouts;
                this.indexes = indexes;
                this.layoutIds = layoutIds;
            }

            int match(Object tag, boolean[] used) {
                if (!(tag instanceof String)) {
                    return -1;
                }
                String text = (String) tag;
                for (int k = 0; k < layouts.length; k++) {
                    if (!used[k] && text.startsWith("layout") && text.contains("/" + layouts[k] + "_")) {
                        return k;
                    }
                }
                return -1;
            }
        }
    }

    /** Hands a change of an observed field to its binding; holds the binding weakly. */
    private static final class FieldListener extends Observable.OnPropertyChangedCallback {
        final WeakReference<ViewDataBinding> binding;
        final int localFieldId;
        final Observable target;

        FieldListener(ViewDataBinding binding, int localFieldId, Observable target) {
            this.binding = new WeakReference<>(binding);
            this.localFieldId = localFieldId;
            this.target = target;
        }

        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            ViewDataBinding owner = binding.get();
            if (owner == null) {
                sender.removeOnPropertyChangedCallback(this);
            } else if (owner.mLocalFields[localFieldId] == this) {
                owner.handleFieldChange(localFieldId, sender, propertyId);
            }
        }
    }
}
