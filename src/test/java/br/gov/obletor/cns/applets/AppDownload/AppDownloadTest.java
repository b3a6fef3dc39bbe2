package br.gov.obletor.cns.applets.AppDownload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.Paginas.espera;
import static plugin.Paginas.janela;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.exceptions.ListAppletExceptions;

import java.awt.FileDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.Pagina;
import plugin.Paginas;

class AppDownloadTest {

    @TempDir
    Path dir;

    /** Uma pagina com duas mensagens servidas deste computador, cada uma um zip com manifesto. */
    private Properties pagina() throws Exception {
        Properties p = Paginas.pagina("appdownload.properties");
        p.setProperty("param.qtdmsg", "2");
        for (int n = 0; n < 2; n++) {
            File zip = dir.resolve("msg" + n + ".zip").toFile();
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                z.putNextEntry(new ZipEntry("manifesto.xml"));
                z.write(("<?xml version=\"1.0\"?>\n<manifest><envelope><from>REMETENTE" + n + "</from></envelope></manifest>").getBytes());
                z.putNextEntry(new ZipEntry("arquivo" + n + ".txt"));
                z.write(("conteudo da mensagem " + n).getBytes());
            }
            p.setProperty("param.url" + n, zip.toURI().toString());
            p.setProperty("param.tammsg" + n, String.valueOf(zip.length()));
            p.setProperty("param.nomemsg" + n, zip.getName());
        }
        return p;
    }

    /** Responde ao dialogo de gravacao (nome null cancela) e devolve o seu titulo. */
    private String responde(String nome) throws Exception {
        final FileDialog dialogo = janela(FileDialog.class);
        String titulo = dialogo.getTitle();
        Paginas.responde(dialogo, dir.resolve("saida").toString() + File.separator, nome);
        return titulo;
    }

    @Test
    void recebeCadaMensagemEGravaSeusArquivos() throws Exception {
        Files.createDirectories(dir.resolve("saida"));
        Pagina pagina = Paginas.abre(pagina());
        AppDownload applet = (AppDownload) pagina.getApplet(null);
        assertEquals("REMETENTE0 - Salvar como...", responde("arquivo0.txt"));
        assertEquals("REMETENTE1 - Salvar como...", responde("copia1.txt"));
        for (int i = 0; i < 100 && !applet.getAppletFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals("conteudo da mensagem 0", Files.readString(dir.resolve("saida/arquivo0.txt")));
        assertEquals("conteudo da mensagem 1", Files.readString(dir.resolve("saida/copia1.txt")));
    }

    @Test
    void gravacaoCanceladaOuTamanhoInvalidoAvisamAPagina() throws Exception {
        Files.createDirectories(dir.resolve("saida"));
        String cancelado = new CNSAppletException("503").getMessage();
        Pagina pagina = Paginas.abre(pagina());
        responde(null);
        assertEquals(cancelado, espera(pagina, "alert")[1]);
        Thread.sleep(500);
        assertEquals(0, dir.resolve("saida").toFile().list().length);
        assertEquals(1, pagina.chamadas.size());

        Properties p = pagina();
        p.setProperty("param.tammsg0", "grande");
        assertEquals(new ListAppletExceptions().getDescription("500"), espera(Paginas.abre(p), "alert")[1]);
    }
}
