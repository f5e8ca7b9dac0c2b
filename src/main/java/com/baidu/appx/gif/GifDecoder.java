/*
 * Reads a GIF stream on a thread of its own: the header and global colour table first, then a loop
 * over extension and image blocks until the trailer. A graphic control extension sets disposal,
 * delay and transparency for the next image only. Each image is LZW-decoded, drawn onto one canvas
 * that persists between frames, stored as a full frame and reported, and then disposed. Readers on
 * other threads use the synchronized getters, which share frames, delays, nextFrame and finished
 * under the object's lock. stop silences all later reports and ends the block loop before the next
 * block.
 */
package com.baidu.appx.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a GIF on a thread of its own into whole width x height frames, composed as the format
 * says, and tells the listener after each frame, at the trailer (-1), or on failure.
 */
public class GifDecoder implements Runnable {

	/** The logical screen size, set before the first frame is reported. */
	int width;
	int height;

	private final InputStream in;
	private final GifListener listener;
	private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private final ArrayList<Integer> delays = new ArrayList<Integer>();
	/**
	 * Volatile because stop is called from another thread while run polls this flag between
	 * blocks.
	 */
	private volatile boolean stopped = false;
	/**
	 * Set under the lock in run's finally block, so getFrame starts wrapping round only after
	 * decoding has ended.
	 */
	private boolean finished = false;
	/**
	 * One cursor shared by all callers of getFrame, so two readers would each skip the frames the
	 * other took.
	 */
	private int nextFrame = 0;

	public GifDecoder(InputStream in, GifListener listener) {
		this.in = new BufferedInputStream(in);
		this.listener = listener;
	}

	public void start() {
		new Thread(this).start();
	}

	/** Ends decoding early; nothing is reported after it. */
	public void stop() {
		stopped = true;
	}

	public synchronized int getFrameCount() {
		return frames.size();
	}

	/**
	 * The next frame in order, or null while it is not decoded yet. Once decoding has ended, the
	 * frame after the last is the first again.
	 */
	public synchronized Bitmap getFrame() {
		// While decoding is still going on, running past the last frame returns null, so frames
		// decoded later still play in order. For example, with 3 frames and nextFrame 3, this
		// returns null until finished and frame 0 after it.
		if (nextFrame >= frames.size()) {
			if (!finished || frames.isEmpty()) {
				return null;
			}
			nextFrame = 0;
		}
		return frames.get(nextFrame++);
	}

	/** True once decoding has ended, at the trailer, on failure or after stop. */
	public synchronized boolean isFinished() {
		return finished;
	}

	/** The index of the frame that getFrame returned last. */
	public synchronized int getFrameIndex() {
		// Before the first getFrame call nextFrame is 0, so this gives 0 rather than -1.
		return Math.max(nextFrame - 1, 0);
	}

	/** Frame n's delay in milliseconds. */
	public synchronized int getDelay(int n) {
		return delays.get(n);
	}

	@Override
	public void run() {
		boolean success = false;
		try {
			success = decode();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// finished is set before the final report, so a listener that receives -1 also sees
			// isFinished return true.
			synchronized (this) {
				finished = true;
			}
			try {
				in.close();
			} catch (IOException e) {
				// nothing left to read
			}
		}
		// Made after the stream is closed, whether decode returned true or false or threw; on
		// failure framecount is still -1, with success false.
		report(success, -1);
	}

	private void report(boolean success, int framecount) {
		if (!stopped) {
			listener.onStateChanged(success, framecount);
		}
	}

