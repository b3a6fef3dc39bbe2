/*
 * Builds the transmission protocol for a GRRF file from a caller's parameter table and the seal
 * data of the chosen file. aplicar is the entry point: it stores the parameters, builds the base
 * subject, checks the file through Lacre, reads the seal fields through Elementos and then runs
 * verificaDados. verificaDados calls trataTipoArquivo, trataAssunto and trataResponsavel, then
 * fills header entries and parameters through the inherited helpers. The file type read from the
 * seal is kept in intTipoArquivo and chooses the subject wording, the DSN function code and the
 * service code that montaTo sets. validaInfoComplementares checks the municipality and base
 * parameters on its own, and each rule failure here raises CNSAppletException with a numeric code
 * string.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.xml.Elementos;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Info;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.File;
import java.util.Hashtable;

/**
 * Regras de montagem do protocolo do GRRF
 */
public class RegraGRRF extends RegraMain implements RegraInterface {

	/**
	 * Message name taken from PARAM_NOMEMSG; verificaDados replaces it with a derived name when it
	 * is "CNSPADRAO" or blank.
	 */
	private String nomeMsg;
	/**
	 * Subject text started in aplicar and completed by trataAssunto; getAssuntoMensagem returns
	 * it.
	 */
	private String AssuntoIni;

	private String CTE_VERSAO_MANIFESTO = "01";

	private String CTE_FILTER = "CNS";
	private String CTE_MAX_FILE = "1";

	/**
	 * File type read from the seal; trataAssunto and montaTo accept only 3, 6 and 7 and raise
	 * "315" for anything else. It stays null until trataTipoArquivo runs.
	 */
	private Integer intTipoArquivo;

	/**
	 * Constantes
	 */

	static final String tagBinfo = "CNSStamp.bussinessinfo.field.";
	/**
	 * Seal field whose value is the content file name, used as the key that picks the file out of
	 * the map Lacre fills.
	 */
	static final String contentFileName = "CNSStamp.bussinessinfo.content.file.name";
	static final String CTE_FILE_SELO = "SELO.XML";
	static final String PARAM_BASE = "PARAM_BASE";
	static final String CTE_WHO = "who";
	static final String CTE_NOMEWHO = "who_name";
	static final String CTE_INSCRICAO_ENVIADOR = "who_inscricao";
	static final String CTE_INSC_RESPONSAVEL = "srv_resp";
	static final String CTE_MESSAGENAME = "filename";
	static final String CTE_FILETYPE = "filetype";
	static final String CTE_SUBJECT = "details";
	static final String CTE_BASENAME = "srv_basename";
	static final String CTE_GRRF_MUNICIPIO = "PARAM_MUNICIPIO";
	static final String CTE_GRRF_UF = "PARAM_UF";
	static final String CTE_MUNICIPIO = "srv_municipio";
	static final String CTE_UF = "srv_uf";
	static final String CTE_NOME_RESPONSAVEL = "srv_respname";
	static final String CTE_BASECOD = "srv_base";
	static final String PONTO = ".";

	/**
	 * Inscription type that trataResponsavel rejects with code "367".
	 */
	static final String CTE_PESSOA_FISICA = "3";

	/** Constante para Nome do Responsável */
	static final String CT_NOMERESP = tagBinfo + "nomeresponsavel";
	/** Constante para Inscricao do Responsável */
	static final String CT_INSCRESPONSAVEL = tagBinfo + "inscresponsavel";
	/** Constante para Tipo de Inscricao do Resp. */
	static final String CT_TPINSCRESPONSAVEL = tagBinfo + "tpresponsavel";
	/** Constante para Tipo de Arquivo */
	static final String CT_TP_ARQUIVO = tagBinfo + "tparquivo";
	/** Constante para Num. da Receita */
	static final String CT_NRA = tagBinfo + "nra";
	/** Constante para Inscr. da Empresa */
	private static final String CT_INSCEMPRESA = tagBinfo + "inscempresa";
	/** Constante para Tipo de Inscr. Empresa */
	private static final String CT_TPINSCEMPRESA = tagBinfo + "tpinscempresa";
	/** Constante para Qtd. de Empresas */
	private static final String CT_QTDEMPRESA = tagBinfo + "qtdempresas";

