package br.gov.obletor.cns.applets.xml.protocolo;

public class Footer implements java.io.Serializable {
	//	Atributos -------------------------------------------------------
	private java.lang.String contentId = "";
	private java.lang.String date = "";
	private java.lang.String time = "";
	private java.lang.String protocoloId = "";
	private java.lang.String signature = "";
	//	Construtores ----------------------------------------------------
	public Footer() {
		//Não faz nada
	}// Footer
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "footer" );

		xmlElement.addChild( new nanoxml.XMLElement( "protocol_date", this.date ) );
		xmlElement.addChild( new nanoxml.XMLElement( "protocol_time", this.time ) );
		xmlElement.addChild( new nanoxml.XMLElement( "protocol_id", this.protocoloId ) );
		xmlElement.addChild( new nanoxml.XMLElement( "signature", this.signature ) );
		xmlElement.addChild( new nanoxml.XMLElement( "content_id", this.contentId ) );

		return xmlElement;
	}
	/**
	* Get the 'date' attribute's value
	*
	* @return This attribute's value.
	*/
	public java.lang.String getDate( ) {
		return this.date;
	}// getDate

	/**
	* Get the 'ProtocoloId' attribute's value
	*
	* @return This attribute's value.
	*/
	public java.lang.String getProtocoloId( ) {
		return this.protocoloId;
	}// getProtocoloId

	/**
	* Get the 'time' attribute's value
	*
	* @return This attribute's value.
	*/
	public java.lang.String getTime( ) {
		return this.time;
	}// getTime

	/**
	* Set the 'date' attribute's value
	*
	* @param value The new value of this attribute
	*/
	public void setDate( java.lang.String value ) {
		this.date = value;
	}// setDate


	/**
	* Set the 'ProtocoloId' attribute's value
	*
	* @param value The new value of this attribute
	*/
	public void setProtocoloId( java.lang.String value ) {
		this.protocoloId = value;
	}// setProtocoloId

	/**
	* Set the 'time' attribute's value
	*
	* @param value The new value of this attribute
	*/
	public void setTime( java.lang.String value ) {
		this.time = value;
	}// setTime

	public java.lang.String getContentId() {
		return this.contentId;
	}

	public java.lang.String getSignature() {
		return this.signature;
	}

	public void setContentId(java.lang.String string) {
		this.contentId = string;
	}

	public void setSignature(java.lang.String string) {
		this.signature = string;
	}

}
