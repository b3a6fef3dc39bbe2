/*
 * One manifest file entry, a name and a CNPJ string, rendered as a file element with name then
 * CNPJ children; Body collects these entries.
 */
package br.gov.obletor.cns.applets.xml.manifesto;

import java.io.Writer;

import nanoxml.XMLElement;

public class File {
	
	private String name;
	private String CNPJ;
	
	public XMLElement getXMLElement() {
		XMLElement xmle = new XMLElement("file");
		xmle.addChild(new XMLElement("name",name));
		xmle.addChild(new XMLElement("CNPJ",CNPJ));
		return xmle;
	}
	
	public void marshal(Writer out) {}

	public String getCNPJ() {
		return CNPJ;
	}

	public String getName() {
		return name;
	}

	public void setCNPJ(String CNPJ) {
		this.CNPJ = CNPJ;
	}

	public void setName(String name) {
		this.name = name;
	}

}
