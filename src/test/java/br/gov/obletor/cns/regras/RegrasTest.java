/*
 * Runs each rule through the same path: page parameters joined from pipe-separated pairs, a rule
 * built by class name through RegraFactory, then validaInfoComplementares, validaFileName and
 * aplicar. Each test writes its input files into the temporary directory, either plain
 * fixed-column text or zips and seal files built by the helpers. After a rule succeeds, the tests
 * read its files, subject, destination name (TO), header params and body. Failing cases build the
 * same input with one field changed and compare only the CNSAppletException code.
 */
package br.gov.obletor.cns.regras;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.gov.obletor.cns.applets.xml.protocolo.Param;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.Format;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Cada regra como o CnsEnvio a chama, sobre um arquivo pequeno escrito pelo teste. */
public class RegrasTest {

    /**
     * JUnit creates a fresh directory for each test method, so files written by one test never
     * reach another.
     */
    @TempDir
    Path dir;

    /** Os PARAM_... da pagina, no formato de getParametros. */
    static Hashtable<String, Object> parametros(String pagina) {
        // The split pattern escapes the pipe because split takes a regex. Each pair is cut at its
        // first '=', so empty values such as PARAM_VAL_ID= become "". A pair with no '=' makes
        // substring throw, and a key repeated later in the string overwrites the earlier value.
        Hashtable<String, Object> h = new Hashtable<String, Object>();
        for (String par : pagina.split("\\|")) {
            h.put(par.substring(0, par.indexOf('=')), par.substring(par.indexOf('=') + 1));
        }
        return h;
    }

    /**
     * The fixed date and time 17/12/2026 10:20:30 explain the D261217, H102030 and D171226 parts
     * of the expected destination names.
     */
    public static final String GERAIS = "PARAM_NOMEMSG=MSGTESTE|PARAM_REPLY=112345678000195|PARAM_MAN_VERSAO="
            + "|PARAM_WHO=12345678000195|PARAM_NAMEWHO=EMPRESA TESTE|PARAM_DATA=17/12/2026 10:20:30|PARAM_VAL_ID=";

