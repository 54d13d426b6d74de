package com.valronor.crazybubbleshoot;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Score and skip counters kept in static fields, each setter writing through to the
 * "score_settings" preferences file.
 */
public class Score {
	
	/**
	 * -1 marks "not loaded yet"; getScore reads preferences only while it holds -1, so later reads
	 * return the cached value.
	 */
	private static Integer Score = -1;
	private static Integer SkipScore = 0;
	private static Integer AlreadySkipNumber = 0;

	/**
	 * Score span needed to earn the next skip, growing with skips already earned: 0 gives 5000, 1
	 * gives 10000, 6 or more gives 1000000.
	 */
	public static int getMaxScore(int askipnumber){
		if(askipnumber == 0){
			return 5000;
		}else if(askipnumber == 1){
			return 10000;
		}else if(askipnumber == 2){
			return 50000;
		}else if(askipnumber == 3){
			return 200000;
		}else if(askipnumber == 4){
			return 300000;
		}else if(askipnumber == 5){
			return 500000;
		}else{
			return 1000000;
		}
	}
	
	/**
	 * Grants one skip for every full span the score has passed since the last grant. Example:
	 * score 16000, skip score 0, none earned yet: past 5000 gives one skip (skip score 5000), then
	 * 11000 over 10000 gives a second (skip score 15000), and 1000 left is under 50000, so it
	 * stops.
	 */
	public static void updateSkipNumber(Context context){
		int askipscore = getSkipScore(context);
		int currentscore = getScore(context);
		int skipnumber = getSkipNumber(context);
		int askipnumber = getAlreadySkipNumber(context);
		int maxscore = getMaxScore(askipnumber);
		// Strictly greater, so reaching a span exactly grants nothing.
		while(currentscore - askipscore > maxscore){
			askipscore = askipscore + maxscore;
			skipnumber ++;
			askipnumber ++;
			setAlreadySkipNumber(context,askipnumber);
			setSkipScore(context, askipscore);
			setSkipNumber(context, skipnumber);
			// Values are read back after each write so the next pass uses what was stored.
			askipscore = getSkipScore(context);
			currentscore = getScore(context);
			skipnumber = getSkipNumber(context);
			askipnumber = getAlreadySkipNumber(context);
			maxscore = getMaxScore(askipnumber);
		}
		
	}

	public static int getAlreadySkipNumber(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		AlreadySkipNumber = s.getInt("alreadyskipnumber", 0);
		return AlreadySkipNumber;
	}
	
	public static void setAlreadySkipNumber(Context context, int l){
		AlreadySkipNumber = l;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("alreadyskipnumber", AlreadySkipNumber).commit();
	}
	
	private static Integer SkipNumber = 0;
	public static int getSkipNumber(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		SkipNumber = s.getInt("skipnumber", 0);
		return SkipNumber;
	}
	
	public static void setSkipNumber(Context context, int l){
		SkipNumber = l;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("skipnumber", SkipNumber).commit();
	}
	
	public static int getSkipScore(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		SkipScore = s.getInt("skipscore", 0);
		return SkipScore;
	}
	
	public static void setSkipScore(Context context, int l){
		SkipScore = l;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("skipscore", SkipScore).commit();
	}
	
	public static int getScore(Context context){
		if(Score == -1){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		Score = s.getInt("score", 0);
		}
		return Score;
	}
	
	public static void setScore(Context context, int l){
		Score = l;
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("score", Score).commit();
	}
	
	/**
	 * Writes the cached total, which addScore changes only in memory.
	 */
	public static void submit(Context context){
		SharedPreferences s = context.getSharedPreferences(settingFile, Context.MODE_PRIVATE);
		s.edit().putInt("score", Score).commit();
	}
	
	/**
	 * Changes only the cached value; nothing is stored until submit or setScore. If getScore has
	 * not run yet, the -1 sentinel is added to.
	 */
	public static void addScore(Context context, int l){
		Score = Score + l;
	}
	
	private static final String settingFile = "score_settings";
	
}
