package ble.protocol;

import java.nio.ByteBuffer;

/**
 * This class contains generic Bit utilities.
 *
 */
public class BitUtils {

	/**  Hex characters */
	private static final char[] BINARY_STRING_CHARACTER = "0123456789ABCDEF".toCharArray();

	/**
	 * Utility method to get a value inside an array or return a default one.
	 *
	 * @param array
	 *            Array
	 * @param index
	 *            Index to query
	 * @param defaultValue
	 *            Default value if array value is not present
	 * @return Value at array[index] or default value
	 */
	private static byte byteAt(byte[] array, int index, byte defaultValue) {

		// Out-of-range indexes, negative included, return the default. The shift loops rely on
		// this to pull in zeros at both ends.
		if (index < 0 || index >= array.length) {
			return defaultValue;
		}
		return array[index];
	}

	/**
	 * Converts a big-endian message to long
	 *
	 * @return the resulting number
	 */
	public static long bytesToLong(final byte[] message) {

		// Only the last 8 bytes survive in the long. For example, {0x01, 0x02} gives 258.
		long number = 0;
		for (int position = 0; position < message.length; position++) {
			number <<= 8;
			number += message[position] & 0xff;
		}
		return number;
	}

	/**
	 * A simple method to convert an integer to big-endian byte[].
	 *
	 * @param i
	 *            int to convert to array of bytes.
	 * @return byte[] of size 4.
	 */
	public static byte[] intToBytes(int i) {

		// Big-endian: 1 gives {0, 0, 0, 1}.
		return ByteBuffer.allocate(4).putInt(i).array();
	}

	/**
	 * Perform a left shift
	 *
	 * @param in
	 *            Byte array containing the input information
	 * @param shift
	 *            Number of bits to shift
	 * @return Byte array containing the result
	 */
	public static byte[] shiftLeft(byte[] in, int shift) {

		// Declare the necessary temporal parameters.
		byte toShift = 0;
		// Index 0 is the most significant byte. Bits move toward lower indexes, overflow is
		// dropped, and the length is kept. For example, {0x01, 0x80} << 1 gives {0x03, 0x00}.
		int lengthIn = in.length;
		byte out[] = new byte[lengthIn];
		// Calculate the number of bits to be moved inside each byte.
		int intraShift = shift % Byte.SIZE;
		// A nonzero multiple of 8 becomes intraShift 8 with extraInterShift one lower. The whole
		// byte then arrives through toTransfer, and maskNot 0 drops the remainder.
		if (shift == 0) {
			intraShift = 0;
		} else if (intraShift == 0) {
			// Adjust the number of bits to shift if the leftShift modulus (by
			// Byte.Size) is zero.
			intraShift = Byte.SIZE;
		}
		// Now, calculate the number of bits to be moved as entire bytes.
		int interShift = shift / Byte.SIZE;
		// Calculate the masks to keep the information after the moving.
		byte mask = (byte) ((1 << intraShift) - 1);
		byte maskNot = (byte) ~mask;
		// First shift the bytes that are not going to be modified.
		for (int i = 0; i < interShift; ++i) {

			out[lengthIn - i - 1] = 0;
		}
		// Accounts a special case where the intraShift is of Byte.SIZE (or 8) bits.
		// This produces bit shifting in the next Byte (or inter-shift).
		int extraInterShift = (interShift != 0 && intraShift == Byte.SIZE) ? interShift - 1 : interShift;
		// Now do the remaining shifting.
		for (int i = lengthIn - interShift - 1; i >= 0; --i) {

			// Get the next information to shift.
			// Remind the current bits (and discard the animated bits) .
			byte remainder = byteAt(in, i + extraInterShift, (byte) 0);
			// Get the transferred bits.
			byte toTransfer = byteAt(in, i + extraInterShift + 1, (byte) 0);
			// >> sign-extends negative bytes; the mask keeps only the intraShift bits coming from
			// the next byte.
			toShift = (byte) ((toTransfer >> (Byte.SIZE - intraShift)) & mask);
			// Put the bits in their place.
			out[i] = (byte) (((remainder << intraShift) & maskNot) | toShift);
		}
		return out;
	}

