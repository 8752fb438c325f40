/*
 * A live wallpaper that draws a background image with animated butterfly sprites over it, redrawn
 * on a Handler timer. onSharedPreferenceChanged parses the settings (background, delay, scale,
 * count, chosen types) and releases the static bitmaps. draw rebuilds them lazily through initDraw
 * when it finds the background null or recycled. drawFrame locks the canvas, calls draw, and while
 * visible posts itself again after iFlyingSpeed milliseconds. Each frame, draw either spawns a
 * sprite into an empty slot or advances its state, animation frame and position, and frees the
 * slot once the sprite leaves the screen; a touch sends nearby sprites into the fly-away state.
 */
package jp.gr.java_conf.alpha.butterfly;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Random;

public class ButterflyWallpaperService extends WallpaperService {

	/**
	 * Preferences file name, opened both by the engine constructor and by its onCreate and
	 * onVisibilityChanged.
	 */
	public static final String SHARED_PREFS_NAME = "jp.gr.java_conf.alpha.butterfly.ButterflyWallpaperSetting";

	/**
	 * Upper bound of the preference keys butterfly_type1 to butterfly_type20 scanned when
	 * collecting the chosen types.
	 */
	public static final int BUTTERFLY_TYPES			= 20;		// number of butterfly type
	public static final int MAX_FLYING_TYPES		= 5;		// number of flying butterfly type
	/**
	 * Size of ButterflyStates; iFlyableNumber selects how many of these slots draw and
	 * onTouchEvent actually visit.
	 */
	public static final int MAX_FLYING_NUM			= 10;		// number of max flying butterfly
	/**
	 * draw tests nextInt(1000) <= EMERGE_ODDS*10, which is 51 outcomes of 1000, so an empty slot
	 * spawns with about a 5.1% chance per frame.
	 */
	public static final int EMERGE_ODDS			= 5;		// odds for emerging(/100)



	public static final int STATE_REST			= 0;		// flying state:rest
	public static final int STATE_FLY			= 1;		// flying state:glide
	public static final int STATE_FLY2			= 2;		// flying state:glide(fast)
	public static final int STATE_HOVER		= 3;		// flying state:hover
	public static final int STATE_FLYAWAY		= 4;		// flying state:fly away

	/**
	 * Animation frames run from 1 to ACTION_END+1 (4), matching the second dimension of
	 * bitButterfly, which is indexed with iAnimation-1.
	 */
	public static final int ACTION_END			= 3;		// action number:end

	/**
	 * Static, so all engines share it. Rows follow the order of iSelectedType rather than type
	 * numbers; row i holds the four frames of iSelectedType[i].
	 */
	public static Bitmap[][] bitButterfly = new Bitmap[MAX_FLYING_TYPES][4];	// [type][animation]

	/**
	 * Also serves as the "bitmaps loaded" flag: draw calls initDraw whenever it is null or
	 * recycled, and the release code frees the sprite bitmaps only when it is non-null.
	 */
	public static Bitmap mBackgroundImageFar = null;

	public static boolean isDebugMode = false;

	@Override
	public void onCreate() {
		// Set before any engine exists, so every later log check in this file sees the final
		// value.
		isDebugMode = DeployUtil.isDebuggable(this);
		if ( isDebugMode ) Log.d("TEST","onCreate");
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		if ( isDebugMode ) Log.d("TEST","onDestroy");
		super.onDestroy();
	}
	//---------------------------------------------------------------------------
	// Creates onCreateEngine
	//---------------------------------------------------------------------------
	@Override
	public Engine onCreateEngine() {
		if ( isDebugMode ) Log.d("TEST","onCreateEngine");
		return new ButterflyEngine();
	}

