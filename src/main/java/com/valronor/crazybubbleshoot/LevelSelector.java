package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One tile of the level selector: empty past the last level, a locked look above the highest
 * level reached, or the level number over a small picture of the level's board.
 */
public class LevelSelector extends View {

	/**
	 * -1 draws nothing and -2 a locked tile; only STATE_OPEN has a board.
	 */
	static final int STATE_NONE = -1;
	static final int STATE_LOCKED = -2;
	static final int STATE_OPEN = 0;

	/**
	 * Indexed by colour - 1, for colours 1 to 8.
	 */
	private static final int[] COLOURS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835,
			0xFF8E24AA, 0xFFFB8C00, 0xFF00ACC1, 0xFFEEEEEE };

	private int mIndex;
	private int mState = STATE_NONE;
	private byte[][] mBoard;
	private Paint mPaint = new Paint();

	public LevelSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setLevel(int index, int state) {
		mIndex = index;
		mState = state;
		// Cleared, so a locked tile never keeps an earlier level's board.
		mBoard = null;
	}

	public void setLevel(int index, byte[][] board) {
		mIndex = index;
		mState = STATE_OPEN;
		mBoard = board;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mState == STATE_NONE) {
			return;
		}
		float w = getWidth();
		float h = getHeight();
		// The text is a quarter of the tile's height.
		mPaint.setTextSize(h / 4);
		if (mState == STATE_LOCKED) {
			canvas.drawColor(Color.DKGRAY);
			mPaint.setColor(Color.LTGRAY);
			// Numbers are shown 1-based.
			canvas.drawText(String.valueOf(mIndex + 1), w / 2, h / 2 + h / 10, mPaint);
			return;
		}
		canvas.drawColor(0xFF3949AB);
		// One dot a bubble, odd rows shifted by half a dot as on the game's board.
		float dot = w / (LevelManager.COLUMNS + 1);
		for (int row = 0; row < mBoard.length; row++) {
			for (int col = 0; col < mBoard[row].length; col++) {
				if (mBoard[row][col] != 0) {
					mPaint.setColor(COLOURS[mBoard[row][col] - 1]);
					canvas.drawCircle(dot * (col + 1) + (row % 2) * dot / 2,
							dot * (row + 1), dot * 0.45f, mPaint);
				}
			}
		}
		mPaint.setColor(Color.WHITE);
		canvas.drawText(String.valueOf(mIndex + 1), w / 2, h - h / 10, mPaint);
	}
}
