/*
 * Stores text as a slice of a byte array with a per-buffer encoding held in the low 7 bits of
 * flags. Encoding 0 packs each character into two big-endian bytes, and any other encoding uses
 * one byte per character. Buffers built from a String cannot be appended to, while the sized
 * constructor makes an appendable two-byte buffer, and both append methods write past the current
 * length without growing data. format builds a new buffer, copying the spans between backslashes
 * with copyChars and resizing its output as needed.
 */
package unnamed;

public final class TextBuffer {
	/**
	 * Returns the number of bytes written to dst: count times 2 for a two-byte destination, so
	 * copying 3 characters into encoding 0 yields 6. Matching encodings, or encoding 1 into a
	 * one-byte destination, copy raw bytes, and any other pair goes through the widening loop.
	 */
	private static int copyChars(byte[] src, int srcOff, byte[] dst, int dstOff, short count, int srcMode, int dstMode) {
		int byteCount;
		
		if (dstMode == 0) {
			byteCount = count << 1;
		} else {
			byteCount = count;
		}
		
		if (srcMode == dstMode || (srcMode == 1 && dstMode != 0)) {
			System.arraycopy(src, srcOff, dst, dstOff, byteCount);
		} else {
			// widen single-byte characters to two bytes each
			for (int k = srcOff; k < srcOff + count; k++) {
				short unit;
				
				if ((unit = (short) (src[k] & 0xFF)) > 127) {
					unit = MenuModel.decodeChar(unit);
				}
				
				dst[dstOff++] = (byte) (unit >> 8);
				dst[dstOff++] = (byte) unit;
			}
		}
		
		return byteCount;
	}

	/**
	 * data holds the bytes, offset is the byte where this text starts, and length counts
	 * characters, not bytes.
	 */
	byte[] data;
	int offset;
	short length;
	// low 7 bits: encoding (0 = two bytes per char), high bit: buffer may be appended to
	byte flags;
	
	public TextBuffer() {
	}

	public TextBuffer(String s) {
		flags = 1;
		offset = 0;
		length = (short) s.length();

		data = new byte[length];

		// The byte cast keeps only the low 8 bits of each char, and no code above 127 is passed
		// through MenuModel.encodeChar here.
		for (int i = 0; i < length; i++)
			data[i] = (byte) (s.charAt(i));
	}

	public TextBuffer(int size, int encoding) {
		flags = -128;
		// Always 200 bytes, which is room for 100 two-byte characters, and neither append grows
		// it.
		data = new byte[200];
		offset = 0;
		length = 0;
	}

	private boolean isAppendable() {
		// flags is sign-extended to int, so masking with -128 tests bit 7, the bit that the sized
		// constructor's -128 sets.
		return (flags & -128) != 0;
	}

	public final TextBuffer append(TextBuffer other) {
		if (!isAppendable())
			return this;
		byte encoding;
		encoding = (byte) (flags & 0x7f);
		byte otherEncoding;
		// Copying goes on when the encodings match, when other uses encoding 1, or when this
		// buffer is two-byte.
		if ((otherEncoding = (byte) (other.flags & 0x7f)) != encoding && otherEncoding != 1 && encoding != 0)
			return this;
		
		int i = offset;
		// Byte position just past the existing characters: with 5 characters in encoding 0, the
		// copy starts 10 bytes after offset.
		int len = encoding == 0 ? length << 1: length;
				
		copyChars(other.data, other.offset, data, i + len, other.length, otherEncoding, encoding);
		
		length += other.length;
		
		return this;
	}
	
	public final TextBuffer append(String value) {
		if (!isAppendable())
			return this;
		
		int index = length;
		
		length += value.length();
		
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			
			int charIndex = index + i;
			
			TextBuffer target = this;
			
			if (!isAppendable()) {}
			else {
				byte type;
				
				type = (byte) (target.flags & 0x7f);
	
				short unit;
				
				// A two-byte buffer stores the full char. A one-byte buffer passes codes above 127
				// through MenuModel.encodeChar and then keeps only the low byte.
				if ((unit = (short)ch) > 127 && type != 0) {
					unit = MenuModel.encodeChar(unit);
				}
	
				int index2 = target.offset + (type == 0 ? charIndex << 1 : charIndex);
	
				if (type == 0) {
					target.data[index2++] = (byte)(unit >> 8);
				}
	
				target.data[index2] = (byte) unit;
			}
		}
		
