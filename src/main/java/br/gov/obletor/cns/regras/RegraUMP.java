/*
 * Validates a fixed-width text file of 600-character records and, on success, prepares the
 * subject, the protocol header and the manifest parameters for sending it. aplicar checks the
 * path, and verificaDados reads the file line by line. Each line is checked for size, type and
 * sequence number, and is then passed to a per-type rule method. Those methods share boolean flags
 * that act as a state machine: a header opens the file, operation records 11/13/21/23 are each
 * followed by their own account records 12/14/22/24, 50/60 records may follow, and a 99 trailer
 * ends the file. Account values are summed per operation type, and the nonzero totals are stored
 * in hvalues for the subject and manifest.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.Format;
import br.gov.obletor.cns.utils.Validador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 <p>Title: RegraUMP</p>
 <p>Description: Classe responsável por fazer a validação do Arquivo UMP.</p>
 */
public class RegraUMP extends RegraMain implements RegraInterface {
	
	/** Variável que será preenchida com o grupo para envio da mensagem através do Transmissor ao CNS. */
	private String strTo;
	
	/** Totalizadores globais */
	private int gQtdReg60 = 0;
    /**
     * The gQtdReg fields count type-50 and type-60 records, and the gQtdMod fields count operation
     * records by type; verificaDados resets all of them at the start of each file.
     */
    private int gQtdReg50 = 0;
    private int gQtdMod23 = 0;
    private int gQtdMod21 = 0;
    private int gQtdMod13 = 0;
	private int gQuantTotal = 0;
	private int gValorTotal = 0;
	/**
	 * Per-operation-type value sums filled by totaliza: 91 takes records under 11, 92 under 21, 95
	 * under 13 and 96 under 23.
	 */
	private long gValMod96 = 0;;
	private long gValMod92 = 0;;
	private long gValMod95 = 0;;
	/**
	 * Running sum of the account values read since the current operation record; totaliza moves it
	 * into one gValMod field and zeroes it.
	 */
	private long gValorTotalContas = 0;
	private long gValMod91 = 0;
	/**
	 * Counts type-11 records; validaFimdeArquivo publishes it under the pQtdMod91 key.
	 */
	private long gQtdMod11=0;
	/**
	 * These constants are registered as parameters by iniParametros, and VERSION is registered
	 * again by addValuesManifesto.
	 */
	static final String CTE_MAX_FILE = "1";
	static final String CTE_VERSAO_MANIFESTO = "01";
	static final String CTE_FROM = "UMP";
	static final String CTE_FILTER = "CNS";
	static final String D_CTE_FILETYPE 		= "UMP";
	static final String D_CTE_SERVICO 		= "UMP";
	static final String D_CTE_FILEEXT 		= "";
	
	/**
	 * Detail codes printed on the "Código" line by CompoeMSG; each is separate from the code
	 * passed as the exception's first argument.
	 */
	static final String ERRO_INICIO_HEADER 			= "001";	
	static final String ERRO_SOMENTE_HEADER_OU_TRAILER 	= "002";
	static final String ERRO_FIM_TRAILER 				= "003"; 	
	static final String ERRO_REGISTRO_INVALIDO 			= "004"; 	
	static final String ERRO_CNPJ_DIF_CERTIFICADO 		= "005";	
	static final String ERRO_SEQUENCIAL_INVALIDO 		= "008";	
	static final String ERRO_DATA_INVALIDA 				= "033";	
	static final String ERRO_IDENT_ARQUIVO 				= "035"; 
	static final String ERRO_SEQUENCIA_INDEVIDA 	= "167"; 
	
	
	/**
	 * Protocol parts, rebuilt by each aplicar call; only the body and header are exposed through
	 * getters.
	 */
	private Body bodyProtocolo;
	private Row rowProtocolo;
	private Table tableProtocolo;
	private Column colProtocolo;

	private String versao;
	private Date dataHoje;
	private String nomeMsg;
	private String assuntoMensagem;

	/**
	 * Accepted record types, tested by substring search in validaTipoReg.
	 */
	private static String sRegistros = "00,11,12,13,14,21,22,23,24,50,60,99";
	/**
	 * Account record types; these never close an operation's totals in verificaDados.
	 */
	private static String srgEspecial = "12,14,22,24";
	
