// Stand-in for the JetpackMvvm library's StringObservableField (the library is not served here).
package me.hgj.jetpackmvvm.callback.databind

import androidx.databinding.ObservableField

/** An observable String that reads as "" rather than null. */
open class StringObservableField(value: String = "") : ObservableField<String>(value) {

    override fun get(): String = super.get() ?: ""
}
