/*
 * Runs as a test only to show the app at work: it prints every letter with its pronunciation,
 * plays the GIF named by -Dgif in each decode mode while printing each measure and draw with its
 * time, and downloads -Durl through ImageDownloader, printing where the file went. Nothing is
 * asserted; the output is meant to be read.
 */
package french.king.com;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.baidu.appx.download.ImageDownloader;
import com.baidu.appx.gif.DecodeMode;
import com.baidu.appx.gif.GifView;

import french.king.com.model.LetterEntry;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app with Robolectric as its host and plays the host's part:
 * mvn -B test -Dtest=Example [-Dgif=FILE] [-Durl=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Reset by each play, so the printed times count from when that source was set.
	 */
	long start;

	/** Reports each frame that the view draws. */
	class ReportingCanvas extends Canvas {
		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			report(bitmap, dst.toShortString());
		}

		@Override
		public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			report(bitmap, "at " + left + "," + top);
		}

		void report(Bitmap frame, String where) {
			Set<String> colours = new LinkedHashSet<String>();
			// Collects up to five distinct colours, scanning from the top row, to keep each
			// printed line short.
			for (int y = 0; y < frame.getHeight() && colours.size() < 5; y++) {
				for (int x = 0; x < frame.getWidth() && colours.size() < 5; x++) {
					colours.add(String.format("#%08x", frame.getPixel(x, y)));
				}
			}
			System.out.printf("  %5d ms: draws a %dx%d frame to %s, colours %s%n",
					System.currentTimeMillis() - start, frame.getWidth(), frame.getHeight(), where,
					String.join(" ", colours));
		}
	}

	@Test
	public void run() throws Exception {
		for (Object o : App.letterList) {
			LetterEntry entry = (LetterEntry) o;
			System.out.println(entry.letter + " " + entry.pronunciation);
		}
		String gif = System.getProperty("gif");
		// With no gif property the loop runs over an empty array, and no GIF is played.
		for (DecodeMode mode : gif == null ? new DecodeMode[0] : DecodeMode.values()) {
			play(new File(gif), mode);
		}
		String url = System.getProperty("url");
		if (url != null) {
			// A one-element array, so the lambda can set the flag even though a captured local
			// must be effectively final.
			final boolean[] done = {false};
			ImageDownloader.getInstance().load(url, (err, u, path) -> {
				System.out.println(err != null ? "download failed: " + err.getMessage()
						: "downloaded " + u + " to " + path + " (" + new File(path).length() + " bytes)");
				done[0] = true;
			});
			// Idles the main looper so that the download callback can be delivered, and gives up
			// after 30 seconds.
			for (long end = System.currentTimeMillis() + 30000; !done[0]
					&& System.currentTimeMillis() < end; Thread.sleep(10)) {
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** Lays the view out and draws it whenever a frame asks for it, until a second passes without one. */
	void play(File gif, DecodeMode mode) throws Exception {
		System.out.println(gif + " in " + mode + ":");
		GifView view = new GifView(RuntimeEnvironment.getApplication());
		view.setDecodeMode(mode);
		start = System.currentTimeMillis();
		view.setSource(new FileInputStream(gif));
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		long last = start;
		// Stops once a second passes with no layout request, or after 10 seconds in all.
		for (long now = start; now - last < 1000 && now - start < 10000; now = System.currentTimeMillis()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (view.isLayoutRequested()) {
				// An unspecified spec lets the view take the GIF's own size, so the printed size
				// follows the decoder.
				view.measure(unspecified, unspecified);
				System.out.printf("  %5d ms: measures %dx%d%n", now - start, view.getMeasuredWidth(),
						view.getMeasuredHeight());
				view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
				view.draw(new ReportingCanvas());
				last = now;
			}
			Thread.sleep(5);
		}
	}
}
