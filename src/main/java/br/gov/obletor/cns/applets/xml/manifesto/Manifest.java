/*
 * Top of the manifest model: it creates its own Body and Envelope, exposes them for filling, and
 * marshal() puts a fixed ISO-8859-1 XML declaration before a manifest element holding envelope,
 * body and sign, in that order.
 */
package br.gov.obletor.cns.applets.xml.manifesto;

import java.io.IOException;

import nanoxml.XMLElement;

public class Manifest {
	private final String HEADER = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>";
	private Body body;
	private Envelope envelope;
	private String sign;

	public Manifest() {
		super();
		body = new Body();
		envelope = new Envelope();
	}

	public XMLElement getXMLElement() {
		XMLElement xmle = new XMLElement("manifest");
		xmle.addChild(envelope.getXMLElement());
		xmle.addChild(body.getXMLElement());
		xmle.addChild(new XMLElement("sign",sign));
		return xmle;
	}
	
	/**
	 * The envelope version must already be numeric here, or building the element throws
	 * NumberFormatException.
	 */
	public String marshal() throws IOException {
		return HEADER + getXMLElement().toString();
	}
	
	public Body getBody() {
		return body;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

}
