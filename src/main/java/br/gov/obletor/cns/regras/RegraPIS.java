package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.Parser;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.Validador;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class RegraPIS extends RegraMain implements RegraInterface { 
	private String strTo;
	static final String CTE_MAX_FILE = "1"; 
	static final String CTE_VERSAO_MANIFESTO = "01";

	static final String CTE_FILTER = "CNS"; //servidor  de email

	static final String D_CTE_FILETYPE = "PIS"; //Tipo do arquivo!(Path)
	static final String D_CTE_SERVICO = "PIS";
	static final String D_CTE_FILEEXT  = "";

	static final String CTE_SUBJECT = "details";

	static final String ERRO_INICIO_HEADER = "001";  
	static final String ERRO_SOMENTE_HEADER_OU_TRAILER = "002";
	static final String ERRO_FIM_TRAILER = "990";
	static final String ERRO_REGISTRO_INVALIDO = "004";
	static final String ERRO_CNPJ_DIF_CERTIFICADO = "005";
	static final String ERRO_SEQUENCIAL_INVALIDO = "008";
	static final String ERRO_DATA_INVALIDA = "033";
	static final String ERRO_IDENT_ARQUIVO = "035";
	static final String ERRO_SEQUENCIA_INDEVIDA = "167";

	static final String PIS_RECURSO = "PISRECURSO";
	static final String PIS_CANCEL = "PISCANCEL";

	static final String ct_prot_insc_enviador = "who_inscricao"; 

	private String versao;
	private Date dataHoje;
	private String nomeMsg;
	private String sTipo;
	private String assuntoMensagem;
	private static String sRegistros = "000,11,12,13,14,21,22,23,24,50,60,99";
	private static String srgEspecial = "12,14,22,24";
	//parâmetros para atualizar base de dados de saída
	static final String ct_prot_who = "who";
	static final String ct_prot_nome = "who_name";
	static final String ct_prot_filetype = "filetype";
	static final String ct_prot_filename = "filename";
	static final String ct_prot_ins_agente = "insc_agente_financeiro";  
	static final String ct_prot_cod_arquivo = "cod_arquivo";
	static final String ct_prot_dt_operacao = "dt_operacao";
	private Hashtable hvalues;
	private String strSequencial;
	private String dsNameIni="";
	Integer intTam = 0;

	RegraPIS(){			
		iniParametros();	

		ArrayList vetData = new ArrayList();
		hvalues = new Hashtable();
		bodyProtocolo = new Body();
		rowProtocolo = new Row();
		tableProtocolo = new Table();
		colProtocolo = new Column();
		headerProtocolo = new Header();

	}


	private void addV(String chave, Object valor){		
		hvalues.put(chave, valor);
	}



	/**
	 * Missing keys yield "" rather than null.
	 */
	private Object getValues(String chave){		
		if (hvalues.containsKey(chave))
			return hvalues.get(chave);	
		else
			return "";
	}


	/**
	 * Aplica RegraPIS ao arquivo.
	 * 
	 * @param parametros parâmetros necessário para a validação
	 */
	public void aplicar(Hashtable parametros) throws CNSAppletException {
		try {
			// Fresh protocol objects on each call keep header and body entries from an earlier
			// file out of this one.
			bodyProtocolo = new Body();
			rowProtocolo = new Row();
			tableProtocolo = new Table();
			colProtocolo = new Column();
			headerProtocolo = new Header();
			setParamExternos(parametros);

			String tamanho = (String) getParametro("PARAM_TAMANHO_TP_REGISTRO");
			// PARAM_TAMANHO_TP_REGISTRO must be a decimal integer; otherwise NumberFormatException
			// propagates unwrapped.
			intTam = new Integer(tamanho);

			File file;
			String caminho;

			caminho = (String) parametros.get("PARAM_FILE");

			/** Setar o nome da msg */
			setNomeMsg((String)parametros.get("PARAM_NOMEMSG"));

			/** Setar a data de criacao do arquivo */
			setDataHoje(stringToDate((String)parametros.get("PARAM_DATA"), "dd/MM/yyyy"));

			dsNameIni = (String)getParametro("PARAM_DSNAME");

			//	Verificar se a pasta está correta
			file =  new File(caminho);

			// Directories are rejected with code 315 before any reading.
			if (file.isDirectory()) 
			{                                  
				// erro não pode ser enviado um diretorio
				throw new CNSAppletException("315");
			}

			verificaDados(caminho);

			// The file is added only after verificaDados returns without throwing.
			addFile(file.getName(), file);

		}catch(IndexOutOfBoundsException e)
		{
			// Index errors (array or string) are mapped to code 300; other runtime exceptions
			// pass through unchanged.
			throw new CNSAppletException ("300", e);
		}
		catch (CNSAppletException e) 
		{
			throw e;
		}

	}


	public String getFiltroArquivo() {
		return D_CTE_FILETYPE;
	}


	public String getAssuntoMensagem()
	{		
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

	// Inicialização dos parâmetros
	private void iniParametros()
	{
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

	private String montaTo(String data) throws CNSAppletException {

		String parametro = ((String)getParametro("PARAM_DSNAME"));  

		// Same date layout as in replaceDTHora. sTipo must be non-empty, because %TIPO% becomes
		// "8" followed by sTipo without its first character.
		String YYMMDD = data.substring(8,10)+data.substring(3,5)+data.substring(0,2);
		String HHMMSS = data.substring(11,13)+data.substring(14,16)+data.substring(17,19);

		String to = parametro.replaceAll("%TIPO%", "8" + sTipo.substring(1)).replaceAll("%YYMMDD%", YYMMDD).replaceAll("%HHMMSS%", HHMMSS);

		assuntoMensagem = "Tipo de Arquivo: " + sTipo + " " + strSequencial;

		return to;
	}

	private void verificaDados(String caminho) throws CNSAppletException {
		int contador = 0;
		Parser parser = new Parser();

		try
		{			
			File file = new File(caminho);

			FileReader file01 = new FileReader(caminho);

			BufferedReader in = null;
			String s = null;		
			int linha = 0;
			in = new BufferedReader(file01);


			// Only line 0 (the header) is validated; the other lines are only counted. An empty
			// file has no header and is refused with 697.
			try {
				while( (s = in.readLine() ) != null ){
					if(linha == 0)
					{
						//Valida apenas o header (primeira linha)
						validarHeader(linha, s);					 
					}				 
					linha++;
				}
			} finally {
				in.close();
			}
			if (linha == 0) {
				throw new CNSAppletException("697");
			}

			//********************* segue para montagem do arquivo ***********************************
			dsNameIni =  replaceDTHora(dsNameIni, (String)getParametro("PARAM_DATA")) ;	 

			StringBuffer sbDSNameIni = new StringBuffer(dsNameIni);
			Hashtable vetTo = new Hashtable();
			// Cleared here because it is rebuilt below by concatenating the parsed pieces.
			dsNameIni = "";
			int nrPrimeiroAsterisco = -1;

			//Montando a gerador da lista do campo "TO" 		
			StringBuffer sbLista = sbDSNameIni;
			int nrPosicaoIni = 0;
			int nrPosicaoFim = 0;
			String sLista=sbLista.toString();
			// Splits the destination list on "**". For example, "A**B**C" gives El0="A", El1="B",
			// El2="C" and contador=2. If the remaining text starts with "**", indexOf returns 0,
			// so splitting stops and the marker stays in the last entry.
			while (sLista.indexOf("**") > 0)
			{
				nrPosicaoIni = 0;
				nrPosicaoFim = sLista.indexOf("**");

				vetTo.put("El"+contador, sLista.substring(nrPosicaoIni,nrPosicaoFim));
				sLista = sLista.substring(nrPosicaoFim+2,sLista.length());

				contador++;			
			}

			//insere o ultimo emetente
			vetTo.put("El"+contador, sLista.substring(nrPosicaoIni,sLista.length()));

			//MONTAGEM DO GERADOR DA LISTA DE PROTOCOLOS
			// parse por cada miniarquivo			
			StringBuffer sb;

			// Uses <= because the last piece is stored at index contador, after the loop.
			for(int x = 0; x <=contador; x++)
			{		

				sb = new StringBuffer ((String)vetTo.get("El"+x));
				// A piece that mentions "CNPJ", even at its start, is filled from PARAM_REPLY.
				if(sb.indexOf("CNPJ") >= 0 )
				{
					parser.parseRegistros(sb, "CNPJ"+(String)getParametro("PARAM_REPLY"), 4);

				}
				else
					parser.parseRegistros(sb, file,  intTam.intValue());



				dsNameIni +=	sb.toString();
			}

			addParametros("TO", dsNameIni);
			// The subject here is the one set during header validation.
			addParametros(CTE_SUBJECT, getAssuntoMensagem());

			montaProtocolo();	//Monta o protocolo.		

		} 
		catch (IOException e) 
		{
			throw new CNSAppletException("300", e);
		}
		catch (CNSAppletException e) 
		{
			throw e;
		}

	}

	private void addValuesManifesto() {
		addParametros("TO", strTo);
		addParametros("VERSION", CTE_VERSAO_MANIFESTO);
		addParametros(CTE_SUBJECT, getAssuntoMensagem());
	}

	// Montar protocolo.
	private void montaProtocolo() throws CNSAppletException{

		addHeaderProtocolo(ct_prot_insc_enviador, (String)getParametro("PARAM_REPLY"));
		addHeaderProtocolo(ct_prot_who, (String)getParametro("PARAM_WHO"));
		addHeaderProtocolo(ct_prot_nome, (String)getParametro("PARAM_NAMEWHO"));
		addHeaderProtocolo(ct_prot_filetype, (String)getParametro("PARAM_CODSERVICO"));
		addHeaderProtocolo(ct_prot_filename, (String)getParametro("PARAM_NOMEMSG"));

		bodyProtocolo.setService((String)getParametro("PARAM_CODSERVICO"));

	}


	// Guarda o sequencial informado a partir da posição 245 da linha
	private void validaFimdeArquivo(int linha, String s) throws CNSAppletException {
		// Expects at least 244 characters. Everything from index 244 onward becomes the sequence
		// number shown in the subject.
		strSequencial = "Sequencial: " + s.substring(244,s.length());	 
	}



	private void validarHeader(int linha, String s) throws CNSAppletException
	{
		//Validações a serem consideradas para o Header
		//005 - CODIGO INVALIDO DO CAMPO
		//005	Dado incorreto no campo,deve estar preenchido com zeros à esquerda garantindo os 14 espaços
		//035	Identificação do arquivo (Tipo de Arquivo no Header) Não está em nenhum dos tipos existentes. Poderiam existir apenas
		//uma das opções (tab169)

		String tipoReg = retornaTipoReg(s);
		// The header must be at least 78 characters long. Indices 64 to 78 are the 14 CNPJ digits,
		// reported to the user as positions 65-78.
		String cnpj = s.substring(64,78).toString();

		//005 - CODIGO INVALIDO DO CAMPO
		//verifica cnpj é numérico
		if(!Validador.validarNumerico(cnpj))
		{
			// Code 605 covers a non-numeric CNPJ or bad check digits. Code 606 is used below when
			// the CNPJ differs from the sender's.
			throw new CNSAppletException("605",
					CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(linha), tipoReg,"65-78"));
		}
		//verifica se o cnpj é valido
		if ( !Validador.validarCNPJ(cnpj)){
			throw new CNSAppletException("605",
					CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(linha), retornaTipoReg(s), "65-78"));			  
		}
		//verifica cnpj

		if (! cnpj.equals((((String)getParametro("PARAM_REPLY"))).substring(1,15)) )
		{
			throw new CNSAppletException("606",
					CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer.toString(linha), retornaTipoReg(s), "65 - 78"));    	    	 
		}

		//035	Identificação do arquivo (Tipo de Arquivo no Header) Não está em nenhum dos tipos existentes. Poderiam existir apenas			    
		//uma das opções (tab169)
		if(!validaTipoArquivo(s.substring(0,3))){
			throw new CNSAppletException("516",
					CompoeMSG(ERRO_IDENT_ARQUIVO, Integer.toString(linha), retornaTipoReg(s), "0 - 3"));
		}
	}


	private boolean validarData(String s)
	{
		return Validador.validarData(s,"yyyyMMdd");
	}

	private boolean validaTipoArquivo(String s){
		boolean retorno = true;

		if(s.equals("005"))
		{
			assuntoMensagem = "Liberação de Recursos" ;
		} 
		else if(s.equals("007"))
		{
			assuntoMensagem = "Cancelamento de Pagamento" ;
		} 
		else if(s.equals("001"))
		{
			assuntoMensagem = "Inclusão de Convênio" ;
		}
		else if(s.equals("002"))
		{
			assuntoMensagem = "Manutenção de Convênio" ;
		}
		else retorno = false;

		return retorno;
	}

	private void validaLinha(String s, int linha) throws CNSAppletException{
		if(! Validador.validarNumerico(retornaTipoReg(s)) )
		{
			throw new CNSAppletException("604",CompoeMSG(ERRO_REGISTRO_INVALIDO, Integer.toString(linha), retornaTipoReg(s), "1 - 2"));
		}
	}


	/**
	 * The record type is at indices 3 to 5, so any line passed here needs at least 6 characters.
	 */
	private String retornaTipoReg(String s)
	{
		return s.substring(3,6);
	}


	public String getExtFile(){
		return D_CTE_FILEEXT;
	}


	private String CompoeMSG(String cod, String nRegistro, String tipo, String pos)
	{
		String c = "";
		// A blank code omits the "Código" line. A null code throws NullPointerException.
		if (cod.trim().length()==0)
		{
			c = "";			
		}
		else
		{
			c = "\nCódigo: "+cod+"";			
		}
		c += "\nErro no registro: "+nRegistro+"";
		c += "\nTipo: "+tipo;
		return c+="\nPosição:"+pos;
	}		


	public String validaFileName(String parametro, String strFile) throws CNSAppletException{    	
		return validaFileName(parametro, strFile, getExtFile());
	}
	public String getSTipo() {
		return sTipo;
	}
	public void setSTipo(String tipo) {
		sTipo = tipo;
	}

	private String replaceDTHora ( String strRecebeReplace, String sPARAM_DATA)
	{

		// formato da variável %YYMMDD%
		String sYYMMDD = sPARAM_DATA.substring(8,10)+sPARAM_DATA.substring(3,5)+sPARAM_DATA.substring(0,2);

		// formato da variável %HHMMSS%
		String sHHMMSS = sPARAM_DATA.substring(11,13)+sPARAM_DATA.substring(14,16)+sPARAM_DATA.substring(17,19);

		strRecebeReplace = strRecebeReplace.replaceAll("%YYMMDD%",sYYMMDD).replaceAll("%HHMMSS%", sHHMMSS);

		return strRecebeReplace;		
	}

}
