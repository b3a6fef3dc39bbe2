/*
 * Downloads each message named by the applet parameters in turn, stores it in a temporary zip
 * file, then extracts its entries to places the user picks. For each index below qtdmsg, run gets
 * the URL from MainWindow.ReadServersInfo and streams the body into the temp file, reporting
 * progress through updateProgress. It then reads the zip twice: first for the sender in the from
 * element of manifesto.xml, then to write every other entry. The stopped flag, set by MainWindow
 * on the event thread, ends the read loop. Errors within one message become CNSAppletException
 * codes, are shown in a browser alert, and the loop goes on to the next index.
 */
package br.gov.obletor.cns.applets.AppDownload;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import netscape.javascript.JSObject;

/** Responsável pelo download dos arquivos. */ 
public class DownloadManager
	extends Thread
 {
	volatile String[] servers;
	
	volatile int fileSize;
	volatile String fileName;
	
	/**
	 * Written by MainWindow.StopDownload on the event thread and read by run after each block;
	 * volatile so that run sees the write.
	 */
	volatile boolean stopped;
	
	volatile MainWindow mainWin;
	volatile int startChunk;
	volatile int chunkNum;
	volatile int bytesLeft;
	
	private URL url;
	private String sUrl;
		
	/**
	 * Names the thread and links it to the window that receives progress; the download begins only
	 * when MainWindow.run calls start.
	 */
	DownloadManager(int fileSize, MainWindow m)
		throws Exception
	{
		super("Download Manager");
		mainWin = m;
		
		stopped = false;
	}

	/*@see Thread#run()*/
	public void run()
	{
		 bytesLeft = fileSize;
		 // Records the start time and clears the window's byte count before any message is
		 // fetched.
		 long timer = System.currentTimeMillis();
		 mainWin.setTime(timer);
		 mainWin.setBytes(0);

		String nomemsg = "";
		String nomeSaida = "";
		String dirSaida = "";
		
		// A missing or non-numeric qtdmsg throws NumberFormatException here, outside the try, and
		// ends the thread before any download.
		int numServers = Integer.parseInt(mainWin.getAp().getParameter("qtdmsg"));
		for (int nServer = 0; nServer < numServers; nServer++)
		{
			// ReadServersInfo also sets the window's fileSize and name label for message nServer,
			// and updateProgress uses that fileSize as the total; element 0 is the urlN value.
			sUrl = mainWin.ReadServersInfo(nServer)[0];
			sUrl.substring(sUrl.lastIndexOf('/') + 1);
		    try
		    {
			   	URLConnection connection = new URL(sUrl).openConnection();
			
		    	connection.setDoInput (true);
		    	connection.setUseCaches (false);
		    	connection.setDefaultUseCaches (false);
		    	connection.setRequestProperty ("Content-type", "application/octet-stream");
				// getContentLength gives -1 when the server sends no length; the value is passed
				// on, but updateProgress takes the tammsg size instead.
				int size = connection.getContentLength();

				int my_chunk = 1024 * 4;	
	
			    InputStream in = connection.getInputStream();
	    		BufferedInputStream bin = new BufferedInputStream(in);
		    	File tmpFile = File.createTempFile("CNSTempArq", ".zip");
		    	FileOutputStream fos = new FileOutputStream(tmpFile);
		    	BufferedOutputStream bos = new BufferedOutputStream(fos);

				// my_chunk / 32 = 4096 / 32 = 128 bytes per read.
				byte buffer[] = new byte[my_chunk/32];
		    	int temp = 0;
		    	while ((temp = bin.read(buffer)) > 0)
		    	{
					 // The stop flag is checked once per read, so a cancel takes effect after the
					 // current 128-byte block; while the cancel question is open MainWindow holds
					 // this monitor, so the download waits here.
					 synchronized (this) {
						if (stopped)
							break;
					 }
										
					mainWin.updateProgress(temp, size);
					bos.write(buffer, 0, temp);

		    	}
		    			    	
				// Reached both after a cancel and at end of stream; on cancel the partial temp
				// file is closed and deleted, and run returns so later messages are not fetched.
				if (stopped)
				{
					mainWin.termina();
					mainWin.fechar();
					mainWin.done();
					
					//fechar arquvivo e apagar o tempfile
					bos.close();
					fos.close();
					if (tmpFile.exists())
						tmpFile.delete();
					
					return;	
				}

			    	
			    // The body must be fully flushed and closed before the ZipInputStreams below
			    // reopen tmpFile.
			    bos.flush();
			    bos.close();

			    // Shows 100% and the success label before extraction begins.
			    mainWin.fim();
			    
			    // Extracao do nome das mensagens.
		    	try
		    	{
					ZipInputStream zis = null;
				    ZipEntry entry = null;
					
					zis = new ZipInputStream(new FileInputStream(tmpFile));
					// First pass: only manifesto.xml is read, for the sender used in the dialog
					// title; without it nomeSaida stays empty or keeps the previous message's
					// sender.
					while ((entry = zis.getNextEntry()) != null)
					{
						String line = entry.getName();
		
						if (line.equalsIgnoreCase("manifesto.xml"))
						{
							// Obtendo From do xml:
							LineNumberReader ic =  new LineNumberReader(new InputStreamReader(zis));
							
							int j1 = 0;
							int j2 = 0;
							String str = "";
							while (str != null)
							{
								str = ic.readLine();
								
								// Example: the line <from>X</from> gives j1 = 0 and j2 = 7, and
								// substring(6, 7) is X; the search stops at the first matching
								// line.
								if (str != null && (j1 = str.lastIndexOf("<from>")) != -1 && (j2 = str.indexOf("</from>")) != -1)
								{
									nomeSaida = str.substring(j1+6, j2);
									break;		
								}

							}
							
						}

					}
					zis.close();
					
					// Begin: Extrair e salvar cada mensagem de um zip salvando na arvore:
			    	zis = new ZipInputStream(new FileInputStream(tmpFile));
			    	// Second pass: each entry other than manifesto.xml, compared without case, is
			    	// offered in a modal save dialog with its entry name as the proposed file
			    	// name.
			    	while ((entry = zis.getNextEntry()) != null)
					{
						String line = entry.getName();
		
						if (!line.equalsIgnoreCase("manifesto.xml"))
						{
							// Encontra local para gravacao da mensagem.
							
							FileDialog filed = new FileDialog(new Frame(), nomeSaida + " - Salvar como...", FileDialog.SAVE);

							filed.setModal(true);
							filed.setFile(line);
							filed.show();
	
							// getFile is null when the user cancels the dialog; code 503 is
							// alerted and the temp file removed.
							if (filed.getFile() == null)
							{
								CNSAppletException e = new CNSAppletException("503"); //$NON-NLS-1$
								JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()}); //$NON-NLS-1$
																										
								zis.close();
								
								fos.close();
								bos.close();
								if (tmpFile.exists())
									tmpFile.delete();
								
								// Ends run: later entries and later messages are skipped, and the
								// window is closed as after the last message.
								mainWin.termina();
								mainWin.fechar();
								mainWin.done();
								return;	
							}

							dirSaida = filed.getDirectory();
							nomemsg = filed.getFile();

							fileName = dirSaida + nomemsg;
							
							
							File newFile = new File(fileName);
							
							/* Caso já exista o arquivo vamos sobrescrevê-lo */
				            if (newFile.exists()) {
				                // A read-only file gives code 358 with its name and a failed
				                // delete gives 348; either one stops extraction of the remaining
				                // entries.
				                if (!newFile.canWrite()) {
				                    throw new CNSAppletException("358", newFile.getName());
				                }
				                if (!newFile.delete()) {
				                    throw new CNSAppletException("348");
				                }
				            }
							
							// Copies the current entry in 1 KB reads; zis.read returns -1 at the
							// end of that entry, so only its bytes are written.
							OutputStream os = new FileOutputStream(newFile);
							int size_buf = 1024;
							byte[] bufArquivo = new byte[size_buf];
				    	    int n = 0;
				    	    while ((n = zis.read(bufArquivo)) > 0)
				    	    {
				    	        os.write(bufArquivo, 0, n);
				    	    }
				
				    	    os.flush();
							os.close();
						}
					}

					zis.close();
					
				} 	// end try
				catch (FileNotFoundException e)
		    	{			
					// A file that cannot be opened becomes code 349 and is alerted by the outer
					// CNSAppletException catch.
					throw new CNSAppletException("349", e);
		    	}
				catch (IOException ioExcp)
				{
					// Other I/O errors during extraction are alerted as 506, and the temp file
					// cleanup below still runs.
					CNSAppletException e = new CNSAppletException("506", ioExcp);
					
					JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()}); //$NON-NLS-1$
					
				}
			
			fos.close();
    		bos.close();
    		
    		// Verifica se o arquivo foi gerado no filesystem:
    		if (tmpFile.exists())
    		{
    			try
    			{
	    			// A delete that returns false is alerted as 502 and any thrown error as 501;
	    			// neither ends the loop.
	    			boolean bDelete = tmpFile.delete();
	    			if (!bDelete)
	    			{
						CNSAppletException e = new CNSAppletException("502");
						JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()}); //$NON-NLS-1$
					}
	    		}
				catch (Throwable t)
	    		{
					CNSAppletException e = new CNSAppletException("501", t);
					JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()}); //$NON-NLS-1$
	    		}
	    			
	    	}
    		
		}
		catch (CNSAppletException cnsExcp)
		{
			// Errors of one message are alerted: a CNSAppletException with its own message, a
			// SecurityException as 507, anything else as 508; the loop then continues.
			JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {cnsExcp.getMessage()});					
		}
		catch (SecurityException secExcp)
		{
			CNSAppletException e = new CNSAppletException("507", secExcp);
			JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()});
		}
		catch (Throwable throwable)
		{
			CNSAppletException e = new CNSAppletException("508", throwable);
			JSObject.getWindow(mainWin.getAp()).call("alert", new String[] {e.getMessage()});			
					
		}

		
		// Resets the count and the progress display for the next message.
		mainWin.iniciar();
		// End: Extrair e salvar cada mensagem de um zip salvando na arvore:

		} // end for
		// After the last index the window is disposed, the applet's stop is called and the
		// finished layout is set.
		mainWin.termina();
		mainWin.fechar();
		mainWin.done();

		}
 }
