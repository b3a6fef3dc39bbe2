/*
 * Validates an RE or RE-with-seal data file and prepares its transmission: aplicar picks a
 * security level from the file extension, checks the seal, reads the file's header and record 0,
 * and fills the protocol header, protocol body and the parameter table with what it finds. Under
 * level 0 the seal file must sit beside the data file, and the data file's first two lines are
 * parsed by position. Under level 1 the seal is validated and the header is filled from parameters
 * alone. The constructor seeds constant parameters and a table of IDMS codes keyed by two-letter
 * base, which montaTo uses to build the destination name. Order matters: aplicar stores today's
 * date and validaHeader stores the version before validaReg0 reads them.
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * <b>Titulo:</b> RegraRemag<br>
 * <b>Descricao: </b> Implementa as regras para aplicação do RE e RE Selo<br>
 */
public class RegraRemag extends RegraMain implements RegraInterface {
    /**
     * File names matched case-insensitively: the two FGTSCR names are what validaFileName accepts,
     * and the FGTSCT.RE seal is looked up next to a level-0 data file.
     */
    static final String CTE_FILE_DADOS_REMAG = "FGTSCR.RE";
    static final String CTE_FILE_LACRE_REMAG = "FGTSCT.RE";
    static final String CTE_FILE_DADOS_REMAG_SELO = "FGTSCR.SFP";
    static final String CTE_FILE_SELO = "SELO.XML";
    static final String CTE_FILE_DADOS_REMAGVG = "FGTSCR.VG";
    static final String CTE_FILE_LACRE_REMAGVG = "FGTSCT.VG";

    //Parametros obtidos do Operador e Regras
    static final String CTE_SEFIP_MAX_FILE = "1";
    static final String CTE_SEFIP_VERSAO_MANIFESTO = "01";
    static final String CTE_SEFIP_FROM = "SEFIP";
    static final String CTE_SEFIP_FILTER = "CNS";
    static final String CTE_SEFIP_BASE = "PARAM_BASE";
    static final String CTE_SEFIP_BASENAME = "PARAM_BASENAME";

    static final String D_CTE_FILETYPE = "RE";
    static final String D_CTE_SERVICO = "SEFIP";
    /**
     * Semicolon-separated filter returned by getFiltroArquivo and getExtFile.
     */
    static final String D_CTE_FILEEXT = "*.RE;*.SFP";

    // Mensagem//Manifesto
    static final String CTE_COMPETENCIA = "srv_comp";
    static final String CTE_RECOLHIMENTO = "srv_codrec";
    static final String CTE_TIPORESP = "tipo_responsavel";
    static final String CTE_INSC_RESPONSAVEL = "srv_resp";
    static final String CTE_NOME_RESPONSAVEL = "srv_respname";
    static final String CTE_CONTATO = "srv_contact";
    static final String CTE_TELEFONECONTATO = "srv_contactfone";
    static final String CTE_VERSAO = "fileversion";
    static final String CTE_SERVICO = "service";
    static final String CTE_WHO = "who";
    static final String CTE_NOMEWHO = "who_name";
    static final String CTE_FILETYPE = "filetype";
    static final String CTE_SUBJECT = "details";
    static final String CTE_BASENAME = "srv_basename";
    static final String CTE_BASECOD = "srv_base";
    static final String CTE_MESSAGENAME= "filename";
    static final String ID_INSC_EMPRESA = "CNPJ";
    static final String ID_NOME_EMPRESA = "Nome";
    static final String ID_LACRE = "Lacre";
    static final String CTE_TOMADOR = "tomador";
    static final String CTE_NOME_TOMADOR = "nome_tomador";

    static final String TAG_EMPRESA = "empresas";
    static final String TAG_ROW = "row";
    static final int MAX_PROT_COLS = 5;

    private int maxcolAjustado;

    static final String CTE_MUNICIPIO = "srv_municipio";
    static final String CTE_UF = "srv_uf";
    static final String CTE_SEFIP_UF = "PARAM_UF";

