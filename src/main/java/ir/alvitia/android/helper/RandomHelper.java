/*
 * Gives throwaway random values from one shared Random and from random UUIDs.
 */
package ir.alvitia.android.helper;

import java.util.Random;
import java.util.UUID;

/**
 * Random values for sample data.
 */
public class RandomHelper {
    private static final Random random = new Random();

    public static String randomString() {
        // The first 8 characters of a UUID string are the hexadecimal digits before its first
        // dash.
        return UUID.randomUUID().toString().substring(0, 8);
    }

    public static double randomDouble() {
        return random.nextDouble();
    }
}
