package com.valronor.crazybubbleshoot;

/**
 * The style being played: 1 for the episode levels, 2 for arcade.
 */
public class GameStyle {

	/**
	 * Static and shared; GameView picks the saved-level entry by it.
	 */
	public static int mCurrentStyle = 1;
}
