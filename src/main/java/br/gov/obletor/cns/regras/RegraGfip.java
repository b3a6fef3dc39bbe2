/*
 * Checks a fixed-width text file of 150-character records line by line, then builds the
 * destination name, the subject text, the protocol header and the manifest parameters from the
 * values its records hold. aplicar resets the counters and totals, loads the external parameters
 * and passes the file to validaDadosArquivo. That method routes each line to the header, detail or
 * trailer check by its type code and position. The checks share instance state: flags and counts
 * for each record type, the running sum of detail amounts, and the hvalues table that
 * montaAssuntoMensagem reads afterwards. The file is added with addFile only after every line and
 * the final count check have passed.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.Parser;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class RegraGfip extends RegraMain implements RegraInterface {

	static final String CTE_MAX_ARQUIVO = "1";

	static final String CTE_GFIP_VERSAO_MANIFESTO = "01";

	static final String CTE_GFIP_FROM = "GFIP";

	static final String CTE_GFIP_FILTER = "CNS";

	static final String D_CTE_FILETYPE = "GR";
static final String D_CTE_SERVICO	="GFIP";

	static final String ct_prot_who = "who";

	static final String ct_prot_nome = "who_name";

	static final String ct_prot_filetype = "filetype";

	static final String ct_prot_filename = "filename";

	private String strTo;

	private static String ct_dtgeracao = "dtgeracao";

	private static String ct_codbanco = "codbanco";

	private static String ct_nomebanco = "nomebanco";

	private static String ct_numeroarquivo = "numeroarquivo";

	private static String ct_totalregs = "totalregistros";
	private static String ct_totalGFIPS = "totalGFIPS";

	private static String ct_valortotal = "valortotal";

	/* Erros - Comuns */
	static final String ERRO_TAMANHO_REG = "150";

	/* Tipos de registro do arquivo */
	static final String reg_header = "A";

	static final String reg_detalhe = "G";

	static final String reg_trailler = "Z";

	static final String nomeEmpresa = "CAIXA ECON FEDERAL";

	static final String LimiteDtaPagto = "01/06/2000";

	static final String CTE_VERSAO_MANIFESTO = "01";

	/**
	 * Exact length every header, detail and trailer line must have; it is compared with the
	 * untrimmed String.length().
	 */
	static final Integer tamanho_reg = new Integer(150);

	private Date dataHoje;

	static Integer indTReg;

	/**
	 * These three are static, so they are shared by every instance; montaTo reads the values left
	 * by the most recent file, and strSistema keeps its earlier value when no detail is read at
	 * index 1.
	 */
	static String strCodBanco = "";

	static String strSistema = "";

	static String strNomeBanco = "";

	/**
	 * Total declared by the trailer, in cents until it is divided by 100; it must equal
	 * dblTotalVlRegG exactly.
	 */
	private double dblTotRecebido = 0;

	/**
	 * Running sum of the amount field of each detail line, compared with the trailer total.
	 */
	private double dblTotalVlRegG = 0;

	static String strDtGeracao = new String();

	/**
	 * Rebuilt for each file; maps the ct_* keys to the raw field strings taken from the header and
	 * trailer.
	 */
	private Hashtable hvalues;

	private String tiposValidos;

	private String tiposObrigatorios;

	private Hashtable validos;

	/**
	 * Mandatory type codes; an entry is removed as soon as a line of that type is read.
	 */
	private Hashtable obrigatorios;

	private boolean existeRegA;

	private boolean existeRegG;

	private boolean existeRegZ;

	private int qtdRegA = 0;

	private int qtdRegG = 0;

	private int qtdRegZ = 0;

	private String strTipoReg;

	/**
	 * One-based number of the current line; the trailer must declare this number as its record
	 * count.
	 */
	private Integer linha;

	private Integer totLinhas;
	
	private String COD_SISTEMA_FUG		= "0451";
	private String SIGLA_SISTEMA_FUG 	= "FUG";
	private String SIGLA_SISTEMA_OUTROS = "FGC";

	/**
	 * Construtor da Classe RegraGfip.(Filho)
	 */
	public RegraGfip() {
		super();

		iniParametros();
		iniProtocolo();
	}

	private void iniParametros() {

		addParametros("MAXFILES", CTE_MAX_ARQUIVO);

		addParametros("FILTER", CTE_GFIP_FILTER);

		addParametros("VERSION", CTE_GFIP_VERSAO_MANIFESTO);
	}

	private void iniProtocolo() {
		this.bodyProtocolo = new Body();

		this.rowProtocolo = new Row();

		this.tableProtocolo = new Table();

		this.colProtocolo = new Column();

		this.headerProtocolo = new Header();
	}

	/**
	 * Clears the counts, flags and totals first, so one instance can check several files in turn;
	 * PARAM_FILE names the file and PARAM_DATA is parsed as dd/MM/yyyy.
	 */
	public void aplicar(Hashtable hashParam) throws CNSAppletException {

		// Reinicia as variaveis de controle
		try {
			// inicializar Protocolo
			iniProtocolo();

			qtdRegA = 0;

			qtdRegG = 0;

			qtdRegZ = 0;

			existeRegA = false;

			existeRegG = false;

			existeRegZ = false;

			dblTotRecebido = 0;

			dblTotalVlRegG = 0;

			// Popula o hash de parametros internos
			setParamExternos(hashParam);

			String caminhoArquivo = (String) hashParam.get("PARAM_FILE");

			/* Verificar se foi selecionado um arquivo ou até mesmo um diretorio */
			File file = new File(caminhoArquivo);

			// A directory is rejected before any date parsing or reading takes place.
			if (file.isDirectory()) {
				throw new CNSAppletException("315");
			}

			setDataHoje(stringToDate((String) hashParam.get("PARAM_DATA"), "dd/MM/yyyy"));

			/** ** 
              *  Validação dos dados do arquivo GFIP * 
             */
			this.validaDadosArquivo(caminhoArquivo);

			/* Adiciona o pacote que será enviado */
			addFile(file.getName(), file);

		} catch (IndexOutOfBoundsException ae) {

			// A StringIndexOutOfBoundsException raised by any substring on a line too short for a
			// fixed column ends here as code "300".
			throw new CNSAppletException("300", ae);

		} catch (CNSAppletException appEx) {
			throw appEx;

		}
	}

	private void validaDadosArquivo(String arquivoDir) throws CNSAppletException {

		/* Obter tamanho do campo 'tipo do registro' */
		String strTamanhoTpReg = (String) getParametro("PARAM_TAMANHO_TP_REGISTRO");

		hvalues = new Hashtable();

		// PARAM_TAMANHO_TP_REGISTRO must hold a decimal integer, the width of the type field.
		Integer tamTpReg = new Integer(strTamanhoTpReg);

		Parser parser = new Parser();

		/* leitor dos dados */

		long l = 0;

		// Starts at -1 so the first read makes it 0, the zero-based line index.
		int indice = -1;

		try {
			FileReader reader = new FileReader(arquivoDir);

			BufferedReader bf = new BufferedReader(reader);

			String strLinhaAtual = "";

			File fil = new File(arquivoDir);

			long size = fil.length();

			Long tamanho = new Long(size);

			tiposValidos = (String) getParametro("PARAM_REGVALIDOS");

			this.validos = listHash(tiposValidos);

			tiposObrigatorios = (String) getParametro("PARAM_REGOBRIGATORIO");

			this.obrigatorios = listHash(tiposObrigatorios);

			/** Le linha por linha do arquivo * */
			try {
				while ((strLinhaAtual = bf.readLine()) != null) {
					indice++;

					// Linha em branco no arquivo
					if (strLinhaAtual.trim().length() == 0) {
						// A blank or whitespace-only line anywhere rejects the whole file.
						throw new CNSAppletException("665");
					}

					// This only bounds the trimmed length; each record check later demands exactly
					// 150 characters.
					if (strLinhaAtual.trim().length() > 150) {
						throw new CNSAppletException("680", strLinhaAtual.substring(101, 108));

					}

					strTipoReg = retornaTipoReg(strLinhaAtual, tamTpReg);

					if (obrigatorios.contains(strTipoReg)) {
						obrigatorios.remove(strTipoReg);
					}

					// Inicializar valores
					linha = new Integer(indice + 1);

					totLinhas = new Integer(0);

					// Read on every line to detect the trailer by position; blank columns leave 0,
					// which never equals a line number.
					String strTotLinhas = strLinhaAtual.substring(1, 7).trim();

					if (strTotLinhas.length() > 0) {
						totLinhas = new Integer(strTotLinhas);
					}

					/* Efetua o tratamento do Registro */
					// Se primeira linha do arquivo ou tipo de registro igual a
					// "A" efetua tratamento do header
					if ((indice == 0) || (strTipoReg.equals(reg_header))) {
						this.validaRegistroHeader(linha, strLinhaAtual, strTipoReg);
					} else if ((strTipoReg.equals(reg_trailler)) || (linha.toString().equals(totLinhas.toString()))) {

						this.validaRegistroTrailler(linha, strLinhaAtual, strTipoReg);
					} else {

						System.out.println("intLine :" + indice);

						System.out.println("reg_detalhe :" + reg_detalhe);

						// Identificação do sistema na primeira linha do registro "G"
						if (indice == 1 && strTipoReg.equals(reg_detalhe)) {
							// Verifica sistema de origem
							System.out.println("verificando....");
							// Only the line at index 1 is examined, so the origin system comes
							// from the first detail.
							this.verificaSistema(strLinhaAtual);

						}

						this.validaRegistroDetalhe(linha, strLinhaAtual, strTipoReg);

					}
					// fim IF
				} // fim WHILE
			} finally {
				// Runs even when a record check throws, so the reader is closed on every path.
				bf.close();
			}

			// Exactly one header and one trailer are required; the header count is sent as the
			// message argument.
			if (qtdRegA != 1 || qtdRegZ != 1) {
				throw new CNSAppletException("679", String.valueOf(qtdRegA));
			}

			// Monta destinatario e assunto da mensagem
			this.strTo = montaTo((String) getParametro("PARAM_DATA"));

			// Must come before addValuesManifesto, which copies assuntoMensagem into the "details"
			// parameter.
			this.montaAssuntoMensagem();

			// Monta dados do protocolo
			this.montaProtocolo();

			// Popular hash
			this.addValuesManifesto();

		} catch (IOException ioe) {
			throw new CNSAppletException("300", ioe);

		} catch (CNSAppletException apEx) {

			throw apEx;
		}
	}

	/* Preenche o modelo PARAM_DSNAME com sistema, banco, data (YYMMDD) e hora (HHMMSS) */
	private String montaTo(String dt) throws CNSAppletException {
		// Expects dt in dd/MM/yyyy HH:mm:ss layout: characters 8-9 give the year, 3-4 the month,
		// 0-1 the day, and 11-12, 14-15, 17-18 the time. The placeholders are matched with
		// String.replaceAll, so the search text is treated as a regular expression.
		String to    = ""; 
		String servico = (String) getParametro("PARAM_DSNAME");
		String aammdd  = dt.substring(8, 10) + dt.substring(3, 5) + dt.substring(0, 2);
		String hhmmss  = dt.substring(11, 13) + dt.substring(14, 16) + dt.substring(17, 19);
		to = servico
			.replaceAll("%SISTEMA%", strSistema)
			.replaceAll("%BANCO%", strCodBanco)
			.replaceAll("%YYMMDD%", aammdd)
			.replaceAll("%HHMMSS%", hhmmss);		
		return to;
	}

	private void addValuesManifesto() {
		this.addParametros("TO", strTo);

		this.addParametros("VERSION", CTE_VERSAO_MANIFESTO);

		this.addParametros("details", this.getAssuntoMensagem());
	}

	/* Monta um hash com os itens de uma lista separada por virgulas */
	private static Hashtable listHash(String str) {
		// Keys and values are equal, e.g. "A,G,Z" gives A, G and Z. The loop requires the comma at
		// index > 0, so a list starting with a comma is stored whole as one key.
		Hashtable hash = new Hashtable();

		int vir = 0;

		while (str.indexOf(",") > 0) {
			vir = str.indexOf(",");

			String strt = str.substring(0, vir);

			hash.put(strt, strt);

			str = str.substring(vir + 1, str.length());
		}
		// The last item, when the list does not end with a comma.
		if (str.length() > 0) {
			hash.put(str, str);
		}
		return hash;

	}

	private Date getDataHoje() {
		return this.dataHoje;
	}

	private void setDataHoje(Date data) {
		this.dataHoje = data;
	}

	/* Retorna as chaves do hash separadas por virgula */
	private String retornaRegistrosAusentes(Hashtable hash) {
		// Keys come out in Hashtable enumeration order, which need not match insertion order.
		StringBuffer ret = new StringBuffer("");

		Enumeration enu = hash.elements();

		enu = hash.keys();

		String strRet = "";

		while (enu.hasMoreElements()) {
			strRet = (String) enu.nextElement();

			if (ret.length() > 0) {
				ret.append(",");
			}

			ret.append(strRet);
		}
		return ret.toString();
	}

	/* Retorna o tipo de registro da linha */
	private String retornaTipoReg(String strLinha, Integer indtpReg) throws CNSAppletException {
		String strRet = "";

		// The length test uses the trimmed line, but the type is cut from the untrimmed line.
		if (strLinha.trim().length() < indtpReg.intValue()) {
			throw new CNSAppletException("362");
		} else {
			strRet = strLinha.substring(0, indtpReg.intValue());
		}
		return strRet;
	}

	public String getFiltroArquivo() throws CNSAppletException {

		return (String) getParametro("PARAM_EXTFILES");

	}

	public String getAssuntoMensagem() {
		return this.assuntoMensagem;
	}

	public String getVersao() {
		return CTE_VERSAO_MANIFESTO;
	}

	public Body getBodyProtocolo() {
		return this.bodyProtocolo;
	}

	public Header getHeaderProtocolo() {
		return this.headerProtocolo;
	}

	public String getExtFile() {

		return null;
	}

	/**
	 * dtgeracao is yyyyMMdd from the header and is reordered here to dd/MM/yyyy; a header has
	 * always stored it once the count check passes.
	 */
	private void montaAssuntoMensagem() {
		String data = (String) getValues(ct_dtgeracao);

		this.assuntoMensagem = "Data Operação : " + data.substring(6, 8) + "/" + data.substring(4, 6) + "/"
				+ data.substring(0, 4) + "|" + "Valor Total" + " : " + getValues(ct_valortotal) + "|" + "Quant GFIP"
				+ " : " + getValues(ct_totalGFIPS) + "|" + "Número Arquivo" + " : " + getValues(ct_numeroarquivo)
				+ "|" + "Código do Banco" + " : " + getValues(ct_codbanco) + "|" + "Nome do Banco" + " : "
				+ getValues(ct_nomebanco) + "|";
	}

	private Object getValues(String str) {
		// A missing key gives an empty string, so an absent field shows blank in the subject.
		return (hvalues.containsKey(str)) ? hvalues.get(str) : "";
	}

	/**
	 * Adds a separator only when dir does not already end with one, so "dir" and "dir/" give the
	 * same path.
	 */
	public String validaFileName(String dir, String fileName) throws CNSAppletException {
		// Joins with the separator, adding one only if dir lacks it.
		if (!dir.endsWith(File.separator)) {
			dir = dir.concat(File.separator);
		}

		return dir + fileName;
	}

	private void montaProtocolo() throws CNSAppletException {

		addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String) getParametro("PARAM_NO_TRANSMISSOR"));
		addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String) getParametro("PARAM_INSC_TRANSMISSOR"));
		addHeaderProtocolo(ct_prot_who, (String) getParametro("PARAM_WHO"));
		addHeaderProtocolo(ct_prot_nome, (String) getParametro("PARAM_NAMEWHO"));
		// PARAM_CODSERVICO fills both the filetype header entry and the body service.
		addHeaderProtocolo(ct_prot_filetype, (String) getParametro("PARAM_CODSERVICO"));
		addHeaderProtocolo(ct_prot_filename, (String) getParametro("PARAM_NOMEMSG"));
		bodyProtocolo.setService((String) getParametro("PARAM_CODSERVICO"));

	}

	private void validaRegistroHeader(Integer linha, String strLinha, String strTpReg) throws CNSAppletException {
		if (!strTipoReg.equals(reg_header) & !strTipoReg.equals(reg_detalhe) & !strTipoReg.equals(reg_trailler)) {
			throw new CNSAppletException("664");
		} else if (strTipoReg.equals(reg_detalhe) & existeRegA == false) {
			throw new CNSAppletException("679");
		}

		if (strTipoReg.equals(reg_header)) {
			existeRegA = true;
			qtdRegA++;
		}

		hvalues.put(this.ct_dtgeracao, strLinha.substring(65, 73));
		// Banco / CAIXA
		strCodBanco = strLinha.substring(42, 45);
		hvalues.put(this.ct_codbanco, strCodBanco);

		if (!strLinha.substring(22, 42).trim().equalsIgnoreCase(this.nomeEmpresa)) {
			throw new CNSAppletException("650");
		}
		strNomeBanco = strLinha.substring(45, 65);
		hvalues.put(this.ct_nomebanco, strNomeBanco);

		// Número arquivo
		String strNumeroArquivo = strLinha.substring(73, 79);
		hvalues.put(this.ct_numeroarquivo, strNumeroArquivo);

		// Verificar se tamanho da linha é diferente de 150
		indTReg = new Integer(strLinha.length());

		if (strLinha.length() != this.tamanho_reg.intValue()) {
			throw new CNSAppletException("651", linha.toString());
		}

	}

	private void validaRegistroTrailler(Integer linha, String strLinha, String strTpReg) throws CNSAppletException {
		Integer intTotRegistros = new Integer(0);

		// O trailler só é aceito depois de ao menos um registro detalhe;
		// sem ele o arquivo vai do header direto ao trailler.
		if (!existeRegG || qtdRegG == 0) {
			throw new CNSAppletException("679");
		}

		if (!strTpReg.equals(reg_trailler)) {
			throw new CNSAppletException("652");
		} else if (existeRegZ) {
			qtdRegZ++;

			throw new CNSAppletException("677", String.valueOf(qtdRegZ));
		}

		/* Define que registro trailler existe */
		existeRegZ = true;

		qtdRegZ++;

		/* Guardar tamanho do registro trailler */
		indTReg = new Integer(strLinha.length());

		if (strLinha.length() != this.tamanho_reg.intValue()) {
			/* Erro - Tamanho do registro Trailler é diferente de 150 */
			throw new CNSAppletException("653", linha.toString());
		}

		// Total de Registros
		try {
			// Not trimmed, so a space inside columns 1-6 fails parsing and gives "655".
			intTotRegistros = new Integer(strLinha.substring(1, 7));
		} catch (NumberFormatException nfe) {

			throw new CNSAppletException("655", intTotRegistros.toString());

		}

		if (intTotRegistros.intValue() != linha.intValue()) {
			throw new CNSAppletException("655", intTotRegistros.toString());

		}

		hvalues.put(this.ct_totalregs, String.valueOf(intTotRegistros.intValue()));

		hvalues.put(this.ct_totalGFIPS, String.valueOf(qtdRegG));

		// Somatória dos valores recebidos
		try {
			dblTotRecebido = Double.parseDouble(strLinha.substring(7, 24));
		} catch (NumberFormatException nfe) {
			throw new CNSAppletException("654");
		}

		if (dblTotRecebido != dblTotalVlRegG) {
			throw new CNSAppletException("669");
		}

		String vlstr = String.valueOf(dblTotRecebido);

		// Calcular o valor

		dblTotRecebido = dblTotRecebido / 100;

		DecimalFormat df = new DecimalFormat("#,###,###,##0.00");

		hvalues.put(this.ct_valortotal, df.format(dblTotRecebido));

	}

	/**
	 * The header must have been read exactly once. The amount in columns 81-92 is added before the
	 * length check. The zero test applies to the running total, so it fails only while every
	 * detail so far sums to zero. Columns 37-80 must parse to at least 1. The date in columns
	 * 21-28 must not fall before LimiteDtaPagto, and the agency in columns 108-115 must pass
	 * validarAgencia. Each error carries columns 101-107 as its argument.
	 */
	private void validaRegistroDetalhe(Integer linha, String strLinha, String strTpReg) throws CNSAppletException {

		// Verifica se o registro header já foi lido uma única vez
		if (!existeRegA) {
			throw new CNSAppletException("679");
		} else if (qtdRegA > 1) {
			throw new CNSAppletException("676", String.valueOf(qtdRegA));
		}

		if (!strTpReg.equals(reg_detalhe)) {
			throw new CNSAppletException("657", strLinha.substring(101, 108));
		}

		existeRegG = true;
		qtdRegG++;

		// Verifica dados recebidos
		try {
			dblTotalVlRegG += Double.parseDouble(strLinha.substring(81, 93));
		} catch (NumberFormatException nfe) {
			throw new CNSAppletException("656", strLinha.substring(101, 108));

		}

		if (dblTotalVlRegG == 0) {

			throw new CNSAppletException("668", strLinha.substring(101, 108));
		}

		// Verifica se o tamanho da linha do registro Gfip é diferente de 150
		if (strLinha.length() != this.tamanho_reg.intValue()) {
			throw new CNSAppletException("658", strLinha.substring(101, 108));

		}

		// Verifica se a quantia é numérica e não menor que 1

		double valorReg = 1;

		try {
			valorReg = Double.parseDouble(strLinha.substring(37, 81));
		} catch (NumberFormatException nfe) {
			throw new CNSAppletException("659", strLinha.substring(101, 108));

		}

		if (valorReg < 1) {
			throw new CNSAppletException("659", strLinha.substring(101, 108));

		}
		// Verifica Data Recolhimento(RECEBIMENTO)
		String strDtPagto = strLinha.substring(27, 29) + "/" + strLinha.substring(25, 27) + "/"
				+ strLinha.substring(21, 25);
		Date dtRecebimento;

		Date dtLimRecebimento;
		try {
			dtRecebimento = stringToDate(strDtPagto, "dd/MM/yyyy");
			dtLimRecebimento = stringToDate(LimiteDtaPagto, "dd/MM/yyyy");
		} catch (Exception e) {
			throw new CNSAppletException("661", strLinha.substring(101, 108));
		}
		// The two dates are compared as Date instants; a date equal to the limit passes.
		if (dtRecebimento.compareTo(dtLimRecebimento) < 0) {
			// dtRecebimento < dtLimRecebimento
			throw new CNSAppletException("660", strLinha.substring(101, 108));

		}

		// Verificar se agencia é falsa

		if (!validarAgencia(strLinha.substring(108, 116))) {

			throw new CNSAppletException("662", strLinha.substring(101, 108));

		}
	}

	/**
	 * Columns 52-55 of the first detail select FUG when they equal COD_SISTEMA_FUG and FGC for any
	 * other value; the choice goes into the static strSistema used by montaTo.
	 */
	private void verificaSistema(String strLinha) {
		
		String sistema = strLinha.substring(52, 56);

		System.out.println("sistema :" + sistema);

		strSistema = SIGLA_SISTEMA_OUTROS;

		if ((sistema.equals(COD_SISTEMA_FUG))) {
			strSistema = SIGLA_SISTEMA_FUG;
		}

		System.out.println("SIGLA SISTEMA :" + strSistema);

	}

	/* Valida o digito verificador da agencia (8 posicoes, pesos 98765432, modulo 11) */
	static boolean validarAgencia(String str)
	{
		// The first pass weights the first seven digits by 8 down to 2. A remainder below 2 gives
		// 0, otherwise 11 minus the remainder. The second pass weights those seven digits plus the
		// first result by 9 down to 2, and that result must equal the last character. Example:
		// 1234567 sums to 112, remainder 2, giving 9; 12345679 sums to 158, remainder 4, giving 7,
		// so 12345677 is accepted.
		String strConcat = str;
		String strConstante = "98765432";

		boolean blnAgenciaValida = false;
		/* Verifica se a agencia não é Branco ou se ela não tem menos que 8 digitos ou se é diferente de 00000000 */
		if ((str.equals(null)) || (str.equals("")) || (str.length() < 8) || (str.equals("00000000"))) {
			return false;
		}
		/* Fim da Primeira Parte */

		/* Gera o valor do primeiro Digito de Validação da Agencia */
		Integer intDigitoValidMult = 0;
		for (int i = 1; i < strConstante.length(); i++)
		{

			int intPeso = Integer.parseInt(strConstante.substring(i, i+1));
			int intValorMatrizBrut = Character.digit(str.charAt(i-1), 10);

			// A character that is not a digit makes the agency invalid.
			if (intValorMatrizBrut == -1) {
				// Only the first seven characters are checked here; all of them are digits
				// afterwards, so the second pass parses only digits.
				return false;
			}

			intDigitoValidMult += (intPeso * intValorMatrizBrut);

		}
		int intDigitoValid1 = 0;
		int intResto = intDigitoValidMult % 11;

		if (intResto < 2) {
			intDigitoValid1 = 0;
		} else {
			intDigitoValid1 = (11 - intResto);
		}

		/* Fim da geração */

		/* Verificação do Segundo Digito de Validação */

		Integer intDigitoValidMult2 = new Integer(intDigitoValid1);
		String strAux = "";
		strAux = strConcat.substring(0, 7) + intDigitoValidMult2.toString();

		intDigitoValidMult = 0;
		for (int i = 0; i < strConstante.length(); i++)
		{

			int intPeso = Integer.parseInt(strConstante.substring(i, i+1));
			int intValorMatrizBrut = Integer.parseInt(String.valueOf(strAux.charAt(i)));
			if (intValorMatrizBrut == -1) {
				blnAgenciaValida = false;
			}

			intDigitoValidMult += (intPeso * intValorMatrizBrut);

		}
		intDigitoValid1 = 0;
		intResto = intDigitoValidMult % 11;

		if (intResto < 2) {
			intDigitoValid1 = 0;
		} else {
			intDigitoValid1 = (11 - intResto);
		}

		// The computed digit is always between 0 and 9; it is compared with the numeric value of
		// the final character.
		if (intDigitoValid1 == getNumericValue(strConcat.charAt(strConcat.length() - 1))) {
			blnAgenciaValida = true;
		}

		return blnAgenciaValida;

	}	
	
	private static int getNumericValue(char ch) {

		return Character.getNumericValue(ch);
	}
	
	@Override
	public void validaInfoComplementares(Hashtable h) throws CNSAppletException {
		
		String nome = (String) h.get("PARAM_NOMEMSG");
		
		if (nome == null) {
			
			throw new CNSAppletException("309");			
			
		} else if (nome.trim().equalsIgnoreCase("")) {
			
			throw new CNSAppletException("309");
			
		} else {
			
			return;	
		}
		
	}	
	
	
}
