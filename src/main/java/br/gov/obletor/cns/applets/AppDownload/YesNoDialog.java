/*
 * Shows a question with Sim and Não buttons and reports which one was pressed. Each button sends
 * its event to actionPerformed, which stores true or false and disposes the dialog. GetResult
 * shows the dialog and returns the stored answer.
 */
package br.gov.obletor.cns.applets.AppDownload;

import java.awt.Button;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class YesNoDialog extends GenericDialog implements ActionListener
{ 
	Button yes, no;
	/**
	 * Written by actionPerformed and read by GetResult; it starts false.
	 */
	volatile boolean return_code;
	   
	public YesNoDialog(String caption, String question) 
    { 
		super(caption);
		yes = new Button("Sim");
		no = new Button("Não");
		Panel button_panel = new Panel();
		button_panel.add(yes);
		button_panel.add(no);		
		yes.addActionListener(this);
		no.addActionListener(this);
		super.Init(question, button_panel); 
    }
	   
    public void actionPerformed(ActionEvent e) 
    { 
    	if(e.getActionCommand() == yes.getActionCommand())
    	{
    		return_code = true;
    		dispose();
    	}
    	else if(e.getActionCommand() == no.getActionCommand())
    	{
    		return_code = false;
    		dispose();
    	}
    	else System.out.println("Error");
    } 
    
    public boolean GetResult()
    {
    	show();
		return return_code;
    }
}
