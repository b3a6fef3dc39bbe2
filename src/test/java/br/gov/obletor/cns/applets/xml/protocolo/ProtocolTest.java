/*
 * Builds a protocol whose header has two params and whose body holds an info path and a table with
 * one row and one column. It marshals the protocol to XML text, parses that text back with nanoxml
 * and reads values through Elementos by dotted paths. The column value contains & and <, so its
 * assertion passes only if the marshalled text survives parsing with those characters intact.
 */
package br.gov.obletor.cns.applets.xml.protocolo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.gov.obletor.cns.applets.utils.xml.Elementos;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;

class ProtocolTest {

    @Test
    void protocoloMontadoComoPelaRegraElidoPeloEnvioMensagem() throws Exception {
        Header header = new Header();
        // Each name/value pair becomes its own Param and is added to the header in array order.
        for (String[] p : new String[][] {{"fileversion", "S05.40"}, {"filetype", "RE"}}) {
            Param param = new Param();
            param.setName(p[0]);
            param.setContent(p[1]);
            header.addParam(param);
        }
        Body body = new Body();
        Info info = new Info();
        info.setContent("c:\\sefip\\sefip.re");
        body.setInfo(info);
        Column column = new Column();
        column.setName("competencia");
        column.setContent("01/2008 & <A>");
        Row row = new Row();
        row.addColumn(column);
        Table table = new Table();
        table.addRow(row);
        body.addTable(table);
        Protocol protocolo = new Protocol();
        protocolo.setHeader(header);
        protocolo.setBody(body);

        XMLElement xml = new XMLElement();
        xml.parseString(protocolo.marshal());
        Elementos elementos = new Elementos(xml);
        // One buffer is reused for every lookup, and each assertion after a getElemento call
        // expects it to hold only that call's value.
        StringBuffer valor = new StringBuffer();

        // Only this first lookup also checks the returned count, which is 1 for a single match;
        // the later calls ignore their return value.
        assertEquals(1, elementos.getElemento("protocol.header.param.fileversion", valor, 0));
        assertEquals("S05.40", valor.toString());
        elementos.getElemento("protocol.header.param.filetype", valor, 0);
        assertEquals("RE", valor.toString());
        elementos.getElemento("protocol.header.body.info", valor, 0);
        assertEquals("c:\\sefip\\sefip.re", valor.toString());
        elementos.getElemento("protocol.header.body.table.row.column.competencia", valor, 0);
        assertEquals("01/2008 & <A>", valor.toString());
    }
}