	/**
	 * Keys into hvalues; header fields are stored by validarHeader and totals by
	 * validaFimdeArquivo.
	 */
	private static String ct_cnpj = "CNPJ";
	private static String ct_afinanceiro = "afin";
	private static String ct_dtgeracao = "dtgeracao";
	private static String ct_verlayout = "vrlayout";	
	private static String ct_idarquivo = "idarq";
	private static String ct_pQtdMod91 = "pQtdMod91"; 
	private static String ct_pValMod91 = "pValMod91"; 
	private static String ct_pQtdMod92 = "pQtdMod92";
	private static String ct_pValMod92 = "pValMod92";
	private static String ct_pQtdMod95 = "pQtdMod95";
	private static String ct_pValMod95 = "pValMod95";
	private static String ct_pQtdMod96 = "pQtdMod96";
	private static String ct_pValMod96 = "pValMod96";
	private static String ct_pQtdReg50 = "pQtdReg50";
	private static String ct_pQtdReg60 = "pQtdReg60";
	private static String ct_pTotal = "pTotal";
	
	/**
	 * Keys of the protocol header entries written by montaProtocolo.
	 */
	final static String ct_prot_who = "who"; 
	final static String ct_prot_nome = "who_name"; 
	final static String ct_prot_filetype = "filetype";
	final static String ct_prot_filename = "filename";
	final static String ct_prot_ins_agente = "insc_agente_financeiro";
	final static String ct_prot_cod_arquivo = "cod_arquivo";
	final static String ct_prot_dt_operacao = "dt_operacao";

	/**
	 * bFlagConta is true after the header or an account record, which lets an operation, 50, 60 or
	 * 99 follow. Each bFlagOperXX marks the open operation and allows only its account type.
	 * bFlagIni stays true until the first operation. bFlagExisteOper is needed by 99, and
	 * bFlagTrailer rejects any later line.
	 */
	private boolean bFlagConta;
	private boolean bFlagOper;
	private boolean bFlagOper11;
	private boolean bFlagOper13;
	private boolean bFlagOper21;
	private boolean bFlagOper23;
	private boolean bFlagTrailer;
	private boolean bFlagIni;
	/**
	 * Type of the last operation record read; totaliza uses it to choose which gValMod receives
	 * the account sum.
	 */
	private String sTipoRegistroaAnt = "";
	private boolean bFlagExisteOper;

	/**
	 * Per-file header fields and final totals; verificaDados replaces it at the start of each
	 * file.
	 */
	private Hashtable hvalues;

	RegraUMP() {
		iniParametros();
		new ArrayList();
		hvalues = new Hashtable();
		bodyProtocolo = new Body();
		rowProtocolo = new Row();
		tableProtocolo = new Table();
		colProtocolo = new Column();
		headerProtocolo = new Header();
	}

	private void addV(String chave, Object valor) {
		hvalues.put(chave, valor);
	}

	/**
	 * Missing keys give an empty String, which montaAssuntoMensagem tests for to detect an absent
	 * total.
	 */
	private Object getValues(String chave) {
		if (hvalues.containsKey(chave))
			return hvalues.get(chave);
		else
			return "";
	}

	@SuppressWarnings("unchecked")
	public void aplicar(Hashtable h) throws CNSAppletException {

		try {
			bodyProtocolo = new Body();
			rowProtocolo = new Row();
			tableProtocolo = new Table();
			colProtocolo = new Column();
			headerProtocolo = new Header();
			setParamExternos(h);
			String fileNome = (String) h.get("PARAM_FILE");
			setNomeMsg((String) h.get("PARAM_NOMEMSG"));
			setDataHoje(stringToDate((String) h.get("PARAM_DATA"), "dd/MM/yyyy"));
			File F = new File(fileNome);
			// A directory path is refused with 315 before any reading.
			if (F.isDirectory()) {
				throw new CNSAppletException("315");
			} else {
				verificaDados(fileNome);
				filesd.put(F.getName(), F);
			}

		} catch (IndexOutOfBoundsException e) {
			throw new CNSAppletException("300", e);
		} catch (CNSAppletException ce) {
			throw ce;
		}
	}
	
	public String getFiltroArquivo() {
		return D_CTE_FILETYPE;
	}

