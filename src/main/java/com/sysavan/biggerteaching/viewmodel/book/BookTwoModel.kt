/*
 * Empty view model subclass that relies entirely on BaseViewModel.
 */
package com.sysavan.biggerteaching.viewmodel.book

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class BookTwoModel : BaseViewModel()
