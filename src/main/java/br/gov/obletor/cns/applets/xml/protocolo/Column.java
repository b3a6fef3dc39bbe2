/*
 * Holds a column name and text, both empty until set, and renders them as a nanoxml column element
 * whose body is the text and whose name attribute is the name.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

public class Column {
	//	Atributos -------------------------------------------------------
	private String name = "";
	private String content = "";
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "column", this.content );
		xmlElement.setAttribute( "name", this.name );

		return xmlElement;
	}

	public void setName( String value ) {
		this.name = value;
	}// setName

	public void setContent( String value ) {
		this.content = value;
	}// setContent
}// Column
