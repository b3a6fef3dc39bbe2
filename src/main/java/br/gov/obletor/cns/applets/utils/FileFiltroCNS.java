package br.gov.obletor.cns.applets.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter matching zip files, cns files, or a caller-supplied extension list.
 */
public class FileFiltroCNS  extends FileFilter {

	public static int TIPO_ZIP=1;
	
	public static int TIPO_CNS=2;
	
	private int tipoFiltro;
	
	private String extensaoPermitidas;
	
	private String descricao;
	
	/**
	 * Any type other than TIPO_CNS or TIPO_ZIP leaves the description null.
	 */
	public FileFiltroCNS(int tipoFiltro){
		this.tipoFiltro = tipoFiltro;
		
		if (tipoFiltro == TIPO_CNS){
			this.descricao = "Mensagem CNS";
		}	else	if (tipoFiltro == TIPO_ZIP){
			this.descricao = "Arquivo compactado";
		}
	}
	
	public FileFiltroCNS(String extensaoPermitidas,String descricao){
		this.tipoFiltro = 0;
		this.extensaoPermitidas = extensaoPermitidas;
		this.descricao = descricao;
	}
	
	public boolean accept(File f) {
		
		boolean aceitaArquivo = true;
		
		// Directories are always accepted so the chooser can still navigate into them.
		if (f.isDirectory())
			return aceitaArquivo;
		
		aceitaArquivo = false;
		
		String ext = getExtension(f);			
		
        if (ext!=null){
        
        	if (tipoFiltro == TIPO_ZIP){
        		
        		if (ext.equalsIgnoreCase("ZIP"))
        			aceitaArquivo = true;
        	
			}	else	if (tipoFiltro == TIPO_CNS){
				
				if (ext.equalsIgnoreCase("CNS"))
					aceitaArquivo = true;        		
        	
			}	else{
				
				// The extension is lower-cased by getExtension, so the allowed list must be
				// lower-case to match. A match at the start of the list counts too.
				if (extensaoPermitidas.indexOf(ext) >= 0)
					aceitaArquivo = true;
				else
					aceitaArquivo = false;
			}
        	
		}
			
        return aceitaArquivo;

	}

	//The description of this filter
    public String getDescription() {
        return descricao;
    }

    /*
     * Get the extension of a file.
     */  
	 private static String getExtension(File f) {
       String ext = null;
       String s = f.getName();
       int i = s.lastIndexOf('.');

       // A file with no dot, a leading dot only (".cns") or a trailing dot yields null and is
       // rejected. For "a.tar.CNS" the result is "cns".
       if (i > 0 &&  i < s.length() - 1) {
           ext = s.substring(i+1).toLowerCase();
       }
       return ext;
   }
}
