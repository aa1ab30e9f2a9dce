/*
 * Encrypts and decrypts buffers by XOR with a keystream built from a 16-int key and a 4-byte
 * random seed carried in the clear. The encryptor writes header, seed, payload and a two-byte
 * checksum, and the in-place decryptor checks that layout, restores the payload and verifies the
 * checksum. Both advance the keystream every eight payload bytes, so they agree only under the
 * same key.
 */
package cn.uc.gamesdk.f.b;

import java.util.Random;

public class d {
	/* error codes returned by the decryption */
	public final static int a = -1;
	public final static int b = -2;
	public final static int c = -3;
	
	/* result codes */
	public final static int d = 0;
	public final static int e = -1;
	
	/* length of each key half and of header plus checksum */
	public final static int f = 8;
	/**
	 * Eight header and seed bytes plus two checksum bytes, so a 10-byte buffer holds an empty
	 * payload.
	 */
	public final static int g = 10;


	/* Decrypts the buffer in place; returns d, or a, b, c for null input, bad header and bad checksum. */
	public final static int a(byte[] ioBuffer, int[] key) {
		if (ioBuffer == null) {
			return a;
		}

		int bufferLen = ioBuffer.length;
		if (bufferLen < g) {
			return b;
		}
		if (!(ioBuffer[0] == 109 && ioBuffer[1] == 57 && ioBuffer[2] == 48)) {
			return b;
		}

		// The key needs at least 16 ints: the first eight seed the pad and the last eight are
		// added at every advance. A shorter key makes System.arraycopy throw.
		int[] pad0 = new int[f];
		System.arraycopy(key, 0, pad0, 0, f);

		int[] pad1 = new int[f];
		System.arraycopy(key, f, pad1, 0, f);

		byte[] ranBytes = new byte[f];
		// Only four seed bytes travel in the buffer; the other four are rederived with the same
		// fixed offsets the encryptor uses.
		ranBytes[0] = ioBuffer[4];
		ranBytes[1] = ioBuffer[5];
		ranBytes[2] = ioBuffer[6];
		ranBytes[3] = ioBuffer[7];
		ranBytes[4] = ((byte) ((ranBytes[0] + 87) % 256));
		ranBytes[5] = ((byte) ((ranBytes[1] + 29) % 256));
		ranBytes[6] = ((byte) ((ranBytes[2] + 171) % 256));
		ranBytes[7] = ((byte) ((ranBytes[3] + 148) % 256));

		int chksum = 0;
		int xored = 0;

		// Starting at 8 keeps i % 8 equal to the encryptor's payload index modulo 8, so the pad
		// advances at 8 and 16 where encryption advanced at 0 and 8; a 22-byte buffer decrypts
		// indices 8 to 19.
		for (int i = 8; i < bufferLen - 2; i++) {
			if (i % f == 0) {
				pad0[0] = ((pad0[0] + pad1[0] + ranBytes[0]) % 256);
				pad0[1] = ((pad0[1] + pad1[1] + ranBytes[1]) % 256);
				pad0[2] = ((pad0[2] + pad1[2] + ranBytes[2]) % 256);
				pad0[3] = ((pad0[3] + pad1[3] + ranBytes[3]) % 256);
				pad0[4] = ((pad0[4] + pad1[4] + ranBytes[4]) % 256);
				pad0[5] = ((pad0[5] + pad1[5] + ranBytes[5]) % 256);
				pad0[6] = ((pad0[6] + pad1[6] + ranBytes[6]) % 256);
				pad0[7] = ((pad0[7] + pad1[7] + ranBytes[7]) % 256);
			}
			xored = ioBuffer[i] ^ pad0[(i % 8)];
			ioBuffer[i] = (byte) (xored & 0xFF);
			chksum ^= xored;
		}

		// The payload is already overwritten in place when this returns c.
		if (!((ioBuffer[(bufferLen - 2)] == ((byte) ((pad0[0] ^ chksum) & 0xFF)))
				&& (ioBuffer[(bufferLen - 1)] == ((byte) ((chksum ^ pad0[1]) & 0xFF))))) {
			return c;
		}

		return d;
	}

	/* Checks for the "m9" header of an encrypted buffer. */
	public static boolean a(byte[] buf) {
		// Only the first two header bytes are compared, while the decryptor also requires the
		// third.
		if ((buf != null) && (buf.length >= 2)) {
			char b0 = (char) buf[0];
			char b1 = (char) buf[1];
			if ((b0 == 109) && (b1 == 57)) {
				return true;
			}
			return false;
		}
		return false;
	}

	/* Encrypts the data into a new buffer with header, random seed and checksum. */
	public final static byte[] a(int dataType, byte[] dataBuffer, int[] key) {
		int[] pad0 = new int[f];
		System.arraycopy(key, 0, pad0, 0, f);

		int[] pad1 = new int[f];
		System.arraycopy(key, f, pad1, 0, f);

		byte[] ranBytes = new byte[f];

		int buf = new Random(System.currentTimeMillis()).nextInt();
		ranBytes[0] = ((byte) ((buf >> 24) & 0xFF));
		ranBytes[1] = ((byte) ((buf >> 16) & 0xFF));
		ranBytes[2] = ((byte) ((buf >> 8) & 0xFF));
		ranBytes[3] = ((byte) (buf & 0xFF));
		ranBytes[4] = ((byte) ((ranBytes[0] + 87) % 256));
		ranBytes[5] = ((byte) ((ranBytes[1] + 29) % 256));
		ranBytes[6] = ((byte) ((ranBytes[2] + 171) % 256));
		ranBytes[7] = ((byte) ((ranBytes[3] + 148) % 256));

		int bufferLen = dataBuffer.length;
		int chksum = 0;

		// Payload length plus 10: 12 data bytes give 22 output bytes, with the payload at 8 to 19
		// and the checksum at 20 and 21.
		byte[] data = new byte[bufferLen + g];
		data[0] = 109;
		data[1] = 57;
		data[2] = 48;
		data[3] = ((byte) dataType);
		data[4] = ranBytes[0];
		data[5] = ranBytes[1];
		data[6] = ranBytes[2];
		data[7] = ranBytes[3];

		int v;
		for (int i = 0; i < bufferLen; i++) {
			if (i % f == 0) {
				pad0[0] = ((pad0[0] + pad1[0] + ranBytes[0]) % 256);
				pad0[1] = ((pad0[1] + pad1[1] + ranBytes[1]) % 256);
				pad0[2] = ((pad0[2] + pad1[2] + ranBytes[2]) % 256);
				pad0[3] = ((pad0[3] + pad1[3] + ranBytes[3]) % 256);
				pad0[4] = ((pad0[4] + pad1[4] + ranBytes[4]) % 256);
				pad0[5] = ((pad0[5] + pad1[5] + ranBytes[5]) % 256);
				pad0[6] = ((pad0[6] + pad1[6] + ranBytes[6]) % 256);
				pad0[7] = ((pad0[7] + pad1[7] + ranBytes[7]) % 256);
			}

			v = dataBuffer[i] & 0xFF;

			data[(i + 8)] = ((byte) ((pad0[(i % 8)] ^ v) & 0xFF));
			chksum ^= v;
		}

		data[(bufferLen + 8)] = ((byte) ((pad0[0] ^ chksum) & 0xFF));
		data[(bufferLen + 8 + 1)] = ((byte) ((chksum ^ pad0[1]) & 0xFF));

		return data;
	}
}
