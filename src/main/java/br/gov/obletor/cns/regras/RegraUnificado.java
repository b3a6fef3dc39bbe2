/*
 * Validates a fixed-width record file chosen for upload and prepares the recipient, subject and
 * protocol data used to send it. The constructor registers default parameters and creates the
 * protocol objects inherited from RegraMain. `aplicar` stores the external parameters, rejects
 * directories, runs `validaDadosArquivo` and registers the file only if every check passes.
 * Validation reads the file line by line, requiring a header "0" with a strict date, a detail "1"
 * and a trailer "9". It then expands the name and subject templates through Parser and stores them
 * as parameters before `montaProtocolo` fills the header from the same parameter store.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegraUnificado extends RegraMain implements RegraInterface {

    /**
     * The manifest version is registered at construction, registered again after validation, and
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
    static final int MAT_POS_INI = 21;
    static final int MAT_POS_FIM = 26;

    /**
     * Defaults are registered before the protocol objects are created; `montaProtocolo` later
     * writes into these inherited objects, so they must exist before `aplicar` runs.
     */
    public RegraUnificado() {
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

    /**
     * `PARAM_FILE` holds the file path. Any IndexOutOfBoundsException from the substring slicing
     * during validation or name building becomes error 300. The file is added under its bare name
     * only after validation succeeds.
     */
    public void aplicar(Hashtable params) throws CNSAppletException {
	try {
	    setParamExternos(params);
	    String vPathFile = (String) params.get("PARAM_FILE");
	    File vFile = new File(vPathFile);
	    if (vFile.isDirectory()) {
		throw new CNSAppletException("315");
	    }
	    validaDadosArquivo(vPathFile);
	    addFile(vFile.getName(), vFile);
	} catch (IndexOutOfBoundsException ex) {
	    throw new CNSAppletException("300", ex);
	} catch (CNSAppletException ex) {
	    throw ex;
	}
    }

    private void validaDadosArquivo(String vPathFile) throws CNSAppletException {
	//Trabalhando com a tipagem dos registros
	System.out.println("tiposValidos----------------------------");
	String tiposValidos = (String) getParametro("PARAM_REGVALIDOS");
	int iToken = 0;
	Hashtable htTokens = null;
	if (!tiposValidos.trim().equals("")) {
	    htTokens = this.listHash(tiposValidos);
	}
	String registrosObrigatorios = (String) getParametro("PARAM_REGOBRIGATORIO");
	String val_id = (String) getParametro("PARAM_VAL_ID");
	String reply = (String) getParametro("PARAM_REPLY");
	boolean termina = false;
	// `termina` becomes true only when `PARAM_VAL_ID` ends with "%". It is this flag that later
	// turns on the comparison of the header id with `PARAM_REPLY`.
	if ((val_id == null) || (val_id.equalsIgnoreCase("null")) || (val_id.equals(""))) {
	    termina = false;
	} else if (val_id.endsWith("%")) {
	    termina = true;
	}
	Hashtable htTokenObrigatorios = null;
	if (!registrosObrigatorios.trim().equals("")) {
	    htTokenObrigatorios = this.listHash(tiposValidos);
	}

	String size = (String) getParametro("PARAM_TAMANHO_TP_REGISTRO");
	// The record-type length must be numeric text; otherwise the Integer constructor throws
	// NumberFormatException, which is not caught here.
	Integer tamanhoTipoRegistro = new Integer(size);
	String dsName = (String) getParametro("PARAM_DSNAME");
	String assunto = (String) getParametro("PARAM_ASSUNTO");

	Parser par = new Parser();

	File nameFile = new File(vPathFile);
	String ext_file = "";
	String idCnpjCab = "";
	String matri = "";
	
	BufferedReader bufferedReader = null;
	int i = -1;

	String tipoRegistro = "";
	String tipoTransacao = "";
	String tipoInvalido = "";
	try {
	    ext_file = this.getExtFile().toLowerCase();
	    // Any extension filter that mentions "zip" ("*.zip" or a bare "zip") triggers the check.
	    if (ext_file.indexOf("zip") >= 0 && !CZip.isZip(nameFile)) {
		throw new CNSAppletException("365");
	    }
	    FileReader fr = new FileReader(vPathFile);
	    bufferedReader = new BufferedReader(fr);
	    String linha = "";
	    //contabiliza cada tipo registro
	    boolean flagHeader = false;
	    boolean flagDetalhe = false;
	    boolean flagTrailer = false;

	    boolean flagTipoInvalido = false;
	    boolean flagSoTrailer = false;
	    try {
		while ((linha = bufferedReader.readLine()) != null) {
		    i++;
		    tipoRegistro = retornaTipoReg(linha, tamanhoTipoRegistro);
		    // Only the first "0" line is parsed as the header; any later "0" lines just count as a
		    // known type. The transaction type is taken from characters 1 and 2. For type "99" the
		    // date is read at 25..33 and the time at 33..39; for other types they are read at
		    // 33..41 and 41..47. A "99" header therefore needs at least 39 non-trailing-blank
		    // characters, or it is refused with 362.
		    if (!flagHeader && tipoRegistro.equals("0")) {
			tipoTransacao = retornaDadosArquivo(linha, 1, 3);
			String data = "";
			String hora = "";

			if (tipoTransacao.equals("99")) {
			    matri = retornaDadosArquivo(linha, 20, 25);
			    idCnpjCab = retornaDadosArquivo(linha, 6, 20);
			    data = retornaDadosArquivo(linha, 25, 33);
			    hora = retornaDadosArquivo(linha, 33, 39);
			} else {
			    matri = retornaDadosArquivo(linha, 20, 25);
			    idCnpjCab = retornaDadosArquivo(linha, 6, 20);
			    data = retornaDadosArquivo(linha, 33, 41);
			    hora = retornaDadosArquivo(linha, 41, 47);
			}
			System.out.println("-------- header --------- ");
			System.out.println("Tipo transacao: " + tipoTransacao);
			System.out.println("matricula: " + matri);
			System.out.println("ID_CNPJ :" + idCnpjCab);
			System.out.println("data: " + data);
			System.out.println("hora: " + hora);
			// The date must parse strictly as yyyyMMdd, so a month value of 13 is refused with
			// 698, and the offending text is passed along with the error.
			if (isValidaData(data) == false) {
				throw new CNSAppletException("698",data);
			}
			flagHeader = true;
		    }
		    if (tipoRegistro.equals("1") ) {
			flagDetalhe = true;                  
		    }
		    if (tipoRegistro.equals("9")) {//se foi encontrando trailer
			flagTrailer = true;
		    }
		    // After the first trailer, `flagSoTrailer` stays true, so unknown types that come
		    // after it are ignored. A "5" line before the trailer sets the invalid flag, and the
		    // last unknown type seen is the one reported.
		    if (tipoRegistro.equals("9")) {//a partir do trailer, tipos desconhecidos sao ignorados
			flagSoTrailer = true;
		    }
		    if( !tipoRegistro.equals("0") && 
				!tipoRegistro.equals("1") &&
				    !tipoRegistro.equals("9") &&
					!(flagSoTrailer == true)){//se tipo invalido
			flagTipoInvalido = true;
			tipoInvalido = tipoRegistro;
		    }				
		}
	    } finally {
		// The reader is closed even when a line throws 362 or 698 inside the loop.
		bufferedReader.close();
	    }
	    // The checks run in a fixed order: missing header gives 361 "0", missing detail gives 360
	    // "1", missing trailer gives 361 "9", and only then is an unknown type reported.
	    if (!flagHeader) {//se o header nao existe
		throw new CNSAppletException("361","0");
	    }
	    if(!flagDetalhe){
		throw new CNSAppletException("360","1");
	    } 
	    if (!flagTrailer) {//se o trailer nao existe
		throw new CNSAppletException("361","9");
	    }
	    if(flagTipoInvalido){
		throw new CNSAppletException("360",tipoInvalido);
	    }
	    // Placeholders in the `PARAM_DSNAME` template are filled from `PARAM_DATA`, the header's
	    // matricula and the transaction type.
	    String nomeArquivo = replaceDTHora(dsName, (String) getParametro("PARAM_DATA"), matri, tipoTransacao);
	    StringBuffer sbNomeArquivo = new StringBuffer(nomeArquivo);
	    String nomes = "";
	    iToken = 0;
	    Hashtable htNome = new Hashtable();
	    String temp = sbNomeArquivo.toString();
	    int iStart = 0;
	    int iEnd = -1;
	    // Splits on "**". For "A**B**C" this gives El0="A", El1="B" and El2="C", with iToken=2;
	    // the remainder is always stored last. A "**" at position 0 fails the `> 0` test and is
	    // not split.
	    while (temp.indexOf("**") > 0) {
		iStart = 0;
		iEnd = temp.indexOf("**");
		htNome.put("El" + iToken, temp.substring(iStart, iEnd));
		temp = temp.substring(iEnd + 2, temp.length());
		iToken++;
	    }
	    htNome.put("El" + iToken, temp.substring(iStart, temp.length()));

	    for (int m = 0; m <= iToken; m++) {
		StringBuffer sbTmp = new StringBuffer((String) htNome.get("El" + m));
		// A piece containing "CNPJ" is resolved from "CNPJ" plus `PARAM_REPLY` with width 4; every
		// other piece is resolved against the file using the record-type length. The results are
		// concatenated with no separator.
		if (sbTmp.indexOf("CNPJ") >= 0) {
		    par.parseRegistros(sbTmp, "CNPJ" + (String) this.getParametro("PARAM_REPLY"), 4);
		} else {
		    par.parseRegistros(sbTmp, nameFile, tamanhoTipoRegistro.intValue());
		}
		nomes = nomes + sbTmp.toString();
	    }
	    StringBuffer sbAssunto = new StringBuffer(assunto);
	    iToken = 0;
	    Hashtable htAssunto = new Hashtable();
	    temp = sbAssunto.toString();
	    iStart = 0;
	    iEnd = -1;
	    while (temp.indexOf("**") > 0) {
		iStart = 0;
		iEnd = temp.indexOf("**");
		htAssunto.put("El" + iToken, temp.substring(iStart, iEnd));
		temp = temp.substring(iEnd + 2, temp.length());
		iToken++;
	    }
	    htAssunto.put("El" + iToken, temp.substring(iStart, temp.length()));

	    for (int m = 0; m <= iToken; m++) {
		StringBuffer sbTmp = new StringBuffer((String) htAssunto.get("El" + m));
		par.parseRegistros(sbTmp, nameFile, tamanhoTipoRegistro.intValue());
		// Subject pieces are joined with "|", so pieces X and Y give "X|Y", appended after any
		// text already in `assuntoMensagem`.
		if(assuntoMensagem.length()>0){
		    this.assuntoMensagem = this.assuntoMensagem + "|";
		}
		this.assuntoMensagem = this.assuntoMensagem + sbTmp.toString();
	    }
	    // Characters 1 through 14 of `PARAM_REPLY` must equal the 14-character header id
	    // (positions 6..20); a mismatch gives 606. A reply shorter than 15 characters throws
	    // StringIndexOutOfBoundsException, which `aplicar` turns into 300.
	    if (termina) {
		if (!reply.substring(1, 15).equals(idCnpjCab)) {
		    throw new CNSAppletException("606", idCnpjCab);
		}
	    }
	    // TO, VERSION and details must be stored before `montaProtocolo` runs, because the
	    // protocol reads from the same parameter store.
	    this.addParametros("TO", nomes);
	    this.addParametros("VERSION", CTE_VERSAO_MANIFESTO);
	    this.addParametros("details", this.getAssuntoMensagem());
	    this.montaProtocolo();
	} catch (FileNotFoundException fnf) {
	    throw new CNSAppletException("366", fnf);
	} catch (IOException e) {
	    throw new CNSAppletException("300", e);
	} catch (CNSAppletException cns) {
	    throw cns;
	}
    }
    /**
     * Returns false for null or for text that the non-lenient yyyyMMdd parser rejects; the parse
     * exception is logged rather than thrown.
     */
    private boolean isValidaData(String vData)
      {  
        java.util.Date vDataConsistida;
        java.text.SimpleDateFormat vFormatadorData;
        vFormatadorData = new java.text.SimpleDateFormat("yyyyMMdd");
        try
        {
           if(vData == null) return false;
           vFormatadorData.setLenient(false);
           vDataConsistida = vFormatadorData.parse(vData);
           System.out.println(vDataConsistida);
           
        } catch (ParseException ex)
        {
            Logger.getLogger(RegraUnificado.class.getName()).log(Level.SEVERE, null, ex.getMessage());
            return false;          
        }
        return true;
      } 	

    /**
     * Positions assume a "dd/MM/yyyy HH:mm:ss" layout: DD is 0-1, MM is 3-4, YY is the last two
     * year digits at 8-9, and the time is 11-12, 14-15 and 17-18 joined without colons. replaceAll
     * treats "$" or "\" in the replacement values as regex replacement syntax.
     */
    private String replaceDTHora(String nomearquivo, String data, String matri, String tipo) {
	String YY = data.substring(8, 10);
	String MM = data.substring(3, 5);
	String DD = data.substring(0, 2);
	String HHMMSS = data.substring(11, 13) + data.substring(14, 16) + data.substring(17, 19);
	return nomearquivo.replaceAll("%TIPO%", tipo).replaceAll("%YY%", YY).replaceAll("%MM%", MM).replaceAll("%DD%", DD).replaceAll("%HHMMSS%", HHMMSS).replaceAll("%MATRI%", matri);
    }

    /**
     * Joins the table keys with commas; the order follows the Hashtable enumeration, which is not
     * sorted.
     */
    private String retornaRegistrosAusentes(Hashtable x) {
	StringBuffer msg = new StringBuffer("");
	for (Enumeration e = x.elements(); e.hasMoreElements();) {
	    e.nextElement();
	}
	String a = "";
	for (Enumeration y = x.keys(); y.hasMoreElements();) {
	    a = (String) y.nextElement();
	    if (msg.length() > 0) {
		msg.append(",");
	    }
	    msg.append(a);
	}
	return msg.toString();
    }

    /**
     * A line shorter than the type length, such as an empty line, is refused with 362.
     */
    private String retornaTipoReg(String x, Integer regraTipReg) throws CNSAppletException {
	String msg = "";
	if (x.trim().length() < regraTipReg.intValue()) {
	    throw new CNSAppletException("362");
	}
	msg = x.substring(0, regraTipReg.intValue());
	System.out.println("tipo de registro: " + msg);
	return msg;
    }

    /**
     * Returns characters inicio to fim-1. The length check uses the trimmed line, so trailing
     * blanks do not count toward the required length.
     */
    private String retornaDadosArquivo(String x, int inicio, int fim) throws CNSAppletException {
	String msg = "";
	if (x.trim().length() < fim) {
	    throw new CNSAppletException("362");
	}
	msg = x.substring(inicio, fim);
	return msg;
    }

    /**
     * Only tokens followed by a comma are stored: "A,B,C" stores A and B, while "A,B," stores
     * both. A comma at index 0 ends the loop immediately.
     */
    private static Hashtable listHash(String strim) {
	String tk = strim;
	Hashtable nova = new Hashtable();
	while (tk.indexOf(",") > 0) {
	    String a = tk.substring(0, tk.indexOf(","));
	    nova.put(a, a);
	    tk = tk.substring(tk.indexOf(",") + 1, tk.length());
	}
	return nova;
    }

    /**
     * Unlike getExtFile, this method passes on the exception when the parameter is absent.
     */
    public String getFiltroArquivo() throws CNSAppletException {
	return (String) this.getParametro("PARAM_EXTFILES");
    }

    public String getAssuntoMensagem() {
	return this.assuntoMensagem;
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

    public String getExtFile() {
	try {
	    return (String) this.getParametro("PARAM_EXTFILES");
	} catch (CNSAppletException ex) {
	    // No extension parameter: no extension is required.
	    return "";
	}
    }

    /**
     * Adds the separator when missing, so "C:\dir" and "a.txt" give "C:\dir\a.txt" on Windows.
     */
    public String validaFileName(String origem, String dest) throws CNSAppletException {
	if (!origem.endsWith(File.separator)) {
	    origem = origem.concat(File.separator);
	}
	return origem + dest;
    }

    /**
     * Fills five header entries from the parameters and also sets the service code as the body
     * service, so `PARAM_CODSERVICO` appears twice.
     */
    private void montaProtocolo() throws CNSAppletException {
	addHeaderProtocolo(ct_prot_insc_enviador, (String) this.getParametro("PARAM_REPLY"));
	addHeaderProtocolo(ct_prot_who, (String) this.getParametro("PARAM_WHO"));
	addHeaderProtocolo(ct_prot_nome, (String) this.getParametro("PARAM_NAMEWHO"));
	addHeaderProtocolo(ct_prot_filetype, (String) this.getParametro("PARAM_CODSERVICO"));
	addHeaderProtocolo(ct_prot_filename, (String) this.getParametro("PARAM_NOMEMSG"));
	this.bodyProtocolo.setService((String) this.getParametro("PARAM_CODSERVICO"));
    }
}
