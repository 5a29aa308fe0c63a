/*
 * Declares a view model that adds no state or behaviour of its own beyond BaseViewModel.
 */
package com.sysavan.biggerteaching.viewmodel.home

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class HomeViewModel : BaseViewModel() {

}
