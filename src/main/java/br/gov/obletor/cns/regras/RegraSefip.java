package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.xml.Elementos;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Info;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/*++
Classe.....: RegraSefip
Descricao..: Verifica a integridade de cada linha do arquivo obedecendo o layout para ambas versoes 
			 de arquivos validadas
--*/


public class RegraSefip extends RegraMain implements RegraInterface {
	
	static final String CTE_FILE_DADOS_SEFIP         = "SEFIPCR.RE";     // arquivo txt com os dados da Sefip
	static final String CTE_FILE_LACRE_SEFIP         = "SEFIPCT.RE";     // arquivo txt com os dados do lacre da Sefip
	
	static final String CTE_FILE_DADOS_SEFIP_SELO    = "SEFIPCR.SFP";    // arquivo Sefip Selo
    static final String CTE_FILE_SELO                = "SELO.XML";       // selo de seguranca do arquivo Sefip Selo
    // arquivo txt com os dados da Sefip (versao nao warning)
	static final String CTE_FILE_DADOS_SEFIPVG       = "SEFIPCR.VG";     
	
	static final String CTE_FILE_LACRE_SEFIPVG       = "SEFIPCT.VG";     // arquivo txt com os dados do lacre da Sefip (versao nao warning)
	
	static final String CTE_SEFIP_MAX_FILE           = "1";              // maximo de arquivos que podem ser enviados por mensagem 
	static final String CTE_SEFIP_VERSAO_MANIFESTO   = "01";             // versao protocolo
	
	static final String CTE_SEFIP_FROM               = "SEFIP";          // remetente
	static final String CTE_SEFIP_FILTER             = "CNS";            // validacao do arquivo.
	static final String CTE_SEFIP_BASE               = "PARAM_BASE";     // constante para obter a base do cliente
	static final String CTE_SEFIP_BASENAME           = "PARAM_BASENAME"; // constante para obter o nome da base do cliente
	static final String CTE_SEFIP_MUNICIPIO          = "PARAM_MUNICIPIO";// constante para obter o municipio do cliente
	static final String CTE_SEFIP_UF                 = "PARAM_UF";       // constante para obter a UF do cliente
	
	static final String D_CTE_FILETYPE               = "SFP";            // tipo do arquivo relacionado ao protocolo
	static final String D_CTE_SERVICO                = "SEFIP";          // servico
	static final String D_CTE_FILEEXT                = "*.RE;*.SFP";     // Extensao do arquivo

	static final String CTE_COMPETENCIA              = "srv_comp";
	static final String CTE_RECOLHIMENTO             = "srv_codrec";
	static final String CTE_TIPORESP                 = "tipo_responsavel";
	static final String CTE_INSC_RESPONSAVEL         = "srv_resp";
	static final String CTE_NOME_RESPONSAVEL         = "srv_respname";
	static final String CTE_CONTATO                  = "srv_contact";
	static final String CTE_TELEFONECONTATO          = "srv_contactfone";
	static final String CTE_VERSAO                   = "fileversion";
	static final String CTE_SERVICO                  = "service";
	static final String CTE_WHO                      = "who";
	static final String CTE_NOMEWHO                  = "who_name";
	static final String CTE_FILETYPE                 = "filetype";
	static final String CTE_SUBJECT                  = "details";
	static final String CTE_BASENAME                 = "srv_basename";
	static final String CTE_BASECOD                  = "srv_base";
	static final String CTE_MUNICIPIO                = "srv_municipio";
	static final String CTE_UF                       = "srv_uf";
	static final String CTE_MESSAGENAME              = "filename";
	static final String ID_INSC_EMPRESA              = "CNPJ";
	static final String ID_NOME_EMPRESA              = "Nome";
	static final String ID_LACRE                     = "Lacre";	
	static final String CTE_TOMADOR                  = "tomador";	
	static final String CTE_NOME_TOMADOR             = "nome_tomador";
	static final String TAG_EMPRESA                  = "empresas";
	static final String TAG_ROW                      = "row";
	
	/**
	 * Five columns: inscription, name, lacre, tomador and tomador name.
	 */
	static final int MAX_PROT_COLS                   = 5; // quantidade maxima de colunas por linha do protocolo
	private int maxcolAjustado;

	static final String tagBinfo 				= "CNSSTAMP.BUSSINESSINFO.FIELD.";
	static final String CT_VERSAOSEFIP          = tagBinfo + "VERSAOSEFIP";   
	static final String CT_COMPETENCIA          = tagBinfo + "COMPETENCIA";
	static final String CT_RECOLHIMENTO         = tagBinfo + "RECOLHIMENTO";
	static final String CT_DATARECOL            = tagBinfo + "DATARECOL";
    static final String CT_INSCRESPONSAVEL      = tagBinfo + "INSCRESPONSAVEL";
	static final String CT_TPINSCRESPONSAVEL    = tagBinfo + "TPINSCRESPONSAVEL";
	static final String CT_NOMERESP				= tagBinfo + "NOMERESP";
	static final String CT_NOMECONTATO          = tagBinfo + "NOMECONTATO";
	static final String CT_TELEFONE             = tagBinfo + "TELEFONE";
	static final String CT_NRA                  = tagBinfo + "NRA";

	private static final String tagEnvelope		= "CNSSTAMP.ENVELOPE.";
	private static final String CT_BASE			= tagEnvelope + "BASE";
	private static final String CT_MUNICIPIO	= tagEnvelope + "MUNICIPIO";
	private static final String CT_UF			= tagEnvelope + "UF";
	private static final String CT_IDMS			= tagEnvelope + "IDMS";

	private static final String CT_INSCEMPRESA    = tagBinfo + "INSCEMPRESA";
	private static final String CT_TPINSCEMPRESA  = tagBinfo + "TPINSCEMPRESA";
	private static final String CT_QTDEMPRESA    = tagBinfo + "QTDEMPRESAS";
	private static final String tagReg10          = tagBinfo + "REG10";
	private static final String tagReg90          = tagBinfo + "REG90";


	private static final String PARAM_MUN_VALIDO	= "PARAM_MUN_VALIDO";

	private String versao;
	private Date   dataHoje;
	private String nomeMsg;
	private String assuntoMensagem;  // assunto do arquivo
	private Hashtable Lacre54;       //Lacres do arquivo
	private String codLacreDados;    // lacre do arquivo de dados
	private Hashtable hashTomador;   // nome do tomador do servico
	private Hashtable hashIDMS;
	
	/*--
	Metodo.....: RegraSefip
	Parametros.: -
	Retorno....: 
	Descricao..: Metodo construtor onde sao inicializadas as propriedades
	--*/
	RegraSefip() {
		// iniParametros must run before anything reads MAXFILES, FILTER or VERSION. iniIdms must
		// run after hashIDMS is created.
		this.iniParametros();
		bodyProtocolo = new Body();
		rowProtocolo = new Row();
		tableProtocolo = new Table();
		colProtocolo = new Column();
		headerProtocolo = new Header();
		hashTomador = new Hashtable();
		hashIDMS = new Hashtable(); 
		this.iniIdms();
	}


	/*--
	Metodo.....: getFiltroArquivo
	Parametros.: -
	Retorno....: String contendo a extensao dos arquivos
	--*/
	public String getFiltroArquivo() {
		return D_CTE_FILEEXT;
	}
	
	
	