	public String getAssuntoMensagem() {
		return assuntoMensagem;
	}

	public String getVersao() {
		return null;
	}

	public Body getBodyProtocolo() {
		return bodyProtocolo;
	}

	public Header getHeaderProtocolo() {
		return headerProtocolo;
	}

	/**
	 * Registered at construction, so the limits and filter exist before aplicar runs.
	 */
	private void iniParametros() {
		addParametros("MAXFILES", CTE_MAX_FILE);
		addParametros("FILTER", CTE_FILTER);
		addParametros("VERSION", CTE_VERSAO_MANIFESTO);
	}

	public String getNomeMsg() {
		return nomeMsg;
	}

	public void setNomeMsg(String nomeMsg) {
		this.nomeMsg = nomeMsg;
	}

	private Date getDataHoje() {
		return dataHoje;
	}

	private void setDataHoje(Date dataHoje) {
		this.dataHoje = dataHoje;
	}

	/**
	 * Reads the date-time parameter by position, as in a dd/MM/yyyy HH:mm:ss layout. Characters
	 * 9-10, 4-5 and 1-2 form YYMMDD, and 12-13, 15-16 and 18-19 form HHMMSS. These and the
	 * header's six-digit agent replace the placeholders in the PARAM_DSNAME template. Because the
	 * agent was checked as numeric, its replacement text has no regex-special characters.
	 */
	private String montaTo(String sData) throws CNSAppletException {
		String dsName = (String) getParametro("PARAM_DSNAME");
		String sData1 = sData.substring(8, 10) + sData.substring(3, 5) + sData.substring(0, 2);
		String sData2 = sData.substring(11, 13) + sData.substring(14, 16) + sData.substring(17, 19);
		dsName = dsName.replaceAll("%AGENTE%", (String) getValues(ct_afinanceiro))
						.replaceAll("%YYMMDD%", sData1).replaceAll("%HHMMSS%", sData2);
		return dsName;
	}

