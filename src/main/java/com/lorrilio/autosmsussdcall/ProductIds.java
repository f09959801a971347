/*
 * Holds the in-app product ids and reversible and one-way character substitutions for numbers and
 * text. Each id is chosen once, when the class is initialized, from ScheduleUtils.autoRun, so
 * changing that flag later leaves them as they are.
 */
package com.lorrilio.autosmsussdcall;

import java.util.Locale;

public class ProductIds {
	/**
	 * When autoRun is true, every id collapses to the same reserved test id, so all purchases
	 * resolve to one item.
	 */
	public static final String PRO = ScheduleUtils.autoRun ? "android.test.purchased" : "pro";
	public static final String PRO_DISC = ScheduleUtils.autoRun ? "android.test.purchased" : "pro.disc";
	
	public static final String DONATE_1 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate1";
	public static final String DONATE_2 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate2";
	public static final String DONATE_5 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate5";
	public static final String DONATE_7 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate7";
	public static final String DONATE_10 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate10";
	public static final String DONATE_15 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate15";
	public static final String DONATE_20 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate20";
	public static final String DONATE_25 = ScheduleUtils.autoRun ? "android.test.purchased" : "donate25";
	
	/**
	 * Each row pairs a plain character in column 0 with its encoded character in column 1;
	 * translate searches one column and returns the other.
	 */
	private static char[][] encMap = {
		{'0', 'd'},
		{'1', 'X'},
		{'2', 'y'},
		{'3', '1'},
		{'4', 'Z'},
		{'5', '4'},
		{'6', 'M'},
		{'7', 'S'},
		{'8', 't'},
		{'9', 'x'},
		{'-', 'U'}
	};
	
	/**
	 * String.valueOf gives only digits and an optional leading '-', and column 0 holds all of
	 * these, so the declared exception is not reached for any long.
	 */
	public static String encodeLong(long val)
	throws Exception {
		return translate(true, String.valueOf(val));
	}
	
	/**
	 * A one-way substitution: the text is uppercased with a fixed locale, so the result does not
	 * depend on the device language, and each character is swapped by the switch.
	 */
	public static String encodeText(String val) {
		if(val == null) return val;
		
		String valUpper = val.toUpperCase(Locale.ENGLISH);
		StringBuffer enc = new StringBuffer();
		
		for(int a = 0, b = valUpper.length(); a < b; a++) {
			char iV = valUpper.charAt(a);
			char iE;
			
			switch(iV) {
			case '-' :
				iE = '7';
				break;
			case 'A' :
				iE = 'z';
				break;
			case 'B' :
				iE = 'w';
				break;
			case 'C' :
				iE = 'a';
				break;
			case 'D' :
			case '_' :
				iE = 'X';
				break;
			case 'E' :
				iE = 'T';
				break;
			case 'F' :
				iE = 'U';
				break;
			case 'G' :
				iE = 'O';
				break;
			case 'H' :
				iE = '0';
				break;
			case 'I' :
			case '.' :
			case '0' :
				iE = '2';
				break;
			case 'J' :
				iE = 'M';
				break;
			case 'K' :
				iE = '8';
				break;
			case 'L' :
				iE = 'r';
				break;
			case 'M' :
			case 'Q' :
				iE = 'S';
				break;
			case 'N' :
				iE = 'v';
				break;
			case 'O' :
				iE = 'R';
				break;
			case 'R' :
			case '8' :
				iE = 'i';
				break;
			case 'P' :
				iE = 'm';
				break;
			case '@' :
				iE = 'P';
				break;
			case 'S' :
				iE = 'F';
				break;
			case 'T' :
				iE = 'd';
				break;
			case 'U' :
				iE = 'y';
				break;
			case 'V' :
				iE = 'H';
				break;
			case'W' :
				iE = 'l';
				break;
			case 'X' :
				iE = 'p';
				break;
			case 'Y' :
				iE = 'N';
				break;
			case 'Z' :
				iE = 'x';
				break;
			case '1' :
				iE = 'x';
				break;
			case '3' :
			case '6' :
				iE = '1';
				break;
			case '2' :
				iE = 'Y';
				break;
			case '4' :
				iE = '8';
				break;
			case '5' :
				iE = 'Z';
				break;
			case '7' :
				iE = 'u';
				break;
			case '9' :
				iE = 'Q';
				break;
			// Characters not listed, such as spaces or '+', pass through unchanged after
			// uppercasing.
			default :
				iE = valUpper.charAt(a);
			}
			
			enc.append(iE);
		}
		
		return enc.toString();
	}
	
	/**
	 * enc chooses the column to search (0 to encode, 1 to decode), and each character is replaced
	 * by the value in the other column of its row.
	 */
	private static String translate(boolean enc, String s) 
	throws Exception {
		int k = enc ? 0 : 1;
		StringBuffer a = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char j = s.charAt(i);
			// '!' marks "not found"; it appears in neither column, so it cannot be a real result,
			// and any unmatched character throws.
			char t = '!';
			
			for (int m = 0; m < encMap.length; m++) {
				if (j == encMap[m][k]) {
					t = encMap[m][k == 1 ? 0 : 1];
					break;
				}
			}
			
			if (t != '!') {
				a.append(t);
			} else
				throw new Exception("Invalid num = " + j);
		}
		
		return a.toString();
	}

	/**
	 * Reverses encodeLong; it throws for a character missing from column 1, and Long.parseLong
	 * also throws when the decoded text is not a valid long.
	 */
	public static long decodeLong(String str) 
	throws Exception {
		return Long.parseLong(translate(false, str));
	}

}
