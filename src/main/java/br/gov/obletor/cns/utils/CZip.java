/*
 * Packs a single file or a whole directory tree into a zip archive and reports the outcome as a
 * boolean, with a readable message kept in msgErro. The compactar overloads check their arguments
 * and then hand off to addZip. For a directory, addZip asks pathNames for a flat list of file
 * paths, and each path becomes one entry through addFileIntoStream. msgErro is never cleared, so
 * after a failure it may still hold text from an earlier call. isZip, which is separate, reports
 * whether a file yields at least one zip entry.
 */
package br.gov.obletor.cns.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CZip
{
	static final int BUFFER = 2048;
	/**
	 * Size of the chunk used in each read while copying. The BufferedInputStream underneath always
	 * uses BUFFER, whatever this value is.
	 */
	int sizeBuffer = BUFFER;
	static final int EOF = -1;
	private File dir;
	private String parentName;
	private String msgErro;
	
  public CZip(){ setSizeBuffer( BUFFER ); }
	
  CZip( int tamBuffer )
  {
    setSizeBuffer( tamBuffer );  
  }
  
  /**
   * Used only by the directory walk. parentName is the prefix that pathNames puts in front of
   * every child name, and a tamBuffer of 0 falls back to BUFFER.
   */
  CZip( String parentName, File dir, int tamBuffer )
  {
    this.parentName = parentName;
    this.dir = dir;
    if (tamBuffer == 0) {
    	this.sizeBuffer = BUFFER;
    } else {
    	this.sizeBuffer = tamBuffer;
    }
  }
  
	private boolean addZip(File fileOrigem, File fileZip)
	{

		try
		{
			if (fileOrigem.exists() == false)
			{
				setMsgErro("Arquivo de origem não existe.");
				ZipException e = new ZipException();
				throw e;
			}
			
			// Creates or truncates the target before any entry is written. If no entry is ever
			// added, for example for an empty directory, ZipOutputStream.close throws ZipException
			// and the method returns false.
			FileOutputStream dest = new FileOutputStream(fileZip);

			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(dest));

			try {
				if (fileOrigem.isFile()) {

					addFileIntoStream(out, fileOrigem);

				} else {
					if (fileOrigem.isDirectory()) {

						// A new instance walks the directory with its own path as prefix, so each
						// entry name begins with the source path as it was given.
						Enumeration arqNomePath = new CZip(fileOrigem.getPath(),
								fileOrigem, getSizeBuffer()).pathNames()
								.elements();

						while (arqNomePath.hasMoreElements()) {
							File file = new File((String) arqNomePath.nextElement());
						
							addFileIntoStream(out, file);
						

						}
					}
				}
			} finally {
				out.close();
			}
			return true;

		} catch (ZipException e) {

				if (this.msgErro == null || this.msgErro.equals(""))
				{
					setMsgErro("Erro na compactação do arquivo.");
				}

		} catch (IOException e) {
			setMsgErro("Erro ao acerrar aquivo em disco.");
		}

		return false;

	}

	public  boolean compactar(File fileOrigem, File fileZip)
	{
		return addZip( fileOrigem, fileZip);
	}
	
	public  boolean compactar (String filePathOrigem, File fileZip)
	{
		try
		{
			File fileOrigem = new File(filePathOrigem);			
						
			if (fileOrigem.exists() == false)
			{
				setMsgErro("Arquivo de origem não existe.");
				ZipException e = new ZipException();
				throw e;
			}
			
			return addZip( fileOrigem, fileZip);

		} catch (ZipException e) {

			if (this.msgErro == null || this.msgErro.equals(""))
			{
				setMsgErro("Erro na compactação do arquivo.");
			}

		}		
		return false;
	}
	
	
	public boolean compactar (String filePathOrigem, String filePathZip, boolean subscrever)
	{
		try
		{

			// An empty zip path is derived from the source: "dados" becomes "dados.zip".
			if ("".equals(filePathZip))
			{
				filePathZip = filePathOrigem + ".zip";
			}
			
			File fileOrigem = new File(filePathOrigem);
			File fileZip = new File(filePathZip);
			
			if (fileOrigem.exists() == false)
			{
				setMsgErro("Arquivo de origem não existe.");
				ZipException e = new ZipException();
				throw e;
			}
			
			// With subscrever false, an existing archive is refused. With subscrever true, addZip
			// overwrites it.
			if (fileZip.exists() == true && subscrever == false)
			{
				setMsgErro("Já existe aquivo zip com esse nome.");
				ZipException e = new ZipException();
				throw e;				
			}
			
			return addZip(fileOrigem, fileZip);

			
		} catch (ZipException e) {

			if (this.msgErro == null || this.msgErro.equals(""))
			{
				setMsgErro("Erro na compactação do arquivo.");
			}

		}
		return false;
	}
	
	/**
	 * Writes one entry whose name is the file's path exactly as held by the File object, and
	 * copies the file in chunks of sizeBuffer bytes. Each failure records a message and rethrows,
	 * so addZip decides the final result.
	 */
	private boolean addFileIntoStream(ZipOutputStream out, File fileOrigem) throws FileNotFoundException, ZipException, IOException
	{
				
		try
		{
			BufferedInputStream origem = null;
			FileInputStream streamDeEntrada = new FileInputStream(fileOrigem);		
			origem = new BufferedInputStream(streamDeEntrada, BUFFER);

			try
			{
				ZipEntry entrada = new ZipEntry(fileOrigem.getPath());
				out.putNextEntry(entrada);
				int contaLinha;
				byte data[] = new byte[this.sizeBuffer];

				while ((contaLinha = origem.read(data, 0, this.sizeBuffer)) != EOF)
				{
					out.write(data, 0, contaLinha);
				}
			}
			finally
			{
				// The source is closed even when a write fails. closeEntry is reached only when
				// the copy succeeds.
				origem.close();
			}
			out.closeEntry();
		}
		catch(FileNotFoundException e)
		{		
			setMsgErro("Arquivo não encontado.");
			throw e;
		}
		catch (ZipException e)
		{
		
			setMsgErro("Erro ao compactar arquivo.");
			throw e;
		}
		catch (IOException e)
		{
		
			setMsgErro("Erro ao acessar arquivo.");
			throw e;
		}
		
		return true;

	}
	
	/**
	 * Returns the file paths first and then, recursively, the contents of each subdirectory. For a
	 * folder holding a.txt, sub/ and b.txt this gives a.txt and b.txt, then everything under sub.
	 * Within each group the order is whatever dir.list returns.
	 */
	private Vector pathNames() throws FileNotFoundException, IOException
	{		
		try
		{		
			String arqNome[] = dir.list();
			File arquivos[] = new File[arqNome.length];
			Vector vetorNomes = new Vector();
			
			for (int i=0; i < arqNome.length; i++) 
			{
				String caminho = parentName + File.separator + arqNome[i];
				arquivos[i] = new File(caminho);
				if (arquivos[i].isFile()) 
				{
					vetorNomes.addElement(arquivos[i].getPath());
				}
			}
			
			for (int i=0; i < arqNome.length; i++) 
			{
				if (arquivos[i].isDirectory()) 
				{
			
					String caminho = parentName + File.separator + arqNome[i];
					 Enumeration arqNomePath = new CZip(caminho, arquivos[i], getSizeBuffer()).pathNames().elements();
			  	   while (arqNomePath.hasMoreElements()) 
			  	   {
			  	      vetorNomes.addElement(arqNomePath.nextElement());
			  	   }  				
				}
			}
			return vetorNomes;
		}
		catch (FileNotFoundException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw e;
		}
	}
	
	public int getSizeBuffer() {
		return sizeBuffer;
	}

	public void setSizeBuffer(int sizeBuffer) {
		this.sizeBuffer = sizeBuffer;
	}
	
	public String getMsgErro()
	{
		return msgErro;
	}
	
	private void setMsgErro( String msg)
	{
		msgErro = msg;
	}
	
	/**
	 * A file that opens as a zip stream but has no first entry counts as not a zip. Open and read
	 * errors propagate to the caller.
	 */
	public final static boolean isZip(File f) throws FileNotFoundException, IOException
	{
		
	   ZipInputStream zis = new ZipInputStream( new FileInputStream(f));
	   ZipEntry ze = null;
	   boolean zip = true;
	   
	   if ((ze = zis.getNextEntry()) == null)
	  	{
	  		zip = false;
		}
	   zis.close();
	   
	   return zip;
		
	}

}
