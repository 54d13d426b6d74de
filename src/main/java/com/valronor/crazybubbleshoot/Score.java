/*
 * Keeps the player's score and skip progress in a private SharedPreferences file, with static
 * fields mirroring the stored values. Only the score is cached: getScore reads the file once,
 * addScore changes memory only, and submit or setScore writes it back. The other getters reread
 * the file on every call. updateSkipNumber combines the score, the skip score and getMaxScore to
 * advance the skip counters, committing after each step.
 */
package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.content.SharedPreferences;

public class Score {
	
	/**
	 * -1 marks the score as not yet loaded; getScore reads the file only while the field holds
	 * this value.
	 */
	private static Integer mScore = -1;
	private static Integer mSkipScore = 0;
	private static Integer mAlreadySkipNumber = 0;

	/**
	 * Gives the score span needed for the next skip, growing with the skips already taken; any
	 * count outside 0 to 5, negatives included, gets 1000000.
	 */
	public static int getMaxScore(int alreadySkipNumber){
		if(alreadySkipNumber == 0){
			return 5000;
		}else if(alreadySkipNumber == 1){
			return 10000;
		}else if(alreadySkipNumber == 2){
			return 50000;
		}else if(alreadySkipNumber == 3){
			return 200000;
		}else if(alreadySkipNumber == 4){
			return 300000;
		}else if(alreadySkipNumber == 5){
			return 500000;
		}else{
			return 1000000;
		}
	}
	
	/**
	 * Takes as many skips as the score allows, and each pass adds the current span to the skip
	 * score and bumps both counters. Example: score 16000, skip score 0, none taken: 16000 > 5000
	 * gives skip score 5000 and span 10000; 11000 > 10000 gives 15000 and span 50000; 1000 ends
	 * the loop after two skips.
	 */
	public static void updateSkipNumber(Context context){
		int skipScore = getSkipScore(context);
		int currentscore = getScore(context);
		int skipnumber = getSkipNumber(context);
		int alreadySkipNumber = getAlreadySkipNumber(context);
		int maxscore = getMaxScore(alreadySkipNumber);
		// The test is strictly greater, so a score exactly one span past the skip score does not
		// skip.
		while(currentscore - skipScore > maxscore){
			skipScore = skipScore + maxscore;
			skipnumber ++;
			alreadySkipNumber ++;
			setAlreadySkipNumber(context,alreadySkipNumber);
			setSkipScore(context, skipScore);
			setSkipNumber(context, skipnumber);
			// Rereads the values just committed so the next test uses the stored state; the score
			// still comes from the cache.
			skipScore = getSkipScore(context);
			currentscore = getScore(context);
			skipnumber = getSkipNumber(context);
			alreadySkipNumber = getAlreadySkipNumber(context);
			maxscore = getMaxScore(alreadySkipNumber);
		}
		
	}

	public static int getAlreadySkipNumber(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		mAlreadySkipNumber = s.getInt("alreadyskipnumber", 0);
		return mAlreadySkipNumber;
	}
	
	public static void setAlreadySkipNumber(Context context, int alreadySkipNumber){
		mAlreadySkipNumber = alreadySkipNumber;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("alreadyskipnumber", mAlreadySkipNumber).commit();
	}
	
	private static Integer mSkipNumber = 0;
	public static int getSkipNumber(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		mSkipNumber = s.getInt("skipnumber", 0);
		return mSkipNumber;
	}
	
	public static void setSkipNumber(Context context, int skipNumber){
		mSkipNumber = skipNumber;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("skipnumber", mSkipNumber).commit();
	}
	
	public static int getSkipScore(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		mSkipScore = s.getInt("skipscore", 0);
		return mSkipScore;
	}
	
	public static void setSkipScore(Context context, int skipScore){
		mSkipScore = skipScore;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("skipscore", mSkipScore).commit();
	}
	
	/**
	 * Once loaded, later calls return the cached value and ignore the file, so points added
	 * through addScore show here before submit runs.
	 */
	public static int getScore(Context context){
		if(mScore == -1){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		mScore = s.getInt("score", 0);
		}
		return mScore;
	}
	
	public static void setScore(Context context, int score){
		mScore = score;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("score", mScore).commit();
	}
	
	/**
	 * Writes the cached score, which is how changes made by addScore reach the file.
	 */
	public static void submit(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("score", mScore).commit();
	}
	
	/**
	 * Changes only the cached value and never loads it; if neither getScore nor setScore has run,
	 * the sum starts from -1.
	 */
	public static void addScore(Context context, int points){
		mScore = mScore + points;
	}
	
	private static final String settingFile = "score_settings";
	
}
