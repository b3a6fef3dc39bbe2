/*
 * Tests the Assinatura applet on pages built from assinatura.properties. There, js. keys set what
 * page functions return and param.classeAssinatura picks the signing class. Each test waits for
 * appletstarted, presses Aceitar Termo and reads the outcome from the page's AceitarContrato or
 * cnsAlert calls.
 */
package br.gov.obletor.cns.applets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.Paginas.aperta;
import static plugin.Paginas.botao;
import static plugin.Paginas.espera;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import plugin.Pagina;
import plugin.Paginas;

class AssinaturaTest {

    private Assinatura aceita(Pagina pagina) throws Exception {
        Assinatura applet = (Assinatura) pagina.getApplet(null);
        espera(pagina, "appletstarted");
        aperta(applet, "Aceitar Termo");
        return applet;
    }

    @Test
    void aceitarAssinaOTermoComOCertificadoDaPagina() throws Exception {
        Pagina pagina = Paginas.abre(Paginas.pagina("assinatura.properties"));
        Assinatura applet = aceita(pagina);
        String assinado = espera(pagina, "AceitarContrato")[1];
        // A DER-encoded signature starts with the ASN.1 SEQUENCE tag, hex 30; the result is then
        // checked with getVerify.
        assertTrue(assinado.startsWith("30"), assinado);
        assertTrue(applet.getVerify(assinado, assinado));
    }

    @Test
    void semCertificadoDoTitularAPaginaRecebeVazioEPodeRecusar() throws Exception {
        Properties p = Paginas.pagina("assinatura.properties");
        p.setProperty("js.jsGetSubject", "Beltrano");
        Pagina pagina = Paginas.abre(p);
        Assinatura applet = aceita(pagina);
        assertEquals("", espera(pagina, "AceitarContrato")[1]);
        assertTrue(botao(applet, "Aceitar Termo").isEnabled());
        assertTrue(botao(applet, "Não Aceitar Termo").isEnabled());
        aperta(applet, "Não Aceitar Termo");
        espera(pagina, "naoaceitarcontrato");
    }

    /** Uma classe que nao assina: a pagina a nomeia, mas ela nao chega a ser criada. */
    public static class NaoAssina {
        /**
         * Static, so the test can see afterwards whether any instance was built; nothing in this
         * test sets it back.
         */
        static boolean criada;

        public NaoAssina() {
            criada = true;
        }
    }

    @Test
    void classeQueNaoAssinaNaoECriada() throws Exception {
        Properties p = Paginas.pagina("assinatura.properties");
        p.setProperty("param.classeAssinatura", NaoAssina.class.getName());
        Pagina pagina = Paginas.abre(p);
        aceita(pagina);
        // The page is alerted with a message ending in the code (CNS-A0401), and the constructor
        // never runs.
        assertTrue(espera(pagina, "cnsAlert")[1].endsWith("(CNS-A0401)"));
        assertEquals(false, NaoAssina.criada);
    }

    @Test
    void assinaturaPeloNavegadorComXASignVerify() throws Exception {
        Properties p = Paginas.pagina("assinatura.properties");
        p.setProperty("param.classeAssinatura", "br.gov.obletor.icp.jni.XASignVerify");
        p.setProperty("js.getpk7SignRet", "0");
        // The page's PKCS7 text holds five bytes in base64. With return code 0 the applet must
        // hand the page their hex, so 30 82 01 0a 7f becomes 3082010a7f.
        p.setProperty("js.getpk7Sign", "-----BEGIN PKCS7-----" + Base64.getEncoder().encodeToString(
                new byte[] {0x30, (byte) 0x82, 0x01, 0x0a, 0x7f}) + "-----END PKCS7-----");
        Pagina pagina = Paginas.abre(p);
        aceita(pagina);
        espera(pagina, "signText");
        assertEquals("3082010a7f", espera(pagina, "AceitarContrato")[1]);

        p.setProperty("js.getpk7SignRet", "101");
        p.setProperty("js.getpk7SignRetDesc", "certificado revogado");
        pagina = Paginas.abre(p);
        aceita(pagina);
        // Return code 101 with a description becomes an alert for code 011 carrying that
        // description, and the page still receives an empty result.
        assertEquals(new CNSAppletException("011", "certificado revogado").getMessage(), espera(pagina, "cnsAlert")[1]);
        assertEquals("", espera(pagina, "AceitarContrato")[1]);
    }

    /** Sem certificado para o primeiro titular, a proxima assinatura busca os do titular seguinte. */
    @Test
    void cadaBibliotecaBuscaOsCertificadosDoTitularSeguinte() throws Exception {
        // The issuer Outra Empresa matches no certificate of the first subject, so the first press
        // returns empty. SignMessage frees its handle on that path. After the subject changes to
        // Ciclano, the second press therefore loads Ciclano's list and must yield a signature that
        // verifies. Each of the three native classes is held to this.
        for (String classe : new String[] {"jni.SignVerify", "jni1.SignVerify", "jni3.SignVerify"}) {
            Properties p = Paginas.pagina("assinatura.properties");
            p.setProperty("param.classeAssinatura", "br.gov.obletor.icp." + classe);
            p.setProperty("js.jsGetCnIssuer", "Outra Empresa");
            Pagina pagina = Paginas.abre(p);
            Assinatura applet = aceita(pagina);
            assertEquals("", espera(pagina, "AceitarContrato")[1]);
            p.setProperty("js.jsGetSubject", "Ciclano");
            aperta(applet, "Aceitar Termo");
            String assinado = espera(pagina, "AceitarContrato", 2)[1];
            assertTrue(applet.getVerify(assinado, assinado), classe + ": " + assinado);
        }
    }
}