    /** Escreve o arquivo e aplica a regra da fabrica como o CnsEnvio: PARAM_FILE pela validaFileName da regra. */
    RegraInterface aplica(String classe, String pagina, String nome, String conteudo) throws Exception {
        // A null content means the test has already written the file itself, as it does for zips
        // and .re files with a seal.
        if (conteudo != null) {
            // ISO-8859-1 stores each character as one byte, so the fixed column positions of the
            // records match byte offsets.
            Files.writeString(dir.resolve(nome), conteudo, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        RegraInterface regra = new RegraFactory().getRegra("br.gov.obletor.cns.regras." + classe);
        Hashtable<String, Object> h = parametros(GERAIS + "|" + pagina);
        // The complementary info is checked before PARAM_FILE exists, and PARAM_FILE is then set
        // from what validaFileName returns rather than from the raw path.
        regra.validaInfoComplementares(h);
        h.put("PARAM_FILE", regra.validaFileName(dir.toString() + File.separator, nome));
        // The port is stored as an Integer, which is why the table holds Object values.
        h.put("PARAM_PORTA", Integer.valueOf(80));
        regra.aplicar(h);
        return regra;
    }

    String erro(String classe, String pagina, String nome, String conteudo) {
        // Only the error code is returned. assertThrows fails the test if aplica completes or
        // throws any other exception type.
        return assertThrows(CNSAppletException.class, () -> aplica(classe, pagina, nome, conteudo)).getCode();
    }

    static Map<String, String> header(RegraInterface regra) {
        // The LinkedHashMap keeps the params in protocol order, so a toString comparison checks
        // order as well as values.
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Param p : regra.getHeaderProtocolo().getParam()) {
            m.put(p.getName(), p.getContent());
        }
        return m;
    }

    @Test
    void regraGenerica() throws Exception {
        String pagina = "PARAM_CODSERVICO=GENERICO|PARAM_DSNAME=CNS.D%YY%%MM%%DD%.H%HHMMSS%"
                + "|PARAM_ASSUNTO=Empresa : %01,3,20% / %02,3,9%|PARAM_REGVALIDOS=01,02,99|PARAM_REGOBRIGATORIO=01,99,"
                + "|PARAM_TAMANHO_TP_REGISTRO=2|PARAM_EXTFILES=*.txt";
        // The expected subject shows that %01,3,20% takes columns 3 to 20 of record 01 ("EMPRESA
        // TESTE LTDA") and that %02,3,9% takes "DETALHE" from record 02.
        RegraInterface regra = aplica("RegraGenerica", pagina, "dados.txt", "01EMPRESA TESTE LTDA\n02DETALHE\n99FIM\n");
        assertEquals("[dados.txt]", regra.getFiles().keySet().toString());
        assertEquals("Empresa : EMPRESA TESTE LTDA / DETALHE", regra.getAssuntoMensagem());
        assertEquals("CNS.D261217.H102030", regra.getParametro("TO"));
        assertEquals("{who_inscricao=112345678000195, who=12345678000195, who_name=EMPRESA TESTE, "
                + "filetype=GENERICO, filename=MSGTESTE}", header(regra).toString());
        assertEquals("GENERICO", regra.getBodyProtocolo().getService());

        // Record 99 is listed as mandatory, so the same file without its last line fails with 361.
        assertEquals("361", erro("RegraGenerica", pagina, "semfim.txt", "01EMPRESA TESTE LTDA\n02DETALHE\n"));
        // Sem registros obrigatorios, o arquivo sem o 99 passa.
        aplica("RegraGenerica", pagina.replace("PARAM_REGOBRIGATORIO=01,99,", "PARAM_REGOBRIGATORIO="), "semobrigatorio.txt",
                "01EMPRESA TESTE LTDA\n02DETALHE\n");
    }

    @Test
    void regraCONSIG() throws Exception {
        String pagina = "PARAM_CODSERVICO=CONSIG|PARAM_DSNAME=CONSIG.M%MATRI%.D%YY%%MM%%DD%**CNPJ%CNPJ,6,19%"
                + "|PARAM_ASSUNTO=Contratante : %0,8,21%|PARAM_REGVALIDOS=0,1,2,9,|PARAM_REGOBRIGATORIO=0,9,"
                + "|PARAM_TAMANHO_TP_REGISTRO=1|PARAM_EXTFILES=*.txt";
        // The 14-digit inscription sits at columns 8 to 21, which the subject pattern %0,8,21%
        // picks out.
        String header = "0ABCDEF1234567800019500042XXXXXXXX20261217FIM";
        RegraInterface regra = aplica("RegraCONSIG", pagina, "consig.txt", header + "\n1DETALHE\n9FIM\n");
        assertEquals("[consig.txt]", regra.getFiles().keySet().toString());
        assertEquals("Contratante : 12345678000195", regra.getAssuntoMensagem());
        assertEquals("CONSIG.M00042.D261217CNPJ12345678000195", regra.getParametro("TO"));
        assertEquals("CONSIG", header(regra).get("filetype"));

        // As in the generic rule, a missing mandatory trailer 9 yields 361.
        assertEquals("361", erro("RegraCONSIG", pagina, "semtrailer.txt", header + "\n1DETALHE\n"));
    }

    @Test
    void regraUnificado() throws Exception {
        String pagina = "PARAM_CODSERVICO=UNIFICADO|PARAM_DSNAME=UNI.T%TIPO%.M%MATRI%.D%YY%%MM%%DD%**CNPJ%CNPJ,6,19%"
                + "|PARAM_ASSUNTO=Empresa : %0,7,20%|PARAM_REGVALIDOS=0,1,9,|PARAM_REGOBRIGATORIO=0,9,"
                + "|PARAM_TAMANHO_TP_REGISTRO=1|PARAM_EXTFILES=*.txt";
        // Here the inscription starts one column earlier, at columns 7 to 20, matching %0,7,20%.
        String header = "001XYZ1234567800019500042XXXXXXXX20261217102030FIM";
        RegraInterface regra = aplica("RegraUnificado", pagina, "unificado.txt", header + "\n1DETALHE\n9FIM\n");
        assertEquals("[unificado.txt]", regra.getFiles().keySet().toString());
        assertEquals("Empresa : 12345678000195", regra.getAssuntoMensagem());
        assertEquals("UNI.T01.M00042.D261217CNPJ12345678000195", regra.getParametro("TO"));
        assertEquals("UNIFICADO", header(regra).get("filetype"));

        // Type 5 is not in PARAM_REGVALIDOS, so it gives 360. An empty trailing line gives 362
        // instead.
        assertEquals("360", erro("RegraUnificado", pagina, "tipo5.txt", header + "\n1DETALHE\n5OUTRO\n9FIM\n"));
        assertEquals("362", erro("RegraUnificado", pagina, "branco.txt", header + "\n1DETALHE\n9FIM\n\n"));
    }

    @Test
    void regraNIS() throws Exception {
        String pagina = "PARAM_CODSERVICO=NIS|PARAM_DSNAME=NIS.%iCNPJ%.%fCNPJ%.D%YYMMDD%";
        // Forty-five filler characters put "0829YYYY" at columns 46 to 53 and the inscription at
        // columns 54 to 67.
        String filler = "X".repeat(45);
        RegraInterface regra = aplica("RegraNIS", pagina, "nis.txt", filler + "0829YYYY12345678000195\n");
        assertEquals("[nis.txt]", regra.getFiles().keySet().toString());
        assertEquals("Envio de Arquivo NIS em Lote", regra.getAssuntoMensagem());
        // The expected name shows the inscription split into its first seven digits and its last
        // five.
        assertEquals("NIS.1234567.00195.D261217", regra.getParametro("TO"));
        assertEquals("NIS", header(regra).get("filetype"));

        // Only the inscription differs from the accepted line, and that alone gives 606. A
        // one-character line gives 300.
        assertEquals("606", erro("RegraNIS", pagina, "outro.txt", filler + "0829YYYY11222333000181\n"));
        assertEquals("300", erro("RegraNIS", pagina, "curto.txt", "X\n"));
    }

    @Test
    void regraPIS() throws Exception {
        String pagina = "PARAM_CODSERVICO=PIS|PARAM_DSNAME=PIS.D%YYMMDD%.H%HHMMSS%|PARAM_TAMANHO_TP_REGISTRO=3";
        // After the three-digit type, this puts the inscription at columns 65 to 78.
        String resto = "001" + "0".repeat(58) + "12345678000195" + "FIM";
        RegraInterface regra = aplica("RegraPIS", pagina, "pis.txt", "005" + resto + "\n");
        assertEquals("[pis.txt]", regra.getFiles().keySet().toString());
        assertEquals("Liberação de Recursos", regra.getAssuntoMensagem());
        assertEquals("PIS.D261217.H102030", regra.getParametro("TO"));
        assertEquals("PIS", header(regra).get("filetype"));

        // Changing the leading type from 005 to 009 is the only difference, and it gives 516.
        assertEquals("516", erro("RegraPIS", pagina, "tipo9.txt", "009" + resto + "\n"));
    }

    /** Um registro de 600 posicoes do UMP: o inicio, zeros e a sequencia nas posicoes 598 a 600. */
    static String ump(String inicio, int sequencia) {
        // The start is padded with zeros to 597 characters, and the zero-padded sequence fills the
        // last three. A start longer than 597 makes repeat throw, and a sequence above 999 makes
        // the line longer than 600.
        return inicio + "0".repeat(597 - inicio.length()) + String.format("%03d", sequencia) + "\n";
    }

    @Test
    void regraUMP() throws Exception {
        String pagina = "PARAM_CODSERVICO=UMP|PARAM_DSNAME=UMP.A%AGENTE%.D%YYMMDD%"
                + "|PARAM_NO_TRANSMISSOR=EMPRESA TESTE|PARAM_INSC_TRANSMISSOR=12345678000195";
        // After type 00 the header carries the inscription, agent 000123, date 20261217, layout
        // 001 and file code 260001, as the subject and name checks below show. Record 12 holds
        // 1234 at columns 88 to 105, which becomes 12.34 in the subject.
        String inicio = ump("0012345678000195000123202612170012600010", 1) + ump("11", 2)
                + ump("12" + "0".repeat(85) + "000000000000001234", 3);
        RegraInterface regra = aplica("RegraUMP", pagina, "ump.txt", inicio + ump("99", 4));
        assertEquals("[ump.txt]", regra.getFiles().keySet().toString());
        assertEquals("Cód.Arq. : 260001|Dt. geração arq. : 17/12/2026|Vs. layout : 001|Vl. total FGTS : "
                + Format.formatDoubleToDecimal(12.34) + "|", regra.getAssuntoMensagem());
        assertEquals("UMP.A000123.D261217", regra.getParametro("TO"));
        assertEquals("260001", header(regra).get("cod_arquivo"));

        // The trailer sequence 5 skips 4, giving 610. An unknown type 05 and a blank value field
        // both give 604, and a blank line gives 600.
        assertEquals("610", erro("RegraUMP", pagina, "sequencia.txt", inicio + ump("99", 5)));
        assertEquals("604", erro("RegraUMP", pagina, "tipo05.txt", inicio + ump("05", 4) + ump("99", 5)));
        assertEquals("600", erro("RegraUMP", pagina, "branco.txt", inicio + "\n" + ump("99", 5)));
        assertEquals("604", erro("RegraUMP", pagina, "valor.txt", ump("0012345678000195000123202612170012600010", 1)
                + ump("11", 2) + ump("12" + "0".repeat(85) + " ".repeat(18), 3) + ump("99", 4)));

        // A mesma regra com outro arquivo, so header e trailer: nada do arquivo anterior conta.
        Files.writeString(dir.resolve("vazio.txt"), ump("0012345678000195000123202612170012600010", 1) + ump("99", 2));
        // The rule object from the success case is reused. aplicar is called directly with a full
        // path in PARAM_FILE, skipping validaInfoComplementares, validaFileName and PARAM_PORTA.
        Hashtable<String, Object> h = parametros(GERAIS + "|" + pagina);
        h.put("PARAM_FILE", dir.resolve("vazio.txt").toString());
        assertEquals("613", assertThrows(CNSAppletException.class, () -> regra.aplicar(h)).getCode());
    }

    /** Um registro de 150 posicoes: cada campo na sua coluna, brancos no resto. */
    static String registro(int tamanho, Object... colunaECampo) {
        // The columns are 0-based, and each field overwrites the blanks from its column onward.
        // For example, registro(32, 0, "R", 22, "00001", 28, "8.40") gives R at 0, 00001 at 22 to
        // 26 and 8.40 at 28 to 31. An odd number of varargs or a non-Integer column throws.
        StringBuilder r = new StringBuilder(" ".repeat(tamanho));
        for (int i = 0; i < colunaECampo.length; i += 2) {
            String campo = (String) colunaECampo[i + 1];
            r.replace((Integer) colunaECampo[i], (Integer) colunaECampo[i] + campo.length(), campo);
        }
        return r + "\n";
    }

    @Test
    void regraGfip() throws Exception {
        String pagina = "PARAM_CODSERVICO=GFIP|PARAM_DSNAME=GFIP.%SISTEMA%.B%BANCO%.D%YYMMDD%|PARAM_REGVALIDOS=A,G,Z,"
                + "|PARAM_REGOBRIGATORIO=A,G,Z,|PARAM_TAMANHO_TP_REGISTRO=1|PARAM_NO_TRANSMISSOR=EMPRESA TESTE"
                + "|PARAM_INSC_TRANSMISSOR=12345678000195|PARAM_EXTFILES=*.txt";
        // Header A and one G record make up the start of the file. The bank name is padded with
        // blanks to 20 columns (45 to 64), which is why the expected subject ends with nine spaces
        // after BANCO TESTE.
        String inicio = registro(150, 0, "A", 22, "CAIXA ECON FEDERAL", 42, "104", 45, "BANCO TESTE", 65, "20261217",
                73, "000001") + registro(150, 0, "G", 21, "20261201", 37, "1".repeat(44), 52, "0451",
                81, "000000001234", 101, "0000001", 108, "12345677");
        RegraInterface regra = aplica("RegraGfip", pagina, "gfip.txt",
                inicio + registro(150, 0, "Z000003", 7, "00000000000001234"));
        assertEquals("[gfip.txt]", regra.getFiles().keySet().toString());
        String assunto = regra.getAssuntoMensagem();
        // The subject is compared only by its start and end, leaving the total value between them
        // unchecked.
        assertTrue(assunto.startsWith("Data Operação : 17/12/2026|Valor Total : "), assunto);
        assertTrue(assunto.endsWith("|Quant GFIP : 1|Número Arquivo : 000001|Código do Banco : 104|"
                + "Nome do Banco : BANCO TESTE         |"), assunto);
        assertEquals("GFIP.FUG.B104.D261217", regra.getParametro("TO"));
        assertEquals("GFIP", header(regra).get("filetype"));

        // A trailer total that differs from the G records gives 669. A 1999 date in the G record
        // gives 660.
        assertEquals("669", erro("RegraGfip", pagina, "total.txt", inicio + registro(150, 0, "Z000003", 7, "00000000000009999")));
        assertEquals("660", erro("RegraGfip", pagina, "antigo.txt",
                inicio.replace("20261201", "19991231") + registro(150, 0, "Z000003", 7, "00000000000001234")));
        // A blank inside the field at column 108 gives 662.
        assertEquals("662", erro("RegraGfip", pagina, "agencia.txt",
                inicio.replace("12345677", "1234 677") + registro(150, 0, "Z000003", 7, "00000000000001234")));
        // The extra short G line raises the trailer count to 4, so only the line length is wrong,
        // and it gives 300.
        assertEquals("300", erro("RegraGfip", pagina, "curto.txt", inicio + "G12\n" + registro(150, 0, "Z000004", 7, "00000000000001234")));
    }

    /**
     * Um zip selado: hash.txt com o SHA-1 do primeiro sal, de cada outra entrada em ordem e do
     * segundo sal (os sais sao os marcadores do codigo), selo.xml e o arquivo de dados.
     */
    public static void selado(Path dir, String nome, String selo, String entrada, String conteudo, String sal2) throws Exception {
        // The same ISO-8859-1 bytes are hashed and written, so the hash matches the entries as
        // stored.
        byte[][] entradas = {selo.getBytes("ISO-8859-1"), conteudo.getBytes("ISO-8859-1")};
        // The digest covers the first marker, the seal bytes, the data bytes and then sal2, in
        // that order. A different sal2 gives a hash the rule rejects with 512.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("SALT1_PLACEHOLDER".getBytes());
        sha1.update(entradas[0]);
        sha1.update(entradas[1]);
        sha1.update(sal2.getBytes());
        // Entries are written as hash.txt, selo.xml and then the data entry. Closing the stream in
        // try-with-resources finishes the zip before any rule reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(dir.resolve(nome).toFile()))) {
            zip.putNextEntry(new ZipEntry("hash.txt"));
            // The hash line is "hash=" followed by the lowercase hex of the 20-byte SHA-1 and a
            // newline.
            zip.write(("hash=" + HexFormat.of().formatHex(sha1.digest()) + "\n").getBytes());
            zip.putNextEntry(new ZipEntry("selo.xml"));
            zip.write(entradas[0]);
            zip.putNextEntry(new ZipEntry(entrada));
            zip.write(entradas[1]);
        }
    }

