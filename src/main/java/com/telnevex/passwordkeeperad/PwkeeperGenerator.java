/*
 * Produces random passwords by drawing each character uniformly from a table chosen by mode, using
 * one shared SecureRandom. LETTER_ modes use upper and lower case letters, and LETTER_LOWER_ modes
 * use only lower case. The suffix adds digits (NUM), the special table (SPECIAL) or both (ALL).
 */
package com.telnevex.passwordkeeperad;

import java.security.SecureRandom;

public class PwkeeperGenerator 
{
	enum GENERAT_MODE
    {
    	LETTER_ONLY,
    	LETTER_NUM,
    	LETTER_SPECIAL,
    	LETTER_ALL,
    	
    	LETTER_LOWER_ONLY,
    	LETTER_LOWER_NUM,
    	LETTER_LOWER_SPECIAL,
    	LETTER_LOWER_ALL,
    }

	final static long DEFAULT_PASSWORD_LENGTH = 6;
    private static final String TABLE_LETTER = 
    	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String TABLE_LETTER_LOWER = 
    	"abcdefghijklmnopqrstuvwxyz";
    private static final String TABLE_NUM = 
    	"0123456789";
    private static final String TABLE_SPECIAL = 
    	"~`!@#$%^&*()-_+=<,>.?/:;\"'|\\";

    private static final SecureRandom RANDOM = new SecureRandom();
	
	PwkeeperGenerator() 
	{

	}
	
	/**
	 * Returns len characters drawn independently with replacement, so repeats are possible, and a
	 * len of 0 or less returns "". A null mode makes the switch throw NullPointerException.
	 */
	public static String getRandKeys(long len, GENERAT_MODE mode) 
	{
		String keys = "";
		boolean bDone = false;
		String table = TABLE_LETTER_LOWER;

		switch (mode)
		{
			case LETTER_ONLY:
				table = TABLE_LETTER;
				break;
			case LETTER_NUM:
				// Example: 52 letters plus 10 digits give 62 choices for each character.
				table = TABLE_LETTER + TABLE_NUM;
				break;
			case LETTER_SPECIAL:
				table = TABLE_LETTER + TABLE_SPECIAL;
				break;
			case LETTER_ALL:
				table = TABLE_LETTER + TABLE_NUM + TABLE_SPECIAL;
				break;
			case LETTER_LOWER_ONLY:
				table = TABLE_LETTER_LOWER;
				break;
			case LETTER_LOWER_NUM:
				table = TABLE_LETTER_LOWER + TABLE_NUM;
				break;
			case LETTER_LOWER_SPECIAL:
				table = TABLE_LETTER_LOWER + TABLE_SPECIAL;
				break;
			case LETTER_LOWER_ALL:
				table = TABLE_LETTER_LOWER + TABLE_NUM + TABLE_SPECIAL;
				break;
		}
		
		char key;
		int index;
		int tableLength = table.length();
		while(!bDone) 
		{
		    keys = "";
		    for ( int i = 0; i < len; i++) {
		        index = RANDOM.nextInt(tableLength);
		        key = table.charAt(index);
		        keys = keys + key;
		    }
		    
		    bDone = true;
		}
		return keys;
		
	}

}
