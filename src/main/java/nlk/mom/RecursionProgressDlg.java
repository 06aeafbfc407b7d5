/*
 * Modal dialog that shows a message and a progress bar while a recursion runs, and lets the user
 * stop it. A positive maximum gives a determinate bar that updateProgress moves along; otherwise
 * an indeterminate bar is shown and updateProgress does nothing. The Cancel button and closing the
 * window both call cancel on the caller when one is given; without a caller the dialog hides and
 * disposes itself.
 */
package nlk.mom;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class RecursionProgressDlg
                               extends CoreDialog 
{
	private Cancelable _caller;		
	private JLabel     _label;
	private JLabel     _candybar;
	/**
	 * Kept so the anonymous listeners, where this means the listener, can reach the dialog.
	 */
	private RecursionProgressDlg _thisDlg;
	private JProgressBar _progressBar;
	private int _maxProgress = 0;
	
	public RecursionProgressDlg(CoreWnd parentWnd, Cancelable caller, String msg, boolean cancelButton,int maxProgress)
	{
		super(parentWnd);
		setVisible(false);
		_caller	      = caller;
		_thisDlg      = this;
		GridBagConstraints g = new GridBagConstraints();
		JPanel panel  = new JPanel(new GridBagLayout());
		g.fill = GridBagConstraints.BOTH;
		g.weightx = 0.5; g.weighty = 0.5; g.gridx = 0; g.gridy = 0;g.insets = new Insets(11,31,0,31);
		_label     = new JLabel(msg);	
		// Only this branch creates _progressBar, so it stays null when maxProgress is 0 or less.
		if(maxProgress>0)
		{
			_maxProgress = maxProgress;
			_progressBar = new JProgressBar(0, _maxProgress);
			_progressBar.setValue(0);
			_progressBar.setStringPainted(true);//Shows the progress text in the bar
			_progressBar.setBorder(BorderFactory.createLineBorder(Color.darkGray));
			_progressBar.setPreferredSize(new Dimension(280,25));
			setTitle(MomMod.i18n("creating_mom"));
			panel.add(_label, g);
			g.insets = new Insets(11,21,11,21);
			g.gridy++;
			panel.add(_progressBar, g);
		}
		else
		{
			JProgressBar pb     =  new JProgressBar();
			pb.setIndeterminate(true);
			pb.setMinimumSize(new Dimension(10,15));
			pb.setPreferredSize(new Dimension(100,15));
	
			setTitle(Mom.MOM_TXT);
			panel.add(_label, g);
			g.insets = new Insets(11,21,11,21);
			g.gridy++;
			panel.add(pb, g);
		}
		if(cancelButton)
		{
			JButton bcancel = new JButton(MomMod.i18n("cancel"));
			bcancel.setMinimumSize(Mom.BUTTON_SIZE);
			bcancel.setPreferredSize(Mom.BUTTON_SIZE);
			g.fill = GridBagConstraints.NONE;
			g.insets = new Insets(11,31,11,31);
			g.gridy++;
			panel.add(bcancel, g);
			bcancel.addActionListener(new ActionListener() 
			{ @Override
			  public void actionPerformed(ActionEvent e)
			  { 
				if(_caller!=null)
					_caller.cancel();
				else
				{
					_thisDlg.setVisible(false);	
					_thisDlg.dispose();
				}
			  }
			});
		}
		// Being modal, showing the dialog blocks the thread that shows it until it is hidden; the
		// constructor itself leaves it hidden.
		setModal(true);
		panel.setDoubleBuffered(true);
		setContentPane(panel);
		pack();
		setResizable(false);
		SysUtils.centerDialog(this);
		addWindowListener(new WindowAdapter() 
			 { @Override
			   public void windowClosing(WindowEvent e)	
			   {	
				if(_caller!=null)
					_caller.cancel();
				else
				{
					_thisDlg.setVisible(false);	
					_thisDlg.dispose();
				}
			   }
			 }
		);	
	}

	/** Updates the label and the progress bar, if a maximum progress was given. */
	protected void updateProgress(int p,String msg)
	{
		// Returns early when no positive maximum was given, since _progressBar is null then.
		if(_maxProgress==0)
			return;
		_label.setText(msg);
		_progressBar.setValue(p);
      }
}
