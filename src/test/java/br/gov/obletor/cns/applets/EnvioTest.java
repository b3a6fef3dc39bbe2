/*
 * Tests the sending flow. CnsEnvio includes a file checked by the page's rule and saves it as a
 * zip with a content entry, a manifest and a protocol, plus a seal file beside it. The page from
 * enviomensagem.properties later checks that seal before sending. Expected signatures come from
 * signing the same digest with jni.SignVerify and a fixed subject and issuer, so equality assumes
 * repeated signatures come out identical. Helpers click buttons and answer dialogs, then wait for
 * the page calls the applet makes.
 */
package br.gov.obletor.cns.applets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.Paginas.aperta;
import static plugin.Paginas.botao;
import static plugin.Paginas.espera;
import static plugin.Paginas.janela;

import br.gov.obletor.cns.applets.utils.LacreDeEnvio;
import br.gov.obletor.cns.applets.utils.Signature;
import br.gov.obletor.cns.applets.utils.xml.Elementos;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.exceptions.ListAppletExceptions;
import br.gov.obletor.cns.regras.RegrasTest;
import br.gov.obletor.cns.utils.hash.Digest;
import br.gov.obletor.icp.jni.SignVerify;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.swing.JFileChooser;

import nanoxml.XMLElement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.Pagina;
import plugin.Paginas;

class EnvioTest {

    /**
     * Fresh per test; holds the included files, the saved zip and its seal file.
     */
    @TempDir
    Path dir;

    /** Abre o CnsEnvio da pagina de exemplo e inclui o arquivo de conteudo dado. */
    private Pagina incluir(String conteudo) throws Exception {
        // Files.writeString writes UTF-8, which is why the .cns entry is later decoded as UTF-8 to
        // compare.
        Files.writeString(dir.resolve("dados.txt"), conteudo);
        return incluir(Paginas.pagina("cnsenvio.properties"), "dados.txt");
    }

    /** Abre o CnsEnvio da pagina dada e inclui o arquivo de nome dado da pasta do teste. */
    private Pagina incluir(Properties p, String nome) throws Exception {
        Pagina pagina = Paginas.abre(p);
        aperta((Container) pagina.getApplet(null), "Incluir");
        Paginas.responde(janela(FileDialog.class), dir + File.separator, nome);
        return pagina;
    }

    /** A assinatura gravada no manifesto da mensagem. */
    private static String assinaturaDoManifesto(File zip) throws Exception {
        XMLElement manifesto = new XMLElement();
        manifesto.parseString(entradas(zip).get("manifesto.xml"));
        StringBuffer valor = new StringBuffer();
        // Index 0 takes the first manifest.sign found, and its value is appended to the empty
        // buffer.
        new Elementos(manifesto).getElemento("manifest.sign", valor, 0);
        return valor.toString();
    }

    /** Salva a mensagem incluida como msgteste.zip. */
    private File salvar(Pagina pagina) throws Exception {
        return salvar(pagina, dir.resolve("msgteste.zip").toFile());
    }

    /** Salva a mensagem incluida com o nome escolhido no dialogo. */
    private File salvar(Pagina pagina, File zip) throws Exception {
        espera(pagina, "SeguirIncluir");
        aperta((Container) pagina.getApplet(null), "Salvar");
        // The chooser sits somewhere inside a JDialog, hence the recursive search. Selecting and
        // approving run on the event thread, and invokeAndWait returns only after both are done.
        final JFileChooser escolha = (JFileChooser) procura(janela(JDialog.class), JFileChooser.class);
        EventQueue.invokeAndWait(() -> {
            escolha.setSelectedFile(zip);
            escolha.approveSelection();
        });
        espera(pagina, "SeguirSalvar");
        return zip;
    }

    /**
     * Depth-first in getComponents order; returns the first component of the type at any depth, or
     * null when none exists.
     */
    private static Component procura(Container c, Class<?> tipo) {
        for (Component filho : c.getComponents()) {
            Component achado = tipo.isInstance(filho) ? filho
                    : filho instanceof Container ? procura((Container) filho, tipo) : null;
            if (achado != null) {
                return achado;
            }
        }
        return null;
    }

