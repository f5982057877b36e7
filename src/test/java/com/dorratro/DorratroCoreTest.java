/*
 * Pins DorratroCore.nativeGetTextEntity. Given a touched word, its offsets and the full text, it
 * returns the Range of the entity around the word, typed as name, email, url or word. The Range
 * also carries a language guessed from the letters, and the call gives null for missing text or
 * offsets outside it. The helper turns a Range into one string, so each expectation shows value,
 * type, language, offsets and touched word together.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorratroCoreTest {

    /** The entity around the touched word, as "value type language start-end touchedWord". */
    private static String entity(String text, String touchedWord) {
        // indexOf finds the first occurrence, so each touched word must appear only once before
        // the point under test.
        int start = text.indexOf(touchedWord);
        Range range = DorratroCore.nativeGetTextEntity(touchedWord, start, start + touchedWord.length(), text);
        return range.getValue() + " " + range.getSelectionType() + " " + range.getSelectionLanguage() + " "
                + range.getStartOffset() + "-" + range.getEndOffset() + " " + range.getTouchedWord();
    }

    @Test
    public void findsTheEntityAroundATouchedWord() {
        assertEquals("New York City name en 10-23 York", entity("I flew to New York City today", "York"));
        // The trailing comma is excluded: 9 plus the 20 characters of the address gives 29.
        assertEquals("ann@mail.example.com email en 9-29 mail", entity("Write to ann@mail.example.com, please", "mail"));
        // The closing ")." is excluded: 5 plus the 25 characters of the URL gives 30.
        assertEquals("https://example.com/a?b=c url en 5-30 example", entity("Open https://example.com/a?b=c).", "example"));
        assertEquals("www.example.org url en 0-15 www", entity("www.example.org is up", "www"));
        // A plain word next to a name stays a one-word entity of type word.
        assertEquals("today word en 24-29 today", entity("I flew to New York City today", "today"));
        assertEquals("Paris word en 6-11 Paris", entity("Go to Paris now", "Paris"));
        String text = "I flew to New York City today";
        // Touching "New" or "York" must give equal Ranges with equal hash codes, since the set
        // keeps only one.
        assertEquals(1, new HashSet<>(Arrays.asList(DorratroCore.nativeGetTextEntity("New", 10, 13, text),
                DorratroCore.nativeGetTextEntity("York", 14, 18, text))).size());
    }

    @Test
    public void givesNullForMissingTextOrOffsetsOutsideIt() {
        // A null word or text gives null, as do a negative start, an empty span (2 to 2) and an
        // end past the text's length (5 in a 4-letter text).
        assertNull(DorratroCore.nativeGetTextEntity(null, 0, 1, "text"));
        assertNull(DorratroCore.nativeGetTextEntity("t", 0, 1, null));
        assertNull(DorratroCore.nativeGetTextEntity("t", -1, 1, "text"));
        assertNull(DorratroCore.nativeGetTextEntity("t", 2, 2, "text"));
        assertNull(DorratroCore.nativeGetTextEntity("t", 3, 5, "text"));
    }

    @Test
    public void tellsTheLanguageFromTheEntitysLetters() {
        // Cyrillic gives ru and Hangul gives ko. Kana makes a Han-script text ja, while Han
        // characters alone give zh.
        assertEquals("ru", DorratroCore.nativeGetTextEntity("Москва", 0, 6, "Москва").getSelectionLanguage());
        assertEquals("ko", DorratroCore.nativeGetTextEntity("서울", 0, 2, "서울").getSelectionLanguage());
        assertEquals("ja", DorratroCore.nativeGetTextEntity("東京へ", 0, 3, "東京へ").getSelectionLanguage());
        assertEquals("zh", DorratroCore.nativeGetTextEntity("北京", 0, 2, "北京").getSelectionLanguage());
    }
}
