package br.gov.obletor.cns.applets.AppDownload;

import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Possibilita configurar os diálogos com uma mensagem e um botão OK. */
class MessageDialog
	extends GenericDialog
	implements ActionListener
{
	//Botão OK.
	Button ok = new Button ("OK"); //$NON-NLS-1$
	/* (non-Javadoc)
	 * @see GenericDialog#GenericDialog(java.lang.String)
	 */
	MessageDialog (String iTitle,String text)
	{
		super (iTitle);
		
		Panel buttons = new Panel();
		
		buttons.add (ok);
		ok.addActionListener (this);
		// Init packs, centres and makes the dialog modal, so show() in MainWindow.Message blocks
		// until OK.
		super.Init (text,buttons);
	}

	 /* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed (ActionEvent ae)
	{
		// OK is the only button registered, so any other command is only logged.
		if (ae.getActionCommand () == ok.getActionCommand ())
		 dispose ();
	else
   System.out.println ("Error");  //$NON-NLS-1$
	}
}
