/*
 * Holds a manifest's envelope fields as strings and renders them as an envelope XML element, which
 * Manifest places first. Setters only store values; the version must hold an integer string before
 * getXMLElement is called, since it is parsed there to decide whether the record-format fields are
 * written.
 */
package br.gov.obletor.cns.applets.xml.manifesto;

import nanoxml.XMLElement;

public class Envelope {
	private String from; 
	private String to;
	private String blksize;
	private String format;
	private String lrecl;
	private String recfm;
	private String version; 
	private String nameVersion;
	private String reply;
	private String who;
	private String filter;
	private String subject; 
	private String details;
	
	public String getBlksize() {
		return blksize;
	}

	public void setBlksize(String blksize) {
		this.blksize = blksize;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getLrecl() {
		return lrecl;
	}

	public void setLrecl(String lrecl) {
		this.lrecl = lrecl;
	}

	public String getRecfm() {
		return recfm;
	}

	public void setRecfm(String recfm) {
		this.recfm = recfm;
	}

	/**
	 * Children come out in a fixed order: from, to, version, the optional four record-format
	 * fields, then reply, who, filter, subject, details.
	 */
	public XMLElement getXMLElement() {
		XMLElement xmle = new XMLElement("envelope");
		xmle.addChild(new XMLElement("from",from));
		xmle.addChild(new XMLElement("to",to));
		xmle.addChild(new XMLElement("version",version));
		// Integer.parseInt throws NumberFormatException for a null or non-numeric version. For
		// example, "1" omits blksize, format, lrecl and recfm, while "2" writes them between
		// version and reply.
		if(Integer.parseInt(version) > 1) {
			xmle.addChild(new XMLElement("blksize",blksize));
			xmle.addChild(new XMLElement("format",format));
			xmle.addChild(new XMLElement("lrecl",lrecl));
			xmle.addChild(new XMLElement("recfm",recfm));
		}
		xmle.addChild(new XMLElement("reply",reply));
		xmle.addChild(new XMLElement("who",who));
		xmle.addChild(new XMLElement("filter",filter));
		xmle.addChild(new XMLElement("subject",subject));
		xmle.addChild(new XMLElement("details",details));
		return xmle;
	}

	public String getFrom() {
		return from;
	}

	public String getReply() {
		return reply;
	}

	public String getTo() {
		return to;
	}

	public String getVersion() {
		return version;
	}
	
	public String getNameVersion() {
		return nameVersion;
	}
	
	public String getWho() {
		return who;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setNameVersion(String nameVersion) {
		this.nameVersion = nameVersion;
	}
	
	public void setWho(String who) {
		this.who = who;
	}
	
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getDetails() {
		return details;
	}

	public String getSubject() {
		return subject;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

}
