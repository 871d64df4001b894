// Stand-in for the runtime of the build tool that hid this app's strings.
// The hidden bytes were emptied and nothing is decoded: every hidden string is "".
package com;

public class StringCipher {

    public static String decrypt(byte[] data, String key) {
        return "";
    }
}
