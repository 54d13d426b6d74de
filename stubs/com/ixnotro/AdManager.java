/*
 * Stand-in for the "more apps" ad server client. It serves the promoted apps listed in the
 * shipped data file res/raw/json and counts the opens of each app in its own preferences.
 */
package com.ixnotro;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnotro.utils.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class AdManager {

	private static AdManager sInstance;

	private Context mContext;

	private AdManager(Context context) {
		mContext = context;
	}

	public static synchronized AdManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdManager(context);
		}
		return sInstance;
	}

	public ArrayList<App> getApps() {
		ArrayList<App> apps = new ArrayList<App>();
		try {
			InputStream in = mContext.getResources().openRawResource(R.raw.json);
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				apps.add(new App(o.getInt("id"), o.getString("package"), o.getString("title"),
						o.getString("slogan"), o.getString("icon")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return apps;
	}

	public void increaseViewCount(int id) {
		SharedPreferences sp = mContext.getSharedPreferences("ixnotro", Context.MODE_PRIVATE);
		sp.edit().putInt("views_" + id, sp.getInt("views_" + id, 0) + 1).commit();
	}
}
