/*
 * Fixed tags naming which source produced a result; the private constructor permits only these
 * three, so compare them by reference.
 */
package com.garteno.digital_authentication;

public class AuthSource {
    public static final AuthSource PRIMARY = new AuthSource(1);
    public static final AuthSource SECONDARY = new AuthSource(2);
    public static final AuthSource TERTIARY = new AuthSource(3);

    private int code;

    private AuthSource(int code) {
        this.code = code;
    }
}
