package nlk.xml.presentation;

import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.exception.ItemNotFoundXcp;
import nlk.presentation.Presentation;
import nlk.presentation.PresentationList;
import nlk.presentation.Slide;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * Static utility methods for handling Presentation-related XML data.
 */
public class PresentationXMLHelper {
	
	/**
	 * Returns an XML representation of the given Presentation, PresentationList, or Slide object
	 * using the axiom OM API. See the CXL specification for more information about the xml format.
	 * @throws IllegalArgumentException if the object is not a Presentation, PresentationList, or Slide.
	 */
	public static OMElement toXML(Object obj) throws ItemNotFoundXcp, IllegalArgumentException
	{
		// The cast picks the Hashtable overload; a bare null would be ambiguous with no matching
		// two-argument overload only by luck, so the cast keeps the call bound to the id-mapping
		// version with no translation.
		return toXML(obj, (Hashtable)null);
	}
	/**
	 * Returns an XML representation of the given Presentation, PresentationList, or Slide object
	 * using the axiom OM API. The graphical entity mappings of the given concept map and annotations
	 * (either may be null) are combined and used to translate the slide item ids.
	 * @throws IllegalArgumentException if the object is not a Presentation, PresentationList, or Slide.
	 */
	public static OMElement toXML(Object obj, ConceptMap cmap, Annotations anns) throws ItemNotFoundXcp,
			IllegalArgumentException
	{
		Hashtable idMapping = null;
		if(cmap != null)
			idMapping = cmap.getGraphicalEntityMapping();
		
		Hashtable annIdMapping = null;
		if(anns != null)
		{
			annIdMapping = anns.getGraphicalEntityMapping();
			if(annIdMapping != null)
			{
				// When both maps exist, annotation entries are copied into the concept map's own
				// table and win on duplicate keys, so the table returned by the concept map is
				// changed by this call.
				if(idMapping == null)
					idMapping = annIdMapping;
				else
					idMapping.putAll(annIdMapping);
			}
		}
		return toXML(obj, idMapping);
	}
	/**
	 * Returns an XML representation of the given Presentation, PresentationList, or Slide object
	 * using the axiom OM API. See the CXL specification for more information about the xml format.
	 * @param idMapping a hashtable containing the mapping from ObjectIds to the concept/relation/graphic ids
	 *                  to use in the XML.
	 * @throws IllegalArgumentException if the object is not a Presentation, PresentationList, or Slide.
	 */
	public static OMElement toXML(Object obj, Hashtable idMapping) throws ItemNotFoundXcp, IllegalArgumentException
	{
		if(obj == null)
			throw new NullPointerException("obj");
		
		OMElement xml = null;
		Enumeration en = null;
		Object enObj = null;
		
		if(obj instanceof PresentationList)
		{
			PresentationList presList = (PresentationList)obj;
			// A list holding a single empty presentation is treated like an empty list: no element
			// is built and null is returned, so callers must handle a null result.
			if(!presList.isEmpty() && !(presList.size()==1 && ((Presentation)presList.elementAt(0)).isEmpty()))
			{
				OMFactory factory = OMAbstractFactory.getOMFactory();
				OMNamespace namespace = factory.createOMNamespace("http://cmap.quadenia.us/xml/cmap/","cmap");
				xml = factory.createOMElement(CXLNamespace.PRES_LIST.getLocalPart(),namespace);
				// The selected presentation's name becomes the default attribute; this assumes a
				// selection exists whenever the list is not empty.
				Presentation pres = presList.getSelected();
				xml.addAttribute(CXLNamespace.PRES_LIST_DEFAULT.getLocalPart(),pres.getName(),namespace);
				
				en = presList.elements();
				while(en.hasMoreElements())
				{
					enObj = en.nextElement();
					if(enObj instanceof Presentation)
					{
						// Each presentation is written through this same method with the same
						// mapping, so nested slides get the same id translation.
						xml.addChild(toXML((Presentation)enObj,idMapping));
					}
				}
			}
		}
		else if(obj instanceof Presentation)
		{
			OMFactory factory = OMAbstractFactory.getOMFactory();
			OMNamespace namespace = factory.createOMNamespace("http://cmap.quadenia.us/xml/cmap/","cmap");
			xml = factory.createOMElement(CXLNamespace.PRES.getLocalPart(),namespace);
			Presentation pres = (Presentation)obj;
			xml.addAttribute(CXLNamespace.PRES_NAME.getLocalPart(),pres.getName(),namespace);
			xml.addAttribute(CXLNamespace.PRES_SCALE.getLocalPart(),pres.isScaledToWnd()?"TRUE":"FALSE",namespace);
			// Transparency is written with float string conversion, for example 0.5 becomes "0.5",
			// which fromXML reads back with Float.parseFloat.
			xml.addAttribute(CXLNamespace.PRES_TRANSPARENCY.getLocalPart(),pres.getTransparency()+"",namespace);
			
			en = pres.elements();
			while(en.hasMoreElements())
			{
				enObj = en.nextElement();
				if(enObj instanceof Slide)
				{
					xml.addChild(toXML(enObj,idMapping));
				}
			}
		}
		else if(obj instanceof Slide)
		{
			OMFactory factory = OMAbstractFactory.getOMFactory();
			OMNamespace namespace = factory.createOMNamespace("http://cmap.quadenia.us/xml/cmap/","cmap");
			xml = factory.createOMElement(CXLNamespace.PRES_SLIDE.getLocalPart(),namespace);
			Slide slide = (Slide)obj;
			xml.addAttribute(CXLNamespace.PRES_SLIDE_NAME.getLocalPart(),slide.getName(),namespace);
			
			en = slide.elements();
			OMElement child = null;
			String id = null;
			String id2 = null;
			while(en.hasMoreElements())
			{
				enObj = en.nextElement();
				if(enObj instanceof ObjectId)
				{
					child = factory.createOMElement(CXLNamespace.PRES_SLIDE_ITEM.getLocalPart(),namespace);
					id = ((ObjectId)enObj).toString();
					// Ids with the "ge:" prefix are written without it, for example "ge:12"
					// becomes "12"; fromXML adds the prefix back, so such ids round-trip
					// unchanged.
					if(id.startsWith("ge:"))
						id = id.substring(3);
					else if(idMapping != null)
					{
						// Other ids are looked up in the mapping; an id with no entry is written
						// as its own string form.
						id2 = (String)idMapping.get(id);
						if(id2 != null)
							id = id2;
					}
					child.addAttribute(CXLNamespace.ID.getLocalPart(),id,namespace);
					xml.addChild(child);
				}
			}
		}
		else 
			throw new IllegalArgumentException("obj");
		
		// Null here only for an empty presentation list.
		return xml;
	}
	
