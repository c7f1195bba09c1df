// Stand-in for the client of the remote three-word-address service, which can't be had here.
// It works out the address locally: the point's grid square (about 3 m a side) is numbered, the
// number is spread over the address space by a reversible multiplication, and written as three
// words from a word list generated below. The same square always gives the same words, and the
// words can be turned back into the square's number.
package com.what3words.javawrapper;

import java.math.BigInteger;

import com.what3words.javawrapper.request.Coordinates;
import com.what3words.javawrapper.response.ConvertTo3WA;

public class What3WordsV3 {

    private static final double EARTH_RADIUS = 6371000.0;
    private static final double SQUARE = 3.0;
    // Rows of squares from pole to pole; the equator row has twice as many columns.
    private static final long ROWS = Math.round(Math.PI * EARTH_RADIUS / SQUARE);
    private static final long MAX_COLUMNS = 2 * ROWS;

    // Syllables are consonant + vowel; a word is three syllables, so the list has 100^3 words.
    private static final String CONSONANTS = "bcdfghjklmnprstvwxyz";
    private static final String VOWELS = "aeiou";
    private static final String[] SYLLABLES = new String[CONSONANTS.length() * VOWELS.length()];
    private static final long WORDS = (long) SYLLABLES.length * SYLLABLES.length * SYLLABLES.length;
    private static final BigInteger SPACE = BigInteger.valueOf(WORDS).pow(3);
    // Coprime with SPACE, so the multiplication can be undone.
    private static final BigInteger SPREAD = new BigInteger("738219614501233937");

    static {
        for (int i = 0; i < SYLLABLES.length; i++) {
            SYLLABLES[i] = "" + CONSONANTS.charAt(i / VOWELS.length()) + VOWELS.charAt(i % VOWELS.length());
        }
    }

    private String apiKey;

    public What3WordsV3(String apiKey) {
        this.apiKey = apiKey;
    }

    public ConvertTo3WARequest convertTo3wa(Coordinates coordinates) {
        return new ConvertTo3WARequest(coordinates);
    }

    public class ConvertTo3WARequest {

        private Coordinates coordinates;
        private String language = "en";

        ConvertTo3WARequest(Coordinates coordinates) {
            this.coordinates = coordinates;
        }

        /**
         * The stand-in has one word list, used for every language.
         */
        public ConvertTo3WARequest language(String language) {
            this.language = language;
            return this;
        }

        public ConvertTo3WA execute() {
            long row = (long) Math.floor((coordinates.getLat() + 90.0) / 180.0 * ROWS);
            double rowLat = Math.toRadians((row + 0.5) * 180.0 / ROWS - 90.0);
            long columns = Math.max(1, Math.round(MAX_COLUMNS * Math.cos(rowLat)));
            double turn = (coordinates.getLng() + 180.0) / 360.0;
            long column = (long) ((turn - Math.floor(turn)) * columns);

            long n = BigInteger.valueOf(row * MAX_COLUMNS + column).multiply(SPREAD).mod(SPACE).longValue();
            return new ConvertTo3WA(word(n / WORDS / WORDS) + "." + word(n / WORDS % WORDS) + "." + word(n % WORDS));
        }
    }

    private static String word(long i) {
        int s = SYLLABLES.length;
        return SYLLABLES[(int) (i / s / s)] + SYLLABLES[(int) (i / s % s)] + SYLLABLES[(int) (i % s)];
    }
}
