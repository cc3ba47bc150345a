/*
 * Stands in for the phone's screen capture under Robolectric through shadows of MediaProjection
 * and ImageReader, and also provides a media store provider. All state is static and shared
 * between tests; reset clears most of it. In a test, consent() supplies the projection intent, and
 * createVirtualDisplay records the target surface and size and then runs the real method. Frames
 * saves the listener and handler when the app registers them, and show then posts one frame to
 * that listener. A listener must be registered before show, because show uses its handler.
 */
package com.cyrodor.drawonscreen;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * The phone's screen capture, which Robolectric lacks (its ImageReader carries no pixels).
 * consent() is what the system's capture dialog hands back when the user allows it. show() puts
 * one frame of the mirrored screen on the ImageReader that the capture's virtual display feeds,
 * with padded rows as phones give them.
 */
@Implements(MediaProjection.class)
public class CaptureDevice {

	public static boolean stopped;
	/** The surface that the last virtual display mirrors the screen onto, and its size. */
	public static Surface surface;
	public static int width;
	public static int height;
	private static Bitmap frame;
	private static ImageReader reader;
	private static ImageReader.OnImageAvailableListener listener;
	private static Handler handler;

	@RealObject
	private MediaProjection realProjection;

	/**
	 * The reader, handler, width and height are left as they are until a new listener or virtual
	 * display replaces them.
	 */
	public static void reset() {
		stopped = false;
		surface = null;
		frame = null;
		listener = null;
	}

	public static Intent consent() {
		Binder binder = new Binder();
		// The proxy answers the projection calls as an allowed capture does: valid, video only,
		// flags unchanged, no task. Any other method returns null.
		IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "asBinder":
							return binder;
						case "isValid":
						case "canProjectVideo":
							return true;
						case "equals":
							return proxy == args[0];
						case "canProjectAudio":
						case "canProjectSecureVideo":
							return false;
						case "applyVirtualDisplayFlags":
							return args[0];
						case "getTaskId":
						case "hashCode":
							return -1;
						default:
							return null;
					}
				});
		// With the interface attached, asInterface on this binder finds the proxy locally and uses
		// it directly, with no parcel involved.
		binder.attachInterface(projection, "android.media.projection.IMediaProjection");
		Bundle extras = new Bundle();
		// The projection manager reads the binder from this extra when the intent is passed to
		// getMediaProjection.
		extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
		return new Intent().putExtras(extras);
	}

	public static void show(Bitmap screen) {
		frame = screen;
		// The listener runs on its own handler's looper, so the test sees the frame only once that
		// looper idles.
		handler.post(() -> listener.onImageAvailable(reader));
	}

	/** As on a phone: only apps that target Android 14 or later must register a callback first. */
	@Implementation
	protected boolean shouldMediaProjectionRequireCallback() {
		return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 34;
	}

	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int displayWidth, int displayHeight, int dpi, int flags,
			Surface displaySurface, VirtualDisplay.Callback callback, Handler displayHandler) {
		// The surface and size are saved before the call is forwarded, so tests can read them
		// afterwards.
		surface = displaySurface;
		width = displayWidth;
		height = displayHeight;
		// @Direct calls the real method and bypasses this shadow, which would otherwise call
		// itself.
		return reflector(ProjectionReflector.class, realProjection).createVirtualDisplay(name, displayWidth, displayHeight, dpi,
				flags, displaySurface, callback, displayHandler);
	}

	@Implementation
	protected void stop() {
		stopped = true;
		reflector(ProjectionReflector.class, realProjection).stop();
	}

	@ForType(MediaProjection.class)
	interface ProjectionReflector {

		@Direct
		VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
				VirtualDisplay.Callback callback, Handler handler);

		@Direct
		void stop();
	}

	/**
	 * The phone's media store as it takes a file from an app that targets an Android before 10:
	 * by its path. Keeps the last row added.
	 */
	public static class Gallery extends ContentProvider {

		public static ContentValues added;

		/**
		 * Registering under the media store authority sends the content resolver's inserts to this
		 * provider, and added is cleared first.
		 */
		public static void install() {
			added = null;
			ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			added = values;
			// The reply is a content uri with row id 1 added to the given uri.
			return ContentUris.withAppendedId(uri, 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Implements(ImageReader.class)
	public static class Frames {

		@RealObject
		private ImageReader realReader;

		@Implementation
		protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener imageListener, Handler imageHandler) {
			// The reader is saved as well, so show can hand the right reader to the listener.
			reader = realReader;
			listener = imageListener;
			handler = imageHandler;
		}

		@Implementation
		protected Image acquireLatestImage() {
			// The frame is taken and cleared, so each show yields one image and the next acquire
			// returns null.
			final Bitmap screen = frame;
			frame = null;
			if (screen == null) {
				return null;
			}
			// Each row is padded by 32 bytes; for example, a width of 100 gives 432 bytes per row,
			// of which the last 32 stay zero, so readers must use getRowStride.
			final int rowStride = screen.getWidth() * 4 + 32;
			final ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * screen.getHeight());
			// A heap buffer is used so that array() is available; for an ARGB_8888 bitmap,
			// copyPixelsToBuffer writes tightly packed R, G, B, A bytes, which matches the
			// RGBA_8888 format given below.
			ByteBuffer row = ByteBuffer.allocate(screen.getWidth() * 4 * screen.getHeight());
			screen.copyPixelsToBuffer(row);
			for (int y = 0; y < screen.getHeight(); y++) {
				pixels.position(y * rowStride);
				// Each packed row is copied to the start of its padded row.
				pixels.put(row.array(), y * screen.getWidth() * 4, screen.getWidth() * 4);
			}
			// The position was left after the last row; rewinding lets readers start at the first
			// pixel.
			pixels.rewind();
			final Image.Plane plane = new Image.Plane() {
				public int getRowStride() {
					return rowStride;
				}

				public int getPixelStride() {
					return 4;
				}

				public ByteBuffer getBuffer() {
					return pixels;
				}
			};
			return new Image() {
				public int getFormat() {
					return PixelFormat.RGBA_8888;
				}

				public int getWidth() {
					return screen.getWidth();
				}

				public int getHeight() {
					return screen.getHeight();
				}

				public long getTimestamp() {
					return 0;
				}

				public int getTransform() {
					return 0;
				}

				public int getScalingMode() {
					return 0;
				}

				public Image.Plane[] getPlanes() {
					return new Image.Plane[] {plane};
				}

				// There is nothing to give back, since each image has its own buffer.
				public void close() {
				}
			};
		}
	}
}
