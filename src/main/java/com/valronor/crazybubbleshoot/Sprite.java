/*
 * Draws one bitmap on a canvas at a screen position worked out as a global position times a scale,
 * plus an offset given through setOffset. An optional path, copied by setPath and shifted by the
 * same offset, clips the drawing and gives the box used by contains; without a path the bitmap
 * rectangle is used. Touch state follows onAreaTouched, alpha lives in the paint, and subclasses
 * fill in the empty onCreate, update, Act, NextAction and End hooks.
 */
package com.valronor.crazybubbleshoot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

public class Sprite {

	/**
	 * Factor from global coordinates to screen pixels, also passed to Utils when a bitmap is
	 * loaded by resource id.
	 */
	protected float mScale = 1.0F;
	protected Resources res;
	protected Bitmap bitmap;
	/**
	 * The offset last given to setOffset; it shifts the clip path and is cleared by reset.
	 */
	protected float offsetX, offsetY;
	public int bitmapWidth;
	public int bitmapHeight;
	public Point screenPosition = new Point();
	public Point globalPosition;
	public boolean isVisible = true;
	public int globalAlpha = 255;

	private Path mPath = null;
	private Path mPathBackUp = null;

	private boolean mIsTouched = false;


	protected Matrix mMatrixBitmap = new Matrix();
	protected Paint paint = new Paint();
	/**
	 * Leaves the bitmap unset, the sizes at zero and the scale at 1.
	 */
	public Sprite(){
		screenPosition = new Point();
		globalPosition = new Point();
	}

	/**
	 * Stores a copy, so later edits to the caller's path do not move the sprite's clip or hit box.
	 */
	public void setPath(Path path)
	{
		mPath = new Path();
		mPath.set(path);

		mPathBackUp = new Path();
		mPathBackUp.set(mPath);
	}

	/**
	 * Screen position is global times scale with no truncation: global (10, 20) at scale 1.5 gives
	 * (15, 30). No bitmap is loaded here.
	 */
	public Sprite(float scale, Point position, Resources res)
	{
		globalPosition = new Point(position.x, position.y);
		this.res = res;
		mScale = scale;
		screenPosition.x = globalPosition.x * scale;
		screenPosition.y = globalPosition.y * scale;
	}
	
	private RectF getBounds()
	{
		RectF bub_rect;

		if(mPath == null)
		{
			bub_rect = new RectF(screenPosition.x, screenPosition.x + bitmapWidth,
					screenPosition.y, screenPosition.y + bitmapHeight);
		}
		else
		{
			bub_rect = new RectF();
			Path path1 = getScreenPath();
			path1.computeBounds(bub_rect, false);
		}
		
		
		return bub_rect;
	}


	/**
	 * Uses the bitmap at its own size without scaling it, and calls onCreate only after the sizes
	 * are set.
	 */
	public Sprite(float scale, Point position, Resources res, Bitmap bitmap){
		this(scale, position, res);
		this.bitmap = bitmap;
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		onCreate();
	}

	/**
	 * Loads the resource through Utils at the sprite's scale, so the sizes are already in screen
	 * pixels.
	 */
	public Sprite(float scale, Point position, Resources res, int resId){
		this(scale, position, res);
		bitmap = Utils.getScaledBitmap(res, resId, scale);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		onCreate();

	}

	public float getScale()
	{
		return mScale;
	}
	
	public void setScreenPosition(float x, float y) {
		screenPosition.x = x;
		screenPosition.y = y;
	}
	public void onCreate(){

	}

	public void setIsTouched(boolean a)
	{
		mIsTouched = a;
	}
	
	public boolean getIsTouched()
	{
		return mIsTouched;
	}

	public void setGlobalPosition(Point position)
	{
		globalPosition = new Point(position);
		// Casts to int, unlike the constructor and reset, so 10.6 at scale 1.5 gives 15, not 15.9;
		// no offset is added.
		screenPosition.x = (int) (position.x * mScale);
		screenPosition.y = (int) (position.y * mScale);
	}

	public void update(float deltaTime){

	}

	private void recomputeScreenPosition(){
		screenPosition.x = (int) (globalPosition.x * mScale);
		screenPosition.y = (int) (globalPosition.y * mScale);
	}

	private void recomputeMatrixBitmap(){
		mMatrixBitmap.reset();
		mMatrixBitmap.postTranslate(screenPosition.x, screenPosition.y);
	}

	public void recycle(){
		if( bitmap != null ){
			bitmap.recycle();
			bitmap = null;
			System.gc();		
		}
	}



	/**
	 * Skips recycling a bitmap that recycle has already released, then loads the new resource at
	 * the sprite's scale.
	 */
	public void changeBitmap(int bm)
	{	

		if(bitmap != null && !bitmap.isRecycled() )
			bitmap.recycle();
		bitmap = Utils.getScaledBitmap(res, bm, mScale);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
	}

