/*
 * Stacks a field for new concepts above a list of concepts, using one GridBagLayout. The list
 * itself is a NodeListPanel built over a ConceptTable. Adding, removing, updating and selecting
 * nodes are forwarded unchanged to that list panel, so this class only handles the layout.
 */
package nlk.listView.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionListener;

import nlk.base.Node;

/**
 * Panel with a list of concepts with selection, plus a field to insert new concepts.
 */
public class ConceptListPanel extends JPanel {

    // Panel con la lista de conceptos
    private NodeListPanel _conceptListPane =
            new NodeListPanel(new ConceptTable());

    // Panel con campo para ingresar nuevos conceptos
    protected InsertConceptPanel _insertConceptPanel =
            new InsertConceptPanel();


    //**********************************************************************
    //*************************** CONSTRUCTORS *****************************
    //**********************************************************************

    public ConceptListPanel() {

        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();


        // CONCEPT LIST
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridx = 0;
        // The list sits in row 1 and gets all extra width and height, because both weights are 1
        // and fill is BOTH.
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        add(_conceptListPane, gbc);
        gbc.anchor = GridBagConstraints.SOUTH;

        // PANEL INGRESAR NUEVO CONCEPTO
        gbc.weighty = 0.0;
        // The insert panel reuses the list's constraints, so fill stays BOTH and weightx stays 1.
        // With weighty 0 it keeps its preferred height in row 0 above the list, anchored south.
        gbc.gridy = 0;
        add(_insertConceptPanel, gbc);

    }


    /**
     * Each of these methods is a one-line pass-through to the list panel.
     */
    public void addNode(Node node) {
        _conceptListPane.addNode(node);
    }

    public void removeNode(Node node) {
        _conceptListPane.removeNode(node);
    }

    public void updateNode(Node node, String oldText) {
        _conceptListPane.updateNode(node, oldText);
    }


    public void addSelectionListener(ListSelectionListener lsl) {
        _conceptListPane.addSelectionListener(lsl);
    }

    public Vector getSelectedNodes() {
        return _conceptListPane.getSelectedNodes();
    }

}
