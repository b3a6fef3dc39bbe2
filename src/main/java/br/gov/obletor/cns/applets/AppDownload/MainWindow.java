/*
 * Progress window of the download applet: run, on the thread AppDownload starts, creates and
 * starts a DownloadManager, then centres and shows this frame. The manager calls into this window
 * from its own thread: ReadServersInfo for each message's parameters, updateProgress for the bar
 * and percentage, and iniciar, fim, termina, fechar and done to switch layouts or close. Cancel
 * and Close clicks arrive on the AWT event thread. dlmgr links the two sides and is set to null
 * once the download is stopped or done.
 */
package br.gov.obletor.cns.applets.AppDownload;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import netscape.javascript.JSObject;

/** Janela principal do applet.
 * Ocorre a comunicação com o objeto que controlará o download. */
public class MainWindow extends Frame
	implements Runnable
{
	private Applet ap;
	
	boolean netscapeBrowser;

	int numServers;
	String servers[];
	
	/**
	 * Null before run, after a failed start, and after StopDownload, failed or done;
	 * AppDownload.destroy checks it before calling StopDownload.
	 */
	DownloadManager dlmgr;

	/**
	 * Size in bytes of the current message from tammsgN; updateProgress divides by it.
	 */
	int fileSize;
	String errStr;
	boolean isDetailed;
	Dimension mainSize;

	String fileName;

	int totalBytes;
	/**
	 * Bytes read for the current message; iniciar resets it to 0.
	 */
	long bytesRecebidos;
	int totalKilobytes;
	int offsetBytes;
	double fileSizeK;

	long startTime;
	long totalTimePrev;
	long chunkStartTime;

	int serverBytes[];
	Label serverLabel[];

	int detailedMainSize;

	/**
	 * Makes addNotify shift the components by the insets only once, even if the peer is created
	 * again.
	 */
	boolean fComponentsAdjusted = false;
	Label label2 = new Label();
	Label label3 = new Label();
	Label label4 = new Label();
	Button cancelButton = new Button();
	ProgressBar pBar = new ProgressBar(100,20);
	Label pLabel = new Label();
	Button closeButton = new Button();
	Label doneLabel = new Label();
	Label successLabel = new Label();
	Label savingLabel = new Label();
	Label detailedLabel = new Label();
	Label label5 = new Label();

	/**
	 * Null layout, so every component keeps the absolute bounds set here inside a 370x144 area
	 * that addNotify later enlarges by the insets.
	 */
	public MainWindow() {
		setLayout(null);
		setBackground(java.awt.Color.lightGray);
		setSize(370,144);
		setVisible(false);
		label2.setText("Recebendo:"); //$NON-NLS-1$
		add(label2);
		label2.setBounds(24,28,70,14);
		cancelButton.setLabel("Cancelar"); //$NON-NLS-1$
		add(cancelButton);
		cancelButton.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
		cancelButton.setBounds(24,106,74,24);
		add(pBar);
		pBar.setForeground(new java.awt.Color(0,0,160));
		pBar.setBounds(24,70,240,24);
		pLabel.setText("0%"); //$NON-NLS-1$
		add(pLabel);
		pLabel.setBounds(288,70,36,24);
		closeButton.setLabel("Fechar"); //$NON-NLS-1$
		add(closeButton);
		closeButton.setBounds(292,106,74,24);
		closeButton.setVisible(false);
		doneLabel.setText("Arquivo recebido com sucesso."); //$NON-NLS-1$
		add(doneLabel);
		doneLabel.setBounds(48,106,184,24);
		doneLabel.setVisible(false);
		successLabel.setText("V"); //$NON-NLS-1$
		add(successLabel);
		successLabel.setForeground(java.awt.Color.green);
		successLabel.setFont(new Font("Dialog", Font.BOLD | Font.ITALIC, 24)); //$NON-NLS-1$
		successLabel.setBounds(24,106,24,24);
		successLabel.setVisible(false);
		add(savingLabel);
		savingLabel.setForeground(java.awt.Color.black);
		savingLabel.setBounds(96,28,240,14);
		setTitle("Recebendo Arquivo"); //$NON-NLS-1$
		setResizable(false);

		SymWindow aSymWindow = new SymWindow();
		this.addWindowListener(aSymWindow);
		SymMouse aSymMouse = new SymMouse();
		cancelButton.addMouseListener(aSymMouse);
		closeButton.addMouseListener(aSymMouse);

	}

	public void run()
	{
		try
		{
			// dlmgr is assigned before start so that a Cancel click can find the manager.
			dlmgr = new DownloadManager(fileSize, this);
			dlmgr.start();



		}
		
		catch (Exception excp)
		{
			// A constructor failure is alerted as code 505 and the window is never shown.
			CNSAppletException e = new CNSAppletException("505", excp);
			JSObject.getWindow (ap).call ("alert", new String[] {e.getMessage()});
			dlmgr = null;
			return;
		}
		//Centraliza a janela:
		int centerX = Toolkit.getDefaultToolkit ().getScreenSize ().width / 2;
		int centerY = Toolkit.getDefaultToolkit ().getScreenSize ().height / 2;

		this.setLocation (centerX - (this.getSize ().width / 2),centerY - (this.getSize ().height / 2));

		this.show ();
	}
	public MainWindow(Applet ap)
	{
		this();
		this.ap = ap;

		isDetailed = false;
		mainSize = new Dimension(this.getSize());
		totalBytes = 0;
		bytesRecebidos = 0;
		offsetBytes = 0;
		totalTimePrev = 0;
	}
	
	public MainWindow(String title)
	{
		this();
		setTitle(title);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Frame#setVisible(boolean)
	 */
	public void setVisible(boolean b)
	{
		// Every setVisible(true) moves the frame to (50, 50) on screen.
		if(b) setLocation(50, 50);
		super.setVisible(b);
	}
	
	/* (non-Javadoc)
	 * @see java.awt.Component#addNotify()
	 */
	public void addNotify()
	{
		// The size is read before super.addNotify, and the insets are used after it. Example:
		// insets of 30 top and 4 on the other sides turn 370x144 into 378x178 and move each
		// component 4 right and 30 down.
		Dimension d = getSize();
		super.addNotify();

		if (fComponentsAdjusted)
			return;
		
		// Ajusta o tamanho da janela levando-se em consideracao o tamnho disponivel da janela
		Insets insets = getInsets();
		setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
		// Ajusta a posicao do componente
		Component components[] = getComponents();

		for(int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		// Fim do Ajusta a posicao do componente
		fComponentsAdjusted = true;
	
	}
	
	/** Esconde a janela ao fechar.
	 * @param event Evento */
	void MainWindow_WindowClosing(WindowEvent event)
	{
		setVisible(false);
				
	}

	/**
	 * Asks for confirmation; only a yes stops the download. While the question is open this holds
	 * the download's monitor, so the download waits at its next block.
	 */
	void cancelButton_MouseClicked(MouseEvent event) {
		// The local copy keeps the monitor object even though StopDownload sets dlmgr to null
		// inside the block.
		DownloadManager pausado = dlmgr;
		synchronized (pausado) {
			if (Ask("Cancelar","Deseja cancelar este recebimento ?"))   //$NON-NLS-2$ //$NON-NLS-1$
				StopDownload();
			else {
				pausado.notify();
			}
		}
	}
	
	/** Finaliza o download */
	public void StopDownload() {
		// Marks the window as interrupted and raises the manager's stopped flag so its loop ends
		// at the next block. It then disposes the window and stops the applet. Cancel and
		// AppDownload.destroy both reach it.
		doneLabel.setText("Recebimento Interrompido."); //$NON-NLS-1$
		successLabel.setText("X"); //$NON-NLS-1$
		successLabel.setForeground(java.awt.Color.red);
		dlmgr.stopped = true;
		dlmgr = null;
		
		termina();
		fechar();
		done();

	}
	
	/**
	 * Marks the window as interrupted like StopDownload, but without raising the stop flag or
	 * closing the window.
	 */
	public void failed() {
				 doneLabel.setText("Recebimento Interrompido."); //$NON-NLS-1$
		 successLabel.setText("X"); //$NON-NLS-1$
		 successLabel.setForeground(java.awt.Color.red);
		 dlmgr = null;
		 done();
	}

	/**
	 * Puts back the running layout at 0% for the next message; the manager calls it after each
	 * message.
	 */
	public void iniciar()
	{	bytesRecebidos = 0;
	
		cancelButton.setVisible(true);
		doneLabel.setVisible(false);
		successLabel.setVisible(false);
		closeButton.setVisible(false);
		int percentComplete = 0;
		pLabel.setText(percentComplete + "% "); //$NON-NLS-1$
		pBar.setValue(percentComplete);
		this.repaint();
	}
	
	/**
	 * Switches to the finished layout at 100% once a message body is in the temp file, before its
	 * entries are extracted.
	 */
	public void fim()
	{
			cancelButton.setVisible(false);
		doneLabel.setVisible(true);
		successLabel.setVisible(true);
		closeButton.setVisible(true);
		int percentComplete = 100;
		pLabel.setText(percentComplete + "% "); //$NON-NLS-1$
		pBar.setValue(percentComplete);
		this.repaint();
	}
	
	public void termina()
	{
		this.dispose();
	}

	/**@see MainWindow#closeButton_MouseClicked(MouseEvent)*/
	public void fechar()
	{
		 
		
		// Calls the applet's stop, which in AppDownload only sets its finished flag.
		ap.stop();
	}
		
	static void Message (String iTitle,String text)
	{
		System.out.println ("mensagem: " + iTitle); //$NON-NLS-1$
		System.out.println ("msg: " + text); //$NON-NLS-1$

		new MessageDialog (iTitle,text).show ();
	}

	boolean Ask (String iTitle, String text)
	{	
		return (new YesNoDialog (iTitle,text).GetResult ());
	}

	/**
	 * Reads urlN, tammsgN and nomemsgN for message N; for N = 2 these are url2, tammsg2 and
	 * nomemsg2. The returned array always has one element. fileSize, fileSizeK and the name label
	 * are set as side effects, so tammsg 2048 gives fileSizeK 2.0. A missing or non-numeric
	 * tammsgN, or a missing nomemsgN, is alerted as 500 and null is returned.
	 */
	public String[] ReadServersInfo(int nServer)
	{
		try
		{
			java.util.Vector serverList = new java.util.Vector ();
			
			serverList.addElement (ap.getParameter( "url"+nServer)); //$NON-NLS-1$
			
			numServers++;
			int i = 0;
			servers = new String[serverList.size ()];

			java.util.Enumeration e = serverList.elements ();

			while (e.hasMoreElements ())
				servers[i++] = (String)e.nextElement ();

			fileSize = Integer.parseInt (ap.getParameter( "tammsg"+nServer)); //$NON-NLS-1$
			fileSizeK = fileSize / 1024F ;
			setFilename (ap.getParameter( "nomemsg"+nServer)); //$NON-NLS-1$

			return servers;
		}
		catch (Exception excp)
		{
			CNSAppletException e = new CNSAppletException("500", excp);
			JSObject.getWindow (ap).call ("alert", new String[] {e.getMessage()});
			return null;

		}

	}	
	
	public void setFilename (String fileName)
	{
		this.fileName = new String (fileName);
		savingLabel.setText (this.fileName);
	}
	
	public void setTime (long time)
	{
		startTime = time;
	}

	public void setBytes (int bytesSoFar)
	{
		totalBytes = bytesSoFar;
		offsetBytes = bytesSoFar;
	}
	
	/**
	 * The total is fileSize, not the no_size argument. Example: 640 bytes of a 2560-byte message
	 * give 0.25, so 25%. The ratio is capped at 1, so a tammsg value below the real size shows
	 * 100% rather than more.
	 */
	public void updateProgress (int count, int no_size)
	{
		int percentComplete = 0;
		float temp = 0;

		bytesRecebidos += count;

		temp = bytesRecebidos / ((float) fileSize);
		
		if (temp > 1)
			temp = 1;
		
		percentComplete = (int) (temp * 100);

		pLabel.setText(percentComplete + "% "); //$NON-NLS-1$
		pBar.setValue(percentComplete);
	}
	
	public void done()
	{
			cancelButton.setVisible(false);
		 doneLabel.setVisible(true);
		 successLabel.setVisible(true);
		 closeButton.setVisible(true);
		 dlmgr = null;
		 int percentComplete = 100;
		pLabel.setText(percentComplete + "% "); //$NON-NLS-1$
		pBar.setValue(percentComplete);
		this.repaint();
	}

	public Applet getAp()
	{
		return this.ap;
	}

	/** Fecha a janela e encerra o applet.
	 * @param event Evento */
	void closeButton_MouseClicked(MouseEvent event)
	{
		// Application stop
		termina();
		fechar();
		done();
	}
	
		/**
		 * Closing the window only hides it; the download thread keeps running.
		 */
		class SymWindow extends WindowAdapter {
		public void windowClosing(WindowEvent event) 
		{
			
			Object object = event.getSource();
			if (object == MainWindow.this)
			MainWindow_WindowClosing(event);
		}
	}

	/**
	 * Sends clicks to the handler of the button they came from; only mouse clicks reach the
	 * handlers, since no ActionListener is registered.
	 */
	class SymMouse extends MouseAdapter
	{
		public void mouseClicked(MouseEvent event)
		{
			Object object = event.getSource();
			if (object == cancelButton)
				cancelButton_MouseClicked(event);
			else if (object == closeButton)
				closeButton_MouseClicked(event);
		}
	}
}
