/*
 * Checks the static members of d against a fixed int key and a multi-byte UTF-8 payload. The
 * three-argument call must give a buffer d.g bytes longer than the payload, with the passed number
 * at index 3 and the payload unchanged from offset 8 up to two bytes before the end. The
 * one-argument check must accept that buffer and reject a two-byte array. The two-argument call
 * must answer d.d for an untouched buffer, d.a for null, d.b for a nine-byte buffer or a changed
 * byte at index 2, and d.c after one bit is flipped at index 12.
 */
package cn.uc.gamesdk.f.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class dTest {
	private static final int[] KEY = {3, 141, 59, 26, 53, 58, 97, 93, 238, 46, 26, 43, 38, 32, 79, 50};
	private static final byte[] PAYLOAD = "m9 payload of several blocks, with bytes \u00ff\u0080 too".getBytes(StandardCharsets.UTF_8);

	@Test
	public void roundTrip() {
		byte[] buf = d.a(7, PAYLOAD, KEY);
		assertEquals(PAYLOAD.length + d.g, buf.length);
		assertEquals(7, buf[3]);
		assertTrue(d.a(buf));
		assertEquals(d.d, d.a(buf, KEY));
		assertArrayEquals(PAYLOAD, Arrays.copyOfRange(buf, 8, buf.length - 2));
	}

	@Test
	public void decryptErrors() {
		assertEquals(d.a, d.a(null, KEY));
		assertEquals(d.b, d.a(new byte[9], KEY));
		byte[] wrongHeader = d.a(1, PAYLOAD, KEY);
		wrongHeader[2] = 'x';
		assertEquals(d.b, d.a(wrongHeader, KEY));
		assertFalse(d.a(new byte[] {'m', '8'}));
		byte[] flipped = d.a(1, PAYLOAD, KEY);
		flipped[12] ^= 1;
		assertEquals(d.c, d.a(flipped, KEY));
	}
}
