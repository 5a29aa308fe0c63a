/*
 * Checks that LoginViewModel's clearVisible follows userName, turning VISIBLE when the name has
 * text and GONE when it is emptied. Each change must also notify observers, while passwordVisible
 * stays GONE because the password is never set.
 */
package com.sysavan.biggerteaching.viewmodel

import android.app.Application
import android.view.View
import androidx.databinding.Observable
import com.sysavan.biggerteaching.viewmodel.login.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The login screen's fields (A2): a clear icon shows while its field has text, and tells its binding when that changes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginFieldsTest {

    @Test
    fun clearIconsFollowTheirFields() {
        val viewModel = LoginViewModel()
        val heard = mutableListOf<Int>()
        // The callback reads the value at each notification, so the list records both the order of
        // the changes and that every one was announced.
        viewModel.clearVisible.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                heard += viewModel.clearVisible.get()
            }
        })

        viewModel.userName.set("138")
        viewModel.userName.set("")

        // Exactly two entries are expected, one for each set() call that changed the icon.
        assertEquals(listOf(View.VISIBLE, View.GONE), heard)
        assertEquals(View.GONE, viewModel.passwordVisible.get())
    }
}
