// Stand-in for androidx.databinding:databinding-runtime's DataBindingComponent (the runtime is not served here).
package androidx.databinding;

/** Holds instance binding adapters; the app declares none, so it has no members. */
public interface DataBindingComponent {
}