	/**
	 * Método construtor
	 */
	public RegraGRRF() {
		// iniParametros seeds MAXFILES, FILTER and VERSION; aplicar rebuilds the protocol objects
		// itself, so iniProtocolo matters only for getters called before aplicar.
		iniParametros();
		iniProtocolo();
	}

	/**
	 * Aplica todas as regras necessárias para garantir o preenchimento correto
	 * dos atributos necessários para a montagem do protocolo.
	 */
	public void aplicar(Hashtable xParam) throws CNSAppletException {

		// Each call starts from new protocol objects and a new output map, so nothing from an
		// earlier aplicar call is reused here.
		bodyProtocolo = new Body();
		rowProtocolo = new Row();
		tableProtocolo = new Table();
		colProtocolo = new Column();
		headerProtocolo = new Header();
		filesd = new Hashtable();

		Hashtable arquivos = new Hashtable();
		StringBuffer nomeArquivo = new StringBuffer();

		// Runs before any getParametro read below, which needs the caller's values.
		setParamExternos(xParam);

		// PARAM_FILE must be present, because new File(null) throws NullPointerException.
		String caminho = ((String) xParam.get("PARAM_FILE"));
		File file = new File(caminho);

		Lacre lacre = new Lacre();
		Info info = new Info();

		info.setContent(caminho);
		this.bodyProtocolo.setInfo(info);

		/** Prepara o assunto */
		AssuntoIni = (String) getParametro("PARAM_ASSUNTO");
		// Commas become pipes and the municipality and UF are appended, so "a,b" with municipality
		// X and UF SP becomes "a|b|Mun. Recol. : X-SP|".
		AssuntoIni = AssuntoIni.replaceAll(",", "|");

		AssuntoIni = AssuntoIni + "|Mun. Recol." + " : " + (String) getParametro("PARAM_MUNICIPIO") + "-" + (String) getParametro("PARAM_UF") +  "|";

		setNomeMsg((String) xParam.get("PARAM_NOMEMSG"));

		// Verifica se é diretório
		if (file.isDirectory()) {
			// A directory is rejected before the seal check tries to read it.
			throw new CNSAppletException("315");
		}

		// The map filled here is later looked up by the content file name taken from the seal.
		lacre.validaLacre(file, Lacre.SECURITY_NIVEL1, arquivos);

		Elementos el = new Elementos(lacre.getSelo());
		// A zero result from getElemento is treated as a missing field throughout this class.
		if (el.getElemento(contentFileName, nomeArquivo, 0) == 0) {
			throw new CNSAppletException("315");
		}

		/** Aplica as devidas regras de negócio */

		verificaDados(el);

		/** Coloca os arquivos na saida */
		filesd.put((nomeArquivo.toString()), arquivos.get(nomeArquivo
				.toString()));
		
		String To = "";

		// montaTo reads intTipoArquivo, which is set only by trataTipoArquivo, called from
		// verificaDados. This call therefore has to come after verificaDados, and the body's
		// service after montaTo, which sets PARAM_CODSERVICO for the file type.
		addParametros("TO", montaTo((String) getParametro("PARAM_DATA"), el));
		// Reads PARAM_CODSERVICO after montaTo has replaced it.
		bodyProtocolo
				.setService((String) getParametro("PARAM_CODSERVICO"));
	}

