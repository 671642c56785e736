/*
 * Encrypts strings with AES in CBC mode with cipher padding turned off, and decrypts hex text back
 * to bytes. Callers set iv and key, call init once to build the key, IV and Cipher objects, then
 * call encrypt or decrypt, which re-initialise that single Cipher on every call. The static
 * helpers convert between bytes and lowercase hex and check for a private app file.
 */
package com.garrinex.shopee;

import android.content.Context;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AesCipher {
    String iv;
    String key;

    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    public AesCipher() {
        iv = "";
        key = "";
    }

    /**
     * Writes two lowercase hex digits per byte, masking with 0xFF so negative bytes read as 0 to
     * 255 and adding a leading zero below 0x10, so bytes {0x0A, 0xFF} give "0aff".
     */
    public static String toHex(byte[] buf) {
        if (buf == null) return null;

        String strbuf = "";
        for (int i=0; i<buf.length; i++)
            strbuf += ((buf[i] & 0x000000FF) < 0x10) ? "0"+Integer.toHexString((buf[i] & 0x000000FF)) : Integer.toHexString(buf[i] & 0x000000FF);

        return strbuf;
    }

    /**
     * Tries to open the private app file named shopee; only FileNotFoundException counts as
     * absent.
     */
    public static boolean fileExists(Context ctx) {
        try {
            ctx.openFileInput("shopee");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Inverse of toHex, reading two characters per byte: text shorter than two characters gives
     * null, an odd last character is dropped, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String data) {
        if (data == null) return null;

        int len = data.length();

        if (len < 2) return null;

        byte[] buf = new byte[len/2];
        for (int i=0; i<buf.length; i++)
            buf[i] = (byte) Integer.parseInt(data.substring(i*2, i*2+2), 16);

        return buf;
    }

    /**
     * Always appends at least one space: length 5 gets 11 spaces to reach 16, and length 16 gets a
     * whole block to reach 32. NoPadding needs whole blocks.
     */
    private static String padToBlock(String str) {
        final int blockSize = 16;
        int x = blockSize - str.length()%blockSize;

        for (int y = 0; y < x; ++y)
            str += " ";

        return str;
    }

    /**
     * Must run after iv and key are set; until then cipher is null, so encrypt and decrypt fail
     * with their wrapped exception.
     */
    public void init() {
        ivSpec = new IvParameterSpec(iv.getBytes());
        keySpec = new SecretKeySpec(key.getBytes(), "AES");
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public byte[] encrypt(String data) throws Exception {
        if (data == null || data.length() == 0) throw new Exception("Empty string");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = cipher.doFinal(padToBlock(data).getBytes());

            return encrypted;
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    /**
     * Expects hex text; any failure, including a null from hexToBytes, is rethrown with a
     * [decrypt] prefix.
     */
    public byte[] decrypt(String data) throws Exception {
        if (data == null || data.length() == 0) throw new Exception("Empty string");
        try {
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(hexToBytes(data));;
            // Counts zero bytes over the whole buffer and cuts that many from its end, so a result
            // with no zero bytes comes back unchanged.
            int x = 0;
            if (decrypted.length > 0) {
                for (int i=decrypted.length-1; i>=0; i--)
                    if (decrypted[i] == 0x00) x++;
                if (x > 0) {
                    byte[] buffer = new byte[decrypted.length-x];
                    System.arraycopy(decrypted, 0, buffer, 0, decrypted.length-x);
                    decrypted = buffer;
                }
            }
            return decrypted;
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }
}