	/**
	 * Holds one wallpaper instance's settings and sprite slots. onSurfaceChanged loads the
	 * settings, the first draw builds the bitmaps, and the handler loop repeats drawFrame.
	 */
	class ButterflyEngine extends Engine
			implements SharedPreferences.OnSharedPreferenceChangeListener{

		/**
		 * Schedules drawRunnable. drawFrame removes any pending post before adding one, so at most
		 * one frame is ever queued.
		 */
		private final Handler handler = new Handler();

		private Context	 	mContext;				// context

		/**
		 * Holds chosen type numbers (1 to 20) in ascending order; only the first iSelectedCount
		 * entries are meaningful.
		 */
		private int[]		iSelectedType 			= new int[MAX_FLYING_TYPES];	// selected type
		private Random		objRandom;					// random
		/**
		 * Number appended to "background_" to look up the drawable resource in initDraw.
		 */
		private int			iBackGround;				// background number

		/**
		 * Delay in milliseconds between frames, passed to postDelayed; a larger value gives slower
		 * motion.
		 */
		private int			iFlyingSpeed;				// flying speed
		/**
		 * Multiplier applied to the sprite bitmaps in initDraw; at exactly 1 the decoded bitmap is
		 * used unscaled.
		 */
		private float		fButterflyScale;			// butterfly scale
		private int			iFlyableNumber;				// flyable number
		private int         iDispWidth;					// display width
		private int			iDispHeight;				// display height
		/**
		 * Gates rescheduling in drawFrame; cleared when the surface is hidden or destroyed, so the
		 * loop stops after the current frame.
		 */
		private boolean		isVisible;					// visible
		private int         iSelectedCount;				// selected count
		private int         iMemoryClass;               // memory class

		/**
		 * Filled with fresh objects in initDraw, so every settings reload clears all flying
		 * sprites.
		 */
		private ButterflyState[]	ButterflyStates	= new ButterflyState[MAX_FLYING_NUM];

		SharedPreferences prefs;

		//---------------------------------------------------------------------------
		// Creates Constructor
		//---------------------------------------------------------------------------
		public ButterflyEngine() {
			super();

			if ( isDebugMode ) Log.d("TEST","ButterflyEngine()");

			objRandom	= new Random();

			prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			// Registering does not deliver current values; the first load happens when
			// onSurfaceChanged calls onSharedPreferenceChanged with a null key.
			prefs.registerOnSharedPreferenceChangeListener(this);

			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

			// Memory Class
			iMemoryClass = activityManager.getMemoryClass();

			if ( isDebugMode ) Log.d("TEST", "getMemoryClass()=:" + String.valueOf(iMemoryClass) );
		}
		//---------------------------------------------------------------------------
		// setting
		//---------------------------------------------------------------------------
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

			if ( isDebugMode ) Log.d("TEST","onSharedPreferenceChanged");


			//----------------------------------------------
			// background
			//----------------------------------------------
			String strBackGround = prefs.getString("background_type", "6");
			// The key argument is ignored and every setting is re-read, which lets callers pass
			// null to force a full reload; a non-numeric stored string makes parseInt throw.
			iBackGround = Integer.parseInt(strBackGround);


			//----------------------------------------------
			// flying speed
			//----------------------------------------------
			String strFlyingSpeed = prefs.getString("flying_speed", "120");
			iFlyingSpeed = Integer.parseInt(strFlyingSpeed);
			//----------------------------------------------
			// butterfly scale
			//----------------------------------------------
			String strButterflyScale = prefs.getString("butterfly_scale", "3");
			// Maps the settings 1 to 7 onto 0.5 to 1.25 in steps of 0.125, so setting 5 gives 1.
			// Unknown values fall back to 0.75, the same as setting 3.
			switch ( Integer.parseInt(strButterflyScale) ) {
				case 1:
					fButterflyScale = 0.5f;
					break;
				case 2:
					fButterflyScale = 0.625f;
					break;
				case 3:
					fButterflyScale = 0.75f;
					break;
				case 4:
					fButterflyScale = 0.875f;
					break;
				case 5:
					fButterflyScale = 1f;
					break;
				case 6:
					fButterflyScale = 1.125f;
					break;
				case 7:
					fButterflyScale = 1.25f;
					break;
				default:
					fButterflyScale = 0.75f;
					break;
			}

			//----------------------------------------------
			// number of butterflies that can fly
			//----------------------------------------------
			String strFlyableNumber = prefs.getString("max_flying", "5");
			iFlyableNumber = Integer.parseInt(strFlyableNumber);


			//----------------------------------------------
			// selected butterfly types
			//----------------------------------------------
			iSelectedCount = 0;
			// Collects the first MAX_FLYING_TYPES checked keys in order. For example, if
			// butterfly_type2 and butterfly_type7 are true, iSelectedType starts {2, 7} and
			// iSelectedCount is 2.
			for ( int i=1; i<=BUTTERFLY_TYPES; i++ ) {
				String strIndex = "butterfly_type"+String.valueOf(i);
				if ( prefs.getBoolean(strIndex,false) && iSelectedCount < MAX_FLYING_TYPES ) {
					iSelectedType[iSelectedCount] = i;
					iSelectedCount++;
				}
			}
			// With nothing checked, four fixed types are used, so draw always has at least one
			// bitmap row to pick from.
			if( iSelectedCount == 0) {
				iSelectedType[0] = 1;
				iSelectedType[1] = 9;
				iSelectedType[2] = 10;
				iSelectedType[3] = 19;
				iSelectedCount = 4;
			}

			// release the bitmaps so that they are reloaded with the new settings
			if (mBackgroundImageFar != null) {
				// Nulling the background makes the next draw call initDraw, which reloads the
				// bitmaps at the new scale and with the new types.
				mBackgroundImageFar.recycle();
				mBackgroundImageFar = null;

				for (int i = 0; i < MAX_FLYING_TYPES; i++) {
					for (int j = 0; j < 4; j++) {
						if (bitButterfly[i][j] != null) {
							bitButterfly[i][j].recycle();
							bitButterfly[i][j] = null;
						}
					}
				}
			}

		}
		//---------------------------------------------------------------------------
		// initDraw
		//---------------------------------------------------------------------------
		private void initDraw(){

			if ( isDebugMode ) Log.d("TEST","initDraw");

			// Every slot starts empty (type 0), so sprites re-emerge from the edges after a
			// reload.
			for( int i=0; i<MAX_FLYING_NUM; i++ ){
				ButterflyStates[i] = new ButterflyState();
			}

			mContext = getBaseContext();
			Resources Res = mContext.getResources();

			WindowManager wm = (WindowManager)mContext
					.getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			// These display sizes decide the landscape or portrait branch below, the clip sizes,
			// and the edges where sprites spawn and get freed.
			iDispWidth  = disp.getWidth();
			iDispHeight = disp.getHeight();

			// release the previous bitmaps
			if (mBackgroundImageFar != null) {
				mBackgroundImageFar.recycle();
				mBackgroundImageFar = null;

				for (int i = 0; i < MAX_FLYING_TYPES; i++) {
					for (int j = 0; j < 4; j++) {
						if (bitButterfly[i][j] != null) {
							bitButterfly[i][j].recycle();
							bitButterfly[i][j] = null;
						}
					}
				}
			}

			//----------------------------------------------
			// background image
			//----------------------------------------------
			Bitmap bitmap;
			mContext = getBaseContext();
			Res = mContext.getResources();
			// Resolves the drawable by name at run time, so background_N must exist for every
			// value the background setting can hold.
			int iResourceID = getResources().getIdentifier(
					"background_" + String.valueOf(iBackGround),
					"drawable", getPackageName());

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPurgeable = true;
			bitmap = BitmapFactory.decodeResource(Res, iResourceID,opt);

			// If decoding fails, the background stays null and the sprite loading below is skipped
			// too, so the next draw calls initDraw again.
			if( bitmap == null){
				if( isDebugMode ) Log.d("TEST", "Background:decodeResource error");
				mBackgroundImageFar = null;
			} else {
				// In landscape, the source is clipped to display height by display width, then
				// rotated a quarter turn. For example, a 1080x1920 image on a 1280x720 display
				// gives srcW 720 and srcH 1280, which become 1280x720 after rotation.
				if (iDispWidth > iDispHeight) {
					// landscape: crop to the display and rotate by 90 degrees
					int srcW;
					if (bitmap.getWidth() > iDispHeight) {
						srcW = iDispHeight;
					} else {
						srcW = bitmap.getWidth();
					}
					int srcH;
					if (bitmap.getHeight() > iDispWidth) {
						srcH = iDispWidth;
					} else {
						srcH = bitmap.getHeight();
					}

					Matrix matrix = new Matrix();
					matrix.preRotate(90);
					try {
						// If createBitmap throws, the background stays null, and draw retries
						// initDraw on the next frame.
						mBackgroundImageFar = Bitmap.createBitmap(bitmap, 0, 0, srcW, srcH, matrix, false);
					} catch (Exception e) {
						if (isDebugMode) Log.d("TEST", "Background:createBitmap exception");
					}
				} else {
					// portrait: crop to the display
					int srcW;
					// In portrait, the top-left region is clipped to the display size. For
					// example, a 1080x1920 image on a 720x1280 display keeps its top-left
					// 720x1280.
					if (bitmap.getWidth() > iDispWidth) {
						srcW = iDispWidth;
					} else {
						srcW = bitmap.getWidth();
					}
					int srcH;
					if (bitmap.getHeight() > iDispHeight) {
						srcH = iDispHeight;
					} else {
						srcH = bitmap.getHeight();
					}

					try {
						mBackgroundImageFar = Bitmap.createBitmap(bitmap, 0, 0, srcW, srcH);
					} catch (Exception e) {
						if (isDebugMode) Log.d("TEST", "Background:createBitmap exception");
					}
				}

				//----------------------------------------------
				// butterfly images
				//----------------------------------------------
				for( int i=0; i<iSelectedCount; i++ ){

					for( int k=0; k<4; k++ ){
						String strResourceID = "butterfly" + String.valueOf(iSelectedType [i]) +"_"+ String.valueOf(k+1);
						iResourceID = getResources().getIdentifier(strResourceID, "drawable", getPackageName());
						if( fButterflyScale != 1 ) {
							bitmap = BitmapFactory.decodeResource(Res, iResourceID);
							// Sizes are truncated to int. For example, a 200x160 frame at scale
							// 0.75 becomes 150x120.
							bitButterfly[i][k] = Bitmap.createScaledBitmap(bitmap,(int)(bitmap.getWidth()*fButterflyScale), (int)(bitmap.getHeight()*fButterflyScale), false);
						} else {
							bitButterfly[i][k] = BitmapFactory.decodeResource(Res,iResourceID);
						}
					}

				}
			}

		}


