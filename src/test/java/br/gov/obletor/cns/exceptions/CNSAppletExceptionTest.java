/*
 * Checks the message CNSAppletException derives from a code: a known code fills in its argument
 * and ends with the code tag, and an unknown code gets a not-found text.
 */
package br.gov.obletor.cns.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CNSAppletExceptionTest {

    @Test
    void descricaoDoCodigoComValorEDoCodigoDesconhecido() {
        assertEquals("A mensagem ja contem o numero maximo de arquivos permitido (1). (CNS-A0308)",
                new CNSAppletException("308", "1").getMessage());
        assertEquals("Descrição do erro 999 não localizada.", new CNSAppletException("999").getMessage());
    }
}
