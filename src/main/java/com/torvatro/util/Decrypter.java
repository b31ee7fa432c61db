package com.torvatro.util;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts metadata blocks in place with AES in CTR mode.  The key is the first 16 bytes of
 * SHA-1 of the licence block's data followed by the MAK; the byte at file position p is
 * XORed with keystream byte p, so applying it twice gives the input back.
 */
public class Decrypter
{
    private SecretKeySpec key;

    /**
     * SHA-1 gives 20 bytes, and the first 16 make an AES-128 key. The licence data must come
     * before the MAK, or the key differs.
     */
    public Decrypter(byte[] licenceData, String mak) throws IOException
    {
        try
        {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(licenceData);
            sha.update(mak.getBytes("UTF-8"));
            key = new SecretKeySpec(sha.digest(), 0, 16, "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Decrypter: " + e.getMessage());
        }
    }

    public void decryptMetadata(byte[] data, long offset) throws IOException
    {
        // the counter block of position p is p / 16; the stream then skips p % 16 bytes
        byte[] iv = new byte[16];
        long block = offset / 16;
        // Writes the block number big-endian into the last 8 counter bytes and leaves the first 8
        // zero. For example, offset 37 gives block 2 and skips 5 bytes.
        for (int i = 0; i < 8; i++)
            iv[15 - i] = (byte)(block >>> (8 * i));
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            // In CTR mode decrypting and encrypting are the same XOR.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            // Discards offset % 16 keystream bytes so data[0] meets the keystream byte for its
            // file position.
            cipher.update(new byte[(int)(offset % 16)]);
            // Writes the output over the input.
            cipher.doFinal(data, 0, data.length, data, 0);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Decrypter: " + e.getMessage());
        }
    }
}
