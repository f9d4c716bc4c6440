package com.torroren.android.sdk.commons.ui.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torroren.android.util.display.DisplayUtils;

/**
 * The gentle "bounce" of the round result plate.
 */
public class CircleAnimation
{

	private static final float CIRCLE_TO_SCREEN_WIDTH = 0.75f;
	private static final float BOUNCE_SCALE = 1.04f;
	private static final long BOUNCE_DURATION_MS = 1200;

	/**
	 * Sizes the view to a square of 3/4 of the screen width and starts a repeating scale animation
	 * on it. Returns the running animator (callers cancel it), or null without a context or view.
	 */
	public static ValueAnimator startFragmentBounceAnimationToScreenWidth(Context context, final View view)
	{
		if (context == null || view == null)
		{
			return null;
		}
		int size = (int) (DisplayUtils.getScreenWidth(context) * CIRCLE_TO_SCREEN_WIDTH);
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params != null)
		{
			params.width = size;
			params.height = size;
			view.setLayoutParams(params);
		}

		ValueAnimator animator = ValueAnimator.ofFloat(1f, BOUNCE_SCALE);
		animator.setDuration(BOUNCE_DURATION_MS);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.REVERSE);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(animation -> {
			float scale = (float) animation.getAnimatedValue();
			view.setScaleX(scale);
			view.setScaleY(scale);
		});
		animator.start();
		return animator;
	}
}
