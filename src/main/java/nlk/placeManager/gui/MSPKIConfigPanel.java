/*
 * Lists the certificates that MSPKIHelper returns for the store named "My" in a four-column table,
 * and turns the user's choice into a PKIParams whose _msCert holds that certificate's serial
 * number as a decimal string. setPKIParams selects the row with a matching serial number, and
 * getPKIParams reads the selected row back. The static _i18N supplies the labels, headers and
 * error message.
 */
package nlk.placeManager.gui;

import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import us.quadenia.net.ssl.MSPKIHelper;
import us.quadenia.net.ssl.PKIParams;

public class MSPKIConfigPanel extends JPanel
{
    public MSPKIConfigPanel()
    {
        Vector certs = new Vector();
        try
        {
            // A failed load is only printed, which leaves the table empty instead of stopping
            // construction.
            certs.addAll(MSPKIHelper.getCertificateTable("My").values());
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }

        _table = new JTable(new CertTableModel(certs));
        // AbstractTableModel names its columns A, B, C and D by default, so these identifiers pick
        // columns 0 to 3 before their headers are replaced with localized text.
        TableColumn tc = _table.getColumn("A");
        tc.setHeaderValue(_i18N.getString("certTableIssuedTo"));

        tc = _table.getColumn("B");
        tc.setHeaderValue(_i18N.getString("certTableIssuedBy"));

        tc = _table.getColumn("C");
        tc.setHeaderValue(_i18N.getString("certTableExpires"));

        tc = _table.getColumn("D");
        tc.setHeaderValue(_i18N.getString("certTableFullName"));

        JScrollPane sp = new JScrollPane(_table);

        this.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        JLabel label = new JLabel(_i18N.getString("msCertLabel"));
        this.add(label, gbc);

        gbc.insets = new Insets(5, 0, 0 , 0);
        gbc.gridy = 1;
        gbc.weightx = 1.0f;
        gbc.weighty = 1.0f;
        gbc.fill = GridBagConstraints.BOTH;
        this.add(sp, gbc);
    }

    public void setPKIParams(PKIParams params)
    {
        // Null params clear the selection; a serial number that matches no row leaves the current
        // selection as it is.
        if (params == null)
        {
            _table.clearSelection();
            return;
        }

        if (params._msCert != null)
        {
            CertTableModel model = (CertTableModel) _table.getModel();
            for (int i=0; i<model.getRowCount(); i++)
            {
                // Serial numbers are compared in BigInteger.toString form, the same form
                // getPKIParams stores, so a value saved earlier finds its row again.
                if (model.getCertificateAt(i).getSerialNumber().toString().equals(params._msCert))
                {
                    _table.setRowSelectionInterval(i, i);
                    return;
                }
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        GenericPKIConfigPanel.setChildrenEnabled(this, enabled);
    }

    public PKIParams getPKIParams() throws Exception
    {
        int row = _table.getSelectedRow();
        // With no selection this throws an Exception carrying a localized message instead of
        // returning empty params.
        if (row < 0)
            throw new Exception(_i18N.getString("msCertNoSelection"));

        PKIParams params = new PKIParams();
        params._msCert = ((CertTableModel) _table.getModel()).getCertificateAt(row).getSerialNumber().toString();

        return params;
    }

    /**
     * Static and set at class load, so it is ready before the constructor reads headers and labels
     * from it.
     */
    static private I18N _i18N = new I18N("nlk.placeManager.encodings.PKIConfigPanel");

    // Components
    private JTable _table;

    // -------------------------------
    // -- Private/Public Classes     --
    // -------------------------------

    private class CertTableModel extends AbstractTableModel
    {
        private Vector _certs;

        public CertTableModel(Collection certs)
        {
            _certs = new Vector(certs);
        }

        public int getRowCount()
        {
            return _certs.size();
        }

        public int getColumnCount()
        {
            return 4;
        }

        public Object getValueAt(int row, int column)
        {
            X509Certificate cert = (X509Certificate) _certs.elementAt(row);

            switch (column)
            {
                case 0:
                    return getShortName(cert.getSubjectX500Principal());

                case 1:
                    return getShortName(cert.getIssuerX500Principal());

                case 2:
                    // Shows the expiry date in the default locale's short date and time format.
                    return DateFormat.getInstance().format(cert.getNotAfter());

                case 3:
                    return cert.getSubjectX500Principal().getName();
            }

            return null;
        }

        /**
         * Returns the text between the first '=' and the next ','. Example: "CN=Example
         * Host,O=Example" gives "Example Host", and "CN=host" with no comma gives "host". If '='
         * is missing or is the first character, the full name is returned.
         */
        private String getShortName(Principal p)
        {
            String fullName = p.getName();
            int begin = fullName.indexOf("=");

            if (begin > 0)
            {
                String substr = fullName.substring(begin + 1);
                int end = substr.indexOf(",");

                if (end < 0)
                    end = substr.length();

                return substr.substring(0, end);
            }
            else
                return fullName;
        }

        /**
         * Used by setPKIParams and getPKIParams to map a table row back to its certificate.
         */
        public X509Certificate getCertificateAt(int row)
        {
            return (X509Certificate) _certs.elementAt(row);
        }
    }
}