	/** Returns true at the trailer, false when the stream is not a GIF or decoding was stopped. */
	private boolean decode() throws IOException {
		// The three version bytes that follow the signature are read at the next line and ignored.
		if (read() != 'G' || read() != 'I' || read() != 'F') {
			return false;
		}
		readBytes(3);
		width = readShort();
		height = readShort();
		// The screen descriptor's packed byte; the two bytes after it, the background index and
		// the aspect ratio, are skipped.
		int packed = read();
		readBytes(2);
		// Bit 0x80 of the packed byte says that a global colour table follows.
		int[] globalTable = (packed & 0x80) != 0 ? readTable(packed) : null;

		// Every image is drawn over whatever earlier frames left here, as the format's disposal
		// rules require.
		int[] canvas = new int[width * height];
		int disposal = 0;
		int delay = 0;
		int transparent = -1;
		while (!stopped) {
			int block = read();
			if (block == 0x3B) {
				return true;
			} else if (block == 0x21) {
				int label = read();
				byte[] data = readSubBlocks();
				// Label 0xF9 is the graphic control extension; any other extension has already
				// been read and is dropped. Bits 2 to 4 of data[0] hold the disposal method, and
				// bit 0 says whether data[3] is a transparent index. The delay is stored in
				// hundredths of a second, so a stored value of 10 becomes 100 ms.
				if (label == 0xF9 && data.length >= 4) {
					disposal = (data[0] >> 2) & 7;
					delay = ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) * 10;
					transparent = (data[0] & 1) != 0 ? data[3] & 0xFF : -1;
				}
			} else if (block == 0x2C) {
				int ix = readShort();
				int iy = readShort();
				int iw = readShort();
				int ih = readShort();
				packed = read();
				// A local table overrides the global one for this image only.
				int[] table = (packed & 0x80) != 0 ? readTable(packed) : globalTable;
				boolean interlaced = (packed & 0x40) != 0;
				int minCodeSize = read();
				byte[] pixels = decodeLzw(minCodeSize, readSubBlocks(), iw * ih);

				// Disposal 3 restores the canvas to how it was before this image, so a copy is
				// taken before drawing.
				int[] before = disposal == 3 ? canvas.clone() : null;
				for (int row = 0; row < ih; row++) {
					// Offsets the image's row by its position; interlaced data is first mapped
					// back to its row on the image.
					int y = iy + (interlaced ? interlacedRow(row, ih) : row);
					// Clips to the logical screen: pixels outside width or height are never
					// written.
					for (int x = ix; y < height && x < ix + iw && x < width; x++) {
						int index = pixels[row * iw + x - ix] & 0xFF;
						// A transparent index leaves the earlier canvas pixel showing through.
						if (index != transparent) {
							canvas[y * width + x] = table[index];
						}
					}
				}
				synchronized (this) {
					frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
					delays.add(delay);
				}
				// Reported outside the lock, so the listener can call the synchronized getters.
				report(true, getFrameCount());

				// Disposal 2 clears this image's rectangle to 0, which is fully transparent,
				// before the next image is drawn.
				if (disposal == 2) {
					for (int y = iy; y < iy + ih && y < height; y++) {
						for (int x = ix; x < ix + iw && x < width; x++) {
							canvas[y * width + x] = 0;
						}
					}
				} else if (before != null) {
					canvas = before;
				}
				// Reset so that a control extension applies only to the image that follows it.
				disposal = 0;
				delay = 0;
				transparent = -1;
			} else {
				// Any other byte ends decoding with an exception, which run turns into a failed
				// report.
				throw new IOException("unknown block " + block);
			}
		}
		// Reached only after stop, so a stopped decoding counts as a failure.
		return false;
	}

	/** The row of the image that the n-th row of an interlaced frame's data fills. */
	private static int interlacedRow(int n, int height) {
		// The four interlace passes start at rows 0, 4, 2 and 1 and step by 8, 8, 4 and 2. Pass p
		// holds ceil((height - start) / step) rows. For a height of 13 the passes hold 2, 2, 3 and
		// 6 rows, so n = 4 is the first row of pass 2, which is row 2.
		int[] starts = {0, 4, 2, 1};
		int[] steps = {8, 8, 4, 2};
		for (int pass = 0; pass < 4; pass++) {
			int rows = (height - starts[pass] + steps[pass] - 1) / steps[pass];
			if (n < rows) {
				return starts[pass] + n * steps[pass];
			}
			n -= rows;
		}
		// Reached only when n is past all the passes; the result is a row that the drawing loop's
		// bound check skips whenever the image starts at the top.
		return height;
	}

	/** LZW with clear and end codes, the code size growing from minCodeSize + 1 up to 12 bits. */
	private static byte[] decodeLzw(int minCodeSize, byte[] data, int count) {
		byte[] pixels = new byte[count];
		// The code clear means reset, and clear + 1 means end. New codes start at clear + 2. For
		// minCodeSize 2, clear is 4, end is 5, new codes start at 6, and codes are 3 bits wide at
		// first.
		int clear = 1 << minCodeSize;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int codeSize = minCodeSize + 1;
		int available = clear + 2;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int pos = 0;
		int out = 0;
		while (out < count) {
			// Codes are packed least significant bit first, so each new byte is placed above the
			// bits already held.
			while (bits < codeSize && pos < data.length) {
				datum |= (data[pos++] & 0xFF) << bits;
				bits += 8;
			}
			// If the data ends before a whole code is available, decoding stops; pixels not yet
			// written stay 0.
			if (bits < codeSize) {
				break;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				available = clear + 2;
				old = -1;
				continue;
			} else if (code == clear + 1) {
				break;
			} else if (old == -1) {
				pixels[out++] = suffix[code];
				old = first = code;
				continue;
			}
			int current = code;
			int top = 0;
			// A code that is not in the table yet stands for the previous string plus that
			// string's first byte, so that byte is pushed first and the previous code is expanded.
			if (code >= available) {
				stack[top++] = (byte) first;
				code = old;
			}
			// Follows the prefix chain back to a root code and pushes the suffixes, so the stack
			// holds the string in reverse.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			// The table holds 4096 entries. The code width grows when the next free code reaches
			// 2^codeSize: with minCodeSize 2, width 3 becomes 4 once available reaches 8, and it
			// never goes past 12 bits.
			if (available < 4096) {
				prefix[available] = old;
				suffix[available] = (byte) first;
				available++;
				if (available == 1 << codeSize && codeSize < 12) {
					codeSize++;
				}
			}
			old = current;
			// Popping reverses the stack back into order, and stops at count so a long string
			// cannot overrun the pixel buffer.
			while (top > 0 && out < count) {
				pixels[out++] = stack[--top];
			}
		}
		return pixels;
	}

	private int[] readTable(int packed) throws IOException {
		// Always 256 entries, so any byte index falls inside the table; entries the file does not
		// fill stay 0.
		int[] table = new int[256];
		// The low 3 bits give 2^(n+1) colours of 3 bytes each; for example, n = 7 means 256
		// colours and 768 bytes.
		byte[] rgb = readBytes(3 << ((packed & 7) + 1));
		for (int i = 0; i < rgb.length / 3; i++) {
			// Every colour is fully opaque; transparency comes only from the transparent index.
			table[i] = 0xFF000000 | (rgb[3 * i] & 0xFF) << 16 | (rgb[3 * i + 1] & 0xFF) << 8
					| (rgb[3 * i + 2] & 0xFF);
		}
		return table;
	}

	private byte[] readSubBlocks() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Sub-blocks are length-prefixed chunks that end with a zero length; their contents are
		// joined into one array.
		for (int size = read(); size > 0; size = read()) {
			data.write(readBytes(size));
		}
		return data.toByteArray();
	}

	private byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		for (int off = 0; off < n;) {
			// A read can return fewer bytes than asked, so this loops; hitting the end of the
			// stream throws, which makes a cut-off GIF a failure.
			int r = in.read(b, off, n - off);
			if (r < 0) {
				throw new EOFException();
			}
			off += r;
		}
		return b;
	}

	private int readShort() throws IOException {
		// GIF numbers are little-endian: the low byte comes first.
		return read() | read() << 8;
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
