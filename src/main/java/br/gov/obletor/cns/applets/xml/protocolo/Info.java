/*
 * Holds one text, empty until set, and renders it as a nanoxml info element with that text as its
 * body.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

public class Info {
	//	Atributos -------------------------------------------------------
	private String content = "";
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		return new nanoxml.XMLElement( "info", this.content );
	}

	public void setContent( String value ) {
		this.content = value;
	}// setContent
}// Info