	/*--
	Metodo.....: getAssuntoMensagem
	Parametros.: -
	Retorno....: String contendo os valores com os dados que compoem o assunto da mensagem
	--*/
	public String getAssuntoMensagem() {
		return assuntoMensagem;
	}


	/*--
	Metodo.....: setAssuntoMensagem
	Parametros.: String com o assunto da mensagem
	Retorno....: -
	--*/
	private void setAssuntoMensagem(String assuntoMensagem) {
		this.assuntoMensagem = assuntoMensagem;
	}


	/*--
	Metodo.....: getBodyProtocolo
	Parametros.: -
	Retorno....: Objeto Body montado 
	Descricao..: Metodo responsavel por retornar o Body montado referente a um arquivo 
	--*/
	public Body getBodyProtocolo() {
		return bodyProtocolo;
	}


	/*--
	Metodo.....: getHeaderProtocolo
	Parametros.: -
	Retorno....: Objeto Header montado 
	Descricao..: Metodo responsavel por retornar o Header referente a um arquivo
	--*/
	public Header getHeaderProtocolo() {
		return headerProtocolo;
	}


	/*--
	Metodo.....: getVersao
	Parametros.: -
	Retorno....: String contendo a versao a ser montado no protocolo.txt 
	Descricao..: Metodo responsavel por retornar a versao referente a um arquivo 
	--*/
	public String getVersao() {
		return versao;
	}


	
	
	/*--
	Metodo.....: getDataHoje
	Parametros.: -
	Retorno....: Data contendo a data atual na qual a procedure está sendo executado. 
	--*/
	private Date getDataHoje() {
		return dataHoje;
	}
	

	/*--
	Metodo.....: setDataHoje
	Parametros.: Data que ira substituira a data hoje.
	Retorno....: -
	--*/
	private void setDataHoje(Date dataHoje) {
		this.dataHoje = dataHoje;
	}

	/*--
	Metodo.....: getNomeMsg
	Parametros.: -
	Retorno....: Retorna o nome da mensagem
	--*/
	public String getNomeMsg() {
		return nomeMsg;
	}
	
	/*--
	Metodo.....: setNomeMsg
	Parametros.: Nome da mensagem
	Retorno....: -
	--*/
	public void setNomeMsg(String nomeMsg) {
		this.nomeMsg = nomeMsg;
	}	
	
	
	/*--
	Metodo.....: getCodLacreDados
	Parametros.: -
	Retorno....: String contendo o lacre do arquivo de dados.
	--*/
	public String getCodLacreDados() {
		return codLacreDados;
	}
	
	
	
	/*--
	Metodo.....: setCodLacreDados
	Parametros.: String contendo o lacre do arquivo de dados.
	Retorno....: -
	--*/
	private void setCodLacreDados(String codLacreDados) {
		this.codLacreDados = codLacreDados;
	}
		
	
	
	/*--
	Metodo.....: setVersao
	Parametros.: Versao a ser montada no protocolo.txt
	Retorno....: -
	Descricao..: Metodo responsavel por setar qual a versao sera colocada no campo Versao do Protocolo.txt.
	--*/
	private void setVersao(String versao) {
		this.versao = versao;
	}


	/*--
	Metodo.....: aplicar
	Parametros.: Tabela com dados definidos no parametros.txt
	Retorno....: -
	Descricao..: Método que contêm a lógica de negócio da regra.
	--*/	
	public void aplicar (Hashtable hParam) throws CNSAppletException {
		int posInicial = 0;
		try {

			// instanciando os objetos do Protocolo.txt
			this.bodyProtocolo     = new Body();
			this.rowProtocolo      = new Row();
			this.tableProtocolo    = new Table();
			this.colProtocolo      = new Column();
			this.headerProtocolo   = new Header();
			this.hashTomador       = new Hashtable();
			this.filesd            = new Hashtable();
			String nomeFileDados   = "";
			int     nivelSeguranca = 0;

			// --------------------------------------------------------------------------------------------------------------------------------
			// Validando parametros de entrada
			// --------------------------------------------------------------------------------------------------------------------------------
			this.validaParam(hParam);

			// monta arquivo
			this.setParamExternos(hParam);

			// recuperando parametro do arquivo selecionado e definido o arquivo de dados que sera validado
			String nomeFileCNS = (String) hParam.get("PARAM_FILE");
			
			// .RE files take the unsealed path (level 0) with SEFIPCT.RE beside them. Every other
			// extension goes through the seal (level 1).
			if (nomeFileCNS.toLowerCase().endsWith(".re")) { 
				nomeFileDados = CTE_FILE_DADOS_SEFIP;
				nivelSeguranca = Lacre.SECURITY_NIVEL0;
			} else {
				nomeFileDados = CTE_FILE_DADOS_SEFIP_SELO;
				nivelSeguranca = Lacre.SECURITY_NIVEL1;
			}

			// Seta no Atributo a instancia do nome da mensagem obtida pela interface
			this.setNomeMsg((String)hParam.get("PARAM_NOMEMSG"));
			
			// Seta Data Atual
			this.setDataHoje(stringToDate((String) hParam.get("PARAM_DATA"), "dd/MM/yyyy"));

			// Instancia dois objetos, um de File e outro de Lacre
			File fileCNS = new File(nomeFileCNS);
			Lacre lacre    = new Lacre();

			// monta id do anexo
			Info info = new Info();
			info.setContent(nomeFileCNS);
			bodyProtocolo.setInfo(info);

			// Verifica o tipo de arquivo informado
			if (fileCNS.isDirectory()) {
				throw new CNSAppletException ("315");
			} else { // o nome do arquivo selecionado nao e exigido
				if (!( (fileCNS.getName().equalsIgnoreCase(nomeFileDados)) )) {
				}
			}
			
			// obtem as versoes das sefip's permitidas
			ArrayList lstVersoesPermitidas = obtemVersoesSEFIP();
			
			if (nivelSeguranca == Lacre.SECURITY_NIVEL0) {
				// Verifica se existe o lacre
				if (!(lacre.lacreValido(fileCNS.getParent()+File.separator+CTE_FILE_LACRE_SEFIP , nomeFileCNS, 0, 10))) {
					throw new CNSAppletException ("512");
				}

				// captura os 10 caracteres do lacre
				this.setCodLacreDados(lacre.getLinhaLacre().trim().substring(0, 10));

				if (nomeMsg.equalsIgnoreCase("CNSPADRAO") || nomeMsg.equalsIgnoreCase("") ) {
					nomeMsg = "SEFIPCR";
				}

				// --------------------------------------------------------------------------------------------------------------------------------
				// Verificando consistencia dos dados
				// --------------------------------------------------------------------------------------------------------------------------------
				this.verificaDados(nomeFileCNS, lstVersoesPermitidas);
				

				// Adciona arquivo na hash filesd
				File selo = new File(nomeFileCNS);
				this.filesd.put(selo.getName(), selo);

				// Monta o destinatario (TO) da mensagem
				this.addParametros("TO", montaTo((String)this.getParametro("PARAM_DATA")));
			} else {
				
				lacre.validaLacre(fileCNS, nivelSeguranca, this.filesd);

				// A seal that holds SOUFGTSCR.RE is checked against the SOUFGTS versions instead
				// of the SEFIP ones.
				if (this.filesd.containsKey("SOUFGTSCR.RE")) {
					lstVersoesPermitidas = obtemVersoesSOUFGTS();
				}

				this.verificaDados(new Elementos(lacre.getSelo()), lstVersoesPermitidas);

				// Monta o destinatario (TO) da mensagem
				this.addParametros("TO", montaTo((String)this.getParametro("PARAM_DATA")));				
			}
		} catch (IndexOutOfBoundsException e) {
			throw new CNSAppletException ("300", e);
		} catch (CNSAppletException ae) {
			throw ae;
		}

	}
	
