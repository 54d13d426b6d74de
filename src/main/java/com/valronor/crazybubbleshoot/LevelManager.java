package com.valronor.crazybubbleshoot;

import java.util.Random;

/**
 * Generates the levels of a level set from their index and keeps the level being played.
 * A board is byte[rows][8]: 0 an empty cell, 1 to 8 a colour. Odd rows are shifted by half a
 * bubble and use only their first 7 cells.
 */
public class LevelManager {

	public static final int NUMBER_OF_LEVELS = 1214;
	public static final int COLUMNS = 8;

	private int mLevelSet;
	private int mCurrentLevel;

	public LevelManager(int levelSet, int startingLevel) {
		mLevelSet = levelSet;
		setCurrentLevel(startingLevel);
	}

	/**
	 * The same index always gives the same board: three colours and three rows at first, up to
	 * eight colours and eight rows.
	 */
	public byte[][] getLevel(int index) {
		// Seeded by set and index in long arithmetic: the same index always gives the same board.
		Random random = new Random(mLevelSet * 1000003L + index);
		// Index 0 gives 3 colours and 3 rows; rows reach 8 at index 200, colours at index 600.
		int colours = Math.min(8, 3 + index / 120);
		int rows = Math.min(8, 3 + index / 40);
		byte[][] board = new byte[rows][COLUMNS];
		// Filled again until every colour of the level is on the board.
		while (countColours(board) < colours) {
			fill(board, random, colours);
		}
		return board;
	}

	private void fill(byte[][] board, Random random, int colours) {
		for (int row = 0; row < board.length; row++) {
			// Odd rows fill only 7 cells; the 8th stays 0.
			int cells = (row % 2 == 0) ? COLUMNS : COLUMNS - 1;
			for (int col = 0; col < cells; col++) {
				// Cells often take the colour of the cell to their left or above, so that
				// groups form.
				if (col > 0 && random.nextInt(3) == 0) {
					board[row][col] = board[row][col - 1];
				} else if (row > 0 && random.nextInt(3) == 0) {
					board[row][col] = board[row - 1][col];
				} else {
					board[row][col] = (byte) (1 + random.nextInt(colours));
				}
			}
		}
	}

	private int countColours(byte[][] board) {
		// 9 entries so that colour 8 indexes directly; entry 0 is unused.
		boolean[] seen = new boolean[9];
		int count = 0;
		for (byte[] row : board) {
			for (byte cell : row) {
				if (cell != 0 && !seen[cell]) {
					seen[cell] = true;
					count++;
				}
			}
		}
		return count;
	}

	public byte[][] getCurrentLevel() {
		return getLevel(mCurrentLevel);
	}

	public int getCurrentLevelIndex() {
		return mCurrentLevel;
	}

	public void setCurrentLevel(int index) {
		// Clamped to 0 to 1213.
		mCurrentLevel = Math.max(0, Math.min(index, NUMBER_OF_LEVELS - 1));
	}

	/**
	 * The last level stays the last.
	 */
	public void goToNextLevel() {
		setCurrentLevel(mCurrentLevel + 1);
	}
}