	/**
	 * Performs an AND between two byte arrays.
	 *
	 * @param operand1
	 *            First operand.
	 * @param operand2
	 *            Second operand.
	 * @return result of AND operation or NULL if arrays' length are different.
	 */
	public static byte[] and(byte[] operand1, byte[] operand2) {
		// Mismatched lengths return null instead of throwing, so callers must check.
		if (operand1.length != operand2.length) {
			return null;
		}

		int resultLength = operand1.length;
		byte result[] = new byte[resultLength];

		for (int i = 0; i < resultLength; i++) {
			result[i] = (byte) (operand1[i] & operand2[i]);
		}

		return result;
	}

	/**
	 * Perform a right shift
	 *
	 * @param in
	 *            Byte array containing the input information
	 * @param shift
	 *            Number of bits to shift
	 * @return Byte array containing the result
	 */
	public static byte[] shiftRight(byte[] in, int shift) {
		// Declare the necessary temporal parameters.
		byte toShift = 0;
		// Mirror of shiftLeft: bits move toward higher indexes and leading bytes fill with zero.
		// For example, {0x01, 0x00} >> 1 gives {0x00, 0x80}.
		int lengthIn = in.length;
		byte[] out = new byte[lengthIn];
		// Calculate the number of bits to be moved inside each byte.
		int intraShift = shift % Byte.SIZE;
		if (shift == 0) {
			intraShift = 0;
		} else if (intraShift == 0) {
			// Adjust the number of bits to shift if the rightShift modulus (by
			// Byte.Size) is zero.
			intraShift = Byte.SIZE;
		}
		// Now, calculate the number of bits to be moved as entire bytes.
		int interShift = shift / Byte.SIZE;
		// Calculate the masks to keep the information after the moving.
		byte mask = (byte) ((1 << (Byte.SIZE - intraShift)) - 1);
		byte maskNot = (byte) ~mask;
		// First shift the bytes that are not going to be modified.
		for (int i = 0; i < interShift; ++i) {
			out[i] = 0;
		}
		// Accounts a special case where the intraShift is of Byte.SIZE bits.
		// This produces bit shifting in the next Byte (or inter-shift).
		int extraInterShift = (interShift != 0 && intraShift == Byte.SIZE) ? interShift - 1 : interShift;
		// Now do the remaining shifting.
		for (int i = interShift; i < lengthIn; ++i) {
			// Get the next information to shift.
			// Remind the current bits (and discard the animated bits) .
			byte remainder = byteAt(in, i - extraInterShift - 1, (byte) 0);
			// Get the transferred bits.
			byte toTransfer = byteAt(in, i - extraInterShift, (byte) 0);
			// The mask clears bits that sign extension of a negative byte would bring in.
			toShift = (byte) ((toTransfer >> intraShift) & mask);
			// Put the bits in their place.
			out[i] = (byte) (((remainder << (Byte.SIZE - intraShift)) & maskNot) | toShift);
		}
		return out;
	}

	/**
	 * Performs a OR between two byte arrays.
	 *
	 * @param operand1
	 *            First operand.
	 * @param operand2
	 *            Second operand.
	 * @return result of OR operation or NULL if arrays' length are different.
	 */
	public static byte[] or(byte[] operand1, byte[] operand2) {
		// Mismatched lengths return null instead of throwing, so callers must check.
		if (operand1.length != operand2.length) {
			return null;
		}

		int resultLength = operand1.length;
		byte result[] = new byte[resultLength];

		for (int i = 0; i < resultLength; i++) {
			result[i] = (byte) (operand1[i] | operand2[i]);
		}

		return result;
	}

	/**
	 * Position 0 is the lowest bit; negative bytes sign-extend above bit 7.
	 */
	public static boolean testBit(byte val, int position) {
		return ((val >> position) & 1) == 1;
	}

}
