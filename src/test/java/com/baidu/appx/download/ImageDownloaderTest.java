/*
 * Tests ImageDownloader end to end against a local HTTP server whose response body is the request
 * path, so a cached file's content shows which URL it came from. A single test covers a null URL,
 * callbacks in order on the main looper, a 404, a refused port, a prefixed cache name, a cache hit
 * that makes no request, a connection dropped mid-body, and removal by prefix and by URL.
 * Callbacks collect in results, and the queued messages are delivered by idling the main looper.
 */
package com.baidu.appx.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

	final List<Object[]> results = new ArrayList<Object[]>();
	/**
	 * r[3] records whether the callback ran on the main looper.
	 */
	final DownloadCallback callback = (err, url, path) -> results.add(
			new Object[] {err, url, path, Looper.myLooper() == Looper.getMainLooper()});

	/**
	 * Idles the main looper so queued handler messages are delivered, for up to 10 seconds, and
	 * then asserts the exact count, so an extra callback fails the test too.
	 */
	void awaitResults(int count) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; results.size() < count
				&& System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, results.size());
	}

	// One method: the downloader's cache folder belongs to the first test's temporary folder.
	@Test
	public void loadsInOrderCachesFailsAndRemoves() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String name = exchange.getRequestURI().getPath();
			byte[] body = name.getBytes();
			boolean cut = name.startsWith("/cut");
			// A length of 0 selects chunked transfer; throwing after the flush leaves that body
			// with no proper end.
			exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, cut ? 0 : body.length);
			exchange.getResponseBody().write(body);
			if (cut) { // the connection drops before the body's end
				exchange.getResponseBody().flush();
				throw new RuntimeException("connection lost");
			}
			exchange.close();
		});
		server.start();
		// Binds a free port and closes it before loading, so connections to that port are refused.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String a = base + "/a.png";
		String b = base + "/b.png";
		String missing = base + "/missing.png";
		String cut = base + "/cut.png";
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/c.png";
		closed.close();
		try {
			ImageDownloader loader = ImageDownloader.getInstance();
			// A null URL fails at once, inside load, before any thread is started.
			loader.load(null, callback);
			assertEquals(1, results.size());
			assertTrue(results.remove(0)[0] instanceof Error);

			// All four loads are queued before any waiting, and their callbacks must come back in
			// the order of the calls.
			loader.load(a, callback);
			loader.load(missing, callback);
			loader.load(unreachable, callback);
			loader.load(b, "special_", callback);
			awaitResults(4);
			String[] urls = {a, missing, unreachable, b};
			for (int i = 0; i < 4; i++) {
				Object[] r = results.get(i);
				assertEquals(urls[i], r[1]);
				assertEquals(true, r[3]);
				if (i == 1 || i == 2) {
					assertTrue(r[0] instanceof Error);
					assertNull(r[2]);
				} else {
					assertNull(r[0]);
					assertEquals(loader.buildCachePath(urls[i], i == 3 ? "special_" : null), r[2]);
				}
			}
			assertTrue(((String) results.get(3)[2]).contains("/special_"));
			assertArrayEquals("/a.png".getBytes(), Files.readAllBytes(new File((String) results.get(0)[2]).toPath()));
			assertArrayEquals("/b.png".getBytes(), Files.readAllBytes(new File((String) results.get(3)[2]).toPath()));

			int before = requests.get();
			results.clear();
			// A cached URL answers inside load and makes no request: the server's count stays the
			// same.
			loader.load(a, callback);
			assertEquals(1, results.size());
			assertEquals(loader.buildCachePath(a, null), results.get(0)[2]);
			assertEquals(before, requests.get());

			results.clear();
			loader.load(cut, callback);
			awaitResults(1);
			assertTrue(results.get(0)[0] instanceof Error);
			// a download cut short leaves no file that a later load would take as cached
			assertFalse(new File(loader.buildCachePath(cut, null)).exists());

			// Removing by the prefix deletes b's file but leaves a's file, which has none.
			loader.removeCached("special_");
			assertFalse(new File(loader.buildCachePath(b, "special_")).exists());
			assertTrue(new File(loader.buildCachePath(a, null)).exists());
			loader.removeCached(a);
			assertFalse(new File(loader.buildCachePath(a, null)).exists());
		} finally {
			server.stop(0);
		}
	}
}
