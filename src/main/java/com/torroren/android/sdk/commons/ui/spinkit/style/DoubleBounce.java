/*
 * Draws two circles centred in the bounds whose radii come from one looping animator. Each update
 * stores the animated fraction and invalidates, and draw turns that fraction into two scales half
 * a cycle apart. Alpha set on the drawable is kept apart from the colour's own alpha, and the two
 * are combined for each circle.
 */
package com.torroren.android.sdk.commons.ui.spinkit.style;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A spinner drawable: two translucent circles in the middle of the bounds that grow and shrink
 * out of phase with each other.
 */
public class DoubleBounce extends Drawable implements Animatable
{

	private static final long DURATION_MS = 2000;
	private static final int CIRCLE_ALPHA = 153;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
	private float fraction;
	private int alpha = 255;

	public DoubleBounce()
	{
		paint.setColor(0xFFFFFFFF);
		animator.setDuration(DURATION_MS);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			fraction = (float) animation.getAnimatedValue();
			invalidateSelf();
		});
	}

	public void setColor(int color)
	{
		paint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		int colorAlpha = paint.getAlpha();
		for (int i = 0; i < 2; i++)
		{
			// Scale rises from 0 to 1 over the first half of the phase and falls back over the
			// second. With the half-cycle offset the two scales always sum to 1, e.g. fraction 0.1
			// gives 0.2 and 0.8.
			float phase = (fraction + i * 0.5f) % 1f;
			float scale = phase < 0.5f ? phase * 2f : 2f - phase * 2f;
			// Example: an opaque colour with drawable alpha 128 gives 255*153/255 = 153, then
			// 153*128/255 = 76 in integer arithmetic.
			paint.setAlpha(colorAlpha * CIRCLE_ALPHA / 255 * alpha / 255);
			canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * scale, paint);
			// Restored so the next circle and the next frame start from the colour's alpha, not a
			// reduced one.
			paint.setAlpha(colorAlpha);
		}
	}

	@Override
	public void start()
	{
		// A repeated start leaves a running cycle untouched.
		if (!animator.isStarted())
		{
			animator.start();
		}
	}

	@Override
	public void stop()
	{
		animator.cancel();
	}

	@Override
	public boolean isRunning()
	{
		return animator.isRunning();
	}

	@Override
	public void setAlpha(int alpha)
	{
		this.alpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