    /**
     * Prefix shared by the business-info keys below.
     */
    static final String tagBinfo = "CNSSTAMP.BUSSINESSINFO.FIELD.";
    static final String CT_VERSAOREMAG = (tagBinfo + "VERSAOREMAG");
    static final String CT_COMPETENCIA = (tagBinfo + "COMPETENCIA");
    static final String CT_RECOLHIMENTO = (tagBinfo + "RECOLHIMENTO");
    static final String CT_DATARECOL = (tagBinfo + "DATARECOL");
    static final String CT_INSCRESPONSAVEL = (tagBinfo + "INSCRESPONSAVEL");
    static final String CT_TPINSCRESPONSAVEL = (tagBinfo + "TPINSCRESPONSAVEL");
    static final String CT_NOMERESP = (tagBinfo + "NOMERESP");
    static final String CT_NOMECONTATO = (tagBinfo + "NOMECONTATO");
    static final String CT_TELEFONE = (tagBinfo + "TELEFONE");
    static final String CT_NRA = (tagBinfo + "NRA");

    private static final String tagEnvelope = "CNSSTAMP.ENVELOPE.";
    private static final String CT_BASE = (tagEnvelope + "BASE");
    private static final String CT_MUNICIPIO = (tagEnvelope + "MUNICIPIO");
    private static final String CT_UF = (tagEnvelope + "UF");
    private static final String CT_IDMS = (tagEnvelope + "IDMS");

    private static final String CT_INSCEMPRESA = (tagBinfo + "INSCEMPRESA");
    private static final String CT_TPINSCEMPRESA = (tagBinfo + "TPINSCEMPRESA");
    private static final String CT_QTDEMPRESA = (tagBinfo + "QTDEMPRESAS");

    /**
     * Set by validaHeader and read by formataAssunto, so the subject shows it only after the
     * header line has been parsed.
     */
    private String versao;
    /**
     * Parsed from PARAM_DATA in aplicar; validaReg0 compares the competence against it.
     */
    private Date dataHoje;
    private String nomeMsg;
    /**
     * Starts empty and is only filled by validaReg0, so on the seal path the subject parameter
     * stays empty.
     */
    private String assuntoMensagem = "";
    private Hashtable Lacre54;
    private String codLacreDados;
    private Hashtable hashTomador;
    /**
     * Two-letter base code to IDMS digit, filled once by iniIdms and read by montaTo.
     */
    private Hashtable hashIDMS;

    /*-----------------------------------------------------------------------------------*/
    /*                                          API                                      */
    /*-----------------------------------------------------------------------------------*/

    /**
     * Construtor Padrão
     *
     */
    public RegraRemag() {
        // Constant parameters are added before anything else, so the caller's parameters can later
        // override the same keys.
        iniParametros();
        bodyProtocolo = new Body();
        rowProtocolo =  new Row();
        tableProtocolo = new Table();
        colProtocolo = new Column();
        headerProtocolo = new Header();
        hashTomador = new Hashtable();

        // The table must exist before iniIdms, because each MontaIDMS call puts into it.
        hashIDMS = new Hashtable();
        iniIdms();
    }

    /**
     * Retorna o filtro de arquivo obtido da regra
     *
     * @retun String
     */
    public String getFiltroArquivo() {
        return D_CTE_FILEEXT;
    }

    /**
     * Retorna Mensagem
     */
    public String getAssuntoMensagem() {
        return this.assuntoMensagem;
    }

    /**
     * SetAssunto Mensagem
     */
    private void setAssuntoMensagem(String assuntoMensagem) {
        this.assuntoMensagem = assuntoMensagem;
    }

    /**
     * Retorna o objeto Body do protocolo
     *
     * return Body
     */
    public Body getBodyProtocolo() {
        return this.bodyProtocolo;
    }

    /**
     * Retorna o objeto header do protocolo
     */
    public Header getHeaderProtocolo() {
        return this.headerProtocolo;
    }

    /**
     * Retorna a versão do Remag
     */
    public String getVersao() {
        return this.versao;
    }

    /**
     * Retorna Data de Hoje
     */
    private Date getDataHoje() {
        return this.dataHoje;
    }

    /**
     * Seta a data de hoje
     */
    private void setDataHoje(Date dataHoje) {
        this.dataHoje = dataHoje;
    }

