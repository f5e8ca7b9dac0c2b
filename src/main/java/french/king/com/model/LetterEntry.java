/*
 * A pair of texts that cannot change, read from App.letterList by the tests.
 */
package french.king.com.model;

/**
 * A letter of the alphabet and its pronunciation.
 */
public class LetterEntry {
	public final String letter;
	public final String pronunciation;

	public LetterEntry(String letter, String pronunciation) {
		this.letter = letter;
		this.pronunciation = pronunciation;
	}
}
