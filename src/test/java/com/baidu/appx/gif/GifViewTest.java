/*
 * Runs GifView under Robolectric with GIF bytes fed through pipes, so a test controls how much of
 * the file the decoder has seen. play imitates a window: it idles the main looper so frame
 * messages run, and whenever the view has asked for layout it measures, lays out and draws it onto
 * a Recorder. The tests check which colours show in each decode mode, that frames decoded after
 * playback began still play, and the measured size and drawing rectangle for each scale type.
 */
package com.baidu.appx.gif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView.ScaleType;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifViewTest {
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, LIME = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	/** Keeps the colour of each frame drawn and where it went. */
	static class Recorder extends Canvas {
		final List<Integer> colours = new ArrayList<Integer>();
		Rect dst;

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			colours.add(bitmap.getPixel(0, 0));
			this.dst = new Rect(dst);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			colours.add(bitmap.getPixel(0, 0));
		}
	}

	/**
	 * Does what a window does as frames come, for the given time or until that many colours are
	 * shown: lays the view out and draws it when a frame message asks for it.
	 */
	static void play(View view, List<Integer> shown, int colours, long millis) throws InterruptedException {
		Recorder canvas = new Recorder();
		// A fixed 2 x 2 size, so layout does not depend on the GIF's size.
		int exactly = View.MeasureSpec.makeMeasureSpec(2, View.MeasureSpec.EXACTLY);
		for (long end = System.currentTimeMillis() + millis; shown.size() < colours
				&& System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Draws only after the view has requested layout, which is what a frame message makes
			// it do.
			if (view.isLayoutRequested()) {
				view.measure(exactly, exactly);
				view.layout(0, 0, 2, 2);
				view.draw(canvas);
			}
			for (int c : canvas.colours) {
				// Repeats in a row collapse, so a frame drawn twice counts once and shown lists
				// only changes of colour.
				if (shown.isEmpty() || shown.get(shown.size() - 1) != c) {
					shown.add(c);
				}
			}
			canvas.colours.clear();
		}
	}

	@Test
	public void playsTheFramesInOrderInEachMode() throws Exception {
		byte[] two = getClass().getResourceAsStream("/gif/two.gif").readAllBytes();
		// The first 61 bytes hold the header and the whole first image, so the decoder can produce
		// exactly one frame from them.
		int firstFrameEnd = 61; // two.gif's first image ends there
		for (DecodeMode mode : DecodeMode.values()) {
			GifView view = new GifView(RuntimeEnvironment.getApplication());
			view.setDecodeMode(mode);
			// in round 2 the same view gets a second source, once the first has played
			for (int round = 1; round <= 2; round++) {
				// Waits up to 5 seconds for any thread whose class is named FrameThread to end, so
				// a round does not start while one from before is still running.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					if (t.getClass().getSimpleName().equals("FrameThread")) {
						t.join(5000);
					}
				}
				PipedOutputStream source = new PipedOutputStream();
				view.setSource(new PipedInputStream(source));
				source.write(two, 0, firstFrameEnd);
				// Waits until the first frame is decoded before playing, so the next check depends
				// only on the mode.
				for (long end = System.currentTimeMillis() + 5000; view.mDecoder.getFrameCount() < 1
						&& System.currentTimeMillis() < end;) {
					Thread.sleep(5);
				}
				List<Integer> shown = new ArrayList<Integer>();
				play(view, shown, 2, 200);
				// only WAIT_FINISH waits for the whole GIF before it shows a frame
				assertEquals(mode + " " + round, mode == DecodeMode.WAIT_FINISH ? List.of() : List.of(RED), shown);
				source.write(two, firstFrameEnd, two.length - firstFrameEnd);
				source.close();
				// Once the rest has arrived every mode shows RED and then BLUE; in WAIT_FINISH
				// both appear only now.
				play(view, shown, 2, 5000);
				assertEquals(mode + " " + round, List.of(RED, BLUE), shown);
			}
		}
	}

	@Test
	public void syncModePlaysFramesDecodedAfterPlaybackBegan() throws Exception {
		byte[] four = getClass().getResourceAsStream("/gif/four.gif").readAllBytes();
		// The byte offsets where each frame's data ends. Writing one chunk at a time means frame i
		// + 1 is decoded only after i + 1 colours have had a chance to show.
		int[] frameEnds = {61, 90, 119, four.length}; // the frames come one at a time
		PipedOutputStream source = new PipedOutputStream();
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setSource(new PipedInputStream(source));
		List<Integer> shown = new ArrayList<Integer>();
		for (int i = 0, from = 0; i < frameEnds.length; from = frameEnds[i++]) {
			source.write(four, from, frameEnds[i] - from);
			source.flush();
			// Waits until i + 1 distinct colours have been shown before the next frame's bytes are
			// written.
			play(view, shown, i + 1, 5000);
		}
		assertEquals(List.of(RED, BLUE, LIME, WHITE), shown);
	}

	@Test
	public void measuresToTheGifAndPlacesItByScaleType() throws Exception {
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setPadding(1, 2, 3, 4);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(unspecified, unspecified);
		// With no GIF the content measures 1 x 1 inside the padding: width 1 + (1 + 3) and height
		// 1 + (2 + 4).
		assertEquals(1 + 4, view.getMeasuredWidth());
		assertEquals(1 + 6, view.getMeasuredHeight());

		view.setSource(getClass().getResourceAsStream("/gif/anim.gif"));
		for (long end = System.currentTimeMillis() + 5000; view.mDecoder.getFrameCount() < 4
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		view.measure(unspecified, unspecified);
		// After anim.gif, the content is the GIF's 4 x 4 size plus the same padding.
		assertEquals(4 + 4, view.getMeasuredWidth());
		assertEquals(4 + 6, view.getMeasuredHeight());

		// For the 4 x 4 GIF, CENTER in 10 x 10 places it at (10 - 4) / 2 = 3. FIT_CENTER scales it
		// to fit the smaller side, so in 8 x 4 it becomes 4 x 4 at x = 2. CENTER_INSIDE does not
		// enlarge it, so in 10 x 10 it matches CENTER, and in 4 x 8 it matches FIT_CENTER.
		Object[][] cases = {
				{ScaleType.CENTER, 10, 10, new Rect(3, 3, 7, 7)},
				{ScaleType.FIT_CENTER, 8, 4, new Rect(2, 0, 6, 4)},
				{ScaleType.FIT_CENTER, 4, 8, new Rect(0, 2, 4, 6)},
				{ScaleType.CENTER_INSIDE, 10, 10, new Rect(3, 3, 7, 7)},
				{ScaleType.CENTER_INSIDE, 4, 8, new Rect(0, 2, 4, 6)}};
		for (Object[] c : cases) {
			view.setScaleType((ScaleType) c[0]);
			view.layout(0, 0, (Integer) c[1], (Integer) c[2]);
			Recorder canvas = new Recorder();
			view.draw(canvas);
			assertEquals(c[0] + " " + c[1] + "x" + c[2], c[3], canvas.dst);
		}
	}
}