    /** O arquivo de lacre de um .re: o lacre calculado do arquivo de dados e o resto da linha. */
    void lacra(String dados, String lacre, String resto) throws Exception {
        // The seal of the data file is written as ten zero-padded digits followed by resto. A
        // value wider than ten digits is not truncated.
        long valor = (long) new Lacre().calcula(dir.resolve(dados).toString());
        Files.writeString(dir.resolve(lacre), String.format("%010d", valor) + resto + "\n");
    }

    static String campos(String raiz, String... nomeEValor) {
        // The root picks the casing: CNSStamp gets bussinessinfo and field, and CNSSTAMP gets
        // BUSSINESSINFO and FIELD. Values go in unescaped, and the content entry name is always
        // grrf.txt.
        StringBuilder xml = new StringBuilder("<" + raiz + "><" + raiz.replace("CNSStamp", "bussinessinfo")
                .replace("CNSSTAMP", "BUSSINESSINFO") + ">");
        String field = raiz.equals("CNSStamp") ? "field" : "FIELD";
        for (int i = 0; i < nomeEValor.length; i += 2) {
            xml.append("<" + field + " name=\"" + nomeEValor[i] + "\">" + nomeEValor[i + 1] + "</" + field + ">");
        }
        return xml + "<content><file><name>grrf.txt</name></file></content></" + (field.equals("field")
                ? "bussinessinfo" : "BUSSINESSINFO") + "></" + raiz + ">";
    }

