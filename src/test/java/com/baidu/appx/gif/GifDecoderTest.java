/*
 * Decodes GIF resources and checks their pixels, delays, report sequences and failure handling.
 * decode starts the decoder and waits on a latch that the listener releases at the final -1
 * report. Failed reports are stored as -2, so the list shows success and count together. reports
 * and the latch belong to the instance, so a test that needs a second decoding makes a fresh
 * GifDecoderTest.
 */
package com.baidu.appx.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The GIFs under src/test/resources/gif were made with ImageMagick's convert.
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
	static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, LIME = 0xFF00FF00, WHITE = 0xFFFFFFFF;

	final List<Integer> reports = new ArrayList<Integer>();
	final CountDownLatch ended = new CountDownLatch(1);

	GifDecoder decode(InputStream in) throws InterruptedException {
		GifDecoder decoder = new GifDecoder(in, (success, framecount) -> {
			// A failed report also has framecount -1, so it releases the latch as well.
			reports.add(success ? framecount : -2);
			if (framecount == -1) {
				ended.countDown();
			}
		});
		decoder.start();
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		return decoder;
	}

	static int[] pixels(Bitmap frame) {
		int[] p = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(p, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		return p;
	}

	static int gray(int g) {
		return 0xFF000000 | g << 16 | g << 8 | g;
	}

	@Test
	public void codesGrowToTwelveBitsAndInterlacedRowsLandInPlace() throws Exception {
		// noise.gif: 128x128 pseudo-random grays, so the LZW table fills and is cleared
		Bitmap noise = decode(getClass().getResourceAsStream("/gif/noise.gif")).getFrame();
		int[] p = pixels(noise);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				// Recomputes each pixel's expected gray from its coordinates, so every pixel is
				// checked and a wrong code width after a clear shows up.
				int g = (int) (((x * 131L + y * 197L + x * y * 17L) * 2654435761L) >> 13) & 255;
				assertEquals("pixel " + x + "," + y, gray(g), p[y * 128 + x]);
			}
		}
		GifDecoderTest other = new GifDecoderTest();
		Bitmap rows = other.decode(getClass().getResourceAsStream("/gif/interlaced.gif")).getFrame();
		for (int y = 0; y < 13; y++) {
			// Row y has gray y * 19; a row placed by the wrong interlace pass would show a
			// different gray.
			assertEquals("row " + y, gray(y * 19), rows.getPixel(1, y));
		}
	}

	@Test
	public void framesComposeWithLocalTablesTransparencyAndDisposal() throws Exception {
		GifDecoder decoder = decode(getClass().getResourceAsStream("/gif/anim.gif"));
		// One report per frame, counting 1 to 4, then the final -1.
		assertEquals(List.of(1, 2, 3, 4, -1), reports);
		// T is 0, a pixel cleared by disposal 2, which is fully transparent.
		int R = RED, B = BLUE, L = LIME, W = WHITE, T = 0;
		// frame 1: a local table, its transparent corner keeps the red beneath; disposal 2
		// then clears its area; frame 2 has disposal 3, so frame 3 sees the canvas before it
		int[][] expected = {
				{R, R, R, R, R, R, R, R, R, R, R, R, R, R, R, R},
				{R, B, R, R, B, B, R, R, R, R, R, R, R, R, R, R},
				{T, T, R, R, T, T, R, R, R, R, L, L, R, R, L, L},
				{T, T, R, W, T, T, R, R, R, R, R, R, R, R, R, R}};
		for (int i = 0; i < 4; i++) {
			assertArrayEquals("frame " + i, expected[i], pixels(decoder.getFrame()));
			// The file's delays come out as 100, 200, 300 and 400 ms.
			assertEquals((i + 1) * 100, decoder.getDelay(i));
		}
		assertArrayEquals("after the last, the first again", expected[0], pixels(decoder.getFrame()));
	}

	@Test
	public void brokenStreamsFailAndStopSilencesTheDecoder() throws Exception {
		// The header check fails, so the only report is a failure, and with no frames getFrame
		// returns null.
		GifDecoder decoder = decode(new ByteArrayInputStream("not a gif".getBytes()));
		assertEquals(List.of(-2), reports);
		assertNull(decoder.getFrame());

		byte[] two = getClass().getResourceAsStream("/gif/two.gif").readAllBytes();
		GifDecoderTest cut = new GifDecoderTest();
		// Dropping the last 20 bytes ends the stream mid-block, which makes the last report a
		// failure.
		cut.decode(new ByteArrayInputStream(two, 0, two.length - 20));
		assertEquals(-2, (int) cut.reports.get(cut.reports.size() - 1));

		PipedOutputStream source = new PipedOutputStream();
		GifDecoderTest stopped = new GifDecoderTest();
		GifDecoder silenced = new GifDecoder(new PipedInputStream(source), (s, n) -> stopped.reports.add(n));
		silenced.start();
		// stop comes before any byte arrives, so the decoder reads the header and then leaves its
		// block loop; report stays silent both after frames and at the end.
		silenced.stop();
		source.write(two);
		source.close();
		// Gives the decoder thread time to read the pipe and to report, if it were going to.
		Thread.sleep(300);
		assertTrue(stopped.reports.isEmpty());
	}
}
