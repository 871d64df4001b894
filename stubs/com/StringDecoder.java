// Stand-in for the runtime of the build tool that hid this app's strings: hands on to StringCipher.
package com;

public class StringDecoder {

    public static String decode(byte[] data, String key) {
        return StringCipher.decrypt(data, key);
    }
}
