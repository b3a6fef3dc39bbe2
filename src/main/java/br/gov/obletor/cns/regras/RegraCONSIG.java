/*
 * Validates one fixed-width record file and prepares its submission metadata. The constructor
 * seeds default parameters and new protocol objects. aplicar loads the external parameter table,
 * rejects directories, runs validaDadosArquivo, then passes the file to addFile. Validation reads
 * the file line by line and takes the first header's registration, contractor and date fields. It
 * requires header, detail and trailer record types, then builds the TO destination from the
 * PARAM_DSNAME template and the message subject from PARAM_ASSUNTO. Only after every check passes
 * does it store these as parameters and fill the protocol header. Failures surface as
 * CNSAppletException carrying numeric codes.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.Parser;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.CZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegraCONSIG extends RegraMain implements RegraInterface {

    /**
     * Registered as VERSION in the constructor and again after a successful validation, and
     * returned by getVersao.
     */
    private String CTE_VERSAO_MANIFESTO = "01";
    private String CTE_FILTER = "CNS";
    private String CTE_MAX_FILE = "1";
    static final String ct_prot_who = "who";
    static final String ct_prot_nome = "who_name";
    static final String ct_prot_filetype = "filetype";
    static final String ct_prot_filename = "filename";
    static final String ct_prot_insc_enviador = "who_inscricao";

    /**
     * Same bounds as the registration slice the header parsing takes from each header line,
     * columns 21 to 25 counted from zero.
     */
    static final int MAT_POS_INI = 21;
    static final int MAT_POS_FIM = 26;

    public RegraCONSIG() {
        iniParametros();
        iniProtocolo();
    }

    private void iniProtocolo() {
        bodyProtocolo = new Body();
        rowProtocolo = new Row();
        tableProtocolo = new Table();
        colProtocolo = new Column();
        headerProtocolo = new Header();

    }

    private void iniParametros() {
        addParametros("MAXFILES", CTE_MAX_FILE);
        addParametros("FILTER", CTE_FILTER);
        addParametros("VERSION", CTE_VERSAO_MANIFESTO);
    }

    @Override
    public void aplicar(Hashtable param) throws CNSAppletException {
        try {
            // Must run first, because validaDadosArquivo reads all its PARAM_ values through
            // getParametro.
            setParamExternos(param);
            String arquivo = (String) param.get("PARAM_FILE");
            File file = new File(arquivo);
            if (file.isDirectory()) {
                throw new CNSAppletException("315");
            } else {
                validaDadosArquivo(arquivo);

            }

            addFile(file.getName(), file);

        } catch (IndexOutOfBoundsException e) {
            throw new CNSAppletException("300", e);

        } catch (CNSAppletException e) {

            // Rethrown unchanged so the specific codes raised during validation reach the caller.
            throw e;
        }

    }

    /*
     * efetua a validação do header e trailer, e também
     * efetua o replace dos dados
     * caso exista algum dado para ser validado
     */
    private void validaDadosArquivo(String arquivo) throws CNSAppletException {
        
        System.out.println("tiposValidos----------------------------");
        String tiposValidos = (String) getParametro("PARAM_REGVALIDOS");
        int i = 0;
        Hashtable hashtmp = null;
        if (!tiposValidos.trim().equals("")) {
            listHash(tiposValidos);
        }
        
        String registrosNaoObrigatorios = (String) getParametro("PARAM_REGOBRIGATORIO");
        
        String validaId = (String) getParametro("PARAM_VAL_ID");
        String valReply = (String) getParametro("PARAM_REPLY");
        int d = 0;
        // d becomes 1 only when PARAM_VAL_ID is non-empty, is not the literal text null, and ends
        // with %. That switches on the contractor check made after the subject is built.
        if (validaId != null && !validaId.equalsIgnoreCase("null") && !validaId.equals("")) {
            if (validaId.endsWith("%")) {
                d = 1;
            }

        }
        hashtmp = null;
        if (!registrosNaoObrigatorios.trim().equals("")) {
            listHash(tiposValidos);
        }

        String tamanhoTpRegistroParam = (String) getParametro("PARAM_TAMANHO_TP_REGISTRO");
        // Parsed as a decimal number; it sets how many leading characters of each line identify
        // the record type.
        Integer tamanhoTpRegistro = new Integer(tamanhoTpRegistroParam);
        String dsName = (String) getParametro("PARAM_DSNAME");
        String assunto = (String) getParametro("PARAM_ASSUNTO");
        Parser parser = new Parser();
        File file = new File(arquivo);
        String containner = "";
        String contratante = "";
        Object registro = null;
        int h = -1;
        String registrosAusentes = "";
        boolean statusHeader = false;
        boolean statusTrailer = false;
        boolean statusDetail = false;

        String TO = "";

        FileReader arq = null;

        try {

            // When the extension parameter mentions zip, the content itself must pass CZip.isZip,
            // otherwise code 365.
            if (getExtFile().toLowerCase().indexOf("zip") >= 0) {
                if (!CZip.isZip(file)) {
                    throw new CNSAppletException("365");
                }

            }
            arq = new FileReader(arquivo);

            BufferedReader lerArq = new BufferedReader(arq);
            String linha = "";

            try {
                // Each line's type is its first tamanhoTpRegistro characters: 0 is the header, 1
                // or 2 a detail, 9 the trailer. Lines of any other type pass silently, provided
                // they are long enough.
                while ((linha = lerArq.readLine()) != null) {
                    h++;
                    String temp = retornaTipoReg(linha, tamanhoTpRegistro);
                    if (statusHeader == false && temp.equals("0")) {
                        // Header slices: registration at columns 21-25, contractor identifier at
                        // 7-20 (14 characters), date at 34-41 in yyyyMMdd.
                        containner =   retornaDadosArquivo(linha, 21, 26);
                        contratante =  retornaDadosArquivo(linha, 7, 21);
                        String temp_soma = retornaDadosArquivo(linha, 34, 42);
                    

                        System.out.println("-------- header --------- ");
                        System.out.println("matricula: "   + containner);
                        System.out.println("ID_CNPJ :" + contratante);
                        System.out.println("data: " + temp_soma);


                        // Because parsing is not lenient, an impossible day or month fails here
                        // with code 698 and the raw text.
                        if (isValidaData(temp_soma) == false) {
                            throw new CNSAppletException("698", temp_soma);
                        }
                        // Later type-0 lines are not parsed again, so only the first header
                        // supplies the fields used below.
                        statusHeader = true;

                    }
                    if (temp.equals("1")
                            || temp.equals("2")) {
                        statusDetail = true;

                    }
                    if (temp.equals("9")) {
                        statusTrailer = true;
                    }

                }
            } finally {
                // Closing in finally releases the reader even when a header check throws mid-file.
                lerArq.close();
            }
            // caso não exista o header
            if (statusHeader == false) {
                // Checks run header, detail, trailer, so only the first missing kind is reported.
                // Header and trailer share code 361, told apart by the type argument.
                throw new CNSAppletException("361", "0");
            } else if (statusDetail == false) {
                // caso não exista o detail
                throw new CNSAppletException("360", "1,2");
            } else if (statusTrailer == false) {
                // caso não exista o trailler
                throw new CNSAppletException("361", "9");
            }
            // Substitutes the date, time and registration placeholders in PARAM_DSNAME before the
            // template is split.
            String automatizado = replaceDTHora(dsName, (String) getParametro("PARAM_DATA"), containner);
            StringBuffer sb = new StringBuffer(automatizado);
            hashtmp = new Hashtable();

            int pos = 0;
            String automatizado2 = sb.toString();

            // separa o DSNAME nos trechos delimitados por "**"
            while (automatizado2.indexOf("**") > 0) {
                pos = 0;
                int pos2 = automatizado2.indexOf("**");
                hashtmp.put("El" + new Integer(i), automatizado2.substring(pos, pos2));
                automatizado2 = automatizado2.substring(pos2 + 2, automatizado2.length());
                i++;
            }

            hashtmp.put("El" + new Integer(i), automatizado2.substring(pos, automatizado2.length()));

            for (int j = 0; j <= i; j++) {

                sb = new StringBuffer((String) hashtmp.get("El" + new Integer(j)));

                // Pieces containing CNPJ are parsed against CNPJ plus PARAM_REPLY with width 4;
                // the rest are parsed against the file. The results are concatenated into TO with
                // no separator.
                if (sb.indexOf("CNPJ") >= 0) {
                    parser.parseRegistros(sb, "CNPJ" + (String) getParametro("PARAM_REPLY"), 4);
                } else {
                    parser.parseRegistros(sb, file, tamanhoTpRegistro.intValue());
                }
                TO += sb.toString();
            }


            hashtmp = new Hashtable();
            sb = new StringBuffer(assunto);

            automatizado2 = sb.toString();
            pos = 0;
            // i is reset so the subject template is split from El0 with the same scheme.
            i = 0;
            while (automatizado2.indexOf("**") > 0) {
                pos = 0;
                int pos2 = automatizado2.indexOf("**");
                hashtmp.put("El" + new Integer(i), automatizado2.substring(pos, pos2));
                automatizado2 = automatizado2.substring(pos2 + 2, automatizado2.length());
                i++;
            }

            hashtmp.put("El" + new Integer(i), automatizado2.substring(pos, automatizado2.length()));

            for (int j = 0; j <= i; j++) {

                sb = new StringBuffer((String) hashtmp.get("El" + new Integer(j)));
                parser.parseRegistros(sb, file, tamanhoTpRegistro.intValue());


                // Pieces are joined with |. Because assuntoMensagem is inherited and appended to,
                // any text already there is kept in front.
                if (assuntoMensagem.length() > 0) {
                    assuntoMensagem += "|";
                }
                assuntoMensagem += sb.toString();

            }

           
            
            if (d != 0) {
                // Characters 1 to 14 of PARAM_REPLY must equal the 14-character contractor field,
                // or code 606.
                if (!valReply.substring(1, 15).equals(contratante)) {
                    throw new CNSAppletException("606", contratante);
                }
            }
            

            // Stored only after all structural and contractor checks passed, so a failed file
            // leaves no TO or details behind.
            addParametros("TO", TO);
            addParametros("VERSION", CTE_VERSAO_MANIFESTO);             
            addParametros("details", getAssuntoMensagem());

            montaProtocolo();

        } catch (FileNotFoundException ex) {

            // Caught before IOException, its superclass, so a missing file gets 366 rather than
            // the generic 300.
            throw new CNSAppletException("366", ex);

        } catch (IOException ex) {

            throw new CNSAppletException("300", ex);

        } catch (CNSAppletException ex) {

            throw ex;
        }
    }

    /*
     *  formato data: "yyyyMMdd"
     */
    private boolean isValidaData(String strData) {
        try {
            if (strData == null) {
                return false;
            }
            // Null gives false. A parse failure is logged at SEVERE and also gives false, so
            // callers only see the boolean.
            SimpleDateFormat formatoData = new SimpleDateFormat("yyyyMMdd");
            formatoData.setLenient(false);
            Date datax = formatoData.parse(strData);
            System.out.println(datax);
            return true;

        } catch (ParseException e) {
            Logger.getLogger(RegraCONSIG.class.getName()).log(Level.SEVERE, null, e.getMessage());
            return false;
        }
    }

    /*
     * Retorna o campo original, mas ja com a
     * data, hora atualizada
     */
    private String replaceDTHora(String dsName, String tempo, String matricula) {
        // Positions assume a layout like dd/MM/yyyy HH:mm:ss. YY takes the last two year digits,
        // and HHMMSS joins the three time fields without separators.
        String year = tempo.substring(8, 10);
        String month = tempo.substring(3, 5);
        String day = tempo.substring(0, 2);
        String hora = tempo.substring(11, 13) + tempo.substring(14, 16) + tempo.substring(17, 19);
        dsName = dsName.replaceAll("%YY%", year);
        dsName = dsName.replaceAll("%MM%", month);
        dsName = dsName.replaceAll("%DD%", day);
        dsName = dsName.replaceAll("%HHMMSS%", hora);
        dsName = dsName.replaceAll("%MATRI%", matricula);
        return dsName;
    }

    /*
     * Retorna a lista de elementos que
     * ficaram na hash e entao retorna eles via virgula
     */
    private String retornaRegistrosAusentes(Hashtable hashtable) {
        // Keys come out in Hashtable enumeration order, which need not match insertion order.
        Enumeration enumh;
        StringBuffer strAux = new StringBuffer("");
        String groupo = "";
        enumh = hashtable.keys();
        while (enumh.hasMoreElements()) {
            groupo = (String) enumh.nextElement();
            if (strAux.length() > 0) {
                strAux.append(",");
            }
            strAux.append(groupo);

        }
        return strAux.toString();
    }

    /*
     *  retorna o tipo de registro
     *  caso não tenha o tamanho do
     *  registro correto, retorna
     *  uma excecao
     */
    private String retornaTipoReg(String linha, Integer tamanhoReg) throws CNSAppletException {

        // The length test uses the trimmed line, so trailing blanks do not count, while the slice
        // is taken from the untrimmed line.
        if (linha.trim().length() < tamanhoReg) {
            throw new CNSAppletException("362");
        } else {

            return linha.substring(0, tamanhoReg);
        }

    }

    private String retornaDadosArquivo(String linha, int posI, int POS2)
            throws CNSAppletException {
        String temp = "";
        // Only the end position is checked, against the trimmed length, as in retornaTipoReg; a
        // shorter line raises 362.
        if (linha.trim().length() < POS2) {
            throw new CNSAppletException("362");
        } else {
            temp = linha.substring(posI, POS2);
            return temp;
        }

    }

    /*
     *  Cria uma HashTable com os elementos passados
     */
    private static Hashtable listHash(String strRegistros) {
        Hashtable hash = new Hashtable();
        int pos;
        String strTemp;
        // Each comma-terminated item becomes both key and value. The text after the last comma is
        // not added, so 0,1,9 yields only 0 and 1. A comma at index 0 stops the loop.
        while (strRegistros.indexOf(",") > 0) {
            pos = strRegistros.indexOf(",");
            strTemp = strRegistros.substring(0, pos);
            hash.put(strTemp, strTemp);
            strRegistros = strRegistros.substring(pos + 1, strRegistros.length());
        }
        return hash;
    }

    /**
     * Reads the same parameter as getExtFile, but lets a missing-parameter exception propagate.
     */
    public String getFiltroArquivo() throws CNSAppletException {
        return (String) getParametro("PARAM_EXTFILES");
    }

    public String getAssuntoMensagem() {
        return assuntoMensagem;
    }

    public String getVersao() {
        return this.CTE_VERSAO_MANIFESTO;

    }

    public Body getBodyProtocolo() {
        return this.bodyProtocolo;

    }

    public Header getHeaderProtocolo() {
        return this.headerProtocolo;
    }

    
    
    public String getExtFile(){
        try {
            // The empty fallback also means the zip content check in validaDadosArquivo is
            // skipped.
            return (String)getParametro("PARAM_EXTFILES");
        } catch (CNSAppletException ex) {
         // No extension parameter: no extension is required.
         return "";
        }
        
    }
    
    @Override
    public String validaFileName(String path, String file_name) throws CNSAppletException{
        // A separator is appended only when missing, so dir and a.txt become dir plus separator
        // plus a.txt, while a path already ending in one is left alone.
        if (!path.endsWith(File.separator)){
            path = path.concat(File.separator);
        }
        return path+file_name;
    }
    
    
    
    private void montaProtocolo() throws CNSAppletException {
        // PARAM_CODSERVICO feeds both the filetype header entry and the body service.
        addHeaderProtocolo(ct_prot_insc_enviador, (String) getParametro("PARAM_REPLY"));
        addHeaderProtocolo(ct_prot_who, (String) getParametro("PARAM_WHO"));
        addHeaderProtocolo(ct_prot_nome, (String) getParametro("PARAM_NAMEWHO"));
        addHeaderProtocolo(ct_prot_filetype, (String) getParametro("PARAM_CODSERVICO"));
        addHeaderProtocolo(ct_prot_filename, (String) getParametro("PARAM_NOMEMSG"));

        bodyProtocolo.setService((String) getParametro("PARAM_CODSERVICO"));
    }
    
    
    
}
