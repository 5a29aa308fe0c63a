// Stand-in for the JetpackMvvm library: finds the view model class a screen is declared with.
package me.hgj.jetpackmvvm.base

import java.lang.reflect.ParameterizedType
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

/** The first type argument (a BaseViewModel) of the nearest generic superclass of [screen]. */
@Suppress("UNCHECKED_CAST")
internal fun <VM : BaseViewModel> viewModelClass(screen: Any): Class<VM> {
    var type = screen.javaClass.genericSuperclass
    while (type != null) {
        if (type is ParameterizedType) {
            val first = type.actualTypeArguments[0]
            if (first is Class<*> && BaseViewModel::class.java.isAssignableFrom(first)) return first as Class<VM>
            type = (type.rawType as Class<*>).genericSuperclass
        } else {
            type = (type as Class<*>).genericSuperclass
        }
    }
    throw IllegalStateException("${screen.javaClass.name} names no BaseViewModel type argument")
}
