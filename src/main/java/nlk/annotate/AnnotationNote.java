/*
 * Adds two styled text fields, "by" and "email", below the inherited note contents and lets
 * callers read and write their text and lock them for editing. Each field gets the same
 * background, border, padding and font as the inherited text settings. The fields are added in
 * order, each after a 5-pixel vertical strut. Read-only changes are passed to the superclass
 * first, and both fields then take their editability from the resulting flag.
 */
package nlk.annotate;

import core.base.CoreDialog;
import core.base.CoreWnd;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import nlk.util.PostItNote;

public class AnnotationNote extends PostItNote
{
    public AnnotationNote(CoreWnd parent, String title, String tipText, boolean bModal)
    {
        super(parent, title, tipText, bModal);
        // By the time this runs, super() has returned and the field initializers below have
        // created both text fields, so they are non-null here.
        setupComponents();
    }
    
    public AnnotationNote(CoreDialog parent, String title, String tipText, boolean bModal)
    {
        super(parent, title, tipText, bModal);
        setupComponents();
    }
    
    protected void setupComponents()
    {
        _tfBy.setBackground(_cTextBkgnd);
        // The border is a thin line in the inherited border colour around 3 pixels of inner
        // padding on every side.
        _tfBy.setBorder(BorderFactory.createCompoundBorder(new LineBorder(_cTextBorder), new EmptyBorder(3,3,3,3)));
        _tfBy.setFont(_font);
        
        _tfEmail.setBackground(_cTextBkgnd);
        _tfEmail.setBorder(BorderFactory.createCompoundBorder(new LineBorder(_cTextBorder), new EmptyBorder(3,3,3,3)));
        _tfEmail.setFont(_font);
        
        // Each strut puts 5 pixels of space above the field that follows it.
        addContents(Box.createVerticalStrut(5));
        addContents(_tfBy);
        addContents(Box.createVerticalStrut(5));
        addContents(_tfEmail);
    }
    
    public String getByText()
    {
        return _tfBy.getText();
    }
    
    public void setByText(String style)
    {
        _tfBy.setText(style);
    }
    
    public String getEmailText()
    {
        return _tfEmail.getText();
    }
    
    public void setEmailText(String style)
    {
        _tfEmail.setText(style);
    }

    public void setReadOnly(boolean b)
    {
        // A repeated call with the current value returns early, so neither the superclass nor the
        // fields see a redundant update.
        if (_bReadOnly == b)
            return;
        super.setReadOnly(b);
        
        // The flag is read after the superclass call, so both fields follow whatever read-only
        // state that call recorded.
        _tfBy.setEditable(!_bReadOnly);
        _tfEmail.setEditable(!_bReadOnly);
    }

    protected JTextField _tfBy = new JTextField();
    protected JTextField _tfEmail = new JTextField();
}
