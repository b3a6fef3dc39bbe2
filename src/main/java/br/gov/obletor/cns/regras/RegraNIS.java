/*
 * Validates one batch NIS file and prepares what is needed to send it. aplicar stores the caller's
 * parameters, rejects directories and calls verificaDados. verificaDados scans for the 0829 header
 * record, checks its CNPJ against PARAM_REPLY, and builds the destination name from the
 * PARAM_DSNAME template. It then stores that name as TO and fills the protocol header. The
 * protocol objects and sCNPJ are instance state shared by these steps, so a single aplicar call
 * must run them in order.
 */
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

public class RegraNIS extends RegraMain implements RegraInterface  {
	private String strTo;
	static final String CTE_MAX_FILE = "1";

	static final String CTE_VERSAO_MANIFESTO = "01";
	static final String CTE_FILTER           = "CNS";
	static final String D_CTE_FILETYPE       = "NIS";
	static final String D_CTE_SERVICO        = "NIS";
	static final String D_CTE_FILEEXT        = "";
	static final String CTE_SUBJECT          = "details";

	static final String ERRO_INICIO_HEADER           = "001";
	static final String ERRO_SOMENTE_HEADER_OU_TRAILER = "002";
	static final String ERRO_FIM_TRAILER             = "990";
	static final String ERRO_REGISTRO_INVALIDO       = "004";
	static final String ERRO_CNPJ_DIF_CERTIFICADO    = "005";
	static final String ERRO_SEQUENCIAL_INVALIDO     = "008";
	static final String ERRO_DATA_INVALIDA           = "033";
	static final String ERRO_IDENT_ARQUIVO           = "035";
	static final String ERRO_SEQUENCIA_INDEVIDA      = "167";

	static final String ct_prot_insc_enviador        = "who_inscricao";
	private String versao;
	private Date dataHoje;
	private String nomeMsg;
	private String sTipo;
	/**
	 * This private field hides the inherited assuntoMensagem, so getAssuntoMensagem always returns
	 * this fixed text and adicionaItemAssunto in the parent never changes it.
	 */
	private String assuntoMensagem = "Envio de Arquivo NIS em Lote";
	static final String ct_prot_who 						= "who";
	static final String ct_prot_nome 						= "who_name";
	static final String ct_prot_filetype 					= "filetype";
	static final String ct_prot_filename 					= "filename";
    static final String ct_prot_ins_agente                  = "insc_agente_financeiro";
	static final String ct_prot_cod_arquivo 				= "cod_arquivo";
	static final String ct_prot_dt_operacao 				= "dt_operacao";
	private Hashtable hvalues;
	private String strSequencial ;
	private String dsNameIni = "";
	Integer intTam = 0;
	/**
	 * Set by validarHeader from the header record and read afterwards by verificaDados to fill the
	 * CNPJ placeholders.
	 */
	String sCNPJ = "";

    /**
     * The parent constructor has already created hshParametros, so iniParametros can add the
     * default entries here.
     */
    RegraNIS() {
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
    	hvalues.put(chave,valor);
    }
    /**
     * Returns an empty string rather than null for a key that was never stored.
     */
    private java.lang.Object getValues(String chave) {
    	if (hvalues.containsKey(chave)) {
    		return hvalues.get(chave);
    	} else {
    		return "";
    	}
    }

    /**
     * The protocol objects are rebuilt on every call, so header params from an earlier file do not
     * carry over. Parameter lookups resolve through getParametro, which checks internal parameters
     * first, then these external ones, then the manifest entries; a missing PARAM_DSNAME raises
     * "319".
     */
    public void aplicar(Hashtable vParams) throws CNSAppletException {
		try {
			bodyProtocolo = new Body();
			rowProtocolo = new Row();
			tableProtocolo = new Table();
			colProtocolo = new Column();
			headerProtocolo = new Header();
			setParamExternos(vParams);
			String vfile = (String) vParams.get("PARAM_FILE");
			setNomeMsg((String) vParams.get("PARAM_NOMEMSG"));
			setDataHoje(stringToDate((String) vParams.get("PARAM_DATA"),CTE_DATAFORMATO));

            dsNameIni = (String) getParametro("PARAM_DSNAME");

			File f = new File(vfile);
			if (f.isDirectory()) {
				throw new CNSAppletException("315");
			}
			/*
		     * Realiza validacoes gerais sobre arquivo
		     */
			verificaDados(vfile);
            // The file is registered under its bare name, so a later file with the same name
            // replaces the earlier entry.
            addFile(f.getName(),f);

		} catch (java.lang.IndexOutOfBoundsException arry) {
			throw new CNSAppletException("300",arry);
		} catch (CNSAppletException sefe) {
			throw sefe;
		}
	}