	/**
	 * i is the zero-based line index. validaLinha requires each line's sequence field to equal i +
	 * 1, and i stays -1 for an empty file.
	 */
	private void verificaDados(String arquivo) throws CNSAppletException {
		String ln;
		String ultimaLinha = null;
		int i = -1;
		try {
			FileReader in = new FileReader(arquivo);
			BufferedReader buffRead = new BufferedReader(in);
			String sTipoRegistroa = "";
			bFlagTrailer = false;
			bFlagIni = true;
			// Totals, flags and values start over for each file.
			gQtdReg60 = gQtdReg50 = gQtdMod23 = gQtdMod21 = gQtdMod13 = gQuantTotal = gValorTotal = 0;
			gValMod96 = gValMod92 = gValMod95 = gValorTotalContas = gValMod91 = gQtdMod11 = 0;
			bFlagConta = bFlagOper = bFlagOper11 = bFlagOper13 = bFlagOper21 = bFlagOper23 = bFlagExisteOper = false;
			sTipoRegistroaAnt = "";
			hvalues = new Hashtable();
			try {
				while ((ln = buffRead.readLine()) != null) {
					ultimaLinha = ln;
					i++;
					// Size, type and sequence are checked before the type is looked up, so a
					// malformed line fails with those errors first.
					validaLinha(ln, i);
					String tipoReg = retornaTipoReg(ln);
					if (!validaTipoReg(tipoReg))
						throw new CNSAppletException("604", CompoeMSG(ERRO_REGISTRO_INVALIDO, Integer.toString(i), tipoReg, "1 - 2"));
					// Only the first line may be the header. Its flag setting lets an operation
					// record follow at once, and a later 00 is rejected with 603.
					if (i == 0){ 
						validaRegistro00(i, ln);
						bFlagConta = true;	
					}	
					else				
								if (tipoReg.equals("00"))
									throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
						
					// fecha a totalização da operação anterior ao encontrar um registro que não seja de conta
					if (!validaTipoEspecial(tipoReg) && !bFlagIni) {
						// This block runs for every non-account record once an operation has been
						// seen. It closes that operation, and rejects the record with 611 if no
						// account record came after the operation. For example, 11,12,11 totals
						// the first 11 when the second arrives, but 11,11 fails on the second.
						if (!bFlagConta) {
							throw new CNSAppletException("611", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), sTipoRegistroaAnt, "1 - 2"));
						} else {
							totaliza(tipoReg);
						}
					}

					// Type 11 checks bFlagConta here because validaRegistro11 itself does not.
					if (tipoReg.equalsIgnoreCase("11")) {
						if (!bFlagConta) 						
							throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), tipoReg, "1 - 2"));
						 else {	 
							validaRegistro11(i, ln);
						}					
					} else if (tipoReg.equalsIgnoreCase("12")) {
						validaRegistro12(i, ln);
					} else if (tipoReg.equalsIgnoreCase("13")) {
						validaRegistro13(i, ln);
					} else if (tipoReg.equalsIgnoreCase("14")) {
						validaRegistro14(i, ln);
					} else if (tipoReg.equalsIgnoreCase("21")) {
						validaRegistro21(i, ln);
					} else if (tipoReg.equalsIgnoreCase("22")) {
						validaRegistro22(i, ln);
					} else if (tipoReg.equalsIgnoreCase("23")) {
						validaRegistro23(i, ln);
					} else if (tipoReg.equalsIgnoreCase("24")) {
						validaRegistro24(i, ln);
					} else if (tipoReg.equalsIgnoreCase("50")) {
						validaRegistro50(i, ln);
					} else if (tipoReg.equalsIgnoreCase("60")) {
						validaRegistro60(i, ln);
					} else if (tipoReg.equalsIgnoreCase("99")) {
						validaRegistro99(i, ln);
					} 
				}
			} finally {
				buffRead.close();
			}
			// This step rejects a file without a trailer. It also stores the totals that
			// montaAssuntoMensagem reads, so it must run first.
			validaFimdeArquivo(i, ultimaLinha);
			// montaTo needs the agent stored from the header, so it runs only after the whole file
			// is validated.
			strTo = montaTo((String)getParametro("PARAM_DATA"));
			montaAssuntoMensagem();
			montaProtocolo();
			addValuesManifesto();
		} catch (IOException e) {
			throw new CNSAppletException("300", e);
		} catch (CNSAppletException ce) {
			throw ce;
		}
	}
	
	/**
	 * Publishes the destination, the version and the subject as manifest parameters for the
	 * transmission.
	 */
	private void addValuesManifesto() {
		addParametros("TO", strTo);
		addParametros("VERSION", CTE_VERSAO_MANIFESTO);
		addParametros("details", getAssuntoMensagem());
	}
	
	/**
	 * The who entry carries the whole PARAM_REPLY value stored by validarHeader, not the 14-digit
	 * CNPJ read from the line.
	 */
	private void montaProtocolo() throws CNSAppletException {
		addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String)getParametro("PARAM_NO_TRANSMISSOR"));
		addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String)getParametro("PARAM_INSC_TRANSMISSOR"));
		addHeaderProtocolo(ct_prot_who, (String)getValues(ct_cnpj));
		addHeaderProtocolo(ct_prot_nome, (String)getParametro("PARAM_NAMEWHO"));
		addHeaderProtocolo(ct_prot_filetype, D_CTE_FILETYPE);
		addHeaderProtocolo(ct_prot_filename, (String)getParametro("PARAM_NOMEMSG"));
		addHeaderProtocolo(ct_prot_cod_arquivo, (String)getValues(ct_idarquivo));
		addHeaderProtocolo(ct_prot_dt_operacao, (String)getValues(ct_dtgeracao));
		addHeaderProtocolo(ct_prot_ins_agente, (String)getValues(ct_afinanceiro));
		bodyProtocolo.setService(D_CTE_SERVICO);
	}

	/**
	 * i == 0 means the file had one line, which is reported as a header-only error. An empty file
	 * leaves i at -1 and ln null, so it reports ERRO_FIM_TRAILER with an empty type. Only nonzero
	 * counters and sums are stored, so absent keys later read as "".
	 */
	private void validaFimdeArquivo(int i, String ln) throws CNSAppletException {
		if (!bFlagTrailer) {
			String codErro;
			if (i == 0)
				codErro = ERRO_INICIO_HEADER;
			else
				codErro = ERRO_FIM_TRAILER;
			String tipoReg = (ln == null) ? "" : retornaTipoReg(ln);
			throw new CNSAppletException("602", CompoeMSG(codErro, Integer.toString(i), tipoReg, "1 - 600"));
		}
		if(gQtdMod11 > 0){
			addV(ct_pQtdMod91, new Long(gQtdMod11));
		}
		if(gValMod91 > 0){
			addV(ct_pValMod91, new Long(gValMod91));
		}
		if(gQtdMod21 > 0){
			addV(ct_pQtdMod92, new Long(gQtdMod21));
		}
		if(gValMod92 > 0){
			addV(ct_pValMod92, new Long(gValMod92));
		}
		if(gQtdMod13 > 0){
			addV(ct_pQtdMod95, new Long(gQtdMod13));
		}
		if(gValMod95 > 0){
			addV(ct_pValMod95, new Long(gValMod95));
		}
		if(gQtdMod23 > 0){
			addV(ct_pQtdMod96, new Long(gQtdMod23));
		}
		if(gValMod96 > 0){
			addV(ct_pValMod96, new Long(gValMod96));
		}
		if(gQtdReg50 > 0){
			addV(ct_pQtdReg50, new Long(gQtdReg50));
		}
		if(gQtdReg60 > 0){
			addV(ct_pQtdReg60, new Long(gQtdReg60));
		}
		// For example, with gValMod91 1750 and the others 0, pTotal becomes 1750, which the
		// subject shows divided by 100.
		long ltotal = gValMod91 + gValMod92 + gValMod95 + gValMod96;
		if(ltotal > 0){
			addV(ct_pTotal, new Long(ltotal));
		}
		
	}

	/**
	 * The trailer is refused unless an operation, 50 or 60 record appeared before it.
	 */
	private void validaRegistro99(int i, String ln) throws CNSAppletException {
		if (!bFlagExisteOper) {
			throw new CNSAppletException("613", CompoeMSG(ERRO_SOMENTE_HEADER_OU_TRAILER, Integer.toString(i), retornaTipoReg(ln), "1 - 600"));
		} else {
			bFlagTrailer = true;
		}

	}

	/**
	 * Clears every operation flag, so account records are refused with 612 until a new operation
	 * starts. bFlagConta is left true, so another 50, 60, operation or trailer may follow.
	 */
	private void validaRegistro60(int i, String ln) throws CNSAppletException {
		if (!bFlagConta) {
			throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		} else {
			bFlagOper11 = false;
			bFlagOper13 = false;
			bFlagOper21 = false;
			bFlagOper23 = false;
			bFlagExisteOper = true;
			gQtdReg60++;
			bFlagOper = false;
		}	
	}

	private void validaRegistro50(int i, String ln) throws CNSAppletException {
		if (!bFlagConta) {
			throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		} else {
			bFlagOper11 = false;
			bFlagOper13 = false;
			bFlagOper21 = false;
			bFlagOper23 = false;
			bFlagExisteOper = true;
			gQtdReg50++;
			bFlagOper = false;
		}	
	}

	/**
	 * Type 24 belongs only to an open 23 operation; any other state gives 612.
	 */
	private void validaRegistro24(int i, String ln) throws CNSAppletException {
		if (!bFlagOper23) {
			throw new CNSAppletException("612", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
			} else {
				bFlagConta = true;
				totConta(i, ln);
			}
	}

	/**
	 * Clearing bFlagConta forces at least one 24 before the next non-account record, which
	 * verificaDados otherwise rejects with 611.
	 */
	private void validaRegistro23(int i, String ln) throws CNSAppletException {
		if (!bFlagConta){
			throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));		
		} else {	
			bFlagExisteOper = true;
			sTipoRegistroaAnt = "23";
			bFlagIni = false;
			bFlagConta = false;
			bFlagOper11 = false;
			bFlagOper13 = false;
			bFlagOper21 = false;
			bFlagOper23 = true;
			gQtdMod23++;
			}
	}

	private void validaRegistro22(int i, String ln) throws CNSAppletException {
		if (!bFlagOper21) {
			throw new CNSAppletException("612", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		} else {
			bFlagConta = true;
			totConta(i, ln);
		}
		
	}

	/**
	 * Same pattern as the other operation records, here opening a 21 whose accounts are type 22.
	 */
	private void validaRegistro21(int i, String ln) throws CNSAppletException {
		if (!bFlagConta){
			throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));		
		} else {	
			bFlagExisteOper = true;
			sTipoRegistroaAnt = "21";
			bFlagIni = false;
			bFlagConta = false;
			bFlagOper11 = false;
			bFlagOper13 = false;
			bFlagOper21 = true;
			bFlagOper23 = false;
			gQtdMod21++;
			}
	}

	private void validaRegistro14(int i, String ln) throws CNSAppletException {
		if (!bFlagOper13) {
			throw new CNSAppletException("612", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
				} else {
					bFlagConta = true;
				totConta(i, ln);
				}
		
	}

	/**
	 * Opens a 13 operation whose accounts are type 14, and counts it for pQtdMod95.
	 */
	private void validaRegistro13(int i, String ln) throws CNSAppletException {
		if (!bFlagConta){
			throw new CNSAppletException("603", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));		
		} else {	
			bFlagExisteOper = true;
			sTipoRegistroaAnt = "13";
			bFlagIni = false;
			bFlagConta = false;
			bFlagOper11 = false;
			bFlagOper13 = true;
			bFlagOper21 = false;
			bFlagOper23 = false;
			gQtdMod13++;
			}
	}

	/**
	 * Allowed only while an 11 operation is open; its value goes to the sum that totaliza later
	 * assigns to gValMod91.
	 */
	private void validaRegistro12(int i, String ln) throws CNSAppletException {
		if (!bFlagOper11) {
			throw new CNSAppletException("612", CompoeMSG(ERRO_SEQUENCIA_INDEVIDA, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		} else {
			bFlagConta = true;
			totConta(i, ln);
		}		
	}

	/**
	 * Adds columns 88-105 (18 characters, trimmed) to the running account sum. Blank or non-digit
	 * content is refused with 604.
	 */
	private void totConta(int i, String ln) throws CNSAppletException {
		String valor = ln.substring(87, 105).trim();
		if (valor.length() == 0 || !Validador.validarNumerico(valor))
			throw new CNSAppletException("604", CompoeMSG(ERRO_REGISTRO_INVALIDO, Integer.toString(i), retornaTipoReg(ln), "88 - 105"));
		// For example, "000000000000001500" parses to 1500 and is added to the sum for the open
		// operation.
		gValorTotalContas += Long.parseLong(valor);
	}

	/**
	 * Resets the operation state the same way as 13, 21 and 23, but makes no bFlagConta check of
	 * its own.
	 */
	private void validaRegistro11(int i, String ln) throws CNSAppletException {		
		bFlagExisteOper = true;
		sTipoRegistroaAnt = "11";
		bFlagIni = false;
		bFlagConta = false;
		bFlagOper11 = true;
		bFlagOper13 = false;
		bFlagOper21 = false;
		bFlagOper23 = false;
		gQtdMod11++;
	}

	/**
	 * verificaDados calls this before the new record is processed, so sTipoRegistroaAnt still
	 * names the operation being closed. For example, 11,12(1500),12(250),99 adds 1750 to gValMod91
	 * when the 99 arrives.
	 */
	private void totaliza(String tipoReg) {
		if (sTipoRegistroaAnt.equals("11")) {
			gValMod91 += gValorTotalContas;
		} else if (sTipoRegistroaAnt.equals("13")) {
			gValMod95 += gValorTotalContas;
		} else if (sTipoRegistroaAnt.equals("21")) {
			gValMod92 += gValorTotalContas;
		} else if (sTipoRegistroaAnt.equals("23")) {
			gValMod96 += gValorTotalContas;
		} 
		gValorTotal = 0;
		gQuantTotal = 0;
		gValorTotalContas = 0;
	}

	/**
	 * Reached only for the first line; anything other than 00 there is reported with
	 * ERRO_INICIO_HEADER.
	 */
	private void validaRegistro00(int i, String strM00) throws CNSAppletException {
		String tipoReg = retornaTipoReg(strM00);
		if (tipoReg.equals("00")) {
			validarHeader(i, strM00);
		} else {
			throw new CNSAppletException("602", CompoeMSG(ERRO_INICIO_HEADER, Integer.toString(i), retornaTipoReg(strM00), "1 - 2"));
		}
	}

	/**
	 * Fixed positions: CNPJ in columns 3-16, agent in 17-22, generation date yyyyMMdd in 23-30,
	 * layout version in 31-33 and file id in 34-39. The date is stored before it is checked, but a
	 * failed check aborts the file anyway.
	 */
	private void validarHeader(int i, String strM00) throws CNSAppletException {
		String tipoReg = retornaTipoReg(strM00);
		String sCNPJ = strM00.substring(2, 16);
		if (!Validador.validarNumerico(sCNPJ)) {
			throw new CNSAppletException("605", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(i), tipoReg, "3 - 16"));
		}
		if (!Validador.validarCNPJ(sCNPJ)) {
			throw new CNSAppletException("605", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(i), retornaTipoReg(strM00), "3 - 16"));
		}
		
		String sCertificado = (String) getParametro("PARAM_REPLY");
		addV(ct_cnpj, sCertificado);
		// Characters 2-15 of PARAM_REPLY must equal the 14-digit CNPJ from the line.
		if (!sCNPJ.equals(sCertificado.substring(1, 15))) {
			throw new CNSAppletException("606", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(i), retornaTipoReg(strM00), "3 - 16"));
		}
		String sAgFinanceiro = strM00.substring(16, 22);
		if (!Validador.validarNumerico(sAgFinanceiro)) {
			throw new CNSAppletException("604", CompoeMSG("", Integer.toString(i), retornaTipoReg(strM00), "17 - 22"));
		}
		addV(ct_afinanceiro, sAgFinanceiro);
		String sDataGeracao = strM00.substring(22, 30);
		addV(ct_dtgeracao, sDataGeracao);
		if (!Validador.validarNumerico(sDataGeracao)) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_DATA_INVALIDA, Integer.toString(i), retornaTipoReg(strM00), "23 - 30"));
		}
		if (!validarData(sDataGeracao)) {
			throw new CNSAppletException("607", CompoeMSG(ERRO_DATA_INVALIDA, Integer.toString(i), retornaTipoReg(strM00), "23 - 30"));
		}
		String sVersaoLayout = strM00.substring(30, 33);
		addV(ct_verlayout, sVersaoLayout);
		String sIdArquivo = strM00.substring(33, 39);
		addV(ct_idarquivo, sIdArquivo);
		if (!Validador.validarNumerico(sIdArquivo)) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_DATA_INVALIDA, Integer.toString(i), retornaTipoReg(strM00), "34 - 39"));
		}
		// A numeric but all-zero file id is refused with 608.
		if (Integer.parseInt(sIdArquivo) == 0) {
			throw new CNSAppletException("608", CompoeMSG(ERRO_IDENT_ARQUIVO, Integer.toString(i), retornaTipoReg(strM00), "34 - 39"));
		}
		String parmData = (String) getParametro("PARAM_DATA");
		// The id's first two digits must match characters 9-10 of PARAM_DATA, the two-digit year
		// in a dd/MM/yyyy layout.
		if (!sIdArquivo.substring(0, 2).equals(parmData.substring(8, 10))) {
			throw new CNSAppletException("609", CompoeMSG(ERRO_IDENT_ARQUIVO, Integer.toString(i), retornaTipoReg(strM00), "34 - 39"));
		}
		String sSequencia = strM00.substring(596, 600);
		if (!Validador.validarNumerico(sSequencia)) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_SEQUENCIAL_INVALIDO, Integer.toString(i), retornaTipoReg(strM00), "597 - 600"));
		}
		// The header must carry sequence 0001 in its four-digit field, in addition to the
		// three-digit check made for every line.
		if (!sSequencia.equals("0001")) {
			throw new CNSAppletException("610", CompoeMSG(ERRO_SEQUENCIAL_INVALIDO, Integer.toString(i), retornaTipoReg(strM00), "597 - 600"));
		}
	}


	private boolean validarData(String sData) {
		return Validador.validarData(sData, "yyyyMMdd");
	}

	/**
	 * Checks run in this order: size, numeric type, validarString, no line after the trailer, then
	 * the sequence. The sequence in columns 598-600 must equal i + 1, so the third line, with i =
	 * 2, needs "003".
	 */
	private void validaLinha(String ln, int i) throws CNSAppletException {
		validaTamanhoDados(ln, i);
		String tipoReg = retornaTipoReg(ln);
		if (!Validador.validarNumerico(tipoReg)) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_REGISTRO_INVALIDO, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		}
		if (!Validador.validarString(ln)) {
			throw new CNSAppletException("601", CompoeMSG("", Integer.toString(i), retornaTipoReg(ln), "1 - 599"));
		}
		// After the trailer, any line fails with 603.
		if (bFlagTrailer) {
			throw new CNSAppletException("603", CompoeMSG(ERRO_FIM_TRAILER, Integer.toString(i), retornaTipoReg(ln), "1 - 2"));
		}
		if (!Validador.validarNumerico(ln.substring(597, 600))) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_SEQUENCIAL_INVALIDO, Integer.toString(i), tipoReg, "597 - 600"));
		}
		if (Integer.parseInt(ln.substring(597, 600)) != i + 1) {
			throw new CNSAppletException("610", CompoeMSG(ERRO_SEQUENCIAL_INVALIDO, Integer.toString(i), tipoReg, "597 - 600"));
		}
	}

	/**
	 * Matching is by substring position in the comma list, not by a split into whole codes.
	 */
	private boolean validaTipoReg(String tipoReg) {
		if (sRegistros.indexOf(tipoReg) >= 0)
			return true;
		return false;
	}

	private boolean validaTipoEspecial(String tipoReg) {
		if (srgEspecial.indexOf(tipoReg) >= 0)
			return true;
		return false;
	}

	private String retornaTipoReg(String ln) {
		// A line shorter than the type gives what it has, so its size error can name it.
		return ln.length() < 2 ? ln : ln.substring(0, 2);
	}

	/**
	 * The length is measured after trimming, so leading and trailing blanks do not count toward
	 * the 600.
	 */
	private void validaTamanhoDados(String ln, int i) throws CNSAppletException {
		if (ln.trim().length() != 600) {
			throw new CNSAppletException("600", CompoeMSG("", Integer.toString(i), retornaTipoReg(ln), "1 - 599"));
		}
	}

	public String getExtFile() {
		return D_CTE_FILEEXT;
	}

	/**
	 * For example, ("004", "5", "12", "1 - 2") gives "\nCódigo: 004\nErro no registro: 5\nTipo:
	 * 12\nPosição:1 - 2". A blank code drops the first line, and the record number shown is the
	 * zero-based index.
	 */
	private String CompoeMSG(String sCod, String strHeader, String strTipo, String sPos) {
		String strComp;
		if (sCod.trim().length() == 0)
			strComp = "";
		else
			strComp = "\nC\u00f3digo: " + sCod + "";
		strComp = strComp + "\nErro no registro: " + strHeader + "";
		strComp = strComp + "\nTipo: " + strTipo;
		strComp = strComp + "\nPosi\u00e7\u00e3o:" + sPos;
		return strComp;
	}

	/**
	 * Builds a pipe-separated subject that reorders the yyyyMMdd generation date as dd/MM/yyyy.
	 * The total line is added only when validaFimdeArquivo stored pTotal, shown divided by 100.
	 */
	private void montaAssuntoMensagem() {
		String sDataGeracao = (String) getValues(ct_dtgeracao);
		assuntoMensagem = "C\u00f3d.Arq. : " + getValues(ct_idarquivo) + "|";
		assuntoMensagem += "Dt. gera\u00e7\u00e3o arq." + " : " + sDataGeracao.substring(6, 8) + "/" + sDataGeracao.substring(4, 6) + "/" 
							+ sDataGeracao.substring(0, 4) + "|";
		assuntoMensagem += "Vs. layout" + " : " + getValues(ct_verlayout) + "|";
		if(!getValues(ct_pTotal).equals("")) {
			Long ltotal2 = (Long)getValues(ct_pTotal);
			assuntoMensagem += "Vl. total FGTS" + " : " + Format.formatDoubleToDecimal(ltotal2.doubleValue()/100) + "|";
		} 
	}

	/**
	 * Delegates to the three-argument form with this rule's empty extension.
	 */
	public String validaFileName(String nmFILE, String versao) throws CNSAppletException {
	      return validaFileName(nmFILE, versao, getExtFile());
	}


}