	private String montaTo(String strDate, Elementos el)
			throws CNSAppletException {
		// Fills the PARAM_DSNAME template. The base DF becomes BR, and the base must be two
		// characters long and pass baseValida, or the code is "368". strDate is read by position
		// as DD/MM/YYYY HH:MM: characters 0-2 are the day, 3-5 the month, 8-10 the last two digits
		// of the year, and 11-13 with 14-16 give HHMM without the colon. A date shorter than 16
		// characters throws StringIndexOutOfBoundsException.
		String ret = "";

		String sureg = (String) getParametro(PARAM_BASE);

		/**
		 * A base DF é tratada como BR.
		 */
		if (sureg.equalsIgnoreCase("DF")) {
			sureg = "BR";
		}

		if (sureg.length() != 2) {
			throw new CNSAppletException("368");
		}

		if (!baseValida(sureg)) {
			throw new CNSAppletException("368");
		}
		String dsn_funcao = "";
		String dsn = "";
		String inscTransmissor = "";

		dsn = (String) getParametro("PARAM_DSNAME");
		inscTransmissor = (String) getParametro("PARAM_INSC_TRANSMISSOR");

		// Removed first so that the service code for this file type is the only value left.
		removeParametro("PARAM_CODSERVICO");

		// Type 6 uses GRFCREEN with GRRFGES, type 3 uses GRFCRESC with GRRFGER, and type 7 uses
		// GRFCSALD with GRRFGEP.
		if (intTipoArquivo.intValue() == 6) {
			dsn_funcao = dsn.replaceAll("%GRFFFUNC%", "GRFCREEN");
			addParametros("PARAM_CODSERVICO", "GRRFGES");
		} else if (intTipoArquivo.intValue() == 3) {
			dsn_funcao = dsn.replaceAll("%GRFFFUNC%", "GRFCRESC");
			addParametros("PARAM_CODSERVICO", "GRRFGER");
		} else if (intTipoArquivo.intValue() == 7) {
			dsn_funcao = dsn.replaceAll("%GRFFFUNC%", "GRFCSALD");
			addParametros("PARAM_CODSERVICO", "GRRFGEP");
		} else {
			throw new CNSAppletException("315");
		}

		inscTransmissor.substring(0, 1);

		dsn_funcao = dsn_funcao.replaceAll("%sureg%", sureg);

		String year = "";
		String mounths = "";
		String days = "";

		year = strDate.substring(8, 10);
		mounths = strDate.substring(3, 5);
		days = strDate.substring(0, 2);

		String hrProc = "";

		hrProc = strDate.substring(11, 13) + strDate.substring(14, 16);

		dsn_funcao = dsn_funcao.replaceAll("%YY%", year);
		dsn_funcao = dsn_funcao.replaceAll("%MM%", mounths);
		dsn_funcao = dsn_funcao.replaceAll("%DD%", days);
		dsn_funcao = dsn_funcao.replaceAll("%HHMM%", hrProc);

		System.out.println("[AppletCNS] GRRF[DSN]: " + dsn_funcao );
		
		/** Verifica se o DSN é válido */

		if (dsn_funcao.indexOf(":") > 0) {
			throw new CNSAppletException("368");
		}
		return dsn_funcao;

	}