    private static TreeMap<String, String> entradas(File zip) throws Exception {
        TreeMap<String, String> entradas = new TreeMap<String, String>();
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
                // ISO-8859-1 maps each byte to one char, so getBytes with the same charset
                // restores the exact entry bytes for the checks below.
                entradas.put(e.getName(), new String(z.readAllBytes(), "ISO-8859-1"));
            }
        }
        return entradas;
    }

    private static String assina(String texto) throws Exception {
        return new SignVerify().SignMessage("Fulano de Tal", "Empresa Teste", texto);
    }

    @Test
    void incluirChecaOArquivoPelaRegraEOAcrescentaAMensagem() throws Exception {
        Pagina pagina = incluir("01EMPRESA TESTE LTDA\n02DETALHE\n99FIM\n");
        espera(pagina, "SeguirIncluir");
        espera(pagina, "ObterAssunto");
        Container applet = (Container) pagina.getApplet(null);
        assertTrue(botao(applet, "Salvar").isEnabled());
        assertTrue(botao(applet, "Excluir").isEnabled());

        pagina = incluir("01EMPRESA TESTE LTDA\n05TIPO QUE A REGRA NAO ACEITA\n99FIM\n");
        // A record of type 05 breaks the rule: the alert carries code 360 with that type, and
        // Salvar stays disabled.
        assertEquals(new CNSAppletException("360", "05").getMessage(), espera(pagina, "alert")[1]);
        assertFalse(botao((Container) pagina.getApplet(null), "Salvar").isEnabled());
    }

    @Test
    void salvarAssinaGravaManifestoProtocoloELacre() throws Exception {
        String conteudo = "01CONVÊNIO AÇÃO LTDA\n02DETALHE\n99FIM\n";
        File zip = salvar(incluir(conteudo));

        TreeMap<String, String> entradas = entradas(zip);
        // TreeMap keeps names sorted. The content entry name is 20 characters before .cns in both
        // tests here: 15 zeros before dados, 14 before FGTSCR.
        assertEquals("[000000000000000dados.cns, manifesto.xml, protocolo.xml]", entradas.keySet().toString());
        assertEquals(conteudo, new String(entradas.get("000000000000000dados.cns").getBytes("ISO-8859-1"), "UTF-8"));
        XMLElement manifesto = new XMLElement();
        manifesto.parseString(entradas.get("manifesto.xml"));
        Elementos m = new Elementos(manifesto);
        StringBuffer valor = new StringBuffer();
        m.getElemento("manifest.body.file.name", valor, 0);
        // The details check below expects the first record's text after its 01 prefix, with the
        // accented letters intact.
        assertEquals("000000000000000dados", valor.toString());
        // Lido dos bytes, para que o encoding declarado conte.
        assertEquals("Empresa : CONVÊNIO AÇÃO LTDA", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(entradas.get("manifesto.xml").getBytes("ISO-8859-1")))
                .getElementsByTagName("details").item(0).getTextContent());
        // The manifest signature is over the hex digest of the content text, not of the zip.
        assertEquals(assina(new Digest().digestAsHex(conteudo)), assinaturaDoManifesto(zip));
        assertTrue(entradas.get("protocolo.xml").contains("<param name=\"filetype\">GENERICO</param>"));

        Properties lacre = new Properties();
        // The seal sits beside the zip, named as a dot, the name without .zip and ~.l; its LAC key
        // signs the digest of the finished zip file.
        lacre.load(new FileInputStream(new File(dir.toFile(), ".msgteste~.l")));
        assertEquals(assina(new Digest().digestAsHex(zip)), lacre.getProperty("LAC"));
    }

    @Test
    void salvarAssinaOArquivoQueARegraEntregaEmMemoria() throws Exception {
        // With RegraRemag as the rule, the saved entry and the manifest signature both come from
        // the text the rule returns, and the entry is named after FGTSCR.
        RegrasTest.selado(dir, "fgtscr.sfp", "<CNSSTAMP/>", "FGTSCR.RE", "DADOS DO RECOLHIMENTO\n", "SALT2_PLACEHOLDER");
        Properties p = Paginas.pagina("cnsenvio.properties");
        p.setProperty("param.param_rule", "PARAM_NOMECLASSE=br.gov.obletor.cns.regras.RegraRemag");
        p.setProperty("js.getParametros", RegrasTest.GERAIS + "|" + RegrasTest.LOCAL + "|PARAM_DSNAME=RE.I%idms%.%sureg%.D%ddmmyy%");
        File zip = salvar(incluir(p, "fgtscr.sfp"));
        assertEquals("DADOS DO RECOLHIMENTO\n", entradas(zip).get("00000000000000FGTSCR.cns"));
        assertEquals(assina(new Digest().digestAsHex("DADOS DO RECOLHIMENTO\n")), assinaturaDoManifesto(zip));
    }

    @Test
    void nomeSemExtensaoNumaPastaComPontoGanhaZip() throws Exception {
        File pasta = Files.createDirectories(dir.resolve("envio.2026")).toFile();
        // The folder name has a dot, yet saida still gets .zip, and the seal is named from saida
        // in the same folder.
        salvar(incluir("01EMPRESA TESTE LTDA\n99FIM\n"), new File(pasta, "saida"));
        assertTrue(new File(pasta, "saida.zip").isFile());
        assertTrue(new File(pasta, ".saida~.l").isFile());
    }

    @Test
    void lacreDeUmLinkFicaAoLadoDoLinkSemTocarNoArquivo() throws Exception {
        Signature assinatura = new Signature("Fulano de Tal", "Empresa Teste", "br.gov.obletor.icp.jni.SignVerify");
        assinatura.applet = (CnsEnvio) Paginas.abre(Paginas.pagina("cnsenvio.properties")).getApplet(null);
        Path real = Files.writeString(dir.resolve("real.zip"), "dados da mensagem");
        Path link = Files.createSymbolicLink(dir.resolve("link.zip"), real);
        // The seal goes beside the link and is named from it, while the linked file keeps its
        // exact text.
        new LacreDeEnvio(assinatura).criaLacre(link.toFile());
        assertEquals("dados da mensagem", Files.readString(real));
        assertTrue(Files.readString(dir.resolve(".link~.l")).startsWith("LAC="));
    }

    @Test
    void regraQueNaoCarregaMostraOErroComOsBotoes() throws Exception {
        Properties p = Paginas.pagina("cnsenvio.properties");
        p.setProperty("param.param_rule", "PARAM_NOMECLASSE=br.gov.obletor.cns.regras.RegraInexistente");
        Container applet = (Container) Paginas.abre(p).getApplet(null);
        // A rule class that cannot load still leaves Incluir enabled and shows the Visualizar Erro
        // button.
        assertTrue(botao(applet, "Incluir").isEnabled());
        assertTrue(botao(applet, "Visualizar Erro").isVisible());
    }

    @Test
    void excluirDescartaAMensagem() throws Exception {
        Pagina pagina = incluir("01EMPRESA TESTE LTDA\n99FIM\n");
        espera(pagina, "SeguirIncluir");
        Container applet = (Container) pagina.getApplet(null);
        aperta(applet, "Excluir");
        // After SeguirExcluir the applet is back to its empty state: Incluir on, Salvar off.
        espera(pagina, "SeguirExcluir");
        assertTrue(botao(applet, "Incluir").isEnabled());
        assertFalse(botao(applet, "Salvar").isEnabled());
    }

    private Pagina enviar(File zip) throws Exception {
        Properties p = Paginas.pagina("enviomensagem.properties");
        // The page's getFileName result points the sending applet at the saved zip.
        p.setProperty("js.getFileName", zip.getPath());
        Pagina pagina = Paginas.abre(p);
        espera(pagina, "AppletStarted");
        aperta((Container) pagina.getApplet(null), "Enviar");
        return pagina;
    }

    @Test
    void enviarConfereOLacreEMandaAPaginaEnviar() throws Exception {
        File zip = salvar(incluir("01EMPRESA TESTE LTDA\n99FIM\n"));
        espera(enviar(zip), "Enviar");

        // Any byte appended after sealing changes the zip's digest, so sending fails with the
        // description for 514.
        Files.writeString(zip.toPath(), "mudado depois do lacre", java.nio.file.StandardOpenOption.APPEND);
        assertEquals(new ListAppletExceptions().getDescription("514"), espera(enviar(zip), "alert")[1]);

        // With the seal gone, the alert is for code 516 and names the missing seal's path.
        new File(dir.toFile(), ".msgteste~.l").delete();
        String semLacre = new File(dir.toFile(), ".msgteste~.l").getPath();
        assertEquals(new CNSAppletException("516", semLacre).getMessage(), espera(enviar(zip), "alert")[1]);
    }

    @Test
    void retornarChamaAPagina() throws Exception {
        Pagina pagina = Paginas.abre(Paginas.pagina("enviomensagem.properties"));
        espera(pagina, "AppletStarted");
        // Pressing Retornar must lead to a Retornar call on the page, with no file involved.
        aperta((Container) pagina.getApplet(null), "Retornar");
        espera(pagina, "Retornar");
    }
}
