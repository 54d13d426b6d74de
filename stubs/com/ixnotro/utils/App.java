/*
 * Stand-in for the "more apps" library's app record: one promoted app as the ad server lists it.
 */
package com.ixnotro.utils;

public class App {

	private int mId;
	private String mPackageName;
	private String mTitle;
	private String mSlogan;
	private String mIconPath;

	public App(int id, String packageName, String title, String slogan, String iconPath) {
		mId = id;
		mPackageName = packageName;
		mTitle = title;
		mSlogan = slogan;
		mIconPath = iconPath;
	}

	public int getId() {
		return mId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSlogan() {
		return mSlogan;
	}

	public String getIconPath() {
		return mIconPath;
	}
}
