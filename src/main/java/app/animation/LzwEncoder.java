/*
 * Compresses indexed pixel bytes with variable-width LZW in the layout of GIF image data. The
 * output is a minimum-code-size byte, then codes packed least-significant bit first into
 * sub-blocks each preceded by its length, then a zero-length block. encode reads pixels in order
 * and looks up prefix+pixel pairs in an open-addressed hash table. It emits codes through
 * writeCode, which grows the code width and passes bytes to addToPacket.
 */
package app.animation;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
	int packetLen;
	private int remaining;
	private int pos;

	/**
	 * Flushes once 254 bytes are buffered, so each full sub-block has length byte 254; writeCode
	 * flushes the last, shorter block.
	 */
	void addToPacket(byte b, OutputStream os) throws IOException {
		this.packet[(this.packetLen++)] = b;
		if ((this.packetLen >= 254) && (this.packetLen > 0)) {
			os.write(this.packetLen);
			os.write(this.packet, 0, this.packetLen);
			this.packetLen = 0;
		}
	}

	void encode(OutputStream os) throws IOException {

		os.write(this.initCodeSize);
		this.remaining = (this.width * this.height);
		this.pos = 0;

		// With colorDepth 8, codes start at 9 bits, clearCode is 256, endCode 257 and the first
		// new code 258.
		this.codeSizeReset = (this.curBits = this.initCodeSize + 1);
		this.tableFull = false;
		this.codeMask = bitMask(this.curBits);
		this.clearCode = (1 << this.curBits - 1);
		this.endCode = (this.clearCode + 1);
		this.nextCode = (this.clearCode + 2);
		this.packetLen = 0;

		int ent = readPixel();

		int hsize = this.tableSize;

		// 5003 doubles four times before reaching 65536, leaving hashShift 4, so i = (c << 4) ^
		// ent stays below 4096 for pixels under 256 and codes under 4096.
		int hashShift = 8;
		for (int fcode = hsize; fcode < 65536; fcode *= 2) {
			hashShift--;
		}

		for (int i = 0; i < hsize; i++) {
			this.hashKeys[i] = -1;
		}

		writeCode(this.clearCode, os);

		int c;

		outer:
		while ((c = readPixel()) != -1) {
			// Packs the pair (pixel, prefix code) into one key, unique because the prefix is below
			// 1 << maxBits.
			int fcode = (c << this.maxBits) + ent;
			int i = c << hashShift ^ ent;
			if (this.hashKeys[i] == fcode) {
				ent = this.hashCodes[i];
			} else {
				if (this.hashKeys[i] >= 0) {
					// secondary probing until a match or an empty slot
					int disp = hsize - i;
					if (i == 0) {
						disp = 1;
					}
					do {
						i -= disp;
						if (i < 0) {
							i += hsize;
						}
						if (this.hashKeys[i] == fcode) {
							ent = this.hashCodes[i];
							continue outer;
						}
					} while (this.hashKeys[i] >= 0);
				}

				writeCode(ent, os);
				ent = c;
				if (this.nextCode < this.maxTableSize) {
					this.hashCodes[(i)] = (this.nextCode++);

					this.hashKeys[i] = fcode;
				} else {
					// Once 4096 codes exist the table is emptied and a clear code is sent, and
					// tableFull makes writeCode drop back to the starting width.
					for (int i0 = 0; i0 < hsize; i0++) {
						this.hashKeys[i0] = -1;
					}
					this.nextCode = (this.clearCode + 2);
					this.tableFull = true;
					writeCode(this.clearCode, os);
				}
			}
		}
		writeCode(ent, os);

		writeCode(this.endCode, os);

		os.write(0);
	}

	void writeCode(int c, OutputStream os) throws IOException {
		// Keeps only the accumBits pending bits, then places c above them.
		this.accum &= this.bitMasks[this.accumBits];
		if (this.accumBits > 0)
			this.accum |= c << this.accumBits;
		else {
			this.accum = c;
		}
		this.accumBits += this.curBits;
		while (this.accumBits >= 8) {
			addToPacket((byte) (this.accum & 0xFF), os);
			this.accum >>= 8;
			this.accumBits -= 8;
		}

		// Width grows one bit when the next code no longer fits, e.g. from 9 to 10 bits once
		// nextCode passes 511; at 12 bits codeMask becomes 4096, so it grows no further.
		if ((this.nextCode > this.codeMask) || (this.tableFull)) {
			if (this.tableFull) {
				this.curBits = this.codeSizeReset;
				this.codeMask = bitMask(this.curBits);
				this.tableFull = false;
			} else {
				this.curBits += 1;
				if (this.curBits == this.maxBits)
					this.codeMask = this.maxTableSize;
				else {
					this.codeMask = bitMask(this.curBits);
				}
			}
		}

		if (c == this.endCode) {
			while (this.accumBits > 0) {
				addToPacket((byte) (this.accum & 0xFF), os);
				this.accum >>= 8;
				this.accumBits -= 8;
			}

			if (this.packetLen > 0) {
				os.write(this.packetLen);
				os.write(this.packet, 0, this.packetLen);
				this.packetLen = 0;
			}
		}
	}

	private int readPixel() {
		if (this.remaining == 0) {
			return -1;
		}
		this.remaining -= 1;
		return this.pixels[(this.pos++)] & 0xFF;
	}

	/**
	 * colorDepth below 2 is raised to 2; pixels must hold at least width*height bytes.
	 */
	LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.initCodeSize = Math.max(2, colorDepth);
	}

	private int width;
	private int height;
	private byte[] pixels;
	private int initCodeSize;
	int maxBits = 12;
	int maxTableSize = 4096;
	int codeSizeReset;

	final int bitMask(int i) {
		return (1 << i) - 1;
	}

	int curBits;
	int codeMask;
	int clearCode;
	int endCode;
	int[] hashKeys = new int[5003];

	int[] hashCodes = new int[5003];

	int tableSize = 5003;

	int nextCode = 0;

	boolean tableFull = false;

	int accum = 0;
	int accumBits = 0;

	int[] bitMasks = { 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047,
			4095, 8191, 16383, 32767, 65535 };

	byte[] packet = new byte[256];
}
