/*
 * Sorts the given array in place, ignoring case, and returns that same array.
 */
package it.alretec.insulinfood.helpers;

import java.util.Arrays;
import java.util.Comparator;

public class Strings {
	
	public static String[] stringSort(String[] array) {
		Arrays.sort(array, new StringComparator());
		return array;
	}

	static class StringComparator implements Comparator<String> {

		@Override
		public int compare(String entry1, String entry2) {
			// "Apple" and "apple" compare equal, and Arrays.sort on objects is stable, so such
			// entries keep their input order.
			return entry1.compareToIgnoreCase(entry2);
		}
	}
	
}
