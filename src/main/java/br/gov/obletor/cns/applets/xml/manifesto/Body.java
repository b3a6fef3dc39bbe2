/*
 * Keeps an ordered list of manifest File entries and renders them as a body XML element with one
 * file child per entry, in list order. Manifest creates one Body and adds it after the envelope.
 */
package br.gov.obletor.cns.applets.xml.manifesto;

import java.util.Enumeration;
import java.util.Vector;

import nanoxml.XMLElement;

public class Body {
	private Vector fileList;

	public Body() {
		super();
		fileList = new Vector();
	}
	
	/**
	 * An empty list yields a body element with no children.
	 */
	public XMLElement getXMLElement() {
		XMLElement xmle = new XMLElement("body");
		for (int i=0;i<getFileCount();i++)
			xmle.addChild(getFile(i).getXMLElement());
		return xmle;
	}

	public void addFile(File _file) throws IndexOutOfBoundsException {
		fileList.addElement(_file);
	}

	public void addFile(int index, File _file) throws IndexOutOfBoundsException {
		// Later entries shift up by one.
		fileList.insertElementAt(_file, index);
	}

	public Enumeration enumerateFile() {
		return fileList.elements();
	}

	public File getFile(int index) throws IndexOutOfBoundsException {
		// An index equal to the size passes this check; Vector then throws
		// ArrayIndexOutOfBoundsException, which is still an IndexOutOfBoundsException.
		if (index < 0 || index > fileList.size()) {
			throw new IndexOutOfBoundsException();
		}
		return (File) fileList.elementAt(index);
	}

	/**
	 * The array is new, so reordering it leaves the list unchanged, though the entries are shared.
	 */
	public File[] getFile() {
		int size = fileList.size();
		File[] mArray = new File[size];
		for (int index = 0; index < size; index++) {
			mArray[index] = (File) fileList.elementAt(index);
		}
		return mArray;
	}

	public int getFileCount() {
		return fileList.size();
	}

	public void removeAllFile() {
		fileList.removeAllElements();
	}

	public File removeFile(int index) {
		Object obj = fileList.elementAt(index);
		fileList.removeElementAt(index);
		return (File) obj;
	}

	public void setFile(int index, File _file)
			throws IndexOutOfBoundsException {
		if (index < 0 || index > fileList.size()) {
			throw new IndexOutOfBoundsException();
		}
		fileList.setElementAt(_file, index);
	}
	
	public void setFile(File[] fArray) {
		// The list is cleared first, so a null array empties it before the NullPointerException.
		fileList.removeAllElements();
		for (int i = 0; i < fArray.length; i++) {
			fileList.addElement(fArray[i]);
		}
	}

}
