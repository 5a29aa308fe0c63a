// Stand-in for androidx.databinding:databinding-runtime's ObservableInt (the runtime is not served here).
package androidx.databinding;

/** An observable int; with dependencies it changes whenever one of them does. */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        mValue = value;
    }

    public ObservableInt(Observable... dependencies) {
        follow(dependencies);
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
