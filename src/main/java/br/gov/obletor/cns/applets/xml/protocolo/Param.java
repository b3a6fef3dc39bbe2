/*
 * Plain holder for a name and a text value, both empty until set; unlike Column it has getters and
 * no method that builds XML.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

public class Param {
	//	Atributos -------------------------------------------------------
	private String name = "";
	private String content = "";
	//	Métodos ---------------------------------------------------------
	public String getName( ) {
		return this.name;
	}// getName

	public String getContent( ) {
		return this.content;
	}// getContent

	public void setName( String value ) {
		this.name = value;
	}// setName

	public void setContent( String value ) {
		this.content = value;
	}// setContent
}// Param
