/*
 * Encrypts a byte array in 8-byte blocks with a 16-byte key and returns a new buffer whose length
 * is the input length plus 10, plus 0–7 pad bytes, a multiple of 8. encrypt stages a header byte
 * holding the pad count, the random pad bytes, two more random bytes, the input and seven zero
 * bytes into plainBlock. Each time plainBlock fills, encryptBlock chains it to the previous block,
 * runs 16 mixing rounds over two 32-bit halves and writes the result into outputBuffer. All
 * progress lives in instance fields, so a single instance must not be shared by concurrent encrypt
 * calls.
 */
package com.wiyun.offer;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

public final class TeaCipher {
    /**
     * A single SecureRandom shared by all instances.
     */
    private static Random random = new SecureRandom();
    private byte[] plainBlock, prevCipherBlock;
    private int blockPos;
    private int paddingCount;
    private int outputPos;
    private byte[] key;
    private boolean firstBlock = true;
    /**
     * Collects the 8 big-endian output bytes of one block.
     */
    private ByteArrayOutputStream blockStream = new ByteArrayOutputStream(8);
    private byte[] outputBuffer;
    /**
     * Offset in outputBuffer of the last block written, used to chain the next block.
     */
    private int prevBlockPos;
    private boolean deterministic = false;

    /**
     * Reads 4 bytes big-endian into the low 32 bits; for example, 01 02 03 04 gives 0x01020304.
     */
    private static long bytesToLong(byte[] arr, int pos) {
        long output = 0;

        for (int i = pos; i < pos + 4; i++) {
            output <<= 8;
            output |= (arr[i] & 0xFF);
        }

        output = (0x00000000FFFFFFFFL & output) | (output >>> 32);

        return output;
    }

    private void encryptBlock() {
        // XOR plain block with previous cipher block.
        for (blockPos = 0; blockPos < 8; blockPos++) {
            // The first block is XORed with prevCipherBlock, which is all zero at that point;
            // later blocks use the previous 8 output bytes.
            if (firstBlock)
                plainBlock[blockPos] ^= prevCipherBlock[blockPos];
            else
                plainBlock[blockPos] ^= outputBuffer[prevBlockPos + blockPos];
        }

        long v0 = bytesToLong(plainBlock, 0), v1 = bytesToLong(plainBlock, 4), sum = 0, delta = 0x9e3779b9L;
        long[] k = {bytesToLong(key, 0), bytesToLong(key, 4), bytesToLong(key, 8), bytesToLong(key, 12)};

        // Main loop.
        for (int i = 16; i-- > 0;) {
            // Values sit in longs, so each step is masked back to 32 bits. The key word is chosen
            // by the low 2 bits of sum, and then by bits 11–12.
            v0 += ((v1 << 4) ^ (v1 >> 5)) + v1 ^ k[(int) (sum & 3L)] + sum;
            v0 &= 0x00000000FFFFFFFFL;
            sum += delta;
            sum &= 0x00000000FFFFFFFFL;
            v1 += ((v0 << 4) ^ (v0 >> 5)) + v0 ^ k[(int) ((sum >> 11) & 3L)] + sum;
            v1 &= 0x00000000FFFFFFFFL;
        }

        // Fill up the block stream with output.
        blockStream.reset();
        writeInt((int) v0);
        writeInt((int) v1);

        // Copy encrypted block to output buffer.
        System.arraycopy(blockStream.toByteArray(), 0, outputBuffer, outputPos, 8);

        // The result is XORed again with the previous block's chained plaintext.
        for (blockPos = 0; blockPos < 8; blockPos++) {
            outputBuffer[outputPos + blockPos] ^= prevCipherBlock[blockPos];
        }

        // Saves this block's chained plaintext for the next block's second XOR.
        System.arraycopy(plainBlock, 0, prevCipherBlock, 0, 8);

        prevBlockPos = outputPos;
        outputPos += 8;
        blockPos = 0;
        firstBlock = false;
    }

    private void writeInt(int v) {
        blockStream.write(v >>> 24);
        blockStream.write(v >>> 16);
        blockStream.write(v >>> 8);
        blockStream.write(v);
    }

    /**
     * Returns a fixed constant when deterministic is set, and otherwise a fresh random int.
     */
    private int nextRandom() {
        return deterministic ? 0x20100508 : random.nextInt();
    }

    /**
     * A null key returns input itself unencrypted; input must be non-null, since its length is
     * read first.
     */
    public final byte[] encrypt(byte[] input, byte[] key) {
        int inputPos = input.length;

        if (key != null) {
            // Initialize variables.
            plainBlock = new byte[8];
            prevCipherBlock = new byte[8];
            blockPos = 1;
            paddingCount = 0;
            prevBlockPos = 0;
            outputPos = 0;
            this.key = key;
            firstBlock = true;

            // Compute length and size of output buffer.
            blockPos = (inputPos + 10) % 8;
            if (blockPos != 0)
                blockPos = 8 - blockPos;

            outputBuffer = new byte[inputPos + blockPos + 10];

            // Padding plain text.
            plainBlock[0] = (byte) ((nextRandom() & 0xF8) | blockPos);

            // The header byte written just before keeps the pad count in its low 3 bits and random
            // bits in the rest.
            for (int i = 1; i <= blockPos; i++) {
                plainBlock[i] = (byte) (nextRandom() & 0xFF);
            }

            blockPos++;

            for (int i = 0; i < 8; i++) {
                prevCipherBlock[i] = 0;
            }

            paddingCount = 1;

            // Two more random padding bytes.
            while (paddingCount <= 2) {
                // Adds two random bytes; encryptBlock resets blockPos to 0 whenever a block fills.
                if (blockPos < 8) {
                    plainBlock[blockPos++] = (byte) (nextRandom() & 0xFF);
                    paddingCount++;
                }

                if (blockPos == 8)
                    encryptBlock();
            }

            int inputIndex = 0;

            // Main encryption loop over input.
            while (inputPos > 0) {
                if (blockPos < 8) {
                    plainBlock[blockPos++] = input[inputIndex];
                    inputPos--;
                    inputIndex++;
                }

                if (blockPos == 8)
                    encryptBlock();
            }

            // Seven zero bytes close the data; 1 + pad + 2 + length + 7 always ends exactly on a
            // block boundary.
            paddingCount = 1;

            // Continue encryption loop over padding.
            while (paddingCount <= 7) {
                if (blockPos < 8) {
                    plainBlock[blockPos++] = (byte) (0);
                    paddingCount++;
                }

                if (blockPos == 8)
                    encryptBlock();
            }

            return outputBuffer;
        }

        return input;
    }

}
