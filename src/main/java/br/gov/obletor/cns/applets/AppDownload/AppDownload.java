package br.gov.obletor.cns.applets.AppDownload;

import java.applet.Applet;
import java.awt.Color;

/** Classe principal do applet. 
 *	<!--
 *	<p><b>Parametros:</b></p><p>
 *	• <i>qtdmsg</i>: Quantidades de mensagens<br>
 *	• <i>urlX</i>: URL de servidores de recebimento para a mensagem X.<br>
 *	• <i>tammsgX</i>: Tamanho da mensagem X.<br>
 *	• <i>nomemsgX</i>: Nome da mensagem X.</p><br><br> --> */
public class AppDownload extends Applet {
		
	MainWindow mWin;
	Thread thr;
	private boolean appletStart = false, appletFinished = true;

	public void init()
	{
		// The window runs on its own thread, so init returns while the download thread is started
		// and the window is shown.
		mWin = new MainWindow(this);
		thr = new Thread(mWin);
		// appletFinished stays false while messages are processed; stop() sets it true, and
		// MainWindow.fechar calls stop() when the window is closed.
		setAppletFinished(false);
		thr.start();
		this.setBackground(Color.white);
		this.setForeground(Color.black);
	}

    public void IniciarApplet()
    {
    	this.setAppletFinished(false);
    }
	
	/* (non-Javadoc)
	 * @see java.applet.Applet#stop()
	 */
	public void stop()
	{
		this.setAppletFinished(true);

	}

	/* (non-Javadoc)
	 * @see java.applet.Applet#start()
	 */
	public void start()
	{
		this.setAppletStart(true);
		
	}
	
	/**@param appletStart the appletStart to set
	 */
	private void setAppletStart(boolean appletStart)
	{
		this.appletStart = appletStart;
	}
	
	/**@return the appletStart
	 */
	public boolean getAppletStart()
	{
		return this.appletStart;
	}
	

	/**@param appletFinished the appletFinished to set
	 */
	private void setAppletFinished(boolean appletFinished)
	{
		this.appletFinished = appletFinished;
	}
	

	/**@return the appletFinished
	 */
	public boolean getAppletFinished()
	{
		return this.appletFinished;
	}

	public void destroy()
	{
		// dlmgr is set to null by StopDownload, failed and done, so destroy only interrupts a
		// download still in progress.
		if (mWin.dlmgr == null)
			return;
		
		mWin.StopDownload();
	}

}
