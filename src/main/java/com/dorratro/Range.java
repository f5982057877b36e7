/*
 * Holds a text span returned by the native entity lookup: its offsets, matched text, type and
 * language, plus a touched word set afterwards.
 */
package com.dorratro;

public class Range {
	
	private int mStartOffset = 0;
	private int mEndOffset = 0;
	private String mValue = "";
	/**
	 * Null until setTouchedWord, because the constructor doesn't set it.
	 */
	private String mTouchedWord;
	private String mSelectionType = "",mSelectionLanguage ="";
	public Range(int startOffset,int endOffset,String selectionType, 
			String selectionLanguage,String value)
	{
		mStartOffset = startOffset;
		mEndOffset = endOffset;
		mSelectionType = selectionType;
		mSelectionLanguage = selectionLanguage;
		mValue = value;
	}

	public int getStartOffset()
	{
		return mStartOffset;
	}
	
	public int getEndOffset()
	{
		return mEndOffset;
	}
	
	public String getValue()
	{
		return mValue;
	}
	
	public String getSelectionType() {
		return mSelectionType;
	}

	public String getSelectionLanguage() {
		return mSelectionLanguage;
	}
	
	public void setTouchedWord(String touchedWord)
	{
		mTouchedWord = touchedWord;
	}
	
	public String getTouchedWord()
	{
		return mTouchedWord;
	}
	
	@Override
	public String toString() {
		return "Start Offset:"+mStartOffset + "\tEnd Offset:"+mEndOffset;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Range)
		{
			Range range = (Range)obj;
			if(mStartOffset == range.mStartOffset && mEndOffset == range.mEndOffset)
				return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Consistent with equals; e.g. offsets 2 and 5 hash to 31*2+5 = 67.
		return 31 * mStartOffset + mEndOffset;
	}
}