	/**
	 * Aplica todas as regras de negócio e verificações de conteúdo no fonte
	 * XML.
	 */
	private void verificaDados(Elementos el) throws CNSAppletException {
		// Checks the seal data and fills the header and parameters. The call order matters:
		// trataTipoArquivo must run first because trataAssunto reads intTipoArquivo.
		StringBuffer r = new StringBuffer();
		int nReg = 0;

		trataTipoArquivo(el);

		/** Prepara o assunto */
		trataAssunto(el);

		/** remetente */
		trataResponsavel(el);

		StringBuffer nra = new StringBuffer();

		// The NRA is required; it later becomes CONTENT_ID and part of the derived message name.
		if (el.getElemento(CT_NRA, nra, 0) == 0) {
			throw new CNSAppletException("315");
		}

		String tpInscricaoResp;
		String nReplyParam = "";

		StringBuffer inscResp = new StringBuffer();
		if (el.getElemento(CT_INSCRESPONSAVEL, inscResp, 0) == 0) {
			throw new CNSAppletException("315");
		}
		StringBuffer tpResposavel = new StringBuffer();
		el.getElemento(CT_TPINSCRESPONSAVEL, tpResposavel, 0);
		tpInscricaoResp = tpResposavel.toString();

		nReplyParam = inscResp.toString();
		// Left-pads to 14 digits, so "123" becomes "00000000000123".
		while (nReplyParam.toString().length() < 14) {
			nReplyParam = "0" + nReplyParam;
		}

		// The type followed by the padded inscription, so type "1" with "123" gives
		// "100000000000123"; it is compared with PARAM_REPLY.
		String strReply = tpInscricaoResp + nReplyParam;
		String nReply = (String) getParametro("PARAM_REPLY");
		String tpInscricaoEmpresa = "";

		// When the sender is not the responsible party, the file must declare exactly one company
		// whose type plus padded inscription equals PARAM_REPLY. A blank count, a count of zero or
		// more than one, or a mismatch all raise "363", and a non-numeric count throws
		// NumberFormatException.
		if (!strReply.equals(nReply)) {

			el.getElemento(CT_QTDEMPRESA, r, 0);

			if (r.toString().trim().length() == 0) {
				throw new CNSAppletException("363");
			}

			int nEmpresas = Integer.parseInt(r.toString());
			if (nEmpresas == 0) {
				throw new CNSAppletException("363");
			}

			el.getElemento(CT_INSCEMPRESA, r, 0);

			String strInscEmpresa = r.toString();

			while (strInscEmpresa.toString().length() < 14) {
				strInscEmpresa = "0" + strInscEmpresa;
			}

			el.getElemento(CT_TPINSCEMPRESA, r, 0);
			tpInscricaoEmpresa = r.toString();

			String strReplyE = tpInscricaoEmpresa + strInscEmpresa;

			if (nEmpresas == 1) {
				if (!strReplyE.equals(nReply)) {
					throw new CNSAppletException("363");
				}
			} else {
				throw new CNSAppletException("363");
			}

		}

		/**
		 * Prepara campos para o protocolo
		 */

		addHeaderProtocolo("PARAM_NO_TRANSMISSOR",
				(String) getParametro("PARAM_NO_TRANSMISSOR"));

		addHeaderProtocolo("PARAM_INSC_TRANSMISSOR",
				(String) getParametro("PARAM_INSC_TRANSMISSOR"));

		/** Prepara o base name */
		addHeaderProtocolo(CTE_BASENAME, "");

		/** prepara o municipio */
		addHeaderProtocolo(CTE_MUNICIPIO, (String) getParametro("PARAM_MUNICIPIO"));

		/** prepara o UF */
		addHeaderProtocolo(CTE_UF, (String) getParametro("PARAM_UF"));

		/** Prepara o codigo da base */
		addHeaderProtocolo(CTE_BASECOD, (String) getParametro(PARAM_BASE));

		// Repeats the values seeded by the constructor.
		addParametros("MAXFILES", CTE_MAX_FILE);
		addParametros("FILTER", CTE_FILTER);
		addParametros("VERSION", CTE_VERSAO_MANIFESTO);
		
		// The derived name is "RR", then NRA characters 3-6, the last six NRA characters and the
		// first eight characters of the unpadded inscription. For NRA "0001234567890" and
		// inscription "12345678000199" this gives "RR123456789012345678".
		if (nomeMsg.equalsIgnoreCase("CNSPADRAO") || nomeMsg.trim().length() == 0) {
			
			nomeMsg = "RR" + nra.substring(3, 7) + nra.substring(nra.length() - 6,nra.length())
					+ inscResp.substring(0, 8);
			addHeaderProtocolo(CTE_MESSAGENAME, nomeMsg);
		} else {
			addHeaderProtocolo(CTE_MESSAGENAME, (String) getParametro("PARAM_NOMEMSG"));
		}
		
		
		
		addParametros("CONTENT_ID", nra.toString());

		// Prepara nome da base
		addHeaderProtocolo(CTE_BASENAME, (String) getParametro(PARAM_BASE));
		// Read here, after trataAssunto has resolved every placeholder in the subject.
		addParametros(CTE_SUBJECT, this.getAssuntoMensagem());

		/** Prepara o Body do Protocolo */
		bodyProtocolo.setVersion("1.2");

	}

	/**
	 * Verifica o Tipo do arquivo de GRRF
	 * 
	 * @param xEl
	 * @throws CNSAppletException
	 */
	private void trataTipoArquivo(Elementos xEl) throws CNSAppletException {
		// A non-numeric type makes new Integer throw NumberFormatException.
		StringBuffer xaux = new StringBuffer();
		if (xEl.getElemento(CT_TP_ARQUIVO, xaux, 0) == 0) {
			throw new CNSAppletException("315");
		}
		this.intTipoArquivo = new Integer(xaux.toString());
	}