		//---------------------------------------------------------------------------
		// It is called when the wallpaper is first created.
		//---------------------------------------------------------------------------
		@Override
		public void onCreate(SurfaceHolder holder) {
			super.onCreate(holder);

			if ( isDebugMode ) Log.d("TEST","onCreate:Engine");

			prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			prefs.registerOnSharedPreferenceChangeListener(this);

			// Without this call, onTouchEvent would not receive the touches that trigger fly-away.
			setTouchEventsEnabled(true);
		}
		//---------------------------------------------------------------------------
		// It is called when the wallpaper is destroyed.
		//---------------------------------------------------------------------------
		@Override
		public void onDestroy() {
			super.onDestroy();

			if ( isDebugMode ) Log.d("TEST","onDestroy:Engine");

			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// Stops the frame loop so no drawRunnable runs after the engine is gone.
			handler.removeCallbacks(drawRunnable);
		}
		//---------------------------------------------------------------------------
		// It is called when the wallpaper is hide/display.
		//---------------------------------------------------------------------------
		@Override
		public void onVisibilityChanged(boolean visible) {
			if ( isDebugMode ) Log.d("TEST","onVisibilityChanged:"+visible);

			isVisible = visible;
			if (visible) {
				prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				prefs.registerOnSharedPreferenceChangeListener(this);
				// Restarts the loop, because drawFrame reposts itself only while isVisible is
				// true.
				drawFrame();
			} else {
				handler.removeCallbacks(drawRunnable);
			}
		}
		//---------------------------------------------------------------------------
		// It is called when the surface of the wallpaper is changed.
		//---------------------------------------------------------------------------
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
									 int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			if ( isDebugMode ) Log.d("TEST","onSurfaceChanged");

