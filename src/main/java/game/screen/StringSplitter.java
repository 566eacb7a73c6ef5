/*
 * Splits a string at every occurrence of one separator character into an array, so n separators
 * always give n+1 elements.
 */
package game.screen;

import java.util.Vector;

public final class StringSplitter {

	public static String[] split(String s, char separator) {

	    int curLoc = 0;
	    int nextLoc = 0;
	    Vector vector = new Vector();

	    nextLoc = s.indexOf(separator, curLoc);

	    while (nextLoc >= 0) {
	        String value = s.substring(curLoc, nextLoc);
	         // Empty fields become null, e.g. "a,,b" gives {"a", null, "b"} and "," gives {null,
	         // null}.
	         value = (value.equals("")) ? null : value;
	        vector.addElement(value);

	        curLoc = nextLoc + 1;
	        nextLoc = s.indexOf(separator, curLoc);
	    }
	    String value = s.substring(curLoc, s.length());
	    value = (value.equals("")) ? null : value;
	    vector.addElement(value);

	    String[] arr = new String[vector.size()];
	    for (int i = 0; i < arr.length; i++) {
	        arr[i] = (String)(vector.elementAt(i));
	    }

	    return arr;
	}
}