	public Point getScreenPosition() {
		return screenPosition;
	}

	public void present(Canvas canvas) {
		// Draws nothing when hidden or fully transparent.
		if(isVisible && paint.getAlpha() > 0){
			if(mPath != null){
				// draw the bitmap clipped to the sprite's path
				canvas.save();
				// The save before this clip and the restore after drawing keep the clip from
				// reaching later draws on the same canvas.
				canvas.clipPath(getScreenPath());
				canvas.drawBitmap(bitmap, screenPosition.x, screenPosition.y, paint);
				canvas.restore();
			}
			else
				canvas.drawBitmap(bitmap, screenPosition.x, screenPosition.y, paint);
		}
	}



	/**
	 * True only when both offsets are nonzero, so an offset of (5, 0) counts as not moved.
	 */
	public boolean isMoved(){
		if( offsetX != 0 && offsetY != 0){
			return true;
		}
		else{
			return false;
		}
	}

	private Path getStrokePath(){
		Path path = new Path();
		path.set(getScreenPath());
		RectF rectf = new RectF();
		path.computeBounds(rectf, false);
		float x,y,width,height;
		width = rectf.right - rectf.left;
		height = rectf.bottom - rectf.top	;
		x = width  / 2;
		y = height / 2;
		float scale = 1.1F;
		Matrix ma = new Matrix();
		ma.setScale(scale, scale, x, y);
		path.transform(ma);
		return path;
	}




	Bitmap getBitmap(Resources res, int resId){
		return BitmapFactory.decodeResource(res, resId);
	}


	// the path moved by the current offset
	private Path getScreenPath(){
		Path temp = new Path();
		temp.set(mPath);

		Matrix ma = new Matrix();
		ma.setTranslate(offsetX  , offsetY );

		temp.transform(ma);
		return temp;
	}



	/**
	 * Recovers the offset from the two positions: global (10, 20) at scale 2 with screen (25, 40)
	 * gives (5, 0).
	 */
	public Point getOffset(){
		Point	offset = new Point();
		offset.x = this.screenPosition.x - this.globalPosition.x * mScale;
		offset.y = this.screenPosition.y - this.globalPosition.y * mScale ;
		return offset;
	}

	/**
	 * Folds the offset into the screen position and keeps it for shifting the path; each call
	 * replaces the previous offset instead of adding to it.
	 */
	public void setOffset(float offsetX, float offsetY){
		this.screenPosition.x = offsetX + this.globalPosition.x * mScale;
		this.screenPosition.y = offsetY + this.globalPosition.y * mScale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	/**
	 * Alpha is read from and set on whichever paint is current, so replacing the paint replaces
	 * the alpha too.
	 */
	public void setPaint(Paint paint){
		this.paint = paint;
	}


	/**
	 * With a path, tests the bounding box of the shifted path, not its exact shape. Edges count as
	 * inside: a sprite at (100, 50) with a 40 by 40 bitmap contains (140, 90).
	 */
	public boolean contains(float x, float y){

		boolean contain = false;

		if( mPath != null )
		{
			Path temp = getScreenPath();
			RectF rectf = new RectF();
			temp.computeBounds(rectf, false);
			if(x >= rectf.left && x <= rectf.right && y >= rectf.top && y <= rectf.bottom ){
				contain = true;
			}else
				contain = false;
		}else{

			if(x >= screenPosition.x && x <= screenPosition.x + bitmapWidth && y >= screenPosition.y && y <= screenPosition.y + bitmapHeight ){
				contain = true;
			}else
				contain = false;
		}
		return contain;
	}


	public void onAreaTouched(MotionEvent e) {

		// Only down and up change the state; moves and other actions leave it as it was.
		switch(e.getAction()){

		case MotionEvent.ACTION_DOWN:
			setIsTouched(true);
			break;
		case MotionEvent.ACTION_UP:
			setIsTouched(false);
			break;
		default:
			break;

		}

	}

	public int getAlpha(){
		return paint.getAlpha();
	}

	public void setAlpha(int alpha){
		paint.setAlpha(alpha);
	}
	
	public void setVisible( boolean visible){
		if( isVisible != visible){
			isVisible = visible;
			
		}
	}

	public boolean isVisible()
	{
		return  isVisible;
	}
	
	public void Act() {
		
	}
	
	public void NextAction() {
		
	}
	
	public void End() {
		
	}

	/**
	 * Puts the sprite back at its position without offset, computed without the int cast that
	 * setGlobalPosition uses.
	 */
	public void reset() {
		offsetX = 0;
		offsetY = 0;
		screenPosition.set(globalPosition.x * mScale, globalPosition.y * mScale);

	}

	/**
	 * Zero until a bitmap is loaded; in screen pixels when it was loaded by resource id.
	 */
	public int getWidth() {
		return bitmapWidth;
	}
	
	public int getHeight() {
		return bitmapHeight;
	}

}
