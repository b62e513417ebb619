package com.lordaria.tabatatimer.util.core;

import java.util.Random;

public final class RandomHelper {

    /**
     * One shared Random serves all callers; java.util.Random instances are thread-safe.
     */
    private static final Random random = new Random();
    private static final char[] symbols = (" 1234567890 abcdefghijklmnopqrstuvwxyz ABCDEFGHIJKL"
            + "MNOPQRSTUVWXYZ !@#$%^&*() -= _+ \\| ,./ <>? ;' :\" [] {} ").toCharArray();
    private static final char[] digits = "1234567890".toCharArray();
    private static final StringBuilder buffer = new StringBuilder();

    /**
     * Wrapper for {@link Random#nextInt(int)}, when we want to avoid crashing an app with
     * "java.lang.IllegalArgumentException: bound must be positive".
     *
     * @param bound See {@link Random#nextInt(int)}.
     * @return See {@link Random#nextInt(int)}, but will return 0 if bound <= 0.
     */
    public static int randomInt(int bound) {
        return bound > 0 ? random.nextInt(bound) : 0;
    }

    /**
     * Returns a pseudorandom, uniformly distributed {@code int} value between the {@code origin}
     * (inclusive) and the {@code bound} (inclusive). If the parameters are invalid (origin < 0 ||
     * bound <= 0 || bound <= origin) it will return the {@code origin} value if it equals
     * {@code bound} and 0 otherwise, so it won't crash your app with exceptions that the standard
     * {@link Random#nextInt(int)} throws in similar cases.
     */
    public static int randomInt(int origin, int bound) {
        // Both ends inclusive. Origin 2 and bound 5 call nextInt(4) and add 2, giving 2..5. Origin
        // 3, bound 3 returns 3; origin 5, bound 2 returns 0.
        return origin >= 0 && bound > 0 && bound > origin
                ? random.nextInt(bound - origin + 1) + origin
                : origin != bound
                ? 0 : origin;
    }

    public static boolean randomBoolean() {
        return random.nextBoolean();
    }

    /**
     * A string of {@code length} characters picked from the digits only, or from letters, digits,
     * spaces and punctuation.
     */
    public static synchronized String randomString(int length, boolean digitsOnly) {
        char[] chars = digitsOnly ? digits : symbols;
        buffer.setLength(0);
        for (int i = 0; i < length; i++) {
            buffer.append(chars[random.nextInt(chars.length)]);
        }
        return buffer.toString();
    }
}