			// Reloading settings here also releases the bitmaps, so the next draw rebuilds them
			// for the new surface size and orientation.
			onSharedPreferenceChanged(prefs, null);

			drawFrame();
		}
		//---------------------------------------------------------------------------
		// It is called when the surface of the wallpaper is created.
		//---------------------------------------------------------------------------
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

			if ( isDebugMode ) Log.d("TEST","onSurfaceCreated");
		}
		//---------------------------------------------------------------------------
		// It is called when the surface of the wallpaper is destroyed.
		//---------------------------------------------------------------------------
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			if ( isDebugMode ) Log.d("TEST","onSurfaceDestroyed");

			isVisible = false;
			handler.removeCallbacks(drawRunnable);
		}
		//---------------------------------------------------------------------------
		@Override
		public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {

			if ( isDebugMode ) Log.d("TEST","onDesiredSizeChanged:"+"desiredWidth="+desiredWidth+", desiredHeight="+desiredHeight);

			onSharedPreferenceChanged(prefs, null);

			drawFrame();

		}
		//---------------------------------------------------------------------------
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
									 float xStep, float yStep, int xPixels, int yPixels) {

			if ( isDebugMode ) Log.d("TEST","onOffsetsChanged:"+"xOffset="+xOffset+", yOffset="+yOffset+", xStep="+xStep+", yStep="+yStep+", xPixels="+xPixels+", yPixels="+yPixels);

			drawFrame();

		}
		@Override
		public void onTouchEvent(MotionEvent event) {

			if ( isDebugMode ) Log.d("TEST","onTouchEvent");

			// Only the initial press counts; moves and releases are ignored.
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				float fX = event.getX();
				float fY = event.getY();

				int iX;
				int iY;

				// butterflies near the touched point fly away
				for( int i=0; i<iFlyableNumber; i++ ){
					ButterflyState bs = ButterflyStates[i];
					iX = java.lang.Math.abs((int)fX - (bs.iPositionX+bs.iHalfWidth));
					iY = java.lang.Math.abs((int)fY - (bs.iPositionY+bs.iHalfHeight));
					if( (iX <= 30) && (iY <= 30) ){
						// Skips empty slots, whose leftover positions would otherwise mark them as
						// fly-away.
						if( bs.iButterflyType != 0 ) {
							bs.iState = STATE_FLYAWAY;
						}
					}
				}
			}

			super.onTouchEvent(event);
		}
		//---------------------------------------------------------------------------
		// Use a separate Runnable to redraw
		//---------------------------------------------------------------------------
		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		//---------------------------------------------------------------------------
		// Draws the pattern.
		//---------------------------------------------------------------------------
		synchronized private void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			if (holder != null) {
				Canvas c = null;
				try {
					c = holder.lockCanvas();
					if (c != null) {
						draw(c);
					}
				} finally {
					if (c != null) {
						try {
							// Posting can fail once the surface is gone; the failure is logged and
							// the loop continues.
							holder.unlockCanvasAndPost(c);
						} catch (IllegalArgumentException e) {
							// Too bad, continue
							if ( isDebugMode ) Log.d("TEST","unlockCanvasAndPost:IllegalArgumentException");
						}
					}
				}
				// Removing first keeps a single pending frame even when several callbacks call
				// drawFrame in a row.
				handler.removeCallbacks(drawRunnable);
				if (isVisible) {
					handler.postDelayed(drawRunnable, iFlyingSpeed);
				}
			}
		}
		//---------------------------------------------------------------------------
		// draw
		//---------------------------------------------------------------------------
		public void draw(Canvas c){

			int					i;
			ButterflyState		bs;
			Matrix              matrix;
			Rect                rect;

			c.save();

			// create the bitmaps if they are not ready
			if (mBackgroundImageFar==null || mBackgroundImageFar.isRecycled()==true) {
				initDraw();
				// nothing to draw yet: the next frame calls initDraw again
				if (mBackgroundImageFar == null) {
					c.restore();
					return;
				}
			}

			// background
			rect = new Rect(0,0,iDispWidth,iDispHeight);
			// A null source rectangle takes the whole bitmap, stretched to the display rectangle.
			c.drawBitmap(mBackgroundImageFar, null, rect, null);

			for( i=0; i<iFlyableNumber; i++ ){
				bs = ButterflyStates[i];
				if( bs.iButterflyType == 0 ) {
					//----------------------------------------------
					// not flying: emerge at random
					//----------------------------------------------
					if( objRandom.nextInt(1000) <= EMERGE_ODDS*10 ){
						//----------------------------------------------
						// butterfly type
						//----------------------------------------------
						if( iSelectedCount <= 1 ){
							// only one type
							bs.iButterflyType = iSelectedType[0];
							// With one type, bitmap row 0 is used, which matches iSelectedType[0].
							bs.iBitmapNumber = 0;
							bs.iHalfHeight  = bitButterfly[0][0].getHeight()/2;
							bs.iHalfWidth   = bitButterfly[0][0].getWidth()/2;
							bs.iHalfDiagonal = (int)(Math.sqrt((bs.iHalfHeight*bs.iHalfHeight)+(bs.iHalfWidth*bs.iHalfWidth)));
						}else{
							// several types
							int w = objRandom.nextInt(iSelectedCount);
							bs.iButterflyType = iSelectedType[w];
							bs.iBitmapNumber = w;
							bs.iHalfHeight  = bitButterfly[w][0].getHeight()/2;
							bs.iHalfWidth   = bitButterfly[w][0].getWidth()/2;
							bs.iHalfDiagonal = (int)(Math.sqrt((bs.iHalfHeight*bs.iHalfHeight)+(bs.iHalfWidth*bs.iHalfWidth)));
						}

						bs.iState = STATE_FLY;

						//----------------------------------------------
						// position and direction
						//----------------------------------------------
						bs.iAnimation 		= 1;
						// Direction is in degrees measured through cos and sin on screen axes, so
						// 0 heads right and 90 heads down because y grows downward. Sprites spawn
						// at the middle of a random edge, with headings within 15 degrees of
						// straight inward: -15 to 15 from the left, 165 to 195 from the right, 75
						// to 105 from the top, and 255 to 285 from the bottom.
						if( objRandom.nextBoolean() ) {
							// from the left or right edge
							bs.iPositionY	= (iDispHeight/2) - bs.iHalfHeight;
							if( objRandom.nextBoolean() ) {
								bs.iDirection 	= 15 - objRandom.nextInt(31);
								bs.iPositionX   = -(bs.iHalfHeight*3);
							} else {
								bs.iDirection 	= 195 - objRandom.nextInt(31);
								bs.iPositionX	= iDispWidth + bs.iHalfHeight;
							}
						} else {
							// from the top or bottom edge
							bs.iPositionX	= (iDispWidth/2) -bs.iHalfWidth;
							if( objRandom.nextBoolean() ) {
								bs.iDirection	= 105 - objRandom.nextInt(31);
								bs.iPositionY	= -(bs.iHalfHeight*3);
							} else {
								bs.iDirection	= 285 - objRandom.nextInt(31);
								bs.iPositionY	= iDispHeight + bs.iHalfHeight;
							}

						}
					}
				}else{
					//----------------------------------------------
					// flying: still within the display area
					//----------------------------------------------
					if( bs.iPositionX > -(bs.iHalfHeight*3+1) && bs.iPositionX < (iDispWidth+bs.iHalfHeight+1) && bs.iPositionY > -(bs.iHalfHeight*3+1) && bs.iPositionY < (iDispHeight+bs.iHalfHeight+1) ){
						//----------------------------------------------
						// change state and direction only while the center is on screen
						//----------------------------------------------
						int iCenterX = bs.iPositionX + bs.iHalfWidth;
						int iCenterY = bs.iPositionY + bs.iHalfHeight;
						// State and heading change only while the centre is on screen; near an
						// edge the sprite is forced to glide so it keeps moving rather than
						// hovering out of view.
						if( iCenterX > 0 && iCenterX < iDispWidth && iCenterY > 0 && iCenterY < iDispHeight  ){
							if( bs.iState == STATE_FLY ){
								// Each nextInt is a fresh draw: about 10.1% chance to hover,
								// otherwise about 5.1% to speed up.
								if( objRandom.nextInt(1000) <= 100 ){
									bs.iState = STATE_HOVER;
								}else if( objRandom.nextInt(1000) <= 50 ){
									bs.iState = STATE_FLY2;
								}
							}else if( bs.iState == STATE_FLY2 ){
								if( objRandom.nextInt(1000) <= 30 ){
									bs.iState = STATE_HOVER;
								}else if( objRandom.nextInt(1000) <= 200 ){
									bs.iState = STATE_FLY;
								}
							}else if( bs.iState == STATE_FLYAWAY ){
								// Fly-away ends slowly, with about a 2.1% chance per frame, so the
								// escape lasts for many frames.
								if( objRandom.nextInt(1000) <= 20 ){
									bs.iState = STATE_FLY;
								}
							}else if( bs.iState == STATE_HOVER ){
								if( objRandom.nextInt(1000) <= 100 ){
									bs.iState = STATE_FLY;
								}
							}
							// With about 30.1% chance, turns by -30 to +30 degrees and wraps into
							// 0 to 359. For example, 350 + 25 = 375 becomes 15.
							if( objRandom.nextInt(1000) <= 300 ){
								//----------------------------------------------
								// change direction
								//----------------------------------------------
								bs.iDirection += (30 - objRandom.nextInt(61));
								if( bs.iDirection < 0 ) {
									bs.iDirection += 360;
								} else if( bs.iDirection >= 360 ) {
									bs.iDirection -= 360;
								}
							}
						}else{
							bs.iState = STATE_FLY;
						}
						//----------------------------------------------
						// animation
						//----------------------------------------------
						if( bs.iState == STATE_FLY ){
							// Gliding and hovering cycle frames 1, 2, 3, 4, 1; the fast states
							// below only alternate between 4 and 2, giving quicker wing beats.
							if( bs.iAnimation >= ACTION_END+1 ){
								bs.iAnimation = 1;
							}else{
								bs.iAnimation++;
							}
						}else if( bs.iState == STATE_FLY2 || bs.iState == STATE_FLYAWAY ){
							// fast / fly away
							if( bs.iAnimation >= ACTION_END+1 ){
								bs.iAnimation = 2;
							}else{
								bs.iAnimation = 4;
							}
						}else if( bs.iState == STATE_HOVER ){
							if( bs.iAnimation >= ACTION_END+1 ){
								bs.iAnimation = 1;
							}else{
								bs.iAnimation++;
							}
						}
						//----------------------------------------------
						// speed
						//----------------------------------------------
						if( bs.iState != STATE_HOVER ){
							if( bs.iAnimation == 2 ){
								if( bs.iState == STATE_FLY2 || bs.iState == STATE_FLYAWAY ){
									// fast / fly away
									bs.iPositionX+= (int)(Math.cos((Math.toRadians(bs.iDirection)))*30.0);
									bs.iPositionY+= (int)(Math.sin((Math.toRadians(bs.iDirection)))*30.0);
								}else{
									bs.iPositionX+= (int)(Math.cos((Math.toRadians(bs.iDirection)))*20.0);
									bs.iPositionY+= (int)(Math.sin((Math.toRadians(bs.iDirection)))*20.0);
								}
							}else if( bs.iAnimation == 3 ){
								bs.iPositionX+= (int)(Math.cos((Math.toRadians(bs.iDirection)))*10.0);
								bs.iPositionY+= (int)(Math.sin((Math.toRadians(bs.iDirection)))*10.0);
							}else{
								if( bs.iState == STATE_FLYAWAY ){
									bs.iPositionX+= (int)(Math.cos((Math.toRadians(bs.iDirection)))*15.0);
									bs.iPositionY+= (int)(Math.sin((Math.toRadians(bs.iDirection)))*15.0);
								}else{
									bs.iPositionX+= (int)(Math.cos((Math.toRadians(bs.iDirection)))*3.0);
									bs.iPositionY+= (int)(Math.sin((Math.toRadians(bs.iDirection)))*3.0);
								}
							}
						}

						// rotate around the center of the butterfly
						matrix = new Matrix();
						matrix.reset();
						// Moves the sprite centre to the origin before rotating, so it turns in
						// place; the second translate then puts it back at its position.
						matrix.postTranslate(-bs.iHalfWidth, -bs.iHalfHeight);
						// The rotation applied is the heading plus 90 degrees.
						matrix.postRotate(bs.iDirection + 90);
						matrix.postTranslate(bs.iHalfWidth + bs.iPositionX, bs.iHalfHeight + bs.iPositionY);
						// iAnimation runs from 1 to 4, hence the -1 to index frames 0 to 3 of the
						// sprite's own bitmap row.
						c.drawBitmap(bitButterfly[bs.iBitmapNumber][bs.iAnimation-1], matrix, null);

					}else{
						// Freeing the slot lets it spawn a new sprite on a later frame.
						bs.iButterflyType = 0;
					}
				}
			}

			// Matches the save at the start of draw, so the canvas state is unchanged when
			// drawFrame posts it.
			c.restore();

		}//public void draw(Canvas c){


	}
}
