package com.valronor.crazybubbleshoot;

/**
 * A position in float pixels, as sprites use it.
 */
public class Point {

	public float x;
	public float y;

	/**
	 * Starts at 0, 0.
	 */
	public Point() {
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies the values, so a later change to p leaves this point as it is.
	 */
	public Point(Point p) {
		this(p.x, p.y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
