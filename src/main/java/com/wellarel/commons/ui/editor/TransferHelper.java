/*
 * Static clipboard inspection that decides whether clipboard or drag data can be pasted in a given
 * editor context, and keeps what it found. checkTransferable and checkFlavorsImportable reset and
 * refill the shared static fields. The getters, getCleaner and getTransferString then read that
 * state, so they reflect only the most recent check. List data is pasteable in context 2, table
 * data in context 3, and context 1 never flags internal list or table data.
 */
package com.wellarel.commons.ui.editor;

import com.wellarel.commons.util.TextReader;
import com.wellarel.commons.util.UnhandledExceptionHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class TransferHelper {
	private static Transferable lastTransfer;
	private static HtmlCleaner lastCleaner;
	private static int lastContext;
	
	private static boolean isList;
	private static boolean isTable;
	private static boolean isInternal;
	private static boolean canPaste;

	/**
	 * If the clipboard cannot be read, the method answers false without changing the stored state.
	 */
	public static boolean checkClipboard(int context) {
		Transferable t = null;
		try {
			t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
		} catch(Exception e) {
			// clipboard not accessible, nothing to paste
			return false;
		}
		return checkTransferable(t, context);
	}
	
	/**
	 * Checks whether data of the given flavors can be imported in the given editor context.
	 */
	public static boolean checkFlavorsImportable(DataFlavor[] flavors, int context) {
		// Only the flavor list is inspected, so no transfer or cleaner is stored after this check.
		lastTransfer = null;
		lastCleaner = null;
		lastContext = context;
		isList = isTable = isInternal = canPaste = false;
		boolean importable = false;
		for(DataFlavor flavor : flavors) {
			// A flavor whose class lies under com.wellarel marks internal data, and list or table
			// support is then tested across all flavors.
			if(flavor.isMimeTypeEqual("application/x-java-jvm-local-objectref") && 
					flavor.getRepresentationClass().getName().startsWith("com.wellarel")) {
				isInternal = true;
				isList = (context != 1) &&
						RichTextList.ListTransfer.hasOurFlavor(flavors);
				isTable = (context != 1) &&
						RichTextTable.TableTransfer.hasOurFlavor(flavors);
			} else if(flavor.equals(HtmlEditor.TextTransfer.htmlStringFlavor) || 
					flavor.equals(HtmlEditor.TextTransfer.textStringFlavor) ||
					flavor.equals(DataFlavor.stringFlavor) ) {
				importable = true;
			}
		}
		// For example, internal list data in context 2 gives true, but in context 3 it gives false
		// unless a text flavor is also offered.
		canPaste = importable || (isList && context == 2) ||
				(isTable && context == 3);
		return canPaste;
	}
	
	public static boolean checkTransferable(Transferable t, int context) {
		// Repeating a check with the same Transferable object and context returns the stored
		// answer without rereading the data.
		if(t == lastTransfer && context == lastContext) return canPaste;
		// The transfer is stored first because getTransferString reads it from this field.
		lastTransfer = t;
		lastCleaner = null;
		lastContext = context;
		isList = isTable = isInternal = canPaste = false;
		
		if(t == null) return false;
		
		DataFlavor[] flavors = lastTransfer.getTransferDataFlavors();
		// only the first flavor is tested for internal data
		if(flavors != null && flavors.length > 0 && flavors[0].isMimeTypeEqual("application/x-java-jvm-local-objectref") && 
				flavors[0].getRepresentationClass().getName().startsWith("com.wellarel")) {
			isInternal = true;
			isList = (context != 1) &&
					RichTextList.ListTransfer.hasOurFlavor(flavors);
			isTable = (context != 1) &&
					RichTextTable.TableTransfer.hasOurFlavor(flavors);
		} else if(lastTransfer.isDataFlavorSupported(HtmlEditor.TextTransfer.htmlStringFlavor)) {
			// create a cleaned html text
			try {
				// The cleaner parses the clipboard HTML for this context; any failure is reported
				// and the paste is refused.
				lastCleaner = new HtmlCleaner(getTransferString(HtmlEditor.TextTransfer.htmlStringFlavor), context);
			} catch (Exception e) {
				new UnhandledExceptionHandler().uncaughtException(e);
				return false;
			}
			// For example, HTML holding one table and no paragraphs sets isTable. It can then be
			// pasted in context 1 or 3 but not in context 2.
			isTable = lastCleaner.getCountTable() > 0;
			isList = lastCleaner.getCountList() > 0;
			// lists or tables mixed with each other or with paragraphs cannot be pasted
			if((isList || isTable) && (isList && isTable || lastCleaner.getCountP() > 0)) return false;
		} else if(lastTransfer.isDataFlavorSupported(HtmlEditor.TextTransfer.textStringFlavor) ||
				lastTransfer.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			// pass
		} else return false;
			
		// Plain text, and internal data without list or table flavors, leave both flags false and
		// so can be pasted in any context.
		canPaste = (isList && context == 2) ||
			(isTable && context == 3) || context == 1 || (!isList && !isTable);
		return canPaste;
	}
	
	public static String getTransferString(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The text is read from the transfer stored by the last checkTransferable call; an
		// unsupported flavor throws.
		return (new TextReader(flavor.getReaderForText(lastTransfer))).readText();
	}
	
	public static boolean canPaste() {
		return canPaste;
	}
	
	public static boolean isInternal() {
		return isInternal;
	}
	
	public static boolean isList() {
		return isList;
	}
	
	public static boolean isTable() {
		return isTable;
	}
	
	public static HtmlCleaner getCleaner() {
		return lastCleaner;
	}

	public static Transferable getLastTransfer() {
		return lastTransfer;
	}

	/**
	 * A table takes precedence over a list, and a flag is reported even when canPaste is false, so
	 * "Table Data" can appear for data that cannot be pasted.
	 */
	public static String describePastable() {
		String pastable = canPaste ? "Text" : "";
		if(isTable) {
			pastable = "Table Data";
		} else if(isList) {
			pastable = "List Items";
		}
		return pastable;
	}
}
