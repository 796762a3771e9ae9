package eu.bratavex.dhp.common.author;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

public class AuthorNames {

	private AuthorNames() {
	}

	/**
	 * The comparable form of a full name: accents, case and punctuation dropped, the words sorted and
	 * joined by single spaces, so that "Rossi, Mário" and "mario ROSSI" compare equal. It takes an
	 * Object, as the Spark SQL function normalizeName is registered with it, and is given strings.
	 */
	public static String normalize(Object fullname) {
		if (fullname == null) {
			return null;
		}
		String plain = Normalizer
			.normalize(fullname.toString(), Normalizer.Form.NFD)
			.replaceAll("\\p{M}", "")
			.toLowerCase(Locale.ROOT)
			.replaceAll("[^\\p{L}\\p{N}]+", " ")
			.trim();
		return Arrays.stream(plain.split(" ")).sorted().collect(Collectors.joining(" "));
	}
}
