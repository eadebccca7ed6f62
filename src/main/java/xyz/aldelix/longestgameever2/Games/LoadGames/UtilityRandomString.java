/*
 * Converts between words and BigIntegers by reading a word as a base-N number whose digits are the
 * positions of its letters in an alphabet, the first letter standing for zero. randomWord draws a
 * uniform BigInteger in a range, which BigIntegerToString can then turn into a word.
 */
package xyz.aldelix.longestgameever2.Games.LoadGames;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class UtilityRandomString {
    private static final String DEFAULT_ALPHABET = "abcdefghijklmnopqrstuvwxyz";

    /* For randomized strings */
    public static BigInteger randomWord(BigInteger minLimit, BigInteger maxLimit) {
        BigInteger bigInteger = maxLimit.subtract(minLimit);
        Random randNum = new Random();
        int len = bigInteger.bitLength();
        BigInteger res;
        do {
            res = new BigInteger(len, randNum);
        } while (res.compareTo(bigInteger) > 0);
        return res.add(minLimit);
    }

    public static BigInteger StringToBigInteger(String word) {
        return StringToBigInteger(DEFAULT_ALPHABET, word);
    }

    public static BigInteger StringToBigInteger(String alphabet, String word) {
        if (!checkAlphabetForWord(alphabet, word)) {
            throw new IllegalArgumentException("The alphabet does not match the word: alphabet=\"" + alphabet + "\", word=\"" + word + "\"");
        }

        BigInteger nbAlphabet = new BigInteger("" + alphabet.length());
        BigInteger result = new BigInteger("0");
        // Reversed so that the last letter has weight N^0; with the default alphabet "ba" gives 0
        // * 1 + 1 * 26 = 26.
        char[] array = new StringBuilder(word).reverse().toString().toCharArray();
        int c = 0;
        for (char character : array) {
            result = result.add(new BigInteger("" + alphabet.indexOf(character)).multiply(nbAlphabet.pow(c)));
            ++c;
        }
        return result;
    }

    /**
     * True when every character of word occurs in alphabet; an empty word passes.
     */
    public static boolean checkAlphabetForWord(String alphabet, String word) {
        Set<Character> testedWord = new HashSet<>();
        for (char c : word.toCharArray()) {
            testedWord.add(c);
        }
        for (char c : alphabet.toCharArray()) {
            testedWord.remove(c);
        }
        return testedWord.size() == 0;
    }

    public static String BigIntegerToString(BigInteger integer) {
        return BigIntegerToString(DEFAULT_ALPHABET, integer);
    }

    public static String BigIntegerToString(String alphabet, long integer) {
        return BigIntegerToString(alphabet, new BigInteger("" + integer));
    }

    /**
     * Emits the lowest digit first, then reverses: 26 gives 'a' for 26 mod 26 = 0, then 'b' for 1,
     * so "ba"; leading first-letter characters are lost, since "ab" and "b" both map to 1, and 0
     * gives "a".
     */
    public static String BigIntegerToString(String alphabet, BigInteger integer) {
        BigInteger nbAlphabet = new BigInteger("" + alphabet.length());
        StringBuilder result = new StringBuilder();
        BigInteger zero = new BigInteger("0");
        while (!integer.divide(nbAlphabet).equals(zero)) {
            result.append(alphabet.charAt(integer.mod(nbAlphabet).intValue()));
            integer = integer.divide(nbAlphabet);
        }
        return result.append(alphabet.charAt(integer.intValue())).reverse().toString();
    }
}