	/**
	 * Prepara o Assunto, substituindo as tags entre % pelos campos do selo
	 */
	private void trataAssunto(Elementos xEl) throws CNSAppletException {

		// %IDENTIFICACAO% is resolved from the file type first, so it is not looked up as a seal
		// field in the loop below.
		if (intTipoArquivo.intValue() == 6) {
			AssuntoIni = AssuntoIni.replaceAll("%IDENTIFICACAO%",
					"Reenvio Rescisório");
		} else if (intTipoArquivo.intValue() == 3) {
			AssuntoIni = AssuntoIni.replaceAll("%IDENTIFICACAO%",
					"Envio Rescisório");
		} else if (intTipoArquivo.intValue() == 7) {
			AssuntoIni = AssuntoIni.replaceAll("%IDENTIFICACAO%",
					"Solicita Saldo Rescisório");
		} else {
			throw new CNSAppletException("315");
		}

		String angulo1 = "%";

		String parte1 = AssuntoIni;

		// parte1 walks the subject. Each pass cuts past an opening %, takes the text up to the
		// closing % as the tag, and resumes after the closing %. For "x|%nra%|y" the tag is "nra",
		// and the seal field tagBinfo+"nra" replaces it; a missing field raises "315".
		while (parte1.indexOf(angulo1) >= 0) {

			parte1 = parte1.substring(parte1.indexOf(angulo1) + 1, parte1
					.length());

			int final1 = parte1.indexOf(angulo1);

			String tag = parte1.substring(0, final1);

			StringBuffer xaux = new StringBuffer();
			if (xEl.getElemento((tagBinfo + tag), xaux, 0) == 0) {
				throw new CNSAppletException("315");
			}

			StringBuffer sTag = new StringBuffer(angulo1 + tag + "%");

			// Replaces every occurrence in AssuntoIni, while parte1 keeps scanning the unreplaced
			// text.
			AssuntoIni = AssuntoIni.replaceAll(sTag.toString(), xaux.toString());
			int tamTotal = parte1.length();
			parte1 = parte1.substring(final1 + 1, tamTotal);

		}

	}

	private void trataResponsavel(Elementos xEl) throws CNSAppletException {
		// Copies the sender fields from the parameters, then requires the responsible's
		// inscription and type and rejects type "3".
		addHeaderProtocolo(CTE_WHO, (String) getParametro("PARAM_WHO"));
		addHeaderProtocolo(CTE_INSCRICAO_ENVIADOR, (String) getParametro("PARAM_REPLY"));
		addHeaderProtocolo(CTE_NOMEWHO, (String) getParametro("PARAM_NAMEWHO"));

		StringBuffer inscResp = new StringBuffer();
		StringBuffer tpInscResp = new StringBuffer();
		if (xEl.getElemento(CT_INSCRESPONSAVEL, inscResp, 0) == 0) {
			throw new CNSAppletException("315");
		}
		if (xEl.getElemento(CT_TPINSCRESPONSAVEL, tpInscResp, 0) == 0) {
			throw new CNSAppletException("315");
		}

		if (tpInscResp.toString().equalsIgnoreCase(CTE_PESSOA_FISICA)) {
			throw new CNSAppletException("367");
		}

		String InscRespemp = inscResp.toString();
		while (InscRespemp.toString().length() < 14) {
			InscRespemp = "0" + InscRespemp;
		}
		StringBuffer strInscEmpb = new StringBuffer(InscRespemp);

		// formataInscEmpresa gets the numeric type and the 14-digit inscription; a non-numeric
		// type throws NumberFormatException.
		addParametros(CTE_INSC_RESPONSAVEL, formataInscEmpresa(Integer
				.parseInt(tpInscResp.toString()), strInscEmpb.toString()));
		// Gives the type followed by the padded inscription, for example "1" and "00000000000123",
		// which goes to the header and the manifest as CNPJ.
		tpInscResp.append(strInscEmpb);
		addHeaderProtocolo(CTE_INSC_RESPONSAVEL, tpInscResp.toString());
		addItemBodyManifesto("CNPJ", tpInscResp.toString());

		StringBuffer nomeResp = new StringBuffer();

		if (xEl.getElemento(CT_NOMERESP, nomeResp, 0) == 0) {
			throw new CNSAppletException("315");
		}
		addHeaderProtocolo(CTE_NOME_RESPONSAVEL, nomeResp.toString());

		addParametros(CTE_NOME_RESPONSAVEL, nomeResp.toString());

	}

	/**
	 * Retorna o filtro do arquivo.
	 */
	public String getFiltroArquivo() throws CNSAppletException {
		// The file filter comes from the PARAM_EXTFILES parameter.
		return (String) getParametro("PARAM_EXTFILES");
	}

