/*
 * Implements the RC4 stream cipher in plain Java. transform builds a cipher for a key, and process
 * runs the key schedule in initState, then XORs each input byte with the generated keystream.
 */
package com.netease.environment.convert;

public class Rc4Cipher {
    private byte[] key = new byte[255];

    // 静态方法供外部调用
    public static byte[] transform(byte[] input, String key) {
        Rc4Cipher rc4Cipher = new Rc4Cipher(key);
        return rc4Cipher.process(input);
    }

    private Rc4Cipher(String key) {
        setKey(key);
    }

    /**
     * The state is rebuilt from the key on every call, so each call restarts the keystream and
     * gives the same output for the same input.
     */
    public byte[] process(byte[] in) {
        int x = 0;
        int y = 0;
        int[] keyState = initState(key);
        byte[] result = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            x = (x + 1) % 256;
            y = (y + keyState[x]) % 256;
            swap(x, y, keyState);
            byte key = (byte) keyState[(keyState[x] + keyState[y]) % 256];
            result[i] = (byte) (in[i] ^ key);
        }
        return result;
    }

    /**
     * 初始化key
     */
    private int[] initState(byte[] keyState) {
        int[] applicationKey = new int[256];

        for (int i = 0; i < applicationKey.length; i++) {
            applicationKey[i] = i;
        }

        int i = 0;
        int j = 0;
        for (i = 0; i < 256; i++) {
            // Key bytes are signed, so & 0xff wraps the sum into 0..255: with j = 0, S[0] = 0 and
            // a key byte of -1, j becomes 255.
            j = (j + applicationKey[i] + keyState[i % keyState.length]) & 0xff;
            j = j % 256;
            // swap applicationKey[i] and applicationKey[j]
            swap(i, j, applicationKey);
        }
        return applicationKey;
    }

    /**
     * 交换数组中的两个元素
     */
    private void swap(int i, int j, int[] applicationKey) {
        int anApplicationKeyByte = applicationKey[i];
        applicationKey[i] = applicationKey[j];
        applicationKey[j] = anApplicationKeyByte;
    }

    public void setKey(String key) {
        // A length outside this range throws the unchecked KeyLengthException.
        if (key.length() >= 5 && key.length() < 256) {
            this.key = key.getBytes();
        } else {
            throw new Rc4Cipher.KeyLengthException("Key length has to be between 5 and 255");
        }
    }

    static class KeyLengthException extends RuntimeException {
        public KeyLengthException(String message) {
            super(message);
        }
    }
}