    /**
     * These values produce "Mun. Recol. : SAO PAULO-SP" in subjects and the SP segment in the
     * expected destination names.
     */
    public static final String LOCAL = "PARAM_CODSERVICO=RE|PARAM_MUN=SAO PAULO|PARAM_MUN_VALIDO=1|PARAM_MUNICIPIO=SAO PAULO"
            + "|PARAM_UF=SP|PARAM_BASE=SP|PARAM_NO_TRANSMISSOR=EMPRESA TESTE|PARAM_INSC_TRANSMISSOR=12345678000195";

    @Test
    void regraGRRF() throws Exception {
        String pagina = LOCAL + "|PARAM_DSNAME=%GRFFFUNC%.%sureg%.D%YY%%MM%%DD%.H%HHMM%"
                + "|PARAM_ASSUNTO=%IDENTIFICACAO%,Responsavel : %nomeresponsavel%|PARAM_EXTFILES=*.zip";
        String selo = campos("CNSStamp", "tparquivo", "3", "nra", "0123456789012", "inscresponsavel", "12345678000195",
                "tpresponsavel", "1", "nomeresponsavel", "EMPRESA TESTE");
        selado(dir, "grrf.zip", selo, "grrf.txt", "DADOS DA GRRF\n", "SALT2_PLACEHOLDER");
        // The zip is already on disk, and getFiles is keyed by the data entry name, not by the zip
        // name.
        RegraInterface regra = aplica("RegraGRRF", pagina, "grrf.zip", null);
        assertEquals("[grrf.txt]", regra.getFiles().keySet().toString());
        assertEquals("Envio Rescisório|Responsavel : EMPRESA TESTE|Mun. Recol. : SAO PAULO-SP|", regra.getAssuntoMensagem());
        assertEquals("GRFCRESC.SP.D261217.H1020", regra.getParametro("TO"));
        // srv_resp is the responsible type 1 followed by the inscription.
        assertEquals("112345678000195", header(regra).get("srv_resp"));
        // The rule replaces the page's RE with GRRFGER, and both getParametro and the body service
        // show the new value.
        assertEquals("GRRFGER", regra.getParametro("PARAM_CODSERVICO"));
        assertEquals("GRRFGER", regra.getBodyProtocolo().getService());

        // A seal whose responsible inscription differs from the page's transmitter gives 363.
        selado(dir, "outro.zip", selo.replace("12345678000195", "11222333000181"), "grrf.txt", "DADOS\n", "SALT2_PLACEHOLDER");
        assertEquals("363", erro("RegraGRRF", pagina, "outro.zip", null));
    }

