package com.what3words.javawrapper.response;

/**
 * This class represents the response of a convert-to-3wa request.
 */

public class ConvertTo3WA {

    private String words;

    /**
     * @param words the three word address, "word.word.word"
     */
    public ConvertTo3WA(String words) {
        this.words = words;
    }

    /**
     * Gets the three word address.
     * @return the three words joined by dots
     */
    public String getWords() {
        return words;
    }
}
