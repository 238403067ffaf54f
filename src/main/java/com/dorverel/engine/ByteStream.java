/*
 * Reads and writes little-endian values over one byte array through a single cursor, pos, which
 * each read or write advances by the value's size (1, 2 or 4 bytes). Only seek clamps pos to
 * 0..buffer.length. Reads and writes index the array directly, so going past the end throws
 * ArrayIndexOutOfBoundsException after pos has already moved. The array passed in is used as is,
 * not copied, and getBuffer hands back that same array.
 */
package com.dorverel.engine;

public final class ByteStream {
	private int pos;
	private byte[] buffer;

	public ByteStream(byte[] data) {
		super();
		this.pos = 0;
		this.buffer = data;
	}

	// mode 0: absolute, 1: relative to the current position, 2: back from the end
	public final int seek(int offset, int mode) {
		byte[] data = this.buffer;
		// An unknown mode leaves pos unchanged but still goes through the clamping below.
		switch(mode) {
		case 0: {
			this.pos = offset;
			break;
		}
		case 1: {
			this.pos += offset;
			break;
		}
		case 2: {
			this.pos = data.length - offset;
			break;
		}
		}

		// Clamp to 0..length: with a 10-byte buffer, seek(4, 2) gives 6, and seek(20, 1) from 6
		// gives 26, cut back to 10.
		if(this.pos > data.length) {
			this.pos = data.length;
		}

		if(this.pos < 0) {
			this.pos = 0;
		}

		return this.pos;
	}

	public final void reset() {
		// With the buffer null, any later read, write or isEof call throws NullPointerException.
		this.buffer = null;
		this.pos = 0;
	}

	public final void writeByte(int value) {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)value);
	}

	public final void writeShort(int value) {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		// Low byte first; only the lower 16 bits are kept, so 0x1234 writes 0x34 then 0x12.
		data[index] = ((byte)(value & 255));
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)(value >> 8 & 255));
	}

	public final byte[] getBuffer() {
		return this.buffer;
	}

	public final int getPosition() {
		return this.pos;
	}

	public final void writeInt(int value) {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)(value >> 0 & 255));
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)(value >> 8 & 255));
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)(value >> 16 & 255));
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		data[index] = ((byte)(value >> 24 & 255));
	}

	public final boolean isEof() {
		boolean result = this.pos >= this.buffer.length ? true : false;
		return result;
	}

	public final boolean readBoolean() {
		boolean result = false;
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		// Only a byte of exactly 1 is true; 0, 2 or 255 all read as false.
		if((data[index] & 255) == 1) {
			result = true;
		}

		return result;
	}

	public final int readUnsignedByte() {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		return data[index] & 255;
	}

	public final int readUnsignedShort() {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		int low = data[index] & 255;
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		// Bytes 0x34 then 0x12 give 0x1234 (4660); the result always lies in 0..65535.
		return ((data[index] & 255) << 8) + low;
	}

	public final byte readByte() {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		return data[index];
	}

	public final short readShort() {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		int low = data[index] & 255;
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		// The cast reinterprets the high bit as a sign, so 0xFF, 0xFF reads as -1.
		return ((short)(low + ((data[index] & 255) << 8)));
	}

	public final int readInt() {
		byte[] data = this.buffer;
		int index = this.pos;
		this.pos = index + 1;
		int value = data[index] & 255;
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		value |= (data[index] & 255) << 8;
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		value |= (data[index] & 255) << 16;
		data = this.buffer;
		index = this.pos;
		this.pos = index + 1;
		return (data[index] & 255) << 24 | value;
	}
}
