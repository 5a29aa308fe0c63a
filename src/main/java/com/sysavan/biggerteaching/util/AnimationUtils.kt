/*
 * Builds and runs property animations on Android views through ObjectAnimator. The translationY
 * helpers slide a view by its own height or by a given distance, choosing the direction from a
 * type code, and start the animation themselves. The alpha and scale helpers only configure and
 * return an animator, so the caller must start it, while the rotation helper starts at once. The
 * two duration fields are shared mutable values that these methods do not read.
 */
package com.sysavan.biggerteaching.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

object AnimationUtils {

    /**
     * ToolBar的动画时间
     */
    var toolbarDu = 300

    /**
     * 开始按钮的动画时间
     */
    var startButtonDu = 500

    /**
     * 向上or向下扩散    不需要调用start
     */
    fun objTranslateYAni(view: View, du: Long, type: Int) {
        var objTranslate: ObjectAnimator? = null
        // The distance is the view's current height, so the view must already be laid out; a
        // height of 0 animates from 0 to 0 and nothing visibly moves.
        val viewH = view.height
        // Types 0 and 1 move along positive Y (downward) and 2 and 3 along negative Y; with a
        // height of 120, type 0 runs translationY 0 to 120 and type 3 runs -120 to 0. Any other
        // type leaves objTranslate null, so the !! below throws NullPointerException.
        when (type) { //0->1   1->0
            0 -> {   //隐藏  由show->hide
                objTranslate = ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    0f,
                    viewH.toFloat()
                )
            }
            1 -> {   //由下而上显示
                objTranslate = ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    viewH.toFloat(),
                    0f
                )
            }
            2 -> {   //由show->hide
                objTranslate = ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    0f,
                    -viewH.toFloat()
                )
            }
            3 -> {//hide->show
                objTranslate = ObjectAnimator.ofFloat(
                    view,
                    "translationY",
                    -viewH.toFloat(),
                    0f
                )
            }
        }
        objTranslate!!.duration = du
        objTranslate?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        objTranslate?.start()

    }

    /**
     * Converts the integer distance and reuses the Float overload, so both share its type codes.
     */
    fun objTranslateYAni(view: View, du: Long, h: Int, type: Int) = objTranslateYAni(view, du, h.toFloat(), type)

    fun objTranslateYAni(view: View, du: Long, h: Float, type: Int) {
        var objTranslate: ObjectAnimator? = null
        // Same four codes as the height-based version, but h is used as given, so for h = 50 type
        // 2 runs 0 to -50, and a negative h reverses each direction.
        when (type) { //0->1   1->0
            0 -> {   //隐藏  由show->hide
                objTranslate = ObjectAnimator.ofFloat(view, "translationY", 0f, h)
            }
            1 -> {   //由下而上显示
                objTranslate = ObjectAnimator.ofFloat(view, "translationY", h, 0f)
            }
            2 -> {   //由show->hide
                objTranslate = ObjectAnimator.ofFloat(view, "translationY", 0f, -h)
            }
            3 -> {//hide->show
                objTranslate = ObjectAnimator.ofFloat(view, "translationY", -h, 0f)
            }
        }
        objTranslate!!.duration = du
        objTranslate?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // Only type 0 changes visibility, setting VISIBLE once the slide ends; the other
                // types leave visibility as it was.
                if (type == 0) {
                    view.visibility = View.VISIBLE
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        objTranslate?.start()

    }

    /**
     * 透明度变化
     */
    fun objAlpha(
        view: View?,
        repectCount: Int,
        du: Long,
        startA: Float,
        endA: Float,
        type: Int
    ): ObjectAnimator {
        // Returned unstarted; repectCount becomes repeatCount, so 0 plays the fade once.
        val alphaAni = ObjectAnimator.ofFloat(view, "alpha", startA, endA)
        alphaAni.repeatCount = repectCount
        alphaAni.duration = du
        alphaAni.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        return alphaAni
    }

    /**
     * 缩放X  Y
     */
    fun objScaleX(
        view: View?,
        repectCount: Int,
        du: Long,
        startA: Float,
        endA: Float
    ): ObjectAnimator {
        // Only the target property and duration are set, and the animator comes back unstarted for
        // the caller to run or combine.
        val scaleXAni = ObjectAnimator.ofFloat(view, "ScaleX", startA, endA)
        scaleXAni.duration = du
        return scaleXAni
    }

    fun objScaleY(
        view: View?,
        repectCount: Int,
        du: Long,
        startA: Float,
        endA: Float
    ): ObjectAnimator {
        val scaleYAni = ObjectAnimator.ofFloat(view, "ScaleY", startA, endA)
        scaleYAni.duration = du
        return scaleYAni
    }

    /**
     * 旋转
     */
    fun objRotation(view: View?, du: Long, startAngle: Float, endAngle: Float) {
        // Unlike the alpha and scale helpers, this starts at once and returns nothing, so the
        // caller cannot cancel or chain it.
        val ani = ObjectAnimator.ofFloat(view, "rotation", startAngle, endAngle)
        ani.duration = du
        ani.start()
    }

}
