/*
 * Splits word or unknown-type tokens into pieces at CJK, kana and the two Devanagari danda
 * characters, with each such character becoming its own token. Runs of other characters stay
 * together. The decompose hook feeds DecomposerFilter's pending queue through emit.
 */
package com.lanbera.quest.analysis.filter;

import com.lanbera.quest.Token;
import com.lanbera.quest.TokenStream;

/**
 * Decomponses tokens which contain Chinese, Japanese, Korean letters.
 * Each such letter generates a separate token.
 */
public class CJKDecomposer extends DecomposerFilter {

	public CJKDecomposer(TokenStream input) {
		super(input);
	}

	/**
	 * Returns true if given letter is in CJK character set.
	 */
	public static boolean isCJKChar(char c) {
		return charClass(c) != 0;
	}

	/**
	 * Class 0 means "not special", and every char below 255 is class 0; only zero versus nonzero
	 * matters to decompose.
	 */
	private static int charClass(char c) {
		if (c < 255) return 0;
		if (c == 0x0964 || c == 0x0965) return 1; // devanagari
		if (c == 0x3005
			|| inRange(c, '\u4e00', '\u9fa5')
			|| inRange(c, '\uf900', '\ufa2d')) return 2; // CJK
		if (inRange(c, '\u3099', '\u309c')
			|| inRange(c, '\u30a1', '\u30fe')) return 3; // katakana
		if (inRange(c, '\u3041', '\u309e') || c == 0x30fc) return 4; // kana
		return 0;
	}


	private static boolean inRange(char c, char min, char max) {
		return c >= min && c <= max;
	}


	protected void decompose(Token token) {
		String t = token.getText();
		int len = t.length();
		int count = 0;
		if (len > 1) {
			int start = 0;
			int prevClass = charClass(t.charAt(0));
			int i = 1;
			while (true) {
				int cls = -1;
				if (i < len)
					cls = charClass(t.charAt(i));
				if (cls == -1 && count == 0) {
					emit(token);
				}
				else if (cls != 0 || prevClass != 0) {
					emit(createToken(t.substring(start, i),
							token.getStart() + start,
							 token.getStart() + i));
					count++;
					start = i;
				}
				if (i >= len)
					break;
				i ++;
				prevClass = cls;
			}
		}
		else
			emit(token);
	}
}
