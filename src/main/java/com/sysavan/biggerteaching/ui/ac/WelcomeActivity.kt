/*
 * Splash screen that, 200 ms after initView, opens LoginActivity and finishes. Tapping the image
 * before then opens MainActivity but does not cancel the delayed step.
 */
package com.sysavan.biggerteaching.ui.ac

import android.content.Intent
import android.os.Bundle
import com.sysavan.biggerteaching.MainActivity
import com.sysavan.biggerteaching.R
import com.sysavan.biggerteaching.databinding.WelcomeLayoutBinding
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.demo.app.base.BaseActivity

class WelcomeActivity : BaseActivity<BaseViewModel, WelcomeLayoutBinding>() {

    override fun layoutId() = R.layout.welcome_layout
    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.img.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        // Posted to the image view's message queue, so it runs on the main thread after the delay.
        mDatabind.img.postDelayed({
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }, 200)
    }
}
