/*
 * Builds a protocol XML document from a header, a body and a footer. The constructor makes default
 * parts, and the setters may swap any of them. getXMLElement reads all three again on each call,
 * so a swap shows in every later marshal.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

public class Protocol {
	//	Atributos -------------------------------------------------------
	private final String HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>";
	private Header header;
	private Body body;
	private Footer footer;
	//	Construtores ----------------------------------------------------
	public Protocol() {
		header = new Header();
		body = new Body();
		footer = new Footer();
	}
	//	Métodos ---------------------------------------------------------
	/**
	 * O body fica dentro do header (protocol.header.body.info), seguido do footer.
	 */
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "protocol" );
		nanoxml.XMLElement xmlHeader = this.header.getXMLElement();
		xmlHeader.addChild( this.body.getXMLElement() );
		xmlElement.addChild( xmlHeader );
		xmlElement.addChild( this.footer.getXMLElement() );

		return xmlElement;
	}

	public String marshal() throws java.io.IOException {
		// Joined as text in front of the tree; it names ISO-8859-1, so the String must be written
		// out in that charset.
		return HEADER + getXMLElement().toString();
	}

	public Footer getFooter() {
		return this.footer;
	}

	public void setFooter(Footer footer) {
		this.footer = footer;
	}

	public void setHeader(Header header) {
		this.header = header;
	}

	public void setBody(Body body) {
		this.body = body;
	}
}// Protocol
