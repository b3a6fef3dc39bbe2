/*
 * Base for modal dialogs: the constructor builds a non-resizable dialog with a BorderLayout over a
 * new Frame, and Init puts the text above the caller's component, sizes the dialog, beeps and
 * centres it on screen.
 */
package br.gov.obletor.cns.applets.AppDownload;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;

/** Classe genérica de diálogos. */
public class GenericDialog extends Dialog
{
	/** @param iText
	 * 	@return Painel. */
	public static Panel ParseText (String iText)
	{
		System.out.println ("Parsing: " + iText); //$NON-NLS-1$
		
		Panel textPanel;
		textPanel = new Panel (new GridLayout (0, 1));

		String s;
		boolean parsing = true;

		while (parsing)
		{
			// Each newline ends one label; "a\nb" gives two labels, a trailing newline adds no
			// empty label, and an empty text gives one empty label.
			int pos = iText.indexOf ('\n');
			
			if (pos == -1)
			{
				parsing = false;
				s = iText;
			}
			else
			{
				s = iText.substring (0,pos);

				if (pos + 1 == iText.length ())
					parsing = false;
				else
					iText = iText.substring (pos + 1);
			}

			textPanel.add (new Label (s,Label.LEFT));
		}
		return textPanel;
	} 
	
	/* (non-Javadoc)
	 * @see java.awt.Dialog#Dialog(java.awt.Frame, java.lang.String, boolean)
	 */
	public GenericDialog (String iTitle)
	{
		super(new Frame (), iTitle, false);
		setResizable (false);
		setLayout (new BorderLayout ());
	} 
	
	/**
	 * @param iText
	 * @param iComponent
	 */
	public void Init (String iText, Component iComponent)
	{
		add ("North",ParseText (iText)); //$NON-NLS-1$
		add ("South",iComponent); //$NON-NLS-1$
		// pack runs first so that getSize holds the packed size used for centring.
		pack ();

		int centerX = Toolkit.getDefaultToolkit ().getScreenSize ().width / 2;
		int centerY = Toolkit.getDefaultToolkit ().getScreenSize ().height / 2;

		Toolkit.getDefaultToolkit ().beep ();
		setLocation (centerX - (getSize ().width / 2),centerY - (getSize ().height / 2));
		setModal (true);
	} 
}