    @Test
    void regraRemagArquivoRe() throws Exception {
        String pagina = LOCAL + "|PARAM_DSNAME=RE.I%idms%.%sureg%.D%ddmmyy%";
        String reg0 = registro(177, 0, "0", 46, "112345678000195", 61, "EMPRESA TESTE", 91, "CONTATO", 111, "1133334444",
                170, "1126", 174, "115");
        // A control line R comes before register 0. Its lacre sits in FGTSCT.RE, whose name
        // differs from the data file's.
        Files.writeString(dir.resolve("fgtscr.re"), registro(32, 0, "R", 22, "00001", 28, "8.40") + reg0);
        lacra("fgtscr.re", "FGTSCT.RE", "");
        RegraInterface regra = aplica("RegraRemag", pagina, "fgtscr.re", null);
        assertEquals("[fgtscr.re]", regra.getFiles().keySet().toString());
        // The competence 1126 appears as written, and the recolhimento code 115 comes from column
        // 174.
        assertEquals("Versão : 8.40|Competência : 1126|Cod. Recolhimento : 115|Base Processamento : SP|",
                regra.getAssuntoMensagem());
        assertEquals("RE.I5.SP.D171226", regra.getParametro("TO"));
        assertEquals("8.40", header(regra).get("fileversion"));

        // Each failing case rewrites the seal, so only the changed field differs: 00002 at column
        // 22 gives 335, and competence 0227 gives 337.
        Files.writeString(dir.resolve("fgtscr.re"), registro(32, 0, "R", 22, "00002", 28, "8.40") + reg0);
        lacra("fgtscr.re", "FGTSCT.RE", "");
        assertEquals("335", erro("RegraRemag", pagina, "fgtscr.re", null));

        Files.writeString(dir.resolve("fgtscr.re"), registro(32, 0, "R", 22, "00001", 28, "8.40") + reg0.replace("1126", "0227"));
        lacra("fgtscr.re", "FGTSCT.RE", "");
        assertEquals("337", erro("RegraRemag", pagina, "fgtscr.re", null));
    }

