/*
 * Shows a GIF decoded from an InputStream by a GifDecoder. setSource replaces any decoder and
 * starts it. The decoder reports progress through onStateChanged, which, depending on the
 * DecodeMode, shows the first frame or starts a FrameThread that steps through frames and sleeps
 * for each frame's delay. Frame changes are signalled by empty messages to mFrameHandler. onLayout
 * computes the target rectangle from the scale type, and onDraw paints mCurrentFrame into it.
 */
package com.baidu.appx.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;

public class GifView extends View implements GifListener {

	GifDecoder mDecoder = null;
	Bitmap mCurrentFrame = null;
	boolean mIsRunning = true;
	boolean mHasStarted = false;
	/**
	 * Stays -1 until onLayout computes a rectangle; onDraw then draws the frame unscaled.
	 */
	private int mImageWidth = -1;
	private int mImageHeight = -1;
	private Rect mImageRect = new Rect();

	/**
	 * Only FIT_CENTER, CENTER and CENTER_INSIDE are handled in onLayout; any other type leaves the
	 * rectangle as it was.
	 */
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;
	private DecodeMode decodeMode = DecodeMode.SYNC_DECODER;
	private FrameThread frameThread = null;

	public GifView(Context context) {
		super(context);
	}

	/**
	 * The new type is used only at the next onLayout; no relayout is requested here.
	 */
	public void setScaleType(ImageView.ScaleType type) {
		scaleType = type;
	}

	// the mode can only be changed before a decoder exists
	public void setDecodeMode(DecodeMode mode) {
		if (mDecoder == null) {
			decodeMode = mode;
		}
	}

	public void setSource(InputStream src) {
		startByStream(src);
	}

	private void startByStream(InputStream src) {
		// The old decoder and its playback are stopped before they are replaced. From here on
		// mDecoder is non-null, so setDecodeMode no longer has any effect.
		if (mDecoder != null) {
			mDecoder.stop();
			mDecoder = null;
		}
		if (frameThread != null) {
			frameThread.interrupt();
			frameThread = null;
		}
		mCurrentFrame = null;
		mDecoder = new GifDecoder(src, this);
		mDecoder.start();
	}

	/**
	 * Scales the image to fill one view dimension, keeping its aspect ratio, and centers it on the
	 * other axis. For a 400x300 view and a 200x100 image, the ratio 2 exceeds 1.33, so the width
	 * becomes 400, the height (400/200)*100 = 200, the top (300-200)/2 = 50, and the rectangle
	 * (0,50,400,250).
	 */
	private void layoutFit(double vWidth, double vHeight, double iWidth,
			double iHeight) {

		if (vWidth <= 0 || vHeight <= 0) {
			return;
		}
		if (iWidth <= 0 || iHeight <= 0) {
			return;
		}
		if ((iWidth / iHeight) > (vWidth / vHeight)) {
			mImageWidth = (int) vWidth;
			mImageHeight = (int) ((vWidth / iWidth) * iHeight);
			int top = ((int) vHeight - mImageHeight) / 2;
			int left = 0;
			setImageRect(left, top, left + mImageWidth, top + mImageHeight);
		} else {
			mImageWidth = (int) ((vHeight / iHeight) * iWidth);
			mImageHeight = (int) vHeight;
			int left = ((int) vWidth - mImageWidth) / 2;
			int top = 0;
			setImageRect(left, top, left + mImageWidth, top + mImageHeight);
		}
	}

	/**
	 * Keeps the image's own size and centers it. Offsets turn negative when the image is larger: a
	 * 200x50 image in a 100x100 view gives left -50 and top 25, so the rectangle is
	 * (-50,25,150,75).
	 */
	private void layoutCenter(double vWidth, double vHeight, double iWidth,
			double iHeight) {
		if (vWidth <= 0 || vHeight <= 0) {
			return;
		}
		if (iWidth <= 0 || iHeight <= 0) {
			return;
		}
		mImageWidth = (int) iWidth;
		mImageHeight = (int) iHeight;
		int left = ((int) vWidth - mImageWidth) / 2;
		int top = ((int) vHeight - mImageHeight) / 2;
		setImageRect(left, top, left + mImageWidth, top + mImageHeight);
	}

