// Stand-in for alex.zhrenjie04.wordfilter.WordFilterUtil: masks, character by character, the words
// of a sensitive-word list. It hands on to the served package com.github.houbb:sensitive-word (its
// bundled word list, word check only), so the text keeps its length and only listed words become
// the replacement character.
package alex.zhrenjie04.wordfilter;

import com.github.houbb.sensitive.word.bs.SensitiveWordBs;
import com.github.houbb.sensitive.word.support.replace.WordReplaces;

import java.util.HashMap;
import java.util.Map;

public class WordFilterUtil {

	/** One filter per replacement character; building one loads the word list, so they are kept. */
	private static final Map<Character, SensitiveWordBs> filters = new HashMap<Character, SensitiveWordBs>();

	/** text with each character of each listed word replaced by replacement; null stays null. */
	public static String simpleFilter(String text, char replacement) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return filter(replacement).replace(text);
	}

	private static synchronized SensitiveWordBs filter(char replacement) {
		SensitiveWordBs bs = filters.get(replacement);
		if (bs == null) {
			bs = SensitiveWordBs.newInstance()
					.enableWordCheck(true)
					.enableNumCheck(false)
					.enableEmailCheck(false)
					.enableUrlCheck(false)
					.enableIpv4Check(false)
					.wordReplace(WordReplaces.chars(replacement))
					.init();
			filters.put(replacement, bs);
		}
		return bs;
	}
}
