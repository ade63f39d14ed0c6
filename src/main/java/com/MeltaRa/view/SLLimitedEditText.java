package com.MeltaRa.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Arrays;

public class SLLimitedEditText extends EditText {
	
	private int maxNumOfRows;
	private int maxNumOfCharsPerRow;
	
	public SLLimitedEditText(Context context) {
		super(context);
		// Defaults: 3 rows of at most 19 characters each.
		maxNumOfRows = 3;
		maxNumOfCharsPerRow = 19;
		init();
	}

	public SLLimitedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxNumOfRows = 3;
		maxNumOfCharsPerRow = 19;
		init();
	}

	public SLLimitedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxNumOfRows = 3;
		maxNumOfCharsPerRow = 19;
		init();
	}
	
	public int getMaxNumOfRows() {
		return maxNumOfRows;
	}

	public void setMaxNumOfRows(int maxNumOfRows) {
		this.maxNumOfRows = maxNumOfRows;
	}

	public int getMaxNumOfCharsPerRow() {
		return maxNumOfCharsPerRow;
	}

	public void setMaxNumOfCharsPerRow(int maxNumOfCharsPerRow) {
		this.maxNumOfCharsPerRow = maxNumOfCharsPerRow;
	}

	public String[] getTextByRows() {
		String[] rowsToReturn = new String[maxNumOfRows];
		
		// Fill string array with empty strings
		Arrays.fill(rowsToReturn, "");
		
		// Insert from Edit Text into Array, trim to maxNumOfCharsPerRow
		String[] rowsFromText = getText().toString().split("\n");
		// One line goes in the middle row and two lines fill the top and bottom; four or more
		// lines leave all rows empty. Fewer than 3 rows have no middle row, so the lines fill
		// them in order.
		if (maxNumOfRows < 3) {
			System.arraycopy(rowsFromText, 0, rowsToReturn, 0, Math.min(rowsFromText.length, maxNumOfRows));
		} else if (rowsFromText.length== 1) {
			rowsToReturn[1] = rowsFromText[0];
		} else if (rowsFromText.length == 2) {
			rowsToReturn[0] = rowsFromText[0];
			rowsToReturn[2] = rowsFromText[1];
		} else if (rowsFromText.length == 3) {
			rowsToReturn[0] = rowsFromText[0];
			rowsToReturn[1] = rowsFromText[1];
			rowsToReturn[2] = rowsFromText[2];
		}
		
		// Trim string to maximum allowed length
		for (int i=0; i<rowsToReturn.length; i++) {
			rowsToReturn[i] = rowsToReturn[i].substring(0, Math.min(rowsToReturn[i].length(), maxNumOfCharsPerRow));
		}
		
		return rowsToReturn;
	}
	
	private void init() {
		
		setHorizontallyScrolling(true);
		
		InputFilter rowLengthFilter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence src, int srcStart,
					int srcEnd, Spanned dest, int destStart, int destEnd) {
				
				int currentLineCount = getLineCount();
				// if src.length() == 0, we're backspacing
				if (src.length() == 0){
				} else if (src.equals("\n")) {
					// A newline is dropped once the row limit is reached.
					if (currentLineCount >= maxNumOfRows)  {
						src = src.subSequence(0, 0);
					}
				} else {

					// Determine which line (before the edit took place) is being edited
					String stringBeforeEditPoint = dest.toString().substring(0, destEnd);
					int lineBeingEdited = 0;
					for (int i = 0; i < stringBeforeEditPoint.length(); i++){
						// Counts newlines before the edit point to find the row index being
						// edited.
						if (dest.charAt(i) == '\n'){
							lineBeingEdited++;
						}
					}
					
					String lineBeingEditedText;
					
					try {
						lineBeingEditedText = dest.toString().split("\n")[lineBeingEdited];
					} catch (ArrayIndexOutOfBoundsException e) {
						// An edit on a new empty last row has no entry from split, so it is
						// allowed unchanged.
						return src;
					}
					
					// determine if string has reached it's max char length
					if (lineBeingEditedText.length() >= maxNumOfCharsPerRow)  {
						if (currentLineCount == lineBeingEdited+1 && currentLineCount < maxNumOfRows) {
							// A full last row wraps onto a new row while rows remain; otherwise
							// the input is dropped.
							src = "\n" + src;
						} else {
							src = src.subSequence(0, 0);
						}
					}
				}
				
				return src;	
			}
		};
		
		setFilters(new InputFilter[] {rowLengthFilter});
	}

	
	
}
