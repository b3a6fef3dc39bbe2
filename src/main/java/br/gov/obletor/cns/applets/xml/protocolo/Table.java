package br.gov.obletor.cns.applets.xml.protocolo;

public class Table {
	//	Atributos -------------------------------------------------------
	private String name = "";
	private java.util.Vector rowList;
	//	Construtores ----------------------------------------------------
	public Table() {
		//	A variável name não está sendo populada
		this.rowList = new java.util.Vector();
	}
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "table" );
		xmlElement.setAttribute( "name", this.name );

		for ( int i = 0; i < getRowCount(); i++ ) {
			xmlElement.addChild( getRow( i ).getXMLElement() );
		}

		return xmlElement;
	}
	public void addRow(Row row) throws java.lang.IndexOutOfBoundsException {
		this.rowList.addElement(row);
	}// addRow

	public void addRow(int index, Row row) throws java.lang.IndexOutOfBoundsException {
		this.rowList.insertElementAt(row, index);
	}// addRow

	public java.util.Enumeration enumerateRow() {
		return this.rowList.elements();
	}// enumerateRow

	public Row getRow(int index) throws java.lang.IndexOutOfBoundsException {
		//Lance uma exceção ...
		if ((index < 0) || (index > this.rowList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			//	Devolve a linha com os elementos
			return (Row)this.rowList.elementAt(index);
		}
	}// getRow

	public Row[] getRow() {
		int index = 0;
		Row[] array = new Row[this.rowList.size()];

		for(index = 0; index < array.length; index++) {
			//Cast o elementAt antes de retornar ...
			array[index] = (Row)this.rowList.elementAt(index);
		}// for
		return array;
	}//getRow[]

	public int getRowCount() {
		return this.rowList.size();
	}// getRowCount

	public void removeAllRow() {
		this.rowList.removeAllElements();
	}// removeAllRow

	public Row removeRow(int index) {
		Row object = (Row)this.rowList.elementAt(index);
		this.rowList.removeElementAt(index);
		return object;
	} // removeRow

	public void setRow(int index, Row row) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.rowList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			this.rowList.setElementAt(row, index);
		}
	} // setRow

	public void setRow(Row[] array) {
		this.rowList.removeAllElements();

		for (int index = 0; index < array.length; index++) {
			this.rowList.addElement(array[index]);
		}// for
	}// setRow[]

	/**
	* Get the 'name' attribute's value
	*
	* @return This attribute's value.
	*/
	public String getName( ) {
		return this.name;
	}// getName

	/**
	* Set the 'name' attribute's value
	*
	* @param value The new value of this attribute
	*/
	public void setName( String value ) {
		this.name = value;
	}// setName
}// Table