	/**
	 * Returns the Presentation, PresentationList, or Slide object from the given XML. See
	 * the CXL specification for more information about the xml format.
	 * @param xml the root element of the presentation, presentation list, or slide xml that will be
	 *            used to instantiate the new object.
	 * @return the new presentation object from the given XML
	 * @throws IllegalArgumentException if the root element has the wrong name. The root element should
	 * be PresentationList, Presentation or Slide.
	 */
	public static Object fromXML(OMElement xml) throws IllegalArgumentException, InvalidParameterException
	{
		Object obj = null;
		Iterator children = null;
		OMElement child = null;
		Object childInst = null;
		
		// Branches are chosen by exact qualified name, so an element in another namespace falls
		// through to the exception.
		if(CXLNamespace.PRES_LIST.equals(xml.getQName()))
		{
			String sDefault = XMLHelper.getAttributeValue(xml,CXLNamespace.PRES_LIST_DEFAULT);
			PresentationList list = new PresentationList();
			children = xml.getChildElements();
			while(children.hasNext())
			{
				child = (OMElement)children.next();
				if(CXLNamespace.PRES.equals(child.getQName()))
				{
					childInst = fromXML(child);
					if(childInst != null && childInst instanceof Presentation)
					{
						list.add((Presentation)childInst);
						// The default name is matched ignoring case; if several presentations
						// match, the last one added stays selected, and with no match the list's
						// own default selection is kept.
						if(sDefault != null && sDefault.equalsIgnoreCase(((Presentation)childInst).getName()))
							list.setSelected(list.indexOf((Presentation)childInst));
					}
				}
			}
			obj = (Object)list;
		}
		else if(CXLNamespace.PRES.equals(xml.getQName()))
		{
			String name = XMLHelper.getAttributeValue(xml,CXLNamespace.PRES_NAME);
			String scale = XMLHelper.getAttributeValue(xml,CXLNamespace.PRES_SCALE);
			String transparency = XMLHelper.getAttributeValue(xml,CXLNamespace.PRES_TRANSPARENCY);
			float fTransparency = 0;
			
			// Missing attributes fall back to "presentation", scaling on and transparency 0.
			if(name == null)
				name = "presentation";
			if(scale == null)
				scale="TRUE";
			if(transparency != null)
			{
				try
				{
					// An unparsable transparency is ignored and leaves the value at 0 rather than
					// failing the load.
					fTransparency = Float.parseFloat(transparency);
				}
				catch(NumberFormatException xcp)
				{
				}
			}
			Presentation pres = new Presentation();
			pres.setName(name);
			// Only "true" in any case turns scaling on; any other value, such as "1", turns it
			// off.
			pres.setScaleToWnd(scale.equalsIgnoreCase("true"));
			pres.setTransparency(fTransparency);
			children = xml.getChildElements();
			while(children.hasNext())
			{
				child = (OMElement)children.next();
				if(CXLNamespace.PRES_SLIDE.equals(child.getQName()))
				{
					childInst = fromXML(child);
					if(childInst != null && childInst instanceof Slide)
					{
						pres.add((Slide)childInst);
					}
				}
			}
			obj = (Object)pres;
		}
		else if(CXLNamespace.PRES_SLIDE.equals(xml.getQName()))
		{
			String name = XMLHelper.getAttributeValue(xml,CXLNamespace.PRES_SLIDE_NAME);
			if(name == null)
				name="slide";
			Slide slide = new Slide();
			slide.setName(name);
			children = xml.getChildElements();
			String id = null;
			while(children.hasNext())
			{
				child = (OMElement)children.next();
				if(CXLNamespace.PRES_SLIDE_ITEM.equals(child.getQName()))
				{
					id = XMLHelper.getAttributeValue(child,CXLNamespace.ID);
					// Every item id is read back with the "ge:" prefix, whatever mapping was used
					// when it was written; items lacking an id attribute are dropped.
					if(id != null)
						slide.add(new ObjectId("ge:"+id));
				}
			}
			obj = (Object)slide;
		}
		else
		{
			throw new IllegalArgumentException(xml.getQName()+": Wrong element " +
					"name. Expected "+ CXLNamespace.PRES_LIST + ", "+CXLNamespace.PRES+", or "
					+CXLNamespace.PRES_SLIDE);
		}
		
		return obj;
	}
}