    /**
     * Método que retorna o nome da mensagem
     */
    public String getNomeMsg() {
        return this.nomeMsg;
    }

    /**
     * Método que seta o nome da mensagem
     */
    public void setNomeMsg(String nomeMsg) {
        this.nomeMsg = nomeMsg;
    }

    /**
     * Método que retorna o codigo de seguranca do arquivo de dados
     */
    public String getCodLacreDados() {
        return this.codLacreDados;
    }

    /**
     * Método que seta o codigo de seguranca do arquivo de dados
     */
    private void setCodLacreDados(String codLacreDados) {
        this.codLacreDados = codLacreDados;
    }

    /**
     * Seta a versão do Remag
     */
    private void setVersao(String versao) {
        this.versao = versao;
    }

    /**
     * Faz a aplicação da regra do Remag
     *
     * @param param
     * @exception br.gov.obletor.cns.exceptions.CNSAppletException
     */
    public void aplicar(Hashtable param) throws CNSAppletException {
        // aplicar reports a line too short for its fixed positions as code 300, and rethrows every
        // CNSAppletException unchanged.
        int indice = 0;
        try {
            setParamExternos(param);
            String fileName = (String) param.get("PARAM_FILE");
            String sNomeFile = null;
            int nivelSeguranca = -1 ;
            // The extension test ignores case, so "dados.RE" gets level 0 and expects FGTSCR.RE;
            // any other name, .SFP included, gets level 1.
            if (fileName.toLowerCase().endsWith(".re")) {
            	System.out.println("--> arquivo igual RE -- nivel 0");
                sNomeFile = CTE_FILE_DADOS_REMAG;
                nivelSeguranca = Lacre.SECURITY_NIVEL0;
            } else {
            	sNomeFile = CTE_FILE_DADOS_REMAG_SELO;
            	System.out.println("--> arquivo igual else -- nivel 1");
                nivelSeguranca = Lacre.SECURITY_NIVEL1;
            }

            this.setNomeMsg((String) param.get("PARAM_NOMEMSG"));
            System.out.println("--> nome da mensagem: " + this.getNomeMsg());
            // PARAM_DATA must be dd/MM/yyyy, e.g. "15/05/2024". validaReg0 uses this date as
            // "today", and montaTo cuts the same string by position.
            this.setDataHoje(stringToDate((String) param.get("PARAM_DATA"), "dd/MM/yyyy"));
            System.out.println("--> data de hoje: " + this.getDataHoje());
            File f = new File(fileName);
            Lacre lacre = new Lacre();
            Info fp = new Info();
            fp.setContent(fileName);
            System.out.println("--> filePath: " + fileName );
            // The service is taken here, before the end of aplicar overwrites PARAM_CODSERVICO
            // with "RE", so the body keeps the caller's value.
            bodyProtocolo.setService((String) getParametro("PARAM_CODSERVICO"));
            bodyProtocolo.setInfo(fp);
            System.out.println("--> service: " + this.bodyProtocolo.getService());
            // A directory path is rejected with 315 before any seal or file reading.
            if (f.isDirectory()) {
                throw new CNSAppletException("315");
            }
            if (!f.getName().equalsIgnoreCase(sNomeFile)) {
            }
            
            if (nivelSeguranca == Lacre.SECURITY_NIVEL0) {
                System.out.println("--> lacre igual 0");
                // The seal file must sit in the same directory as the data file and is joined with
                // the separator, so fileName needs a parent directory. Characters 0 to 10 are passed
                // to the check.
                if (!lacre.lacreValido(f.getParent() + File.separator + CTE_FILE_LACRE_REMAG, fileName, 0, 10)) {
                    throw new CNSAppletException("512");
                }
                // The seal line is trimmed before being stored, so getCodLacreDados returns it
                // without surrounding spaces.
                this.setCodLacreDados(lacre.getLinhaLacre().trim());
                System.out.println("--> lINHA DE LACRE: " + this.getCodLacreDados());
                addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String) getParametro("PARAM_NO_TRANSMISSOR"));
                addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String) getParametro("PARAM_INSC_TRANSMISSOR"));
                System.out.println("arquivo: "+fileName);
                // Parses the file's header line and record 0, filling the version, subject,
                // competence and responsible-party fields used below.
                this.verificaDados(fileName);
                File file = new File(fileName);
                // The data file is registered under its bare name in filesd, the same map the
                // level-1 branch hands to validaLacre.
                filesd.put(file.getName(), file);
                System.out.println("--> fi.getName(): " + file.getName());
                System.out.println("--> fi: " + file);
                // montaTo needs PARAM_DSNAME and PARAM_BASE already set, and PARAM_DATA laid out
                // as dd/MM/yyyy.
                this.addParametros("TO", montaTo(((String) getParametro("PARAM_DATA")) ));
            	
            } else {
            	System.out.println("--> validaLacre....................... ");
                // Level 1 validates the seal against the file and filesd; the resulting seal feeds
                // the header step below, which reads only parameters.
                lacre.validaLacre(f, nivelSeguranca, filesd);
                Elementos elementos = new Elementos(lacre.getSelo());
                System.out.println("--> data de hoje: " + lacre.getSelo());
                this.verificaDados(elementos);
                this.addParametros("TO", montaTo(((String) getParametro("PARAM_DATA")) ));
            }

            // Runs on both paths, after the header and body have used the earlier service value.
            this.addParametros("PARAM_CODSERVICO", (String) "RE");

        } catch (IndexOutOfBoundsException arred) {
            throw new CNSAppletException("300", arred);
        } catch (CNSAppletException exc) {
            throw exc;
        }
    }

    /**
     * Faz a validação de Parametros adicionais
     *
     * @param param
     * @exception br.gov.obletor.cns.exceptions.CNSAppletException
     *
     */
    private void validaParam(Hashtable param) throws CNSAppletException {
        String munValido = (String) param.get("PARAM_MUN_VALIDO");
        String mun = (String) param.get("PARAM_MUN");
        if (mun == null) mun = "";
        // A missing or blank PARAM_MUN fails with 323. PARAM_MUN_VALIDO equal to "0" fails with
        // 324.
        if (mun.trim().equalsIgnoreCase("")) {
            throw new CNSAppletException("323");
        }
        if (munValido.equalsIgnoreCase("0")) {
            throw new CNSAppletException("324");
        }
        // By this point PARAM_MUN is non-blank, so a missing or blank PARAM_BASE ends in 324.
        String base = (String) param.get("PARAM_BASE");
        if (base == null) {
            if (mun.trim().equalsIgnoreCase("")) {
                throw new CNSAppletException("323");
            } else {
                throw new CNSAppletException("324");
            }
        } else if (base.trim().equalsIgnoreCase("")) {
            if (mun.trim().equalsIgnoreCase("")) {
                throw new CNSAppletException("323");
            } else {
                throw new CNSAppletException("324");
            }
        }
        String municipio = (String) param.get("PARAM_MUNICIPIO");
        // The trimmed PARAM_MUN must equal PARAM_MUNICIPIO ignoring case. For example, " Recife "
        // and "RECIFE" pass, while a missing PARAM_MUNICIPIO gives 324.
        if (!mun.trim().equalsIgnoreCase(municipio)) {

            throw new CNSAppletException("324");
        }
    }

    /**
     * Adiciona item ao BodyProtocolo
     */
    private void addItemBodyProtocolo(String chave, String valor) {
        // A fresh Column is made on every call, so each value added to the row is a separate
        // object.
        colProtocolo = new Column();
        colProtocolo.setName(chave);
        colProtocolo.setContent(valor);
        rowProtocolo.addColumn(colProtocolo);
    }

    /**
     * Inicializa objeto Parametros com valores constantes
     */
    private void iniParametros() {
        // Fixed manifest settings: one file at most, the CNS filter and manifest version 01.
        this.addParametros("MAXFILES", CTE_SEFIP_MAX_FILE);
        this.addParametros("FILTER", CTE_SEFIP_FILTER);
        this.addParametros("VERSION", CTE_SEFIP_VERSAO_MANIFESTO);
    }

    /**
     * Inicializa IDMS com valores constantes
     */
    private void iniIdms(){
        // Each base code maps to the IDMS digit that montaTo substitutes. A repeated code would
        // keep the last value, since put replaces it.
        MontaIDMS("AL","3");
        MontaIDMS("AM","3");
        MontaIDMS("BA","3");
        MontaIDMS("BH","4");
        MontaIDMS("BR","3");
        MontaIDMS("BU","4");
        MontaIDMS("CE","3");
        MontaIDMS("CP","4");
        MontaIDMS("ES","0");
        MontaIDMS("GO","3");
        MontaIDMS("JF","4");
        MontaIDMS("MA","3");
        MontaIDMS("MS","3");
        MontaIDMS("MT","3");
        MontaIDMS("PA","3");
        MontaIDMS("PB","3");
        MontaIDMS("PE","3");
        MontaIDMS("PI","3");
        MontaIDMS("PR","7");
        MontaIDMS("RJ","0");
        MontaIDMS("RN","3");
        MontaIDMS("RS","0");
        MontaIDMS("SC","7");
        MontaIDMS("SE","3");
        MontaIDMS("SP","5");
        MontaIDMS("UB","4");
    }

    /**
    * Este metodo monta o DSNAME de destino a partir do parametro PARAM_DSNAME.
    *
    * @param String data
    * @return String montaTo, DSNAME montado
    * @exception CNSAppletException
    * */
    private String montaTo(String data)throws CNSAppletException{
        // The placeholders are tested in order %shmp%, %shml%, %sdes%, and only the first match is
        // used; anything else falls to the %idms%/%sureg% substitution.
        String strComp = null;
        String dsname = (String) getParametro("PARAM_DSNAME");
        String base = (String) getParametro("PARAM_BASE");
        // Example: data "15/05/2024" gives "15" + "05" + "24" = "150524", which later replaces
        // %ddmmyy%.
        String ddmmyy = (data.substring(0, 2) + data.substring(3, 5) + data.substring(8, 10));
        // Base "DF" is renamed "BR" before every lookup, so it uses BR's IDMS digit, "3".
        if (base.equalsIgnoreCase("DF")) {
            base = "BR";
        }

        // indexOf must be greater than 0, so a placeholder at the very start of PARAM_DSNAME is
        // not matched here.
        if (dsname.indexOf("%shmp%")>0) {
            // A few full names get fixed codes, e.g. "Acre" becomes HA; any other base is inserted
            // as it stands.
            if (base.equalsIgnoreCase("Acre")) {
                strComp = dsname.replaceAll("%shmp%","HA");
            } else if(base.equalsIgnoreCase("Alagoas")) {
                    strComp = dsname.replaceAll("%shmp%","HB");
            } else if(base.equalsIgnoreCase("Amapá")) {
                strComp = dsname.replaceAll("%shmp%","HC");
            } else {
                strComp = dsname.replaceAll("%shmp%",base.toString());
            }
        } else if(dsname.indexOf("%shml%")>0){
                if (base.equalsIgnoreCase("Amazonas")) {
                    strComp = dsname.replaceAll("%shml%","XD");
                } else if (base.equalsIgnoreCase("Bahia")) {
                    strComp = dsname.replaceAll("%shml%","XE");
                } else {
                    strComp = dsname.replaceAll("%shml%",base.toString());
                }
          } else if(dsname.indexOf("%sdes%")>0){
                // The base must be a key in hashIDMS, e.g. "SP" puts "5" in place of %sdes%.
                strComp = dsname.replaceAll("%sdes%",(String)hashIDMS.get(base.toString()));
              }  else {
                    // Example: base "PR" replaces %idms% with "7" and %sureg% with "PR".
                    strComp = dsname.replaceAll("%idms%",(String)hashIDMS.get(base.toString())).replaceAll("%sureg%",base.toString());
                }
        // The date is substituted last, whatever branch built strComp.
        String inDSNAME = strComp.replaceAll("%ddmmyy%", ddmmyy);
        System.out.println("inDSNAME : " + inDSNAME);

        return inDSNAME;
    }

    /**
     * Preenche o header do protocolo para o arquivo com selo
     *
     * @param Elementos el
     * @exception br.gov.obletor.cns.exceptions.CNSAppletException
     *
     */
    private void verificaDados(Elementos el) throws CNSAppletException {
        // The seal path fills the header only from parameters: the base name is blank, and
        // municipality, UF and base come from PARAM_MUNICIPIO, PARAM_UF and PARAM_BASE.
        addHeaderProtocolo("PARAM_NO_TRANSMISSOR", (String) getParametro("PARAM_NO_TRANSMISSOR"));
        addHeaderProtocolo("PARAM_INSC_TRANSMISSOR", (String) getParametro("PARAM_INSC_TRANSMISSOR"));
        addHeaderProtocolo(CTE_BASENAME, "");
        addHeaderProtocolo(CTE_MUNICIPIO, (String) getParametro("PARAM_MUNICIPIO"));
        addHeaderProtocolo(CTE_UF, (String) getParametro("PARAM_UF"));
        addHeaderProtocolo(CTE_BASECOD, (String) getParametro("PARAM_BASE"));
        addHeaderProtocolo(CTE_BASECOD, (String) getParametro("PARAM_BASE"));
        addParametros(CTE_SUBJECT, this.getAssuntoMensagem());
        addHeaderProtocolo(CTE_FILETYPE, "RE");
        addHeaderProtocolo(CTE_MESSAGENAME, (String)getParametro("PARAM_NOMEMSG"));

        bodyProtocolo.setService((String) getParametro("PARAM_CODSERVICO"));
        // The body version is fixed at 1.2 on this path only; the level-0 path does not set it
        // here.
        bodyProtocolo.setVersion("1.2");
        }

    private void MontaIDMS(String UF, String Numero){
        hashIDMS.put(UF,Numero);
    }

    /**
     * Formata o assunto da mensagem
     */
    private void formataAssunto(String comp, String cod) throws CNSAppletException {
        String assunto = "";
        // Example: version "8.40", competence "0524", code "115" and base "SP" give "Versão :
        // 8.40|Competência : 0524|Cod. Recolhimento : 115|Base Processamento : SP|".
        setAssuntoMensagem("Versão : " + (this.getVersao()) + "|" + "Competência" + " : " + comp + "|" +
        "Cod. Recolhimento" + " : " + cod + "|" + "Base Processamento" + " : " + (String) getParametro("PARAM_BASE") + "|");
    }

    /**
     * Faz a validação do arquivo de dados (registro header e registro 0)
     *
     * @param String fileName
     * @exception br.gov.obletor.cns.exceptions.CNSAppletException
     */
    private void verificaDados(String fileName) throws CNSAppletException {
        try {
            // A missing file fails with 326 before any reader is opened.
            if (!new File(fileName).exists()) {
                throw new CNSAppletException("326");
            }
            FileReader fr = new FileReader(fileName);
            BufferedReader br = new BufferedReader(fr);
            String linha = "";
            try {
                String header = br.readLine();
                // The first line must start with R (code 327), and the second with 0 (code 328).
                if (!retornaTipoReg(header).equalsIgnoreCase("R")) {
                    throw new CNSAppletException("327");
                }
                validaHeader(header);
                String reg0 = br.readLine();
                if (!retornaTipoReg(reg0).equalsIgnoreCase("0")) {
                    throw new CNSAppletException("328");
                }
                validaReg0(reg0);
            } finally {
                // The reader is closed even when a validation step throws.
                br.close();
            }
        } catch (IOException ioe) {
            throw new CNSAppletException("300", ioe);
        } catch (CNSAppletException exc) {
            throw exc;
        }
    }

    /**
     * Retorna o tipo do registro (primeiro caractere da linha)
     */
    private String retornaTipoReg(String linha) {
        // Both branches return the first character, so an empty line throws
        // StringIndexOutOfBoundsException, which aplicar maps to 300.
        if (!linha.substring(0, 1).equalsIgnoreCase("R")) {
            return linha.substring(0, 1);
        }
        return linha.substring(0, 1);
    }

    /**
     * Valida o registro header do arquivo e obtém a versão
     */
    private void validaHeader(String linha) throws CNSAppletException {
        // The header line must be at least 32 characters long and hold digits at 22 to 26 and at
        // 28 and 30. Otherwise substring or parse throws an unchecked exception; aplicar reports
        // a short line as 300.
        if (Long.parseLong(linha.substring(22, 27)) > 1L) {
            throw new CNSAppletException("335");
        }
        // The version is four characters at positions 28 to 31. Its characters 0 and 2 form a
        // two-digit number, e.g. "8.40" gives 84 and is accepted, while "3.10" gives 31 and fails
        // with 518.
        String versaoArq = linha.substring(28, 32);
        if (Integer.parseInt(versaoArq.substring(0, 1) + versaoArq.substring(2, 3)) <= 31) {
            throw new CNSAppletException("518", versaoArq);
        }
        this.setVersao(versaoArq);
        // The version goes both into the protocol header and into the parameters.
        addHeaderProtocolo(CTE_VERSAO, versaoArq);
        addParametros(CTE_VERSAO, versaoArq);
        addHeaderProtocolo(CTE_BASENAME, "");
        addHeaderProtocolo(CTE_MUNICIPIO, (String) getParametro("PARAM_MUNICIPIO"));
        addHeaderProtocolo(CTE_UF, (String) getParametro("PARAM_UF"));
    }

    /**
     * Valida o registro 0 do arquivo e preenche header e parametros
     */
    private void validaReg0(String linha) throws CNSAppletException {
        // Record 0 must be at least 177 characters long, or the substring calls here throw an
        // index exception that aplicar reports as 300.
        String comp = linha.substring(170, 174);
        // comp is four characters read from positions 170 to 173 as month then year, so "0524"
        // becomes "01/05/24" before parsing with the dd/MM/yy pattern.
        String dataComp = "01/" + comp.substring(0, 2) + "/" + comp.substring(2, 4);
        // The competence month minus one must not be after today. With comp "0624", 01/06/24
        // becomes 01/05/24: today 15/05/2024 passes, while today 30/04/2024 fails with 337.
        Date hoje = RetornaDataAtual();
        Date dtComp = stringToDate(dataComp, "dd/MM/yy");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dtComp);
        cal.add(Calendar.MONTH, -1);
        if (cal.getTime().compareTo(hoje) > 0) {
            throw new CNSAppletException("337", comp);
        }
        // Characters 174 to 176 are the collection code, used here in the subject and below as a
        // parameter and header value.
        formataAssunto(comp, linha.substring(174, 177));
        // The first character of the 15-character inscription at 46 to 60 must be a digit; it sets
        // the format used by formataInscEmpresa.
        int tipoInsc = Integer.parseInt(linha.substring(46, 47));
        addHeaderProtocolo(CTE_WHO, (String) getParametro("PARAM_WHO"));
        addHeaderProtocolo(CTE_NOMEWHO, (String) getParametro("PARAM_NAMEWHO"));
        addHeaderProtocolo(CTE_COMPETENCIA, comp);
        addParametros(CTE_COMPETENCIA, comp);
        addParametros(CTE_RECOLHIMENTO, linha.substring(174, 177));
        addHeaderProtocolo(CTE_RECOLHIMENTO, linha.substring(174, 177));
        addHeaderProtocolo(CTE_INSC_RESPONSAVEL, linha.substring(46, 61));
        // The header receives the raw inscription, while the parameter receives the version
        // formatted by its type.
        addParametros(CTE_INSC_RESPONSAVEL, formataInscEmpresa(tipoInsc, linha.substring(46, 61)));
        addItemBodyManifesto(ID_INSC_EMPRESA, linha.substring(46, 61));
        addHeaderProtocolo(CTE_NOME_RESPONSAVEL, linha.substring(61, 90));
        addParametros(CTE_NOME_RESPONSAVEL, linha.substring(61, 90));
        addHeaderProtocolo(CTE_BASECOD, (String) getParametro("PARAM_BASE"));
        addParametros(CTE_SUBJECT, this.getAssuntoMensagem());
        // Contact name is characters 91 to 110 and phone 111 to 120; character 90 is skipped.
        addHeaderProtocolo(CTE_CONTATO, linha.substring(91, 111));
        addHeaderProtocolo(CTE_TELEFONECONTATO, linha.substring(111, 121));
        addHeaderProtocolo(CTE_FILETYPE, "RE");
        addHeaderProtocolo(CTE_MESSAGENAME, (String) getParametro("PARAM_NOMEMSG"));
    }

    /**
     * Retorna a data atual informada
     */
    private Date RetornaDataAtual() {
        return this.getDataHoje();
    }

    /**
     * Retorna as versões do Remag aceitas
     */
    private ArrayList obtemVersoesRemag() {
        // A new list is built on each call and holds only "0032".
        ArrayList versoes = new ArrayList();
        versoes.add("0032");
        return versoes;
    }

    /**
     * Gera o lacre CNS: sequência da competência + 3 últimos dígitos + complemento,
     * seguidos de dois dígitos verificadores módulo 11
     */
    private String geraLacreCNS(String comp, String inscricao, String complemento) throws CNSAppletException {
        String compl = complemento;
        // inscricao needs at least three characters, and its last three are kept. Example: comp
        // "202405", inscricao ending "123" and complement "45" give base "68912345".
        String sufixo = inscricao.substring(inscricao.length() - 3, inscricao.length());
        String seq = SequenciaCompetencia(comp);
        String base = seq + sufixo + compl;
        // The second check digit is computed over the base plus the first digit, so the two digits
        // are always appended in this order.
        String comDv1 = base + Lacre.calculaDigitoMod11(10, 9, base);
        return comDv1 + Lacre.calculaDigitoMod11(11, 10, comDv1);
    }

    /**
     * Calcula o número de meses desde 1967 para a competência (AAAAMM), com no mínimo 3 dígitos
     */
    private String SequenciaCompetencia(String comp) throws CNSAppletException {
        try {
            // comp must be AAAAMM. Example: "202405" gives (2024 - 1967) * 12 + 5 = 689, and
            // "196702" gives 2, padded to "002".
            String ano = comp.substring(0, 4);
            String mes = comp.substring(4, 6);
            String seq;
            // The empty loop body only left-pads seq with zeros until it has three digits.
            for (seq = String.valueOf((Integer.parseInt(ano) - 1967) * 12 + Integer.parseInt(mes)); seq.length() < 3; seq = "0"
                    + seq) {}
            return seq;
        } catch (NumberFormatException nfe) {
            throw new CNSAppletException("340", nfe);
        }
    }

    /**
     * Returns the same filter as getFiltroArquivo.
     */
    public String getExtFile() {
            return D_CTE_FILEEXT;
    }

    /**
    * Valida o nome do arquivo e retorna o caminho completo.
    *
    * @param String path
    * @param String nomeArquivo
    * @return String caminho do arquivo
    * @exception br.gov.obletor.cns.exceptions.CNSAppletException
    */
    public String validaFileName(String path, String nomeArquivo)throws CNSAppletException {
        // A null name fails with 314, as does a name with no dot after the first character, or any
        // name other than FGTSCR.RE or FGTSCR.SFP (case ignored).
        if(nomeArquivo == null){	throw new CNSAppletException("314");		}
        if(nomeArquivo.indexOf(".")>0){
          if(!(nomeArquivo.equalsIgnoreCase(CTE_FILE_DADOS_REMAG))) {
              if (nomeArquivo.equalsIgnoreCase(CTE_FILE_DADOS_REMAG_SELO)) {
                  // path and name are joined directly, so path must already end with a separator.
                  return path+nomeArquivo;
               }else{
                  throw new CNSAppletException("314");
                  }
           }else { return path+nomeArquivo;}
        }
     throw new CNSAppletException("314");
    }

     /**
     * Faz a validação dos parâmetros adicionais
     *
     * @param param
     * @exception br.gov.obletor.cns.exceptions.CNSAppletException
     *
     */
    @Override
    public void validaInfoComplementares(Hashtable param) throws CNSAppletException {
        // Municipality and base are checked first, so their errors (323, 324) come before a
        // missing or blank PARAM_NOMEMSG, which gives 309.
        validaParam(param);
        String nomeMsg = (String) param.get("PARAM_NOMEMSG");
      	if(nomeMsg == null)	{
            throw new CNSAppletException("309");
        }
        if (nomeMsg.trim().equalsIgnoreCase("")) {
            throw new CNSAppletException("309");
        }
    }
}
