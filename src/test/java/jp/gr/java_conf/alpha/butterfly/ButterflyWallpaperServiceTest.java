/*
 * Runs the wallpaper under Robolectric as the system would. start() builds the service, asks it
 * for an engine, creates it, gives it a surface the size of the default display and makes it
 * visible. drawFrame() then has the engine paint one frame onto a bitmap of that size. The tests
 * read the engine's private butterfly slots by reflection and compare screen pixels with the
 * centre colour of drawables. They also check the main looper to see when the next frame is
 * queued, and write the shared preferences the engine reads to change its settings between frames.
 */
package jp.gr.java_conf.alpha.butterfly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drives the wallpaper as the host does: the service, its engine, the surface, then frames drawn
 * onto a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ButterflyWallpaperServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs =
			context.getSharedPreferences(ButterflyWallpaperService.SHARED_PREFS_NAME, 0);
	private final Display display =
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	/**
	 * One bitmap serves every frame of a test, so each frame is drawn over the last.
	 */
	private final Bitmap screen =
			Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
	/**
	 * Set by start(); every other helper needs start() to have run first.
	 */
	private ButterflyWallpaperService.ButterflyEngine engine;

	private void start() {
		ButterflyWallpaperService service =
				Robolectric.buildService(ButterflyWallpaperService.class).create().get();
		engine = (ButterflyWallpaperService.ButterflyEngine) service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		// Passing the bitmap's size makes the engine lay out for exactly the area drawFrame
		// paints.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
		// Becoming visible queues the first frame, which the frame-timing test relies on.
		engine.onVisibilityChanged(true);
	}

	private void drawFrame() {
		engine.draw(new Canvas(screen));
	}

	private ButterflyState[] states() throws Exception {
		// Returns the array the field holds, so a state kept by a test follows later frames, and
		// writes to it reach the engine.
		Field field = engine.getClass().getDeclaredField("ButterflyStates");
		field.setAccessible(true);
		return (ButterflyState[]) field.get(engine);
	}

	/** Draws frames until a butterfly's centre is on screen; the topmost such one is returned. */
	private ButterflyState flyUntilOnScreen() throws Exception {
		// Gives up after 2000 frames. A slot whose type is 0 holds no butterfly and is skipped.
		for (int frame = 0; frame < 2000; frame++) {
			drawFrame();
			ButterflyState[] states = states();
			for (int i = states.length - 1; i >= 0; i--) {
				ButterflyState bs = states[i];
				// The centre is the top-left position plus the half sizes, and it must lie
				// strictly inside the screen.
				int x = bs.iPositionX + bs.iHalfWidth;
				int y = bs.iPositionY + bs.iHalfHeight;
				if (bs.iButterflyType != 0 && x > 0 && x < screen.getWidth() && y > 0 && y < screen.getHeight()) {
					return bs;
				}
			}
		}
		throw new AssertionError("no butterfly came on screen");
	}

	private int colourOf(String drawable) {
		// Looks the drawable up by name and samples its centre pixel, giving one colour to compare
		// screen pixels with.
		int id = context.getResources().getIdentifier(drawable, "drawable", context.getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private void assertOnlyTypesFly(Integer... types) throws Exception {
		List<Integer> allowed = Arrays.asList(types);
		for (ButterflyState bs : states()) {
			// Type 0 passes as an empty slot; any other type must be in the list.
			assertTrue("type " + bs.iButterflyType, bs.iButterflyType == 0 || allowed.contains(bs.iButterflyType));
		}
	}

	private long nextFrameDelay() {
		Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
		// Robolectric reports a zero time when nothing is queued, which becomes -1. Otherwise the
		// result is the milliseconds from now until the queued frame, e.g. 200 right after start()
		// with a flying speed of 200.
		return next.isZero() ? -1 : next.toMillis() - SystemClock.uptimeMillis();
	}

	private void touch(int action, int x, int y) {
		// Builds a one-pointer event at (x, y) with zero times and sends it straight to the
		// engine.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void drawsTheBackgroundAndButterfliesThatFlyAndLeave() throws Exception {
		start();
		drawFrame();
		// With nothing stored, background 6 is drawn, scaled to exactly the surface size.
		assertEquals(colourOf("background_6"), screen.getPixel(0, 0));
		assertEquals(screen.getWidth(), ButterflyWallpaperService.mBackgroundImageFar.getWidth());
		assertEquals(screen.getHeight(), ButterflyWallpaperService.mBackgroundImageFar.getHeight());

		ButterflyState bs = flyUntilOnScreen();
		// the sprite on top at that point may be another of the types that fly
		int centre = screen.getPixel(bs.iPositionX + bs.iHalfWidth, bs.iPositionY + bs.iHalfHeight);
		// With no types stored, only the default types 1, 9, 10 and 19 may show at the centre.
		assertTrue(Arrays.asList(colourOf("butterfly1_1"), colourOf("butterfly9_1"),
				colourOf("butterfly10_1"), colourOf("butterfly19_1")).contains(centre));
		int x = bs.iPositionX, y = bs.iPositionY;
		// Draws at most 200 more frames, stopping as soon as the position changes; each frame must
		// still hold only default types.
		for (int frame = 0; frame < 200 && x == bs.iPositionX && y == bs.iPositionY; frame++) {
			drawFrame();
			assertOnlyTypesFly(1, 9, 10, 19);
		}
		assertTrue("moved", x != bs.iPositionX || y != bs.iPositionY);

		// Moves the butterfly just past the right edge, and the next frame must clear its slot to
		// type 0.
		bs.iPositionX = screen.getWidth() + bs.iHalfHeight + 1;
		drawFrame();
		assertEquals(0, bs.iButterflyType);
	}

	@Test
	public void queuesTheNextFrameAtTheFlyingSpeedOnlyWhileVisible() {
		prefs.edit().putString("flying_speed", "200").commit();
		start();
		// The stored speed of 200 becomes the delay in milliseconds to the next frame.
		assertEquals(200, nextFrameDelay());

		// Running that frame queues the next one, again 200 ms ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(200, nextFrameDelay());

		// Hiding the wallpaper drops the queued frame, showing it queues one again, and destroying
		// the engine drops it.
		engine.onVisibilityChanged(false);
		assertEquals(-1, nextFrameDelay());
		engine.onVisibilityChanged(true);
		assertEquals(200, nextFrameDelay());
		engine.onDestroy();
		assertEquals(-1, nextFrameDelay());
	}

	@Test
	public void aPressWithin30PixelsScaresAButterflyAway() throws Exception {
		start();
		ButterflyState bs = flyUntilOnScreen();
		int x = bs.iPositionX + bs.iHalfWidth;
		int y = bs.iPositionY + bs.iHalfHeight;

		// Neither the move onto the centre nor a press 31 pixels to the right sets the fly-away
		// state. A press 30 right and 30 up does, though that point is about 42 pixels away in a
		// straight line.
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_DOWN, x + 31, y);
		assertNotEquals(ButterflyWallpaperService.STATE_FLYAWAY, bs.iState);

		touch(MotionEvent.ACTION_DOWN, x + 30, y - 30);
		assertEquals(ButterflyWallpaperService.STATE_FLYAWAY, bs.iState);
	}

	@Test
	public void changedSettingsReachTheRunningWallpaper() throws Exception {
		start();
		drawFrame();

		// The new settings are scale 1, at most one butterfly, and only types 2 and 7 stored as
		// chosen. The next frame picks them up without restarting the engine.
		prefs.edit().putString("background_type", "3").putString("butterfly_scale", "1")
				.putString("max_flying", "1")
				.putBoolean("butterfly_type2", true).putBoolean("butterfly_type7", true).commit();
		drawFrame();
		assertEquals(colourOf("background_3"), screen.getPixel(0, 0));
		Bitmap full = BitmapFactory.decodeResource(context.getResources(), R.drawable.butterfly2_1);
		// Scale 1 draws sprites at half size: a picture W pixels wide gives a first sprite W / 2
		// wide.
		assertEquals(full.getWidth() / 2, ButterflyWallpaperService.bitButterfly[0][0].getWidth());

		for (int frame = 0; frame < 300; frame++) {
			drawFrame();
			assertOnlyTypesFly(2, 7);
			// With max_flying 1, only slot 0 may hold a butterfly, so slots 1 to MAX_FLYING_NUM -
			// 1 stay empty.
			for (int i = 1; i < ButterflyWallpaperService.MAX_FLYING_NUM; i++) {
				assertEquals(0, states()[i].iButterflyType);
			}
		}
		assertNotNull(flyUntilOnScreen());
	}

	@Test
	public void sixCheckedTypesFlyTheFirstFive() throws Exception {
		SharedPreferences.Editor editor = prefs.edit();
		// Types 1 to 6 are stored as chosen, but only 1 to 5 may ever fly, so the sixth is left
		// out.
		for (int type = 1; type <= 6; type++) {
			editor.putBoolean("butterfly_type" + type, true);
		}
		editor.commit();
		start();
		for (int frame = 0; frame < 300; frame++) {
			drawFrame();
			assertOnlyTypesFly(1, 2, 3, 4, 5);
		}
	}

	@Test
	public void aBackgroundThatCannotBeLoadedIsTriedAgainNextFrame() {
		// The settings list offers ten backgrounds, so 11 has nothing to load. The frame is still
		// drawn, and once 3 is stored the next frame shows it.
		prefs.edit().putString("background_type", "11").commit();
		start();
		drawFrame();

		prefs.edit().putString("background_type", "3").commit();
		drawFrame();
		assertEquals(colourOf("background_3"), screen.getPixel(0, 0));
	}

	@Test
	@Config(qualifiers = "land")
	public void inLandscapeTheBackgroundIsTurnedAQuarter() {
		start();
		drawFrame();
		// In landscape the surface is wider than high, the background still matches the screen
		// size, and its top-right pixel has background 6's colour.
		assertTrue(screen.getWidth() > screen.getHeight());
		// a portrait crop of the same picture would be only as wide as the screen is high
		assertEquals(screen.getWidth(), ButterflyWallpaperService.mBackgroundImageFar.getWidth());
		assertEquals(screen.getHeight(), ButterflyWallpaperService.mBackgroundImageFar.getHeight());
		assertEquals(colourOf("background_6"), screen.getPixel(screen.getWidth() - 1, 0));
	}
}
