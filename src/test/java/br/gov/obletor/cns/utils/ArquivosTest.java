/*
 * Exercises the file utilities against a JUnit temporary directory that each test fills itself:
 * CZip compresses a folder, Arquivo copies, renames and deletes files, and Validador checks CPF
 * numbers.
 */
package br.gov.obletor.cns.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArquivosTest {

    @TempDir
    Path dir;

    @Test
    void compactarPastaGuardaTodosOsArquivosDasSubpastas() throws Exception {
        Path pasta = Files.createDirectories(dir.resolve("pasta/sub"));
        Files.writeString(dir.resolve("pasta/a.txt"), "um");
        Files.writeString(pasta.resolve("b.txt"), "dois");
        File zip = dir.resolve("pasta.zip").toFile();

        assertTrue(new CZip().compactar(dir.resolve("pasta").toFile(), zip));

        TreeMap<String, String> entradas = new TreeMap<String, String>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                // Stripping the temporary directory's path keeps the names independent of where
                // JUnit put it, and the TreeMap sorts them so the comparison does not depend on
                // entry order in the zip.
                entradas.put(e.getName().replace(dir.toString(), ""), new String(z.getInputStream(e).readAllBytes()));
            }
        }
        // Exactly two entries means the file in the subfolder is included but no folder gets an
        // entry of its own.
        assertEquals("{/pasta/a.txt=um, /pasta/sub/b.txt=dois}", entradas.toString());
    }

    @Test
    void arquivoCopiaRenomeiaExcluiERecusaDestinoExistente() throws Exception {
        String origem = Files.writeString(dir.resolve("a.txt"), "conteudo").toString();
        String copia = dir.resolve("b.txt").toString();
        String novo = dir.resolve("c.txt").toString();
        Arquivo arquivo = new Arquivo();

        assertTrue(arquivo.copiar(origem, copia, false));
        // With overwrite false, a second copy onto the now existing b.txt must fail and leave the
        // error message read below.
        assertFalse(arquivo.copiar(origem, copia, false));
        assertEquals("Já existe um arquivo de destino.", arquivo.getMsgErro());
        // Renaming onto an existing file is refused too, so a.txt stays and b.txt can still be
        // renamed.
        assertFalse(arquivo.renomear(origem, copia));
        assertTrue(arquivo.renomear(copia, novo));
        assertEquals("conteudo", Files.readString(Path.of(novo)));
        assertTrue(arquivo.excluir(novo));
        assertFalse(new File(novo).exists());
    }

    @Test
    void cpfConfereOsDoisDigitos() {
        assertTrue(Validador.isValid("123.456.789-09"));
        // Only the two check digits differ from the valid number above.
        assertFalse(Validador.isValid("123.456.789-17"));
    }
}
