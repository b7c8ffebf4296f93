/*
 * Checks the ring buffers AudioQueue and PictureQueue. With a capacity of 3 only two items fit,
 * put returns false when the queue is full, and pop returns items in put order with their pts
 * across the wrap-around.
 */
package com.pelmevex.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
	@Test
	public void audioQueueKeepsOneSlotEmptyAndWrapsInOrder() {
		// One of the 3 slots always stays empty, so the queue is full after two puts. pop on an
		// empty queue gives null.
		AudioQueue q = new AudioQueue(3);
		assertNull(q.pop());
		assertTrue(q.put(new byte[] { 1, 1 }, 2, 10));
		assertTrue(q.put(new byte[] { 2, 2 }, 2, 20));
		assertTrue(q.isFull());
		assertFalse(q.put(new byte[] { 3, 3 }, 2, 30));
		// Each pop frees a slot that the next put fills, so the indices wrap around the 3 slots.
		// At i = 4 the item popped has pts 40, put when i was 2.
		for (int i = 1; i <= 4; i++) {
			assertEquals(i * 10, q.getPts());
			assertEquals(i, q.pop()[0]);
			assertTrue(q.put(new byte[] { (byte) (i + 2), 0 }, 2, (i + 2) * 10));
		}
		// getDataLen reports the length of the next item, 2 bytes.
		assertEquals(2, q.getDataLen());
	}

	@Test
	public void pictureQueueKeepsOneSlotEmptyAndWrapsInOrder() {
		// The five 2x2 bitmaps, in different colours, show which picture comes out. The queue must
		// give back the same pixels.
		PictureQueue q = new PictureQueue(2, 2, 3);
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.BLACK };
		Bitmap[] bmps = new Bitmap[colours.length];
		for (int i = 0; i < colours.length; i++) {
			bmps[i] = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
			bmps[i].eraseColor(colours[i]);
		}
		assertTrue(q.put(bmps[0], 0));
		assertTrue(q.put(bmps[1], 1));
		assertFalse(q.put(bmps[2], 2));
		for (int i = 0; i < 3; i++) {
			assertEquals(i, q.getPts());
			int[] px = new int[4];
			q.pop().getPixels(px, 0, 2, 0, 0, 2, 2);
			assertArrayEquals(new int[] { colours[i], colours[i], colours[i], colours[i] }, px);
			assertTrue(q.put(bmps[i + 2], i + 2));
		}
		// After three pop and put pairs, two pictures are queued again, so the queue is full.
		assertTrue(q.isFull());
	}
}