		return this;
	}
	
	final short charAt(int i) {
		
		if ((flags & 0x7f) == 0) {
			
			int i2 = offset + (i << 1);
			// Big-endian: bytes 0x01 and 0x41 give 0x0141.
			return (short) ((data[i2] & 0xff) << 8 | data[i2 + 1]
					& 0xff);			
		} else {
			return (short) (data[offset + i] & 0xff);
		}
		
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < length; i++) {
			short c;
			// Only one-byte encodings pass codes above 127 through MenuModel.decodeChar; two-byte
			// units are used as they are.
			sb.append((c = charAt(i)) > 127 && (flags & 0x7f) != 0 ? (char) MenuModel.decodeChar(c):(char)c);
		}

		return sb.toString();
	}
	
	public final int length() {
		return length;
	}
	
	public final int encoding() {
		return flags & 0x7f;
	}
	
	// Replaces the "\0" placeholder with the argument; "\\" keeps a backslash, and a placeholder
	// past the one argument is kept as it is.
	public final TextBuffer format(String formatString) {
		// The argument is always an encoding 1 buffer, so the check below never switches result
		// away from this buffer's encoding.
		TextBuffer[] args = { new TextBuffer(formatString) };
		TextBuffer src = this;
		byte srcEncoding = (byte) (flags & 0x7f);
		TextBuffer result = new TextBuffer();
		result.flags = srcEncoding;
		result.offset = 0;
		int totalExtra = 0;
		int i;

		for (i = 0; i < args.length; i++) {
			if (args[i] != null) {
				// Each placeholder takes two characters, so the output gains the argument's length
				// minus 2; the total is clamped at 0 below.
				totalExtra += args[i].length - 2;
				if ((byte) (args[i].flags & 0x7f) != result.flags
						&& (byte) (args[i].flags & 0x7f) != 1)
					result.flags = 0;
			}
		}

		int shift = result.flags == 0 ? 1 : 0;

		if (totalExtra < 0)
			totalExtra = 0;

		// << binds more loosely than +, so this allocates (totalExtra + src.length) << shift
		// bytes.
		result.data = new byte[totalExtra + src.length << shift];

		int destOffset = 0;
		int lastStart = 0;
		int srcShift = srcEncoding == 0 ? 1 : 0;

		for (i = 0; i < src.length; i++) {
			int srcIdx = src.offset + (i << srcShift);

			short c;
			
			if (srcEncoding == 0) {
				c = (short) ((src.data[srcIdx] & 0xff) << 8 | src.data[srcIdx + 1] & 0xff);
			} else {
				c = (short) (src.data[srcIdx] & 0xff);
			}

			// Example: "Score \0" with the argument "42" copies "Score ", then at '0' copies "42"
			// and moves lastStart past the placeholder, giving 8 characters.
			if (c == 92) {
				short span = (short) (i - lastStart);
				
				if (destOffset + (span << shift) > result.data.length) {
					byte[] newData = new byte[destOffset + (span << shift)];
					System.arraycopy(result.data, 0, newData, 0, destOffset);
					result.data = newData;
				}
				
				destOffset += copyChars(src.data, src.offset + (lastStart << srcShift), result.data, destOffset, span, srcEncoding, result.flags);
				// lastStart points at the backslash, so when nothing after it matches, the
				// backslash is copied with the next span. A trailing backslash is kept the same
				// way.
				lastStart = i++;
				
				if (i < src.length) {
					srcIdx += 1 << srcShift;
					
					if (srcEncoding == 0) {
						c = (short) ((src.data[srcIdx] & 0xff) << 8 | src.data[srcIdx + 1] & 0xff);
					} else {
						c = (short) (src.data[srcIdx] & 0xff);
					}

					if (c == 92) {
						// For a doubled backslash the second one starts the next span, so a single
						// backslash reaches the output.
						lastStart = i;
					} else if (c >= 48 && c <= 90 && c - 48 < args.length) {
						int argIdx = c - 48;

						if (destOffset + (args[argIdx].length << shift) > result.data.length) {
							byte[] newData = new byte[destOffset + (args[argIdx].length << shift)];
							System.arraycopy(result.data, 0, newData, 0, destOffset);
							result.data = newData;
						}

						destOffset += copyChars(args[argIdx].data, args[argIdx].offset, result.data, destOffset, args[argIdx].length, (byte)(args[argIdx].flags & 0x7f), result.flags);
						lastStart = i + 1;
					}
				}
			}
		}

		short remaining = (short) (src.length - lastStart);
		if (destOffset + (remaining << shift) > result.data.length) {
			byte[] newData = new byte[destOffset + (remaining << shift)];
			System.arraycopy(result.data, 0, newData, 0, destOffset);
			result.data = newData;
		}

		destOffset += copyChars(src.data, src.offset + (lastStart << srcShift), result.data, destOffset, remaining, srcEncoding, result.flags);
		
		// The array is trimmed to the bytes actually written, and shifting by shift turns that
		// byte count back into a character count.
		if (destOffset < result.data.length) {
			byte[] trimmed = new byte[destOffset];
			System.arraycopy(result.data, 0, trimmed, 0, destOffset);
			result.data = trimmed;
		}
		result.length = (short) (destOffset >> shift);
		return result;
	}
}
