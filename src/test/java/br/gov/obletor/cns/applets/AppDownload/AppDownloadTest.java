/*
 * Drives the AppDownload applet through pages built from appdownload.properties. Each message is a
 * zip whose manifesto.xml names a sender. It is served either from a file URI or by Servidor, a
 * one-shot local HTTP thread that sends 1000 bytes and holds the rest until its latch is released.
 * Tests answer the applet's save and yes/no dialogs. They then poll the output folder, the system
 * temp directory or the page's recorded calls, because the applet works on its own threads.
 */
package br.gov.obletor.cns.applets.AppDownload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.Paginas.espera;
import static plugin.Paginas.janela;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.exceptions.ListAppletExceptions;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plugin.Pagina;
import plugin.Paginas;

class AppDownloadTest {

    /**
     * Fresh per test; holds the generated zips and the saida folder that every save dialog is
     * pointed at.
     */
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
            // A file URI lets the applet read the zip with no server, and tammsg carries its exact
            // size; the last test swaps that size for a non-number.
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
        // Dialogs appear one per message, in order, titled with that message's sender. The second
        // is saved as copia1.txt although its entry is arquivo1.txt, so the name typed in the
        // dialog wins.
        assertEquals("REMETENTE0 - Salvar como...", responde("arquivo0.txt"));
        assertEquals("REMETENTE1 - Salvar como...", responde("copia1.txt"));
        // Up to 100 polls of 50 ms, about five seconds, before the files are read.
        for (int i = 0; i < 100 && !applet.getAppletFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals("conteudo da mensagem 0", Files.readString(dir.resolve("saida/arquivo0.txt")));
        assertEquals("conteudo da mensagem 1", Files.readString(dir.resolve("saida/copia1.txt")));
    }

    /** Serve uma mensagem por HTTP neste computador: os primeiros 1000 bytes logo, o resto quando liberado. */
    static class Servidor extends Thread {
        /**
         * Port 0 lets the system pick a free port, read back through socket; backlog 1 and
         * loopback binding fit one local client.
         */
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch libera = new CountDownLatch(1);
        final byte[] zip;

        Servidor(byte[] zip) throws IOException {
            this.zip = zip;
            // A daemon thread, so a server left waiting on accept or on the latch cannot keep the
            // test JVM alive.
            setDaemon(true);
            start();
        }

        public void run() {
            try (Socket s = socket.accept()) {
                BufferedReader pedido = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Skips the request headers up to the blank line that ends them before answering.
                while (!pedido.readLine().isEmpty()) {
                }
                OutputStream saida = s.getOutputStream();
                // Content-Length announces the whole zip, so the client keeps waiting for the rest
                // while only the first 1000 bytes have been flushed.
                saida.write(("HTTP/1.0 200 OK\r\nContent-Length: " + zip.length + "\r\n\r\n").getBytes());
                saida.write(zip, 0, 1000);
                saida.flush();
                libera.await();
                saida.write(zip, 1000, zip.length - 1000);
            } catch (Exception e) {
            }
        }
    }

    private static String[] temporarios() {
        // Sorted so two snapshots of the temp directory can be compared with Arrays.equals
        // regardless of listing order.
        String[] nomes = new File(System.getProperty("java.io.tmpdir")).list((d, nome) -> nome.startsWith("CNSTempArq"));
        Arrays.sort(nomes);
        return nomes;
    }

    /** Abre a pagina com a mensagem do servidor, espera os primeiros 1000 bytes e aperta Cancelar. */
    private Pagina cancela(Servidor servidor) throws Exception {
        Properties p = Paginas.pagina("appdownload.properties");
        p.setProperty("param.url0", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + servidor.socket.getLocalPort() + "/mensagem.zip");
        p.setProperty("param.tammsg0", String.valueOf(servidor.zip.length));
        Pagina pagina = Paginas.abre(p);
        MainWindow janela = ((AppDownload) pagina.getApplet(null)).mWin;
        // Waits up to about five seconds until the window has counted the 1000 early bytes and its
        // cancel button is on screen.
        for (int i = 0; i < 100 && (janela.bytesRecebidos < 1000 || !janela.cancelButton.isShowing()); i++) {
            Thread.sleep(50);
        }
        // Posted to the event thread, so cancela returns at once and the caller fetches the
        // resulting dialog itself.
        EventQueue.invokeLater(() -> janela.cancelButton.dispatchEvent(new MouseEvent(janela.cancelButton,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false)));
        return pagina;
    }

    @Test
    void cancelarPausaORecebimentoEConfirmadoApagaOTemporario() throws Exception {
        Files.createDirectories(dir.resolve("saida"));
        byte[] dados = new byte[4000];
        new Random(1).nextBytes(dados);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("manifesto.xml"));
            z.write("<manifest><envelope><from>REMETENTE</from></envelope></manifest>".getBytes());
            z.putNextEntry(new ZipEntry("dados.bin"));
            z.write(dados);
        }
        String[] antes = temporarios();

        // Nao: o recebimento espera a resposta e depois continua.
        Servidor servidor = new Servidor(zip.toByteArray());
        Pagina pagina = cancela(servidor);
        YesNoDialog pergunta = janela(YesNoDialog.class);
        // The server is released while the question is open. Half a second later the count is
        // still 1000, so reception holds until the question is answered.
        servidor.libera.countDown();
        Thread.sleep(500);
        assertEquals(1000, ((AppDownload) pagina.getApplet(null)).mWin.bytesRecebidos);
        Paginas.aperta(pergunta, "N\u00e3o");
        assertEquals("REMETENTE - Salvar como...", responde("dados.bin"));
        // Waits up to about five seconds for the temporary files to go back to the earlier listing
        // before comparing the saved bytes with the random data.
        for (int i = 0; i < 100 && !Arrays.equals(antes, temporarios()); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(dados, Files.readAllBytes(dir.resolve("saida/dados.bin")));

        // Sim: o recebimento para e o arquivo temporario e apagado, sem erro para a pagina.
        servidor = new Servidor(zip.toByteArray());
        pagina = cancela(servidor);
        Paginas.aperta(janela(YesNoDialog.class), "Sim");
        servidor.libera.countDown();
        for (int i = 0; i < 100 && !Arrays.equals(antes, temporarios()); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(antes, temporarios());
        assertEquals(0, pagina.chamadas.size());
    }

    @Test
    void gravacaoCanceladaOuTamanhoInvalidoAvisamAPagina() throws Exception {
        Files.createDirectories(dir.resolve("saida"));
        // Built from the same exception class and code, so the test follows whatever text that
        // class produces for 503.
        String cancelado = new CNSAppletException("503").getMessage();
        Pagina pagina = Paginas.abre(pagina());
        responde(null);
        assertEquals(cancelado, espera(pagina, "alert")[1]);
        // After half a second nothing has been written to saida, and the alert is the only call
        // the page has received.
        Thread.sleep(500);
        assertEquals(0, dir.resolve("saida").toFile().list().length);
        assertEquals(1, pagina.chamadas.size());

        Properties p = pagina();
        // A non-numeric message size makes the page receive the description that
        // ListAppletExceptions holds for 500.
        p.setProperty("param.tammsg0", "grande");
        assertEquals(new ListAppletExceptions().getDescription("500"), espera(Paginas.abre(p), "alert")[1]);
    }
}