    @Test
    void regraRemagArquivoSelado() throws Exception {
        String pagina = LOCAL + "|PARAM_DSNAME=RE.I%idms%.%sureg%.D%ddmmyy%";
        selado(dir, "fgtscr.sfp", "<CNSSTAMP/>", "FGTSCR.RE", "DADOS DO RECOLHIMENTO\n", "SALT2_PLACEHOLDER");
        RegraInterface regra = aplica("RegraRemag", pagina, "fgtscr.sfp", null);
        assertEquals("[FGTSCR.RE]", regra.getFiles().keySet().toString());
        // The seal <CNSSTAMP/> has no fields, and details comes out empty.
        assertEquals("", regra.getParametro("details"));
        assertEquals("RE.I5.SP.D171226", regra.getParametro("TO"));
        assertEquals("RE", header(regra).get("filetype"));

        // The data and seal are unchanged and only the second salt differs, which gives 512.
        selado(dir, "fgtscr.sfp", "<CNSSTAMP/>", "FGTSCR.RE", "DADOS DO RECOLHIMENTO\n", "OUTRO SAL");
        assertEquals("512", erro("RegraRemag", pagina, "fgtscr.sfp", null));
    }

    @Test
    void regraSefipArquivoRe() throws Exception {
        String pagina = LOCAL + "|PARAM_DSNAME=SFP.I%idms%.%sureg%.D%ddmmyy%";
        String regs = registro(141, 0, "00", 60, "112345678000195", 75, "EMPRESA TESTE", 105, "CONTATO", 132, "202611",
                138, "115") + registro(165, 0, "01", 155, "1133334444")
                + registro(93, 0, "10", 2, "112345678000195", 53, "EMPRESA TESTE");
        // The control line carries version S05.40 at column 27, ahead of records 00, 01 and 10.
        Files.writeString(dir.resolve("sefipcr.re"), registro(33, 0, "R", 22, "00001", 27, "S05.40") + regs);
        lacra("sefipcr.re", "SEFIPCT.RE", "");
        // The first ten characters of the .RE seal are written after 14 X's in SEFIPCT.VG, tying
        // the VG seal to the RE seal.
        String codLacre = Files.readString(dir.resolve("SEFIPCT.RE")).substring(0, 10);
        Files.writeString(dir.resolve("SEFIPCR.VG"), registro(68, 0, "92", 5, "112345678000195", 51, "00000001234500000")
                + registro(55, 0, "93", 5, "112345678000195", 38, "00000000000000000"));
        lacra("SEFIPCR.VG", "SEFIPCT.VG", "X".repeat(14) + codLacre);
        RegraInterface regra = aplica("RegraSefip", pagina, "sefipcr.re", null);
        assertEquals("[sefipcr.re]", regra.getFiles().keySet().toString());
        // The competence 202611 appears as 11/2026 in the subject.
        assertEquals("Versão : S05.40|Competência : 11/2026|Cod. Recolhimento : 115|Mun. Recol. : SAO PAULO-SP|",
                regra.getAssuntoMensagem());
        assertEquals("SFP.I5.SP.D171226", regra.getParametro("TO"));
        assertEquals("S05.40", header(regra).get("fileversion"));
        // lacre: competencia 719 (meses desde 1967), fim da inscricao 195, fim do total 12345000 e os digitos
        assertTrue(regra.getBodyProtocolo().getXMLElement().toString().contains("<column name=\"Lacre\">71919500057</column>"));

        // Um lacre sem tomador e depois um com tomador da mesma empresa: cada um na sua linha.
        Files.writeString(dir.resolve("sefipcr.re"), registro(33, 0, "R", 22, "00001", 27, "W08.40") + regs
                + registro(115, 0, "86", 2, "112345678000195", 100, "000000000000123")
                + registro(195, 0, "20", 18, "11222333000181", 155, "TOMADOR TESTE")
                + registro(101, 0, "76", 2, "112345678000195", 18, "11222333000181", 86, "000000000000456"));
        lacra("sefipcr.re", "SEFIPCT.RE", "");
        String corpo = aplica("RegraSefip", pagina, "sefipcr.re", null).getBodyProtocolo().getXMLElement().toString();
        // Splitting on a tag that never ends the text gives one more piece than it has
        // occurrences, so subtracting one counts the rows and the seals.
        assertEquals(2, corpo.split("<row>").length - 1, corpo);
        assertEquals(2, corpo.split("name=\"Lacre\"").length - 1, corpo);

        // Version W07.00 with otherwise valid records gives 336.
        Files.writeString(dir.resolve("sefipcr.re"), registro(33, 0, "R", 22, "00001", 27, "W07.00") + regs);
        lacra("sefipcr.re", "SEFIPCT.RE", "");
        assertEquals("336", erro("RegraSefip", pagina, "sefipcr.re", null));
    }