    /**
     * Adquire o filtro de arquivos unico da regra, os arquivos do responsavel devem
     * possuir a mesma string em seu final caso contrario os arquivos não serão
     * disponibilizados para selecao do usuario.
     */
   public String getFiltroArquivo() {
     // Returns the NIS file type, not the FILTER parameter value "CNS".
     return D_CTE_FILETYPE;
   }

    /**
     * Adquire o assunto da msg;
     * String que corresponde ao titulo da mensagem.
     */
   public String getAssuntoMensagem() {
      return assuntoMensagem;
   }

   public String getVersao() {
		return null;
   }

    /**
     * Adquire o body do protocolo.
     */
  public Body getBodyProtocolo() {
    return bodyProtocolo;
  }

    /**
     * Adquire o header do protocolo.
     */
  public Header getHeaderProtocolo() {
    return headerProtocolo;
  }

    /**
     * These defaults live in hshParametros, which getParametro searches first, so they win over
     * external parameters with the same keys.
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

	private java.util.Date getDataHoje() {
		return dataHoje;
	}
	private void setDataHoje(java.util.Date dataHoje) {
		this.dataHoje = dataHoje;
	}

	private void verificaDados(String vfile) throws CNSAppletException {
        int i=0;
		Parser par = new Parser();

		int iregistro = 0;
        try {
        	File f = new File(vfile);

			 //realiza a leitura do arquivo para fazer as validacoes
            FileReader fileR = new FileReader(vfile);
            BufferedReader bufR = new BufferedReader(fileR);
			String linha = "";
            String teste = "";

            boolean achei = false;
			// procura o registro de header (tipo 0829)
			try {
				while ((linha = bufR.readLine()) != null) {

					// The record type is read from columns 46-49; only the first 0829 line is
					// validated, and iregistro is then its zero-based line index.
					if(retornaTipoReg(linha).equals("0829")){
	                    validarHeader(iregistro, linha);

						achei = true;
						break;
					}
	                iregistro++;
				}
			} finally {
				bufR.close();
			}
			if(!achei) {
				throw new CNSAppletException("697");
			}

        	// For CNPJ digits d0..d13, %iCNPJ% becomes d0-d6 and %fCNPJ% becomes d9-d13; d7 and d8
        	// are left out of the name.
        	String n1 = sCNPJ.substring(0,7);
        	String n2 = sCNPJ.substring(9,14);
	        dsNameIni = dsNameIni.replaceAll("%iCNPJ%",n1);
	        dsNameIni = dsNameIni.replaceAll("%fCNPJ%",n2);

	        // PARAM_DATA is expected in dd/MM/yyyy, the same format aplicar already parsed.
	        dsNameIni = replaceDTHora(dsNameIni,(String) getParametro("PARAM_DATA"));
			// The version comes from the input file name, not from the file contents.
			String sversao = retornaVersao(f.getName());
	        dsNameIni = dsNameIni.replaceAll("%versao%",sversao);


			StringBuffer sb = new StringBuffer(dsNameIni);
			dsNameIni = "";
			Hashtable h = new Hashtable();

            dsNameIni = sb.toString();



            // The finished name is stored as TO, which replaces any earlier TO in the internal
            // table.
            addParametros("TO", dsNameIni);

			addParametros("details", getAssuntoMensagem());

		    montaProtocolo();

        } catch (IOException e) {
			throw new CNSAppletException("300",e);
 		} catch (CNSAppletException efe) {
 			throw efe;
 		}
    }

	private void addValuesManifesto() {
		addParametros("TO", strTo );
		addParametros("VERSION", RegraNIS.CTE_VERSAO_MANIFESTO );
		addParametros("details", getAssuntoMensagem());
	}

	private void montaProtocolo() throws CNSAppletException {
      // Each getParametro call raises "319" when its key is absent from every table, so all five
      // values plus PARAM_CODSERVICO must be supplied.
      addHeaderProtocolo(RegraNIS.ct_prot_insc_enviador,(String) getParametro("PARAM_REPLY"));
      addHeaderProtocolo(RegraNIS.ct_prot_who,(String) getParametro("PARAM_WHO"));
      addHeaderProtocolo(RegraNIS.ct_prot_nome,(String) getParametro("PARAM_NAMEWHO"));
      addHeaderProtocolo(RegraNIS.ct_prot_filetype,(String) getParametro("PARAM_CODSERVICO"));
      addHeaderProtocolo(RegraNIS.ct_prot_filename,(String) getParametro("PARAM_NOMEMSG"));

    	bodyProtocolo.setService( (String) getParametro("PARAM_CODSERVICO") );
	}

	private void validarHeader(int iregistrotm, String linha) throws CNSAppletException{
        String stipoR;
        stipoR = retornaTipoReg(linha);
        // The CNPJ sits in columns 54-67; the error messages below report that range.
        sCNPJ = linha.substring(53,67).toString();
        if (!Validador.validarNumerico(sCNPJ)) {
            throw new CNSAppletException("605", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer
                    .toString(iregistrotm), stipoR, "54-67"));

        }

        if (!Validador.validarCNPJ(sCNPJ)) {
			throw new CNSAppletException("605", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer
					.toString(iregistrotm), retornaTipoReg(linha), "54-67"));
  		}
		String reply = (String) getParametro("PARAM_REPLY");
        // Skips the first character of PARAM_REPLY and compares the next 14 with the header CNPJ,
        // raising "606" on mismatch.
        String cnpjReply = reply.substring(1, 15);

        if (!sCNPJ.equals(cnpjReply)) {
            throw new CNSAppletException("606", CompoeMSG(ERRO_CNPJ_DIF_CERTIFICADO, Integer
                    .toString(iregistrotm), retornaTipoReg(linha), "54-67"));
		}
}

	private boolean validarData(String data) {
		return Validador.validarData(data, "yyyyMMdd");
	}

	private void validaLinha(String linha, int iregistrotm) throws CNSAppletException {

		if (Validador.validarNumerico(retornaTipoReg(linha)) == false) {
			throw new CNSAppletException("604", CompoeMSG(ERRO_REGISTRO_INVALIDO, Integer
					.toString(iregistrotm), retornaTipoReg(linha), "1 - 2"));

		}
	}

	private String retornaTipoReg(String strLinha) {
		return strLinha.substring(45,49);
	}

    public String getExtFile() {
		return "";
	}

    private String CompoeMSG(String Cod,String Linha,String TipoReg,String Posicao) {
        // Monta a mensagem de erro com codigo, registro, tipo e posicao
    	String sMSG = "";

		// With an empty code, the code line is left out and the message starts at the record line.
		if (Cod.trim().length() ==0) {
			sMSG ="";
		} else {
			sMSG = sMSG +"\nC\u00f3digo: "+Cod+"";

		}
		sMSG = sMSG +"\nErro no registro: "+Linha+"";
		sMSG = sMSG +"\nTipo: "+TipoReg;
		sMSG = sMSG +"\nPosi\u00e7\u00e3o:" +Posicao;
		return sMSG;
	}

    /**
     * getExtFile returns "", so no extension is checked or appended and the result is prefixo
     * followed by vsug; a null vsug raises "314".
     */
    public String validaFileName (String prefixo, String vsug)	throws CNSAppletException {
        return validaFileName (prefixo, vsug, getExtFile());
    }
	public String getSTipo() {
		return sTipo;
	}
	public void setSTipo(String string) {
		sTipo = string;
	}

	private String replaceDTHora(String source, String replace) {
        // Rearranges the dd/MM/yyyy string into yymmdd: characters 8-9 give the year, 3-4 the
        // month and 0-1 the day.
        return source.replaceAll("%YYMMDD%", replace.substring(8,10) + replace.substring(3,5) + replace.substring(0,2));
	}

	public String retornaVersao(String realFile) {

		String sVersao="01";
		// An uppercase S is looked up first, so a lowercase s counts only when no uppercase S
		// exists. The version is the two characters after that letter: "ARQS02.TXT" gives "02". A
		// name with neither letter gives "01", and the letter needs two characters after it.
		int SdsNameIni = realFile.indexOf("S");
	    int sdsNameIni = realFile.indexOf("s");

	    if(SdsNameIni >=0)
			sVersao = realFile.substring(SdsNameIni+1,(SdsNameIni+3));
        else if(sdsNameIni >=0)
			sVersao = realFile.substring(sdsNameIni+1,(sdsNameIni+3));

		return sVersao;


	}


}
