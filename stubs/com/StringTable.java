// Stand-in for the runtime of the build tool that hid this app's strings: hands on to StringCipher.
package com;

public class StringTable {

    public static String get(byte[] data, String key) {
        return StringCipher.decrypt(data, key);
    }
}
