/*
 * Checks that Robolectric creates App as the application, that App.instance points to it, and that
 * App.letterList ends with the letters A to Z.
 */
package french.king.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import french.king.com.model.LetterEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void hostCreatesAppWhichLoadsTheAlphabet() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertEquals(RuntimeEnvironment.getApplication(), App.instance);
		int n = App.letterList.size();
		for (int i = 0; i < 26; i++) {
			// Only the last 26 entries are cast and checked, so the list may hold other entries
			// before them.
			LetterEntry e = (LetterEntry) App.letterList.get(n - 26 + i);
			assertEquals(String.valueOf((char) ('A' + i)), e.letter);
		}
		// The first and last pronunciations show that each letter is paired with its own text.
		assertEquals("[a]", ((LetterEntry) App.letterList.get(n - 26)).pronunciation);
		assertEquals("[z\u03b5d]", ((LetterEntry) App.letterList.get(n - 1)).pronunciation);
	}
}
