package br.gov.obletor.cns.applets.xml.protocolo;

public class Row {
	//	Atributos -------------------------------------------------------
	private java.util.Vector columnList;
	//	Construtores ----------------------------------------------------
	public Row() {
		this.columnList = new java.util.Vector();
	}
	//	Métodos ---------------------------------------------------------
	public nanoxml.XMLElement getXMLElement() {
		nanoxml.XMLElement xmlElement = new nanoxml.XMLElement( "row" );

		for ( int i = 0; i < getColumnCount(); i++ ) {
			Column column = getColumn( i );
			xmlElement.addChild( column.getXMLElement() );
		}

		return xmlElement;
	}

	public void addColumn(Column column) throws java.lang.IndexOutOfBoundsException {
		this.columnList.addElement(column);
	}// addColumn

	public void addColumn(int index, Column column) throws java.lang.IndexOutOfBoundsException {
		this.columnList.insertElementAt(column, index);
	}// addColumn

	public java.util.Enumeration enumerateColumn() {
		return this.columnList.elements();
	}// enumerateColumn

	public Column getColumn(int index) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.columnList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			//Cast o elementAt antes de retornar ...
			return (Column)this.columnList.elementAt(index);
		}
	}// getColumn

	public Column[] getColumn() {
		int index = 0;
		Column[] array = new Column[this.columnList.size()];

		for(index = 0; index < array.length; index++) {
			//Cast o elementAt antes de retornar ...
			array[index] = (Column)this.columnList.elementAt(index);
		}// for
		return array;
	}//getColumn[]

	public int getColumnCount() {
		return this.columnList.size();
	}// getColumnCount

	public void removeAllColumn() {
		this.columnList.removeAllElements();
	}// removeAllColumn

	public Column removeColumn(int index) {
		Column object = (Column)this.columnList.elementAt(index);
		this.columnList.removeElementAt(index);
		return object;
	} // removeColumn

	public void setColumn(int index, Column column) throws java.lang.IndexOutOfBoundsException {
		// Lança uma exceção se o index está out of bounds
		if ((index < 0) || (index > this.columnList.size())) {
			throw new java.lang.IndexOutOfBoundsException();
		} else {
			this.columnList.setElementAt(column, index);
		}
	} // setColumn

	public void setColumn(Column[] array) {
		this.columnList.removeAllElements();

		for (int index = 0; index < array.length; index++) {
			this.columnList.addElement(array[index]);
		}// for
	}// setColumn[]

}// Row
