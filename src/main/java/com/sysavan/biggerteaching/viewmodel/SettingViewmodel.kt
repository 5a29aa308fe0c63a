/*
 * Empty view model that adds nothing to what BaseViewModel provides.
 */
package com.sysavan.biggerteaching.viewmodel

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class SettingViewmodel : BaseViewModel()
