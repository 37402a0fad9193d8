/*
 * Converts between spreadsheet files and lists of PwkeeperRecord with the jxl library, using the
 * first sheet. Columns 0 to 4 hold title, username, password, website and notes. read builds one
 * record per row, and write puts one record per row, in list order, into a new sheet. Field values
 * pass through unchanged in both directions.
 */
package com.telnevex.passwordkeeperad;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class PwkeeperExcelHelper 
{
	private static final String TAG = PwkeeperExcelHelper.class.getSimpleName();
	
	public PwkeeperExcelHelper() 
	{
		Log.d(TAG, "PwkeeperExcelHelper");
	}
	
	/**
	 * Returns null when the file is missing or the first sheet is empty. A file that cannot be
	 * parsed as a workbook throws an IOException, as other I/O errors do.
	 */
	public List<PwkeeperRecord> read(File inputFile) throws IOException
	{
		List<PwkeeperRecord> list = null;
		
        Workbook inputWorkbook;
        Sheet inputSheet;
		
		try 
		{
			if (inputFile.exists())
			{
			inputWorkbook = Workbook.getWorkbook(inputFile);
			 inputSheet = inputWorkbook.getSheet(0);
			 
	         // Gets the cells from sheet
			 if (inputSheet != null 
					 && inputSheet.getColumns() > 0 
					 && inputSheet.getRows() > 0)
			 {	
				list = new ArrayList<PwkeeperRecord>();
				
	         	// Every row becomes a record, a header row included. Ids are 1-based, so row 0
	         	// gets id 1.
	         	for (int i = 0; i < inputSheet.getRows(); i++) 
	         	{
					PwkeeperRecord record = new PwkeeperRecord();
					
					record.setId(i + 1);
					
					// jxl's getCell takes the column first and the row second. Only text (LABEL)
					// cells are copied; a number or blank cell, such as a password typed as 1234
					// and stored as a number, leaves that field unset.
					Cell cell = inputSheet.getCell(0, i);
					if(cell != null && cell.getType() == CellType.LABEL)
					{
						String strTitle = cell.getContents();
						if (strTitle == null)
							strTitle = "";
						record.setTitle(strTitle);				
					}

					cell = inputSheet.getCell(1, i);
					if(cell != null && cell.getType() == CellType.LABEL)
					{
						String strUsername = cell.getContents();
						if (strUsername == null)
							strUsername = "";
						record.setUsername(strUsername);				
					}
										
					cell = inputSheet.getCell(2, i);
					if(cell != null && cell.getType() == CellType.LABEL)
					{
						String strPassword = cell.getContents();
						if (strPassword == null)
							strPassword = "";
						record.setPassword(strPassword);				
					}
										
					cell = inputSheet.getCell(3, i);
					if(cell != null && cell.getType() == CellType.LABEL)
					{
						String strWebsite = cell.getContents();
						if (strWebsite == null)
							strWebsite = "";
						record.setWebsite(strWebsite);				
					}
										
					cell = inputSheet.getCell(4, i);
					if(cell != null && cell.getType() == CellType.LABEL)
					{
						String strNotes = cell.getContents();
						if (strNotes == null)
							strNotes = "";
						record.setNotes(strNotes);				
					}
										
					list.add(record);
	         	}
			 }
			 inputWorkbook.close();
			}
		} catch (BiffException e) {
			e.printStackTrace();
			// Wrapping the parse error lets callers handle every failure as an IOException.
			throw new IOException(e);
		}

        return list;
	}
	
	public boolean write(File outFile, List<PwkeeperRecord> list) throws IOException
	{
        WritableWorkbook writableWorkbook = null;
        WritableSheet writableSheet;
        boolean bRet = false;
		
		try 
		{
			// Nothing is written unless the file already exists; otherwise false is returned. When
			// it does exist, createWorkbook targets it and write replaces its contents.
			if (outFile.exists())
			{
			writableWorkbook = Workbook.createWorkbook(outFile);
        	writableSheet = writableWorkbook.
        			createSheet("Password Keepox Data", 0);
        	
	        // A null or empty list still writes a workbook with one empty sheet and returns true.
	        if (writableSheet != null
	        		&& list != null 
	        		&& !list.isEmpty())
	        {
		        // Write out records to excel
		        Label label;
		        int j = 0;
		        for (PwkeeperRecord curRecord : list) 
		        {	
		            // The row number follows the list index, so the first record goes to row 0 and
		            // reads back with id 1.
		            label = new Label(0,j,curRecord.getTitle());
		            writableSheet.addCell(label);
		            label = new Label(1,j,curRecord.getUsername());
		            writableSheet.addCell(label);
		            label = new Label(2,j,curRecord.getPassword());
		            writableSheet.addCell(label);
		            label = new Label(3,j,curRecord.getWebsite());
		            writableSheet.addCell(label);
		            label = new Label(4,j,curRecord.getNotes());
		            writableSheet.addCell(label);
		            j++;
		        }
	    	}
	        
	        // All sheets and cells added. Now write out the workbook
	        writableWorkbook.write();
	        writableWorkbook.close();
	        bRet = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	        
        return bRet;
	}
}
