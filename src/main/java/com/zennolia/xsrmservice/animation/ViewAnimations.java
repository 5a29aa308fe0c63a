package com.zennolia.xsrmservice.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Provides simple view animation helpers for rotation and sliding effects.
 */
public class ViewAnimations {

    /**
     * Rotates a view from one angle to another over a given duration.
     *
     * @param view       the target view to rotate
     * @param duration   animation duration in milliseconds
     * @param startAngle starting rotation angle in degrees
     * @param endAngle   ending rotation angle in degrees
     */
    public static void rotateView(View view, long duration, float startAngle, float endAngle) {
        // The view's rotation property is set on every frame, so the view jumps to startAngle when
        // this starts, whatever its current rotation; endAngle is kept afterwards.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", startAngle, endAngle);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Slides a view by a fixed pixel offset in a given direction.
     *
     * @param view      the target view to slide
     * @param duration  animation duration in milliseconds
     * @param distance  slide distance in pixels
     * @param direction translationY path (0: 0 to distance, 1: distance to 0, 2: 0 to -distance, 3: -distance to 0)
     */
    public static void slideWithOffset(View view, long duration, float distance, final int direction) {
        ObjectAnimator animator = null;
        // Only directions 0 to 3 create an animator; any other value leaves it null, and
        // setDuration then throws NullPointerException.
        switch (direction) {
            case 0:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0f, distance);
                break;
            case 1:
                animator = ObjectAnimator.ofFloat(view, "translationY", distance, 0f);
                break;
            case 2:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -distance);
                break;
            case 3:
                animator = ObjectAnimator.ofFloat(view, "translationY", -distance, 0f);
                break;
        }
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only path 0 makes the view visible, and only once the slide ends; a cancelled
                // run also reaches onAnimationEnd, so the view is shown then too.
                if (direction == 0) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    /**
     * Slides a view using its measured height as the offset.
     *
     * @param view      the target view to slide
     * @param duration  animation duration in milliseconds
     * @param direction translationY path (0: 0 to height, 1: height to 0, 2: 0 to -height, 3: -height to 0)
     */
    public static void slideByHeight(View view, long duration, int direction) {
        // getHeight returns 0 before layout, so calling this earlier animates over zero distance.
        int height = view.getHeight();
        ObjectAnimator animator = null;
        // Same four paths as slideWithOffset, but nothing changes at the end; other directions
        // leave animator null.
        switch (direction) {
            case 0:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0f, height);
                break;
            case 1:
                animator = ObjectAnimator.ofFloat(view, "translationY", height, 0f);
                break;
            case 2:
                animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -height);
                break;
            case 3:
                animator = ObjectAnimator.ofFloat(view, "translationY", -height, 0f);
                break;
        }
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

}