    @Test
    void regraSefipArquivoSelado() throws Exception {
        String pagina = LOCAL + "|PARAM_DSNAME=SFP.I%idms%.%sureg%.D%ddmmyy%";
        // Pairs of field name and value. Index 9 is the value of TPINSCRESPONSAVEL, which the
        // failing case changes.
        String[] campos = {"VERSAOSEFIP", "W08.40", "COMPETENCIA", "202611", "RECOLHIMENTO", "115", "INSCRESPONSAVEL",
            "12345678000195", "TPINSCRESPONSAVEL", "1", "NOMERESP", "EMPRESA TESTE", "NOMECONTATO", "CONTATO",
            "TELEFONE", "1133334444", "NRA", "0123456789012", "QTDEMPRESAS", "1", "INSCEMPRESA", "12345678000195",
            "TPINSCEMPRESA", "1"};
        selado(dir, "sefipcr.sfp", campos("CNSSTAMP", campos), "SEFIPCR.RE", "DADOS DA SEFIP\n", "SALT2_PLACEHOLDER");
        RegraInterface regra = aplica("RegraSefip", pagina, "sefipcr.sfp", null);
        assertEquals("[SEFIPCR.RE]", regra.getFiles().keySet().toString());
        assertEquals("Versão : W08.40|Competência : 11/2026|Cod. Recolhimento : 115|Mun. Recol. : SAO PAULO-SP|",
                regra.getAssuntoMensagem());
        assertEquals("SFP.I5.SP.D171226", regra.getParametro("TO"));
        // CONTENT_ID takes the NRA value from the seal.
        assertEquals("0123456789012", regra.getParametro("CONTENT_ID"));

        // Changing the responsible inscription type from 1 to 3 gives 367.
        campos[9] = "3";
        selado(dir, "sefipcr.sfp", campos("CNSSTAMP", campos), "SEFIPCR.RE", "DADOS DA SEFIP\n", "SALT2_PLACEHOLDER");
        assertEquals("367", erro("RegraSefip", pagina, "sefipcr.sfp", null));
    }
}
