/*
 * Keeps an ordered list of Param objects in a Vector and turns it into a nanoxml "header" element.
 * The add, insert, set, remove and array methods all change that one list. getXMLElement walks the
 * list by index, so the XML children come out in list order. Each Param becomes a "param" child
 * whose name attribute comes from getName and whose text comes from getContent.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

public class Header {
	//	Atributos -------------------------------------------------------
	private java.util.Vector paramList;
	//	Construtores ----------------------------------------------------
	public Header() {
		this.paramList = new java.util.Vector();
	}
	//	Métodos ---------------------------------------------------------
	public void addParam(Param param) throws java.lang.IndexOutOfBoundsException {
		this.paramList.addElement(param);
	}// addParam

	public nanoxml.XMLElement getXMLElement() {

		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "header" );
		// The loop runs up to getParamCount, so an empty list gives a header element with no
		// children.
		for ( int i = 0; i < getParamCount(); i++ ) {
			Param param = getParam( i );
			nanoxml.XMLElement xmlElementParam = new nanoxml.XMLElement( "param" );
			xmlElementParam.setAttribute( "name", param.getName() );
			xmlElementParam.setContent( param.getContent() );
			xmlElement.addChild( xmlElementParam );
		}

		return xmlElement;
	}

	public void addParam(int index, Param param) throws java.lang.IndexOutOfBoundsException {
		// insertElementAt moves later params up one place; an index below zero or above the
		// current size throws.
		this.paramList.insertElementAt(param, index);
	}// addParam

	public java.util.Enumeration enumerateParam() {
		return this.paramList.elements();
	}// enumerateParam

	public Param getParam(int index) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.paramList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			//Cast o elementAt antes de retornar ...
			return (Param)this.paramList.elementAt(index);
		}
	}// getParam

	public Param[] getParam() {
		int index = 0;
		// The array is sized to the current count and filled by copying, so later changes to the
		// list do not change the returned array.
		Param[] array = new Param[this.paramList.size()];

		for(index = 0; index < array.length; index++) {
			//Cast o elementAt antes de retornar ...
			array[index] = (Param)this.paramList.elementAt(index);
		}// for
		return array;
	}//getParam[]

	public int getParamCount() {
		return this.paramList.size();
	}// getParamCount

	public void removeAllParam() {
		this.paramList.removeAllElements();
	}// removeAllParam

	public Param removeParam(int index) {
		// The element is read before it is removed so it can be returned; an invalid index throws
		// from elementAt.
		Param object = (Param)this.paramList.elementAt(index);
		this.paramList.removeElementAt(index);
		return object;
	} // removeParam

	public void setParam(int index, Param param) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.paramList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			this.paramList.setElementAt(param, index);
		}
	} // setParam

	public void setParam(Param[] array) {
		// The list is cleared first and then refilled in array order; a null array throws after
		// the list is already empty.
		this.paramList.removeAllElements();

		for (int index = 0; index < array.length; index++) {
			this.paramList.addElement(array[index]);
		}// for
	}// setParam[]

}// Header
