/*
 * Draws a filled circle that fills the smaller side of the view, with its text centred inside it
 * in white. Setting the text or the colour calls invalidate so the next frame shows the change.
 */
package com.cytenix.chatoa4government.adapter.mail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A coloured circle with a letter in it (the sender's initial, StringManager.getCtv).
 */
public class TextCircleView extends View {
	private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public TextCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		circle.setColor(Color.parseColor("#4A90E2"));
		letter.setColor(Color.WHITE);
		letter.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		// Null becomes "", so onDraw never gets null text.
		this.text = text == null ? "" : text;
		invalidate();
	}

	public String getText() {
		return text;
	}

	public void setCircleColor(int color) {
		circle.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is half the shorter side, so a view that is not square still draws a full
		// circle.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, circle);
		// The text height follows the radius; a 40 px radius gives 40 px text.
		letter.setTextSize(r);
		// ascent is negative and descent positive, so subtracting their mean moves the baseline
		// down until the glyphs are centred; with ascent -30 and descent 8 the baseline sits 11 px
		// below the centre.
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (letter.descent() + letter.ascent()) / 2, letter);
	}
}