	private void setImageRect(int left, int top, int right, int bottom) {
		mImageRect.left = left;
		mImageRect.top = top;
		mImageRect.right = right;
		mImageRect.bottom = bottom;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Before setSource there are no image dimensions to lay out.
		if (mDecoder == null) {
			return;
		}
		double vWidth = right - left;
		double vHeight = bottom - top;
		double iWidth = mDecoder.width;
		double iHeight = mDecoder.height;
		if (scaleType == ImageView.ScaleType.FIT_CENTER) {
			layoutFit(vWidth, vHeight, iWidth, iHeight);
		} else if (scaleType == ImageView.ScaleType.CENTER) {
			layoutCenter(vWidth, vHeight, iWidth, iHeight);
		} else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
			// The image is centered unscaled only when it is strictly smaller in both dimensions;
			// otherwise it is fitted.
			if (iWidth < vWidth && iHeight < vHeight) {
				layoutCenter(vWidth, vHeight, iWidth, iHeight);
			} else {
				layoutFit(vWidth, vHeight, iWidth, iHeight);
			}
		}
	}

	/**
	 * Decoder callback. A count of 1 marks the first frame. On -1 the code reads the total from
	 * getFrameCount, and other counts come in between.
	 */
	@Override
	public void onStateChanged(boolean success, int framecount) {

		if (!success) {
			return;
		}

		if (mDecoder != null) {
			switch (decodeMode) {
			// Nothing is scheduled until -1 arrives; then more than one frame starts playback, and
			// a single frame only triggers a redraw.
			case WAIT_FINISH:
				if (framecount == -1) {
					if (mDecoder.getFrameCount() > 1) {
						frameThread = new FrameThread();
						frameThread.start();
					} else {
						notifyFrame();
					}
				}
				break;
			// The first frame is shown as soon as it exists, but playback waits for -1; the null
			// check keeps it to one FrameThread.
			case COVER:
				if (framecount == 1) {
					mCurrentFrame = mDecoder.getFrame();
					notifyFrame();
				} else if (framecount == -1) {
					if (mDecoder.getFrameCount() > 1) {
						if (frameThread == null) {
							frameThread = new FrameThread();
							frameThread.start();
						}
					} else {
						notifyFrame();
					}
				}
				break;
			// Playback starts on the first report after frame 1, so frames play while decoding
			// continues, and -1 only triggers a redraw.
			case SYNC_DECODER:
				if (framecount == 1) {
					mCurrentFrame = mDecoder.getFrame();
					notifyFrame();
				} else if (framecount == -1) {
					notifyFrame();
				} else if (frameThread == null) {
					frameThread = new FrameThread();
					frameThread.start();
				}
				break;
			}
		} else {
			Log.e("gif", "parse error");
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDecoder == null) {
			return;
		}
		// After setSource mCurrentFrame is null, so the decoder's current frame is fetched here.
		if (mCurrentFrame == null) {
			mCurrentFrame = mDecoder.getFrame();
		}
		if (mCurrentFrame != null) {
			int saveCount = canvas.getSaveCount();
			canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop());
			if (mImageWidth == -1) {
				canvas.drawBitmap(mCurrentFrame, 0, 0, null);
			} else {
				canvas.drawBitmap(mCurrentFrame, null, mImageRect, null);
			}
			// Undoes both the save and the padding translation.
			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		int w;
		int h;
		// Without a decoder the content size is 1x1 pixel.
		if (mDecoder == null) {
			w = 1;
			h = 1;
		} else {
			w = mDecoder.width;
			h = mDecoder.height;
		}

		// For example, a 100x50 image with 10 pixels of padding on every side requests 120x70
		// before resolveSize applies the parent's constraints.
		w += pleft + pright;
		h += ptop + pbottom;

		w = Math.max(w, getSuggestedMinimumWidth());
		h = Math.max(h, getSuggestedMinimumHeight());

		int widthSize = resolveSize(w, widthMeasureSpec);
		int heightSize = resolveSize(h, heightMeasureSpec);
		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Called both from the decoder callback and from FrameThread, so redraws are requested through
	 * a Handler message.
	 */
	private void notifyFrame() {
		if (mFrameHandler != null) {
			Message msg = mFrameHandler.obtainMessage();
			mFrameHandler.sendMessage(msg);
		}
	}

	private class FrameThread extends Thread {
		@Override
		public void run() {
			// Plays the frames once, with those decoded after it starts. count grows only when
			// getFrame returns a frame, and any exception, including an interrupt during sleep,
			// ends playback. It keeps to the decoder it started with.
			GifDecoder decoder = mDecoder;
			int count = 0;
			// finished is read first: once it is true, the frame count is final
			while (!decoder.isFinished() || count < decoder.getFrameCount()) {
				notifyFrame();
				try {
					mCurrentFrame = decoder.getFrame();
					if (mCurrentFrame != null) {
						count++;
					}
					// Sleeps for the delay of the frame the decoder currently reports as its
					// index.
					Thread.sleep(decoder.getDelay(decoder.getFrameIndex()));
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}

		}
	}

	Handler mFrameHandler = new FrameHandler(this);
}