	private void validaParam(Hashtable hParam) throws CNSAppletException {

		String municipioValido 	= (String) hParam.get(PARAM_MUN_VALIDO);
		String municipio        = (String) hParam.get("PARAM_MUN");

		// The order of checks sets the code: an empty municipality gives 323, PARAM_MUN_VALIDO
		// equal to "0" gives 324, and a missing or blank base gives 324.
		if (municipio == null) {
			municipio = "";
		}
		
		if (municipio.trim().equalsIgnoreCase("")) {
			throw new CNSAppletException("323");
		}
		
		if (municipioValido.equalsIgnoreCase("0")) {
			throw new CNSAppletException("324");
		}			
		
		//----------------------------------------------------------------------------------------
		// Verificar se a base do cliente foi informada
		//----------------------------------------------------------------------------------------
		String baseCliente = (String) hParam.get(CTE_SEFIP_BASE);
		if (baseCliente == null) {
			if (municipio.trim().equalsIgnoreCase("")) {
				throw new CNSAppletException("323");
			} else {
				throw new CNSAppletException("324");
			}
		} else {
			if (baseCliente.trim().equalsIgnoreCase("")) {
				if (municipio.trim().equalsIgnoreCase("")) {
					throw new CNSAppletException("323");
				} else {
					throw new CNSAppletException("324");
				}
			}
		}	

		//----------------------------------------------------------------------------------------
		// Verificar se a Municipio do comprovante eh o mesmo do portador
		//----------------------------------------------------------------------------------------
		String municipioPortador  = (String) hParam.get(CTE_SEFIP_MUNICIPIO);
		// Only PARAM_MUN is trimmed before the case-insensitive compare with PARAM_MUNICIPIO.
		if (!municipio.trim().equalsIgnoreCase(municipioPortador)) {
			throw new CNSAppletException("324");
		}			
			
	}
	
	/*--
	Metodo.....: addItemBodyProtocolo
	Parametros.: String nomeCol itemToSaveAt.
	Retorno....: -
	Descricao..: Metodo para adcionar uma coluna no body.
	--*/	
	private void addItemBodyProtocolo(String nomeCol, String itemToSaveAt) {
		
		// Instanciando o objeto colProtocolo
		colProtocolo = new Column();
		
		// Salvando propriedades no objeto
		colProtocolo.setName(nomeCol);
		colProtocolo.setContent(itemToSaveAt);
		
		// Adcionando Column(s)
		rowProtocolo.addColumn(colProtocolo);		
	}
	

	/*--
	Metodo.....: iniParametros
	Parametros.: -
	Retorno....: -
	Descricao..: Metodo responsavel por inicializar e setar propriedades.
	--*/
	private void iniParametros() {
		this.addParametros("MAXFILES", CTE_SEFIP_MAX_FILE);
		this.addParametros("FILTER"  , CTE_SEFIP_FILTER);
		this.addParametros("VERSION" , CTE_SEFIP_VERSAO_MANIFESTO);
	}

	/*--
	Metodo.....: iniIdms
	Parametros.: -
	Retorno....: -
	Descricao..: Metodo responsavel por inicializar a tabela de IDMS por base.
	--*/
	private void iniIdms() {
		this.MontaIDMS("AL","3");
		this.MontaIDMS("AM","3");
		this.MontaIDMS("BA","3");
		this.MontaIDMS("BH","4");
		this.MontaIDMS("BR","3");
		this.MontaIDMS("BU","4");
		this.MontaIDMS("CE","3");
		this.MontaIDMS("CP","4");
		this.MontaIDMS("ES","0");
		this.MontaIDMS("GO","3");
		this.MontaIDMS("JF","4");
		this.MontaIDMS("MA","3");
		this.MontaIDMS("MS","3");
		this.MontaIDMS("MT","3");
		this.MontaIDMS("PA","3");
		this.MontaIDMS("PB","3");
		this.MontaIDMS("PE","3");
		this.MontaIDMS("PI","3");
		this.MontaIDMS("PR","7");
		this.MontaIDMS("RJ","0");
		this.MontaIDMS("RN","3");
		this.MontaIDMS("RS","0");
		this.MontaIDMS("SC","7");
		this.MontaIDMS("SE","3");
		this.MontaIDMS("SP","5");
		this.MontaIDMS("UB","4");

	}

	/* ----------------------------------------------------------------------------
		Metodo.....: montaTo
		Parametros.: dataMsg : (String) Data da mensagem no formato DD/MM/yyyy
		Retorno....: Endereco do DSNAME
		Descricao..: Metodo responsavel por montar o TO a partir da data da criacao e 
					 da base referente ao cliente
	   ---------------------------------------------------------------------------- */
	private String montaTo(String dataMsg) throws CNSAppletException {
		String sigla         = "";
		String strIDMS       = "";
		String strSureg      = "";
		String strSureg1     = "";
		
		// Recupera a base do parametros.txt
		sigla = (String) this.getParametro(CTE_SEFIP_BASE);
		
		// Recupera o DSNAME do parametros.txt
		strSureg = (String)this.getParametro("PARAM_DSNAME");
		
		// dd/MM/yyyy becomes ddMMyy. For example, "05/03/2008" becomes "050308".
		String strData = dataMsg.substring(0, 2) + dataMsg.substring(3, 5) + dataMsg.substring(8, 10);
	
		// DF is sent as BR before the length and base checks.
		if (sigla.equalsIgnoreCase("DF")) {
			sigla = "BR";
		}

		if (sigla.length() != 2) {
			throw new CNSAppletException ("368");
		}
		
		if (!this.baseValida(sigla)) {
			throw new CNSAppletException ("368");
		}
	
		// Substitui os marcadores do DSNAME de acordo com a sigla
		if (strSureg.indexOf("%shmp%") > 0 ) {
			if (sigla.equalsIgnoreCase("SP")) {
				strSureg1 = strSureg.replaceAll("%shmp%", "HA");
			} else {
				if (sigla.equalsIgnoreCase("BU")) {
					strSureg1 = strSureg.replaceAll("%shmp%", "HB");
				} else {
					if (sigla.equalsIgnoreCase("CP")) {
						strSureg1 = strSureg.replaceAll("%shmp%", "HC");
					} else {
						strSureg1 = strSureg.replaceAll("%shmp%", sigla.toString());
					}
				}
			}
		} else {
			if (strSureg.indexOf("%shml%") > 0 ) {
				if (sigla.equalsIgnoreCase("SP")) {
					strSureg1 = strSureg.replaceAll("%shml%", "XD");
				} else {
					if (sigla.equalsIgnoreCase("BU")) {
						strSureg1 = strSureg.replaceAll("%shml%", "XE");
					} else {
						if (sigla.equalsIgnoreCase("MA")) {
							strSureg1 = strSureg.replaceAll("%shml%", "XA");
						} else {
							if (sigla.equalsIgnoreCase("PI")) {
								strSureg1 = strSureg.replaceAll("%shml%", "XB");
							} else { 
								if (sigla.equalsIgnoreCase("RJ")) {
									strSureg1 = strSureg.replaceAll("%shml%", "XC");
								} else {
									strSureg1 = strSureg.replaceAll("%shml%", sigla.toString());
								}
							} 
						} 
					}
				}
			} else {
				if(strSureg.indexOf("%sdes%") > 0) {
					strSureg1 = strSureg.replaceAll("%sdes%", (String) this.hashIDMS.get(sigla.toString()));
				} else {
					// For example, with base SP and DSNAME "A.%idms%%sureg%.%ddmmyy%", the result
					// is "A.5SP.050308".
					strIDMS = strSureg.replaceAll("%idms%", (String) this.hashIDMS.get(sigla.toString()));
					strSureg1 = strIDMS.replaceAll("%sureg%", sigla.toString());
				}
			}
		}
		// %ddmmyy% is replaced in every branch, after the base markers.
		return strSureg1.replaceAll("%ddmmyy%", strData);
	}
	
