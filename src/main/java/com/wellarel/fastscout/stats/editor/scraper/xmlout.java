/*
 * Builds a dom4j document in memory: the constructor creates the root, addObject appends a child
 * and makes it current, addObjectData sets attributes on the current child or on a given element,
 * and output writes it all pretty-printed to a file. Data for a child must come after the
 * addObject that creates it.
 */
package com.wellarel.fastscout.stats.editor.scraper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The XML of one scrape: a root element, one child element per object added, and each datum as an
 * attribute of the object last added (or of the root, through xmlroot).
 */
public class xmlout {

	private Document doc = DocumentHelper.createDocument();
	public Element xmlroot;
	/**
	 * The child most recently added by addObject, which addObjectData(name, value) writes to.
	 */
	private Element object;

	public xmlout(String root) {
		xmlroot = doc.addElement(root);
	}

	public void addObject(String name) {
		// Replaces the current object, so data added afterwards goes to this new child and earlier
		// children can be reached only through xmlroot.
		object = xmlroot.addElement(name);
	}

	/**
	 * A null value leaves the attribute out.
	 */
	public void addObjectData(String name, String value) {
		addObjectData(object, name, value);
	}

	public void addObjectData(Element element, String name, String value) {
		element.addAttribute(name, value);
	}

	public void output(String filename) throws IOException {
		// Try-with-resources closes the file even when writing throws; the document stays in
		// memory and can be written again.
		try (OutputStream out = new FileOutputStream(filename)) {
			new XMLWriter(out, OutputFormat.createPrettyPrint()).write(doc);
		}
	}
}
