// Stand-in for androidx.databinding:databinding-runtime's ObservableField (the runtime is not served here).
package androidx.databinding;

/** An observable value: set tells the bindings that observe it. */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public ObservableField(Observable... dependencies) {
        follow(dependencies);
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
