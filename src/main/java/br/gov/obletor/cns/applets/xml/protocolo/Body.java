package br.gov.obletor.cns.applets.xml.protocolo;

public class Body {
	//	Atributos -------------------------------------------------------
	private String service = "";
	private String version = "";

	private java.util.Vector tableList;

	private br.gov.obletor.cns.applets.xml.protocolo.Row row;

	private br.gov.obletor.cns.applets.xml.protocolo.Info info;

	//	Construtores ----------------------------------------------------
	public Body() {
		version  = "1.0";

		tableList = new java.util.Vector();

		row = new br.gov.obletor.cns.applets.xml.protocolo.Row();
	}
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "body" );
		xmlElement.setAttribute( "service", this.service );
		xmlElement.setAttribute( "version", this.version );

		if ( this.info != null ) {
			xmlElement.addChild( this.info.getXMLElement() );
		}

		for ( int i = 0; i < getTableCount(); i++ ) {
			Table table = getTable( i );
			xmlElement.addChild( table.getXMLElement() );
		}

		return xmlElement;
	}
	public void addTable(Table table) throws java.lang.IndexOutOfBoundsException {
		this.tableList.addElement(table);
	}// addTable

	public void addTable(int index, Table table) throws java.lang.IndexOutOfBoundsException {
		this.tableList.insertElementAt(table, index);
	}// addTable

	public java.util.Enumeration enumerateTable() {
		return this.tableList.elements();
	}// enumerateTable

	public Table getTable(int index) throws java.lang.IndexOutOfBoundsException {
		// Throw an exception if the index is out of bounds
		if ((index < 0) || (index > this.tableList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			// Cast the elementAt(index) before returning ...
			return (Table)this.tableList.elementAt(index);
		}
	}// getTable

	public Table[] getTable() {
		int index = 0;
		Table[] array = new Table[this.tableList.size()];

		for(index = 0; index < array.length; index++) {
			//Cast o elementAt antes de retornar ...
			array[index] = (Table)this.tableList.elementAt(index);
		}// for
		return array;
	}//getTable[]

	public int getTableCount() {
		return this.tableList.size();
	}// getTableCount

	public void removeAllTable() {
		this.tableList.removeAllElements();
	}// removeAllTable

	public Table removeTable(int index) {
		Table object = (Table)this.tableList.elementAt(index);
		this.tableList.removeElementAt(index);
		return object;
	} // removeTable

	public void setTable(int index, Table table) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.tableList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			this.tableList.setElementAt(table, index);
		}
	} // setTable

	public void setTable(Table[] array) {
		this.tableList.removeAllElements();

		for (int index = 0; index < array.length; index++) {
			this.tableList.addElement(array[index]);
		}// for
	}// setTable[]

	/**
	* Pegue o valor atributo 'service'
	*
	* @return This attribute's value.
	*/
	public String getService( ) {
		return this.service;
	}// getService

	/**
	* Pegue o valor atributo 'Version'
	*
	* @return This attribute's value.
	*/
	public String getVersion( ) {
		return this.version;
	}// getVersion

	/**
	* Defina o valor atributo 'service'
	*
	* @param value The new value of this attribute
	*/
	public void setService( String value ) {
		this.service = value;
	}// setService

	/**
	* Defina o valor atributo 'Version'
	*
	* @param value The new value of this attribute
	*/
	public void setVersion( String value ) {
		this.version = value;
	}// setVersion

	public Info getInfo() {
		return this.info;
	}

	public void setInfo(Info info) {
		this.info = info;
	}
}// Body