	/*++
	Metodo......: verificaDados
	Parametros..: elementos, elementos do selo e lstVersoesPermitidas, versoes validas
	Retorno.....: -
	Descricao...: Verifica os dados do selo e monta o header do protocolo.
	--*/
	private void verificaDados (Elementos elementos, ArrayList lstVersoesPermitidas) throws CNSAppletException {
		// verifica versao do arquivo
		this.trataVersao(elementos, lstVersoesPermitidas);
		
		// trata competencia
		this.trataCompetencia(elementos);
	
		// trata informacoes do responsavel
		this.trataResponsavel(elementos);
	
		// trata informacoes do contato
		this.trataContato(elementos);
	
		this.trataCNPJBatimento(elementos);

		this.addHeaderProtocolo(CTE_BASENAME, "");
		this.addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String)this.getParametro("PARAM_NO_TRANSMISSOR"));
		this.addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String)this.getParametro("PARAM_INSC_TRANSMISSOR"));
		this.addHeaderProtocolo(CTE_MUNICIPIO, (String)this.getParametro(CTE_SEFIP_MUNICIPIO));
		this.addHeaderProtocolo(CTE_UF, (String)this.getParametro(CTE_SEFIP_UF));
		this.addHeaderProtocolo(CTE_BASECOD, (String)this.getParametro(CTE_SEFIP_BASE));
		
		this.addParametros(CTE_SUBJECT, this.getAssuntoMensagem());
	
		// tipo de arquivo
		this.addHeaderProtocolo(CTE_FILETYPE, D_CTE_FILETYPE);
	        bodyProtocolo.setService((String) this.getParametro("PARAM_CODSERVICO"));
		// Seal files always get body version 1.2. Text files get 1.0 or 1.1 from addLacre.
		bodyProtocolo.setVersion("1.2");
	    
	}
	

	private void trataCNPJBatimento(Elementos elementos) throws CNSAppletException {
	    String cnpjParam = ((String) this.getParametro("PARAM_REPLY"));
		StringBuffer ELEMENTO = null;
		String tpInsc = "";
		String insc = "";
		String cnpj = "";
		int qtdEmpresa = 0;
		int inicio = 0;
		
		ELEMENTO = new StringBuffer();
		
        // One buffer is reused for every lookup, always from position 0.
        elementos.getElemento(CT_RECOLHIMENTO, ELEMENTO, inicio);
        int recolhimento = Integer.parseInt(ELEMENTO.toString());

        // Recolhimento code 418 skips the inscription match entirely.
        if (recolhimento != 418) {
            // Recuperando Inscricao Responsavel
            elementos.getElemento(CT_INSCRESPONSAVEL, ELEMENTO, inicio);
            insc = ELEMENTO.toString();

             //Recuperando TPInscricao Responsavel
            elementos.getElemento(CT_TPINSCRESPONSAVEL, ELEMENTO, inicio);
            tpInsc = ELEMENTO.toString();

            tpInsc += insc;

			// For W08.20 the values are cut from the raw REG90 (company count at 164 to 169) and
			// REG10 (inscription at 2 to 17) texts instead of named fields.
			if (this.getVersao().equalsIgnoreCase("W08.20")) {
								
				// Recuperando Quantidade de Empresas, ou seja, quantidade de registros do tipo 10
				elementos.getElemento(tagReg90, ELEMENTO, inicio);
	            qtdEmpresa = Integer.parseInt(ELEMENTO.substring(164,169));
				
				// Recuperando Inscricao Empresa
				elementos.getElemento(tagReg10, ELEMENTO, inicio);
	            insc = ELEMENTO.substring(2,17);
				
				cnpj = insc;
				
			} else {
				// Recuperando Quantidade de Empresas, ou seja, quantidade de registros do tipo 10
				elementos.getElemento(CT_QTDEMPRESA, ELEMENTO, inicio);
	            qtdEmpresa = Integer.parseInt(ELEMENTO.toString());
				
				// Recuperando Inscricao Empresa
				elementos.getElemento(CT_INSCEMPRESA, ELEMENTO, inicio);
	            insc = ELEMENTO.toString();
				
	            // Recuperando TPInscricao Empresa
	            elementos.getElemento(CT_TPINSCEMPRESA, ELEMENTO, inicio);
	            cnpj = ELEMENTO.toString();
				
				cnpj += insc;
			}

			// When the responsible's type plus inscription differs from PARAM_REPLY, the file must
			// declare exactly one company and that company's type plus inscription must equal
			// PARAM_REPLY. Otherwise 363 is raised.
			if (!tpInsc.equals(cnpjParam)) {
                    if (qtdEmpresa != 1) {
                    throw new CNSAppletException("363");
                    }
				if (!cnpj.equals(cnpjParam)) {
                    throw new CNSAppletException("363");
				}
			}			
		} //if do 418
	}
	
	/*-----------------------------------------------------------------------------------------------------
	Metodo......: MontaIDMS
	Parametros..: sigla (String): IDMS do estado em questao
		 	      campo (String): codigo correspondente a base
	Retorno.....: -
	Descricao...: Metodo para inserir na hAshTable hashIDMS o par chave/valor (IDMS/uma das bases do SISCTA)
	-------------------------------------------------------------------------------------------------------*/
	private void MontaIDMS(String sigla, String campo) {
		this.hashIDMS.put(sigla,campo);
	}


	private void trataContato(Elementos elementos) throws CNSAppletException {
		
		StringBuffer NOMECONTATO = new StringBuffer();
		StringBuffer TELEFONE    = new StringBuffer();
		StringBuffer NRA         = new StringBuffer();

		// Recuperando Nome do Contato
		if ((elementos.getElemento(CT_NOMECONTATO, NOMECONTATO, 0)) == 0) {
			throw new CNSAppletException("315");
		} else {
			this.addHeaderProtocolo(CTE_CONTATO, NOMECONTATO.toString());
		}
		
		// Recuperando Telefone Contato
		if ((elementos.getElemento(CT_TELEFONE, NOMECONTATO, 0)) == 0) {
			throw new CNSAppletException("315");
		} else {
			this.addHeaderProtocolo(CTE_TELEFONECONTATO, NOMECONTATO.toString());
		}

		// Recuperando NRA
		if ((elementos.getElemento(CT_NRA, NRA, 0)) == 0) {
			throw new CNSAppletException("315");
		} else {
			// The placeholder name "CNSPADRAO", or an empty name, is replaced by the NRA, the same
			// way aplicar uses "SEFIPCR" for .RE files.
			if (nomeMsg.equalsIgnoreCase("CNSPADRAO") || nomeMsg.equalsIgnoreCase("") ) {
				nomeMsg = NRA.toString();
			}
			this.addParametros("CONTENT_ID", NRA.toString());				
		}
	}	
	
	private void trataResponsavel(Elementos elementos) throws CNSAppletException {
		StringBuffer INSCRESPONSAVEL   = new StringBuffer();
		StringBuffer TPINSCRESPONSAVEL = new StringBuffer();
		StringBuffer resp              = new StringBuffer();
		StringBuffer NOMERESP          = new StringBuffer();
        

		// Recuperando Inscricao do Responsavel
		if ((elementos.getElemento(CT_INSCRESPONSAVEL, INSCRESPONSAVEL, 0)) == 0) {
			throw new CNSAppletException("315");
		}

		// Recuperando Tipo Inscricao do Responsavel
		if ((elementos.getElemento(CT_TPINSCRESPONSAVEL, TPINSCRESPONSAVEL, 0)) == 0) {
			throw new CNSAppletException("315");
		}

		// Type 3 is rejected here too, before anything is written to the header.
		if (TPINSCRESPONSAVEL.toString().equalsIgnoreCase("3")) {
			throw new CNSAppletException("367");
		}

		this.addHeaderProtocolo(CTE_WHO, (String)this.getParametro("PARAM_WHO"));
		this.addHeaderProtocolo(CTE_NOMEWHO, (String)this.getParametro("PARAM_NAMEWHO"));
		// formataInscEmpresa must get the bare type before the append on the next step turns the
		// buffer into type plus inscription.
		this.addParametros(CTE_INSC_RESPONSAVEL, this.formataInscEmpresa(Integer.parseInt(TPINSCRESPONSAVEL.toString()), INSCRESPONSAVEL.toString() ));

		TPINSCRESPONSAVEL.append(INSCRESPONSAVEL);
		this.addHeaderProtocolo(CTE_INSC_RESPONSAVEL, TPINSCRESPONSAVEL.toString());
		this.addItemBodyManifesto(ID_INSC_EMPRESA, TPINSCRESPONSAVEL.toString());

		// Recuperando Nome do Responsavel
		if ((elementos.getElemento(CT_NOMERESP, NOMERESP, 0)) == 0) {
			throw new CNSAppletException("315");
		} else {
			this.addHeaderProtocolo(CTE_NOME_RESPONSAVEL, NOMERESP.toString());
			this.addParametros(CTE_NOME_RESPONSAVEL, NOMERESP.toString());
		}
	}	
	
	
	private void trataCompetencia(Elementos elementos) throws CNSAppletException {
		
		StringBuffer COMPETENCIA = new StringBuffer();
		StringBuffer RECOLHIMENTO = new StringBuffer();

		// Recuperando Competencia
		if ((elementos.getElemento(CT_COMPETENCIA, COMPETENCIA, 0)) == 0) {
			throw new CNSAppletException("315");
		}

		String competencia = COMPETENCIA.toString();
		// Competence is AAAAMM, so for example "200805" becomes "01/05/2008".
		String dataComp = "01" + "/" + competencia.substring(4,6) + "/" + competencia.substring(0,4);
		
		Date dataAtual = this.RetornaDataAtual();// Método get da data atual, atribuida para a classe
		Date dataEfetva = this.stringToDate(dataComp, "dd/MM/yyyy");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dataEfetva);
		calendar.add(Calendar.MONTH, -1);

		// This uses the same competence window as validaReg00: the current or the next month
		// relative to PARAM_DATA, otherwise 337.
		if (calendar.getTime().compareTo(dataAtual) > 0) {
			throw new CNSAppletException("337", competencia);			
		}

		// Recuperando Recolhimento
		if ((elementos.getElemento(CT_RECOLHIMENTO, RECOLHIMENTO, 0)) == 0 ) {
			throw new CNSAppletException("315");
		} else {
			this.formataAssunto(competencia, RECOLHIMENTO.toString());
			this.addHeaderProtocolo(CTE_COMPETENCIA, competencia);
			this.addParametros(CTE_COMPETENCIA, competencia);
			
			this.addParametros(CTE_RECOLHIMENTO, RECOLHIMENTO.toString());
			this.addHeaderProtocolo(CTE_RECOLHIMENTO, RECOLHIMENTO.toString());
		}
	}

	
	private void formataAssunto(String strCompetencia, String strRecolhimento) throws CNSAppletException {
		String assunto = "";
		// The subject is a set of "label : value" fields each ending in "|", with competence shown
		// as MM/AAAA. For example, "200805" becomes "05/2008". versao must already be set.
		assunto  =  "Vers\u00e3o" + " : " + this.getVersao() + "|"; 
		assunto +=  "Compet\u00eancia" + " : " + strCompetencia.substring(4,6) + "/" + strCompetencia.substring(0,4) + "|";  
		assunto +=  "Cod. Recolhimento" + " : " + strRecolhimento + "|";  
		assunto +=  "Mun. Recol." + " : " + ((String) this.getParametro(CTE_SEFIP_MUNICIPIO))+"-" + ((String) this.getParametro(CTE_SEFIP_UF))+"|";  
		this.setAssuntoMensagem(assunto);
	}


	/*-----------------------------------------------------------------------------------------------------
	  Metodo......: trataVersao
	  Parametros..: 	
	  Retorno.....: -
	  Descricao...: Metodo responsavel por incluir no Header e nos Parametros da mensagem um 
					tratamento que faz referencia a Versao do Arquivo.
   --------------------------------------------------------------------------------------------------------*/ 
	private void trataVersao(Elementos elementos,  ArrayList lstVersoesPermitidas) throws CNSAppletException {
		StringBuffer VERSAO = new StringBuffer();

		if ((elementos.getElemento(CT_VERSAOSEFIP, VERSAO, 0)) == 0) {
			throw new CNSAppletException("315");
		} else {
			if (!this.versaoPermitida(VERSAO.toString(), lstVersoesPermitidas)) {
				throw new CNSAppletException ("336", VERSAO.toString());  
			}
			this.setVersao(VERSAO.toString());
			this.addHeaderProtocolo(CTE_VERSAO, VERSAO.toString());					
			this.addParametros(CTE_VERSAO, VERSAO.toString());
		}        
	}

	private void verificaDados (String nomarq, ArrayList lstVersoesPermitidas) throws CNSAppletException {
			
		String versaoSEFIPAux  = ""; // Versao do arquivo
		
		try {
		

			File file = new File(nomarq);
			if (!file.exists()) {
				throw new CNSAppletException ("326");
			}

			FileReader     filearq = new FileReader( nomarq );
			BufferedReader buffer  = new BufferedReader ( filearq );
			String         linha = "";
			
		
			// The first three lines have a fixed order: header "R", then 00, then 01. Records
			// after that may come in any order, and types other than 10, 20, 76 and 86 are
			// skipped.
			try {
				linha = buffer.readLine();
				if (!(this.retornaTipoReg(linha).equalsIgnoreCase("R"))) {
					throw new CNSAppletException ("327");
				} else {
					this.validaHeader(linha, lstVersoesPermitidas);
				}
		
				linha = buffer.readLine();
				if (!(this.retornaTipoReg(linha).equalsIgnoreCase("00"))) {
					throw new CNSAppletException ("328");
				} else {
					this.validaReg00(linha);
				}
		
				linha = buffer.readLine();
				if (!(this.retornaTipoReg(linha).equalsIgnoreCase("01"))) {
					throw new CNSAppletException ("329");
				} else {
					this.lerReg01(linha);
				}
		
				// versao has just been set by validaHeader on line 1. S05.40 also requires SEFIPCT.VG
				// and SEFIPCR.VG in the same folder.
				if (this.getVersao().equalsIgnoreCase("S05.40")) {
					Lacre lacre2 = new Lacre();
					if (!(lacre2.lacreValido(file.getParent() + File.separator + CTE_FILE_LACRE_SEFIPVG, file.getParent() + File.separator + CTE_FILE_DADOS_SEFIPVG, 0, 10)) ) {
						throw new CNSAppletException("322");
					} else {
						// Verifica se o Lacre é o mesmo informado no arquivo
						if (!getCodLacreDados().equalsIgnoreCase(lacre2.getLinhaLacre().substring(24,34))) {
							throw new CNSAppletException("331");
						}
					}
					this.obtemLacreVG(file.getParent());
				}
		
				while ((linha = buffer.readLine()) != null) { 
					String regLinha = "";
					regLinha = this.retornaTipoReg(linha); 
				
					if (regLinha.equalsIgnoreCase("10")) {
						this.lerReg10(linha);
					} else {
						if (regLinha.equalsIgnoreCase("20")) {
							this.lerReg20(linha);
						} else {
							if (regLinha.equalsIgnoreCase("76")) {
								this.lerReg76(linha);
							} else {
								if (regLinha.equalsIgnoreCase("86")) {
									this.lerReg86(linha);
								} 
							}
						}
					}
				}
			} finally {
				buffer.close();
			}
			
			// The last company's row is added only when it holds exactly maxcolAjustado columns. A
			// company with no lacre lines keeps only 2 columns and is left out here. Earlier rows
			// are added by lerReg10 whatever their size.
			if (this.rowProtocolo.getColumnCount() == maxcolAjustado) {
				this.tableProtocolo.addRow(this.rowProtocolo);
			}
			
			this.tableProtocolo.setName(TAG_EMPRESA);
		
		
			// Setando o protocolo no Protocolo.txt
			this.bodyProtocolo.setService((String) this.getParametro("PARAM_CODSERVICO"));
			this.bodyProtocolo.addTable(this.tableProtocolo);
		
			this.addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String)this.getParametro("PARAM_NO_TRANSMISSOR"));
			this.addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String)this.getParametro("PARAM_INSC_TRANSMISSOR"));
			this.addHeaderProtocolo(CTE_MUNICIPIO, (String)this.getParametro(CTE_SEFIP_MUNICIPIO));
		
		} catch (IOException eIO) {
			throw new CNSAppletException ("300", eIO);
		} catch (CNSAppletException ae) {
			throw ae;
		}
	}

	private void lerReg20(String linha) {
		//CRIA UMA HASH COM OS TOMADORES DO SERVICO POREM SEM O LACRE.
        //CHAVE  = CNPJ DA NOTA
        //VALOR  = NOME DO TOMADOR
        this.hashTomador.put(linha.substring(18,32), linha.substring(155,195));
    }
	
	private void obtemLacreVG(String nomeArquivo) throws CNSAppletException{
    
		String tipoReg = "";
		
		double itemLacre = 0;
		
		String inscAnt = "";
		String inscAtual = "";
		int posInicial = 0;
		try {
			// nomeArquivo is used as the folder that holds SEFIPCR.VG. The path is joined with the
			// separator.
			if (!(new File(nomeArquivo + File.separator + CTE_FILE_DADOS_SEFIPVG).exists())) {
				throw new CNSAppletException ("322", nomeArquivo + CTE_FILE_DADOS_SEFIPVG);
			}
			FileReader     filearq = new FileReader( nomeArquivo + File.separator + CTE_FILE_DADOS_SEFIPVG );
			BufferedReader buffer  = new BufferedReader ( filearq );
			String         linha = "";
			int i = 0;
			this.Lacre54 = new Hashtable();
    
			try {
				while ((linha = buffer.readLine()) != null) { 
					tipoReg = this.retornaTipoReg(linha);
         
					if ((tipoReg.equalsIgnoreCase("92")) || (tipoReg.equalsIgnoreCase("93")) || (tipoReg.equalsIgnoreCase("94"))) {
						//o parametro vai mudando de acordo com a posicao que o valor do lacre fica.
						if (tipoReg.equalsIgnoreCase("92")) {
							posInicial = 51;
						} else {
							if (tipoReg.equalsIgnoreCase("93")) {
								posInicial = 38;
							} else {
								if (tipoReg.equalsIgnoreCase("94")) {
									posInicial = 122;
								} else {
									continue;
								}
							}
						}
					
						// Totals are grouped by the inscription in columns 5 to 20 and flushed when it
						// changes, so each inscription's 92, 93 and 94 lines must be consecutive. If
						// an inscription shows up again after another one, its new total replaces the
						// earlier one in Lacre54.
						if (!(inscAnt.equalsIgnoreCase(linha.substring(5,20)))) {
							if (!(inscAnt.equalsIgnoreCase(""))) {
								//armazena o total acumulado ao trocar a inscricao
								this.Lacre54.put(inscAnt, this.preparaItem54(itemLacre));
							}
							inscAnt = linha.substring(5,20);
							itemLacre = 0;
						} 					  
						//Somar valores de acordo com o posInicial,
						//para termos a contagem do item 54 e poder criar o lacre
						itemLacre += Double.parseDouble(linha.substring(posInicial, posInicial +17)) ;
					} 
				}
			} finally {
				buffer.close();
			}
      
			// This flushes the total of the last inscription, which no change of inscription would
			// otherwise store.
			if (!(inscAnt.equalsIgnoreCase(""))) {
				this.Lacre54.put(inscAnt, this.preparaItem54(itemLacre));
			}
      
		} catch (FileNotFoundException eFNF) {
			throw new CNSAppletException ("300", eFNF);
		} catch (IOException eIO) {
			eIO.printStackTrace();
			throw new CNSAppletException ("300", eIO);
		} catch (CNSAppletException ae) {
			throw ae;
		} 
    
	}

	public String preparaItem54(double value) {
      
		// The value is a whole number, written without ".0" or exponent: 12345.0 gives "12345".
		String strItem54 = Long.toString((long) value); // transforma para String
      
		return strItem54;
	}


	private String retornaTipoReg(String linha2) {
		String tipoReg = "";
        
		// The header record is identified by a single "R". Every other record type is the first
		// two characters.
		if (!(linha2.substring(0,1).equalsIgnoreCase("R"))) {
			tipoReg = linha2.substring(0,2);
		} else {
			tipoReg = linha2.substring(0,1);
		}
		return tipoReg;
	}
	
	
	private boolean versaoPermitida(String strVersao, ArrayList lstVersoesPermitidas) {
		boolean retorno = false;
		
		for (int x=0; x <= lstVersoesPermitidas.size()-1; x++) {
			// This is an exact, case-sensitive match against the list.
			if (lstVersoesPermitidas.get(x).equals(strVersao)) { 
				retorno = true;
				break;
			}
		}
	
		return retorno;
	}
	
	private void validaHeader(String linha, ArrayList lstVersoesPermitidas)  throws CNSAppletException{
	// Tipo = Header
	String numArquivo       = linha.substring(22, 27); // Numero do Arquivo
    String versao2     = linha.substring(27, 33); // Versao do arquivo
	
	// Only file number 0 or 1 is accepted, and non-digit text fails in parseLong. The version is
	// read from columns 27 to 33, for example "S05.40".
	if (Long.parseLong(numArquivo) > 1) {
		throw new CNSAppletException ("335");
	}

	if (!this.versaoPermitida(versao2, lstVersoesPermitidas)) {
		throw new CNSAppletException ("336", versao2);  
	}

	this.setVersao(versao2);

	this.addHeaderProtocolo(CTE_VERSAO, versao2);
	this.addParametros(CTE_VERSAO, versao2);

	}


	private void validaReg00(String linha) throws CNSAppletException{
		// Tipo = REG 00
		String competencia2   = linha.substring(132, 138); // Competencia (AAAAMM)
	
		String dataComp = "01" + "/" + competencia2.substring(4,6) + "/" + competencia2.substring(0,4);
			
		Date dataAtual = this.RetornaDataAtual();// Método get da data atual, atribuida para a classe
		Date dataEfetva = this.stringToDate(dataComp, "dd/MM/yyyy");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dataEfetva);
		calendar.add(Calendar.MONTH, -1);

		// Competence 01/MM/AAAA minus one month must not be after PARAM_DATA. For example, with
		// 15/03/2008, "200804" (01/03/2008) passes and "200805" (01/04/2008) raises 337. So the
		// current and the next month are accepted.
		if (calendar.getTime().compareTo(dataAtual) > 0) {
			throw new CNSAppletException("337", competencia2);			
		}

		// formata o assunto da mensagem		
		this.formataAssunto(competencia2, linha.substring(138, 141));

		// Tipo de inscricao do responsavel
		int tipoInscResponsavel = Integer.parseInt(linha.substring(60,61));
		
		this.addHeaderProtocolo(CTE_WHO, (String)this.getParametro("PARAM_WHO"));
		this.addHeaderProtocolo(CTE_NOMEWHO, (String)this.getParametro("PARAM_NAMEWHO"));
		this.addHeaderProtocolo(CTE_COMPETENCIA, competencia2);
		this.addParametros(CTE_COMPETENCIA, competencia2);
	
		this.addParametros(CTE_RECOLHIMENTO, linha.substring(138, 141));
		this.addHeaderProtocolo(CTE_RECOLHIMENTO, linha.substring(138, 141));
		
		// Responsible type 3 is rejected with 367. This check runs after the who, competence and
		// recolhimento entries have already been written.
		if (linha.substring(60, 61).equalsIgnoreCase("3")) {
			throw new CNSAppletException("367");
		}
	  
		// Columns 60 to 75 are the type digit followed by the 14-character inscription. The
		// formatted value takes them apart as 60-61 and 61-75.
		this.addHeaderProtocolo(CTE_INSC_RESPONSAVEL, linha.substring(60, 75));
		this.addParametros(CTE_INSC_RESPONSAVEL, this.formataInscEmpresa(tipoInscResponsavel, linha.substring(61, 75)));
	  
		this.addItemBodyManifesto(ID_INSC_EMPRESA, linha.substring(60, 75));
	  
		this.addHeaderProtocolo(CTE_NOME_RESPONSAVEL, linha.substring(75, 105));
		this.addParametros(CTE_NOME_RESPONSAVEL, linha.substring(75, 105));
		this.addHeaderProtocolo(CTE_BASENAME, "");
		this.addHeaderProtocolo(CTE_BASECOD, (String)this.getParametro(CTE_SEFIP_BASE));
		this.addParametros(CTE_SUBJECT, this.getAssuntoMensagem());
		this.addHeaderProtocolo(CTE_CONTATO, linha.substring(105, 125)); // nome do contato
		// tipo de arquivo
		this.addHeaderProtocolo(CTE_FILETYPE, D_CTE_FILETYPE);
	}


	private void lerReg01(String linha) {
		// Tipo = REG 01
		this.addHeaderProtocolo(CTE_TELEFONECONTATO, linha.substring(155, 165)); // telefone contato
	}


	private void lerReg10(String linha) throws CNSAppletException{
		
		// Tipo = REG 10
		// O Row se refere a cada linha de uma empresa
		if (rowProtocolo.getColumnCount() > 0) {
			this.tableProtocolo.addRow(this.rowProtocolo);
			this.rowProtocolo = new Row();
		}

		int tipoInsc = Integer.parseInt(linha.substring(2,3)); // tipo da inscricao
		
		this.addItemBodyProtocolo(ID_INSC_EMPRESA, linha.substring(2, 17)); // Inscricao Empresa
		this.addItemBodyProtocolo(ID_NOME_EMPRESA, linha.substring(53, 93)); //nome empresa
        
        // For S05.40 the lacre sequence comes from the totals that obtemLacreVG stores in Lacre54,
        // keyed by the same 15-character inscription. That is why obtemLacreVG runs before the
        // record loop.
        if (this.getVersao().equalsIgnoreCase("S05.40") ) {
			this.addLacre(linha.substring(2, 17), (String)this.Lacre54.get(linha.substring(2, 17)), null); // adiciona dados do lacre
		}	
	}


	private void lerReg76(String linha) throws CNSAppletException{
		// Tipo = REG 76
		this.addLacre(linha.substring(2, 17), linha.substring(86, 101) , linha.substring(18, 32)); // adiciona dados do lacre
	}
	
	
	private void lerReg86(String linha) throws CNSAppletException{
		// Tipo = REG 86
		this.addLacre(linha.substring(2, 17), linha.substring(100, 115) , null); // adiciona dados do lacre
	}	
	
	
	private void addLacre(String cnpj, String basecalculo, String chavetomador) throws CNSAppletException {
	
		// A row is inscription, name, lacre and optionally tomador and tomador name. That makes 3
		// columns without a tomador and 5 with one, so MAX_PROT_COLS is 5.
		int maxcol = MAX_PROT_COLS;
		if (chavetomador == null) {
			maxcol = maxcol - 2;
			// maxcolAjustado and the body version follow the last lacre added: 1.0 without a
			// tomador and 1.1 with one. The end-of-file check in verificaDados reads
			// maxcolAjustado.
			maxcolAjustado = maxcol;
			bodyProtocolo.setVersion("1.0");
		} else {
			bodyProtocolo.setVersion("1.1");
			maxcolAjustado = maxcol;
		}
		
		String strCurrentLacre = "";
		
		// This needs srv_comp to be set already, which validaReg00 or trataCompetencia does. The
		// sequence is the last three characters of basecalculo, so basecalculo must have at least
		// three characters.
		strCurrentLacre = this.geraLacreCNS((String) this.getParametro("srv_comp"), cnpj , basecalculo.substring(basecalculo.length() - 3, basecalculo.length()));

		// A row that holds only the inscription and name takes the lacre directly. Otherwise a new
		// row for the same company is opened, so each row carries exactly one lacre.
		if (this.rowProtocolo.getColumnCount()  < MAX_PROT_COLS - 2) {
			this.addItemBodyProtocolo(ID_LACRE, strCurrentLacre);
			if (chavetomador != null) {
				this.addItemBodyProtocolo(CTE_TOMADOR, chavetomador);
				this.addItemBodyProtocolo(CTE_NOME_TOMADOR, (String)this.hashTomador.get(chavetomador));
			}
		} else {
			// linha cheia: fecha a atual e abre outra repetindo inscricao e nome da empresa
			this.tableProtocolo.addRow(this.rowProtocolo);
			// The full row is already in the table. Its columns are copied so the new row can
			// start with the same inscription and name, the first two columns.
			Row rowCopy = new Row();
			for (int x = 0; x < this.rowProtocolo.getColumnCount(); x++) {
				rowCopy.addColumn(this.rowProtocolo.getColumn(x));
			}
			this.rowProtocolo = new Row();
			for (int x = 0; x < 2; x++) {
				this.rowProtocolo.addColumn(rowCopy.getColumn(x));
			}
			this.addItemBodyProtocolo(ID_LACRE, strCurrentLacre);
			if (chavetomador != null) {
				this.addItemBodyProtocolo(CTE_TOMADOR, chavetomador);
				this.addItemBodyProtocolo(CTE_NOME_TOMADOR, (String)this.hashTomador.get(chavetomador));
			}
		}			
				
	}
	
	
	
	private Date RetornaDataAtual() {
		return   this.getDataHoje();
	}	


	/*--
	Metodo.....: obtemVersoesSEFIP
	Parametros.: -
	Retorno....: arraylist contendo as versoes a ser validadas.
	Descricao..: Metodo responsavel por retornar as versoes do arquivo.
	--*/
	private ArrayList obtemVersoesSEFIP() {
		ArrayList lstVersoesPermitidas = new ArrayList();

		// Coloque aqui as versoes das SEFIP validas para o servico
		lstVersoesPermitidas.add("S05.40");
		lstVersoesPermitidas.add("W08.40");

		return lstVersoesPermitidas;
	}	