	/**
	 * Retorna o assunto da mensagem.
	 */
	public String getAssuntoMensagem() {

		return this.AssuntoIni;
	}

	/**
	 * Retorna a versão do Manifesto.
	 */
	public String getVersao() {
		return CTE_VERSAO_MANIFESTO;
	}

	/**
	 * @return Retorna protocolo Body.
	 */
	public Body getBodyProtocolo() {
		return this.bodyProtocolo;
	}

	/**
	 * @return Retorna protocolo Header.
	 */
	public Header getHeaderProtocolo() {
		return this.headerProtocolo;
	}

	/**
	 * Retorna a extensão do fonte esperado pelo servidor.
	 */
	public String getExtFile() {
		return null;
	}

	/**
	 * Aplica regras existentes para validar o nome completo do arquivo com
	 * caminho
	 */
	public String validaFileName(String xfileName, String newFileName)
			throws CNSAppletException {
		// Adds the separator when it is missing, so "dir" and "a.xml" give "dir\a.xml" on Windows.
		if (!xfileName.endsWith(File.separator)) {
			xfileName = xfileName + File.separator;
		}
		return xfileName + newFileName;
	}

	private void iniProtocolo() {
		this.bodyProtocolo = new Body();
		this.rowProtocolo = new Row();
		this.tableProtocolo = new Table();
		this.colProtocolo = new Column();
		this.headerProtocolo = new Header();
	}

	private void iniParametros() {
		// The same three entries that verificaDados sets again.
		addParametros("MAXFILES", CTE_MAX_FILE);
		addParametros("FILTER", CTE_FILTER);
		addParametros("VERSION", CTE_VERSAO_MANIFESTO);
	}

	public void validaInfoComplementares(Hashtable hParam)
			throws CNSAppletException {

		// All checks are done in validaParam.
		validaParam(hParam);
	}

	private void validaParam(Hashtable hParam) throws CNSAppletException {

		// A blank PARAM_MUN gives "323" and a PARAM_MUN_VALIDO of "0" gives "324". A missing or
		// blank PARAM_BASE gives "323" only when PARAM_MUN is blank, which the earlier check
		// already rejects, so here it gives "324". Last, the trimmed PARAM_MUN must equal
		// PARAM_MUNICIPIO ignoring case, or the code is "324".
		String PARAM_MUN_VALIDO = "";
		PARAM_MUN_VALIDO = (String) hParam.get("PARAM_MUN_VALIDO");

		String PARAM_MUN = "";

		PARAM_MUN = (String) hParam.get("PARAM_MUN");

		if (PARAM_MUN == null) {
			PARAM_MUN = "";
		}

		if ((PARAM_MUN.trim()).equalsIgnoreCase("")) {
			throw new CNSAppletException("323");
		}

		if (PARAM_MUN_VALIDO.equalsIgnoreCase("0")) {
			throw new CNSAppletException("324");
		}

		String PARAM_BASE = "";

		PARAM_BASE = (String) hParam.get("PARAM_BASE");

		if (PARAM_BASE == null) {
			if ((PARAM_MUN.trim()).equalsIgnoreCase("")) {
				throw new CNSAppletException("323");
			} else {
				throw new CNSAppletException("324");
			}
		} else {
			if ((PARAM_BASE.trim()).equalsIgnoreCase("")) {
				if ((PARAM_MUN.trim()).equalsIgnoreCase("")) {
					throw new CNSAppletException("323");
				} else {
					throw new CNSAppletException("324");
				}
			}
		}

		String PARAM_MUNICIPIO = "";

		PARAM_MUNICIPIO = (String) hParam.get("PARAM_MUNICIPIO");

		if (!(PARAM_MUN.trim()).equalsIgnoreCase(PARAM_MUNICIPIO)) {
			throw new CNSAppletException("324");
		}

	}

	public void setNomeMsg(String nomeMsg) {

		this.nomeMsg = nomeMsg;
	}

	public String getSugestaoNomeMensagem() throws CNSAppletException {

		// Holds the value set by setNomeMsg, or the derived name once verificaDados has replaced
		// it.
		return nomeMsg;
	}

	public boolean regraSugerirNomeMensagem() throws CNSAppletException {

		// Always answers true.
		return true;
	}

}
