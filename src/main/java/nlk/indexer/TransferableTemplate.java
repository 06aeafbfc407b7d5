/*
 * Packages a SearchResult template and its vector of entities for Swing data transfer, such as
 * drag and drop. Three DataFlavors are built once in a static initializer and differ only in their
 * human-presentable names. Every lookup compares those names, not classes or MIME types.
 */
package nlk.indexer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Vector;

public class TransferableTemplate implements Transferable
{

    public TransferableTemplate(SearchResult template, Vector v_templateEntities)
    {
        // Only the template is required; a null entity vector is stored as is and later returned
        // for the Template flavor.
        if(template == null)             
            throw new NullPointerException("templateName");
        else
        {
            _template = template;        
            _templateEntities = v_templateEntities;           
            // The advertised list holds the TransferableTemplate and Template flavors; the
            // TemplateSR flavor is answered by getTransferData but not listed here.
            _dataFlavors = new DataFlavor[2];
            _dataFlavors[0] = _transferableTemplateFlavor;
            _dataFlavors[1] = _templateFlavor;
            return;
        }
    }

    public SearchResult getTemplate()
    {
        return _template;
    }

    public Object getTransferData(DataFlavor df)
    {
    	String dfName = df.getHumanPresentableName();

        // A flavor named Template yields the entity vector, one named TemplateSR yields the
        // SearchResult, and any other name yields null.
        if(dfName.equals(_templateFlavor.getHumanPresentableName()))
            return _templateEntities;
        if(dfName.equals(_templateSRFlavor.getHumanPresentableName())) 
            return _template;
        else
            return null;        
    }

    public boolean isDataFlavorSupported(DataFlavor df)
    {
        return df.getHumanPresentableName().equals(_TRANSFERABLE_NAME) || df.getHumanPresentableName().equals(_TEMPLATE_NAME);
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        return _dataFlavors;
    }

    public static String _TRANSFERABLE_NAME = "TransferableTemplate";
    public static String _TEMPLATE_NAME = "Template";
    public static String _TEMPLATESR_NAME = "TemplateSR";

    public static DataFlavor _transferableTemplateFlavor;
    public static DataFlavor _templateFlavor;
    public static DataFlavor _templateSRFlavor;
 
    private DataFlavor _dataFlavors[];
    
    public SearchResult _template;
    public Vector _templateEntities;

    /**
     * Static initializers run in textual order, so this block runs after the name fields above are
     * assigned and each flavor gets a real name.
     */
    static 
    {
//new DataFlavor(Class c, String humanPresentableName) creates a new DataFlavor that represents a Java class.
     	_transferableTemplateFlavor = new DataFlavor(TransferableTemplate.class, _TRANSFERABLE_NAME);
        _templateFlavor = new DataFlavor(SearchResult.class, _TEMPLATE_NAME);
        _templateSRFlavor = new DataFlavor(SearchResult.class, _TEMPLATESR_NAME);   
    }
}