private String geraLacreCNS(String competencia, String inscricao, String sequencia) throws CNSAppletException{

  // COMENTARIO:
  // A chave de consitencia do lacre é escrita seguindo a regra do
  // modulo 11.
  // -----------------------------------------------------------------

  String result     = "";
  String strLacre   = "";
  String compensaca = "";
  int    Acumulador = 0;
  int    i          = 0;
  String subsequencia = "";

  subsequencia = inscricao.substring(inscricao.length() - 3, inscricao.length());

  competencia = SequenciaCompetencia(competencia); //competencia convertida em sequencia de meses
  // The lacre body is the competence month count, then the last three characters of the
  // inscription, then the three-character sequence. For example, "497" + "123" + "456" gives
  // "497123456". Two modulo-11 check digits are then appended.
  strLacre = competencia + subsequencia + sequencia;

  result  = Lacre.calculaDigitoMod11(10,9, strLacre);
  strLacre = strLacre + result;

  // The second check digit is computed over the string that already includes the first, so these
  // two steps must stay in this order.
  result   = Lacre.calculaDigitoMod11(11,10, strLacre);
  strLacre = strLacre + result;

  return strLacre;
}
	
  private String SequenciaCompetencia(String anoMes) throws CNSAppletException { //recebe anoMes da competencia
    String resultado = "";
    String ano   = "";
    String mes   = "";
    
    int strano = 0;
    
    try {
    	ano = anoMes.substring(0, 4);
    	mes = anoMes.substring(4, 6);
    
    	// Competence becomes a month count from 1967. For example, "200805" gives (2008-1967)*12+5
    	// = 41*12+5 = 497, and "196705" gives 5, padded to "005". Results are at least three
    	// digits and grow to four from 2051 onward. Non-numeric year or month raises 340. A
    	// competence shorter than six characters fails in substring before that and is not mapped.
    	strano = Integer.parseInt(ano) - 1967;
    	
    	resultado = "" + ((12 * (strano)) + Integer.parseInt(mes));
    	    	
    	while (resultado.length() < 3 ) {
    		resultado = "0" + resultado;
    	}
    } catch (NumberFormatException nfe) {
		throw new CNSAppletException ("340", nfe);	    
    }
    
    return resultado; //retorna ao menos tres caracteres
  }

	public String getExtFile() {
		return D_CTE_FILEEXT;
	}


	public String validaFileName(String nomeUsuario, String nomeArquivoAux) throws CNSAppletException {
           if (nomeArquivoAux == null) {
             throw new CNSAppletException ("314");
		}

           // The name needs a dot after the first character. The accepted names are SEFIPCR.RE
           // exactly or any name ending in .sfp, and the result is prefixed with the user name.
           if (!(nomeArquivoAux.indexOf(".") > 0)) {
             throw new CNSAppletException ("314");
           }

           if ((nomeArquivoAux.equalsIgnoreCase(CTE_FILE_DADOS_SEFIP)) || (nomeArquivoAux.toLowerCase().endsWith(".sfp"))) {
               return nomeUsuario + nomeArquivoAux;
           } else {
               if (nomeArquivoAux.equalsIgnoreCase(CTE_FILE_DADOS_SEFIP_SELO)) {
                 return nomeUsuario + nomeArquivoAux;
               } else {
                 throw new CNSAppletException ("314");
	}
	}
	}
	
	@Override
	public boolean regraSugerirNomeMensagem() throws CNSAppletException {
		return true;
	}

	@Override
	public String getSugestaoNomeMensagem() throws CNSAppletException{
		// This returns nomeMsg after aplicar may have replaced it with "SEFIPCR" or the NRA.
		return nomeMsg;
	}

	// Setando nome da mensagem obtida na regra
	@Override
	public void setSugestaoNomeMensagem(String prNomeMsg) throws CNSAppletException {
		// This writes only to the header. nomeMsg is left unchanged.
		this.addHeaderProtocolo(CTE_MESSAGENAME, prNomeMsg);
	}

	@Override
	public void validaInfoComplementares(Hashtable hParam) throws CNSAppletException {
		this.validaParam(hParam);
	}

	private ArrayList obtemVersoesSOUFGTS() {
		ArrayList lstVersoesPermitidas = new ArrayList();
		
		// Coloque aqui as versoes validas para o servico
		lstVersoesPermitidas.add("W01.00");
		lstVersoesPermitidas.add("000.00");
		
		return lstVersoesPermitidas;
	}
}
