/*
 * Converts ResourceInfo metadata to and from a resource-meta XML element whose children use Dublin
 * Core, Dublin Core Terms, vCard and CXL names. fromXML walks the children of an Axiom element and
 * collects each recognised field into a local. It then fills defaults and builds and populates a
 * ResourceInfo; the String overload parses the text first and delegates. Output comes in three
 * shapes: an Axiom tree from toXML(ResourceInfo), a streamed element form from toXML(writer, info,
 * full), and one attribute-only element from toXMLCompact. The writers share private helpers for
 * text elements, vCard blocks, the colon-delimited source string and keyword joining, so the
 * element forms emit the same source, keyword, language and extent text that fromXML parses.
 */
package nlk.xml.base;

import core.util.SysUtils;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nlk.base.ExtDate;
import nlk.base.ExtVector;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.InvalidParameterXcp;
import nlk.util.CMapCreationHelper;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.DublinCoreNamespace;
import nlk.xml.util.DublinCoreTermsNamespace;
import nlk.xml.util.XMLHelper;
import nlk.xml.util.vCardNamespace;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;

public class ResourceInfoXMLHelper
{
	/**
	 * Returns null, not an exception, when the root is not resource-meta. A repeated child
	 * overwrites the earlier value, so the last duplicate wins.
	 */
	public static ResourceInfo fromXML(OMElement xml) throws InvalidParameterXcp
	{
		if(xml == null)
			throw new NullPointerException("xml");
		ResourceInfo rinfo = null;
		// The local-name test accepts a resource-meta root in any namespace. Children, however,
		// are matched only by full QName, so children in other namespaces are skipped silently.
		if(CXLNamespace.RESOURCE_META.equals(xml.getQName()) ||
			CXLNamespace.RESOURCE_META.getLocalPart().equals(xml.getLocalName()))
		{
			Iterator iterator = xml.getChildElements();
			String title = null;
			String description = null;
			String keywords = null;
			HashMap creator = null;
			HashMap contributor = null;
			HashMap rightsHolder = null;
			Date created = null;
			Date modified = null;
			Locale locale = null;
			MIMEType mimeType = null;
			String otherTypeInfo = null;
			// -1 marks an unknown size and is stored as is when no usable extent is found. The
			// writers omit extent for negative sizes, so the value round-trips.
			long size = -1;
			ObjectId sid = null;
			ObjectId pid = null;
			ObjectId rid = null;
			String targetName = null;
			MIMEType targetMimeType = null;

			while(iterator.hasNext())
			{
				OMElement child = (OMElement) iterator.next();
				if(DublinCoreNamespace.TITLE.equals(child.getQName()))
					title = child.getText();
				else if(DublinCoreNamespace.DESCRIPTION.equals(child.getQName()))
					description = child.getText();
				else if(DublinCoreNamespace.SUBJECT.equals(child.getQName()))
					keywords = child.getText();
				else if(DublinCoreNamespace.CREATOR.equals(child.getQName()))
					creator = XMLHelper.parseVCard(child);
				else if(DublinCoreNamespace.CONTRIBUTOR.equals(child.getQName()))
					contributor = XMLHelper.parseVCard(child);
				else if(DublinCoreTermsNamespace.RIGHTS_HOLDER.equals(child.getQName()))
					rightsHolder = XMLHelper.parseVCard(child);
				else if(DublinCoreTermsNamespace.CREATED.equals(child.getQName()))
					created = XMLHelper.parseISO8601Date(child.getText());
				else if(DublinCoreTermsNamespace.MODIFIED.equals(child.getQName()))
					modified = XMLHelper.parseISO8601Date(child.getText());
				else if(DublinCoreNamespace.LANGUAGE.equals(child.getQName()))
				{
					String lang = child.getText();
					if(lang != null && lang.length() > 0)
					{
						// Splitting on "-" maps "en-US" to Locale("en", "US") and "en" to
						// Locale("en"), and parts after the second are dropped. A text made only
						// of dashes splits to an empty array, which leaves locale null.
						String[] args = lang.split("-");
						if(args.length > 0)
						{
							if(args.length > 1)
								locale = new Locale(args[0], args[1]);
							else
								locale = new Locale(args[0]);
						}
					}
				}
				else if(DublinCoreNamespace.FORMAT.equals(child.getQName()))
				{
					String format = child.getText();
					if(format != null && format.length() > 0)
						mimeType = new MIMEType(format);
				}
				else if(DublinCoreNamespace.TYPE.equals(child.getQName()))
					otherTypeInfo = child.getText();
				else if(DublinCoreTermsNamespace.EXTENT.equals(child.getQName()))
				{
					String sizeBytesStr = child.getText();
					if(sizeBytesStr != null && sizeBytesStr.length() > 0)
					{
						// Extent is expected as a number, a space and a unit. For example, "2048
						// bytes" gives delimloc 4 and size 2048. Text with no space, or with a
						// leading space, leaves size at -1, and a non-numeric prefix makes
						// Long.parseLong throw NumberFormatException.
						int delimloc = sizeBytesStr.indexOf(" ");
						if(delimloc > 0)
						{
							String numStr = sizeBytesStr.substring(0, delimloc);
							if(numStr != null && numStr.length() > 0)
								size = Long.parseLong(numStr);
						}
					}
				}
				else if(DublinCoreNamespace.SOURCE.equals(child.getQName()))
				{
					String source = child.getText();
					if(source != null)
					{
						// Expects the four-part form the writers emit. For example,
						// "cmap:S1:?FID?:R9" yields sid S1 and rid R9, with pid left null. The
						// first part is not checked, any other part count ignores the source, and
						// placeholders compare case-insensitively.
						String[] args = source.split(":");
						if(args.length == 4)
						{
							if(!args[1].equalsIgnoreCase("?SID?"))
								sid = new ObjectId(args[1]);
							if(!args[2].equalsIgnoreCase("?FID?"))
								pid = new ObjectId(args[2]);
							if(!args[3].equalsIgnoreCase("?RID?"))
								rid = new ObjectId(args[3]);
						}
					}
				}
				else if(CXLNamespace.TARGET_TITLE.equals(child.getQName()))
					targetName = child.getText();
				else if(CXLNamespace.TARGET_FORMAT.equals(child.getQName()))
				{
					String format = child.getText();
					if(format != null && format.length() > 0)
						targetMimeType = new MIMEType(format);
				}
			}
			// Defaults applied after the loop are: MIME type CmapMIMEType, title "Untitled" and an
			// empty description. Owner and creator names below also default to empty, while the
			// contributor name may stay null.
			if(mimeType == null)
				mimeType = CMapCreationHelper.CmapMIMEType;
			if(title == null)
				title = "Untitled";
			if(description == null)
				description = "";
			String ownerName = null;
			String ownerEmail = null;
			String ownerOrgName = null;
			if(rightsHolder != null)
			{
				ownerName = (String) rightsHolder.get(vCardNamespace.FN);
				ownerEmail = (String) rightsHolder.get(vCardNamespace.EMAIL);
				ownerOrgName = (String) rightsHolder.get(vCardNamespace.ORG_NAME);
			}
			if(ownerName == null)
				ownerName = "";
			String creatorName = null;
			String creatorEmail = null;
			String creatorOrgName = null;
			if(creator != null)
			{
				creatorName = (String) creator.get(vCardNamespace.FN);
				creatorEmail = (String) creator.get(vCardNamespace.EMAIL);
				creatorOrgName = (String) creator.get(vCardNamespace.ORG_NAME);
			}
			if(creatorName == null)
				creatorName = "";
			String contributorName = null;
			String contributorEmail = null;
			String contributorOrgName = null;
			if(contributor != null)
			{
				contributorName = (String) contributor.get(vCardNamespace.FN);
				contributorEmail = (String) contributor.get(vCardNamespace.EMAIL);
				contributorOrgName = (String) contributor.get(vCardNamespace.ORG_NAME);
			}
			// The constructor receives the already defaulted owner and creator names. The three
			// setters then store full name, email and organization triples, whose email and
			// organization parts may be null.
			rinfo = new ResourceInfo(title, description, ownerName, creatorName, mimeType);
			rinfo.setResourceOwnerInfo(ownerName, ownerEmail, ownerOrgName);
			rinfo.setResourceCreatorInfo(creatorName, creatorEmail, creatorOrgName);
			rinfo.setResourceAuthorInfo(contributorName, contributorEmail, contributorOrgName);
			if(otherTypeInfo != null)
				rinfo.setResourceOtherTypeInfo(otherTypeInfo);
			// Ids from the source string are applied only when present, so a placeholder leaves
			// whatever the new ResourceInfo holds.
			if(rid != null)
				rinfo.setNewResourceId(rid);
			if(sid != null)
				rinfo.cacheServerId(sid);
			if(pid != null)
				rinfo.cacheProjectId(pid);
			if(keywords != null && keywords.length() > 0)
			{
				// StringTokenizer drops empty tokens and does not trim, so "a,,b" gives [a, b] and
				// "a, b" gives [a, " b"]. This matches the comma join without spaces that the
				// writers use.
				StringTokenizer tok = new StringTokenizer(keywords, ",");
				Vector keywordsVector = new Vector(tok.countTokens());
				while(tok.hasMoreTokens())
				{
					keywordsVector.add(tok.nextToken());
				}
				rinfo.setKeywords(keywordsVector);
			}
			// A missing creation date falls back to a no-argument ExtDate.
			if(created != null)
				rinfo.setTimeResourceAddedRef(new ExtDate(created));
			else
				rinfo.setTimeResourceAddedRef(new ExtDate());
			System.out.println("RIXMLHelper: using modified " + modified);
			// Without a modified date, the modified reference is set to the very object returned
			// for the added time; no copy is made here.
			if(modified != null)
				rinfo.setTimeResourceModifiedRef(new ExtDate(modified));
			else
				rinfo.setTimeResourceModifiedRef(rinfo.getTimeResourceAddedRef());
			if(locale != null)
				rinfo.setLocale(locale);
			rinfo.setResourceSize(size);
			rinfo.updateHashtable();
			// Alias entries are stored directly under ResourceInfo keys. A target title also
			// installs an empty location vector, which the stream writers skip because they emit a
			// location only when the vector is non-empty.
			if(targetName != null)
			{
				rinfo.put(ResourceInfo.ALIAS_TARGET_NAME_KEY, targetName);
				rinfo.put(ResourceInfo.ALIAS_TARGET_LOCATION_KEY, new ExtVector());
			}
			if(targetMimeType != null)
				rinfo.put(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY, targetMimeType);
		}
		return rinfo;
	}

	/**
	 * A null argument throws NullPointerException before any parsing. Malformed text surfaces from
	 * XMLHelper.loadXML, and a root that is not resource-meta gives null, as in the element
	 * overload.
	 */
	public static ResourceInfo fromXML(String res_meta_xml) throws IllegalArgumentException, XMLStreamException, InvalidParameterXcp
	{
		String funcname = "ResourceInfoXMLHelper::fromXML: ";
		if(res_meta_xml == null)
			throw new NullPointerException("res_meta_xml");
		
		OMElement element = XMLHelper.loadXML(res_meta_xml);

		return fromXML(element);
	}

	/**
	 * Builds a detached Axiom tree. Unlike the stream writer, it writes no identifier and no alias
	 * target elements. Title, description, created, modified and type are passed to
	 * createOMElementWithText with no null check here.
	 */
	@SuppressWarnings("unchecked")
	public static OMElement toXML(ResourceInfo info)
	{
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement xml = XMLHelper.createOMElement(factory, CXLNamespace.RESOURCE_META);
		
		// Title (title)
		XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.TITLE, info.getResourceName());
		
		// Description (description)
		XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.DESCRIPTION, info.getResourceDescription());

		// Keywords (subject)
		Vector keywords = info.getKeywords();
		// Keywords are joined with commas and no spaces, so [maps, science] gives "maps,science",
		// which fromXML splits back. Each element must be a String or the cast throws
		// ClassCastException, and an empty vector writes no subject element.
		if(!keywords.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			Object[] words = keywords.toArray();
			sb.append((String)words[0]);
			for(int i = 1; i < words.length; ++i)
			{
				sb.append(",");
				sb.append((String)words[i]);
			}
			XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.SUBJECT, sb.toString());
		}

		// Creator (creator)
		OMElement creator = XMLHelper.createVCard(
				factory,
				DublinCoreNamespace.CREATOR,
				info.getResourceCreator(),
				info.getResourceCreatorEmail(),
				info.getResourceCreatorOrganization());
		// Each vCard is added only when createVCard returns one; a null result leaves that role
		// out of the tree.
		if(creator != null)
			xml.addChild(creator);

		// Contributor
		OMElement contributor = XMLHelper.createVCard(
				factory,
				DublinCoreNamespace.CONTRIBUTOR,
				info.getResourceAuthor(),
				info.getResourceAuthorEmail(),
				info.getResourceAuthorOrganization());
		if(contributor != null)
			xml.addChild(contributor);

		// Rights Holder (rights-holder in dcterms)
		OMElement rightsHolder = XMLHelper.createVCard(
				factory,
				DublinCoreTermsNamespace.RIGHTS_HOLDER,
				info.getResourceOwner(),
				info.getResourceOwnerEmail(),
				info.getResourceOwnerOrganization());
		if(rightsHolder != null)
			xml.addChild(rightsHolder);
	
		// Created
		XMLHelper.createOMElementWithText(factory, xml, DublinCoreTermsNamespace.CREATED, XMLHelper.formatDate(info.getTimeResourceAddedRef()));

		// Modified
		XMLHelper.createOMElementWithText(factory, xml, DublinCoreTermsNamespace.MODIFIED, XMLHelper.formatDate(info.getTimeResourceModifiedRef()));

		// Language
		if(info.getLocale() != null && info.getLocale().getLanguage().length() > 0)
		{
			// The language is written as the language code plus "-" and the country when one is
			// present, so en and US give "en-US", the form fromXML splits on "-". A locale with an
			// empty language writes no element.
			String lang = info.getLocale().getLanguage();
			String sCountry = info.getLocale().getCountry();
			if(sCountry != null && sCountry.length() > 0)
				lang += "-" + sCountry;
			XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.LANGUAGE, lang);
		}
		
		// Format (MIMEType)
		MIMEType mt = info.getResourceMIMETypeRef();
		if(mt != null)
			XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.FORMAT, mt.toString());

		// Type
		XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.TYPE, info.getResourceOtherTypeInfo());

		// Publisher
		XMLHelper.createOMElementWithText(factory, xml,
				DublinCoreNamespace.PUBLISHER,
				"FIHMC CmapTools " + SysUtils.getApplicationVersion());

		// Extent
		if(info.getResourceSize() >= 0)
		{
			// The project major type x-nlk-project counts children, and other types count bytes,
			// for example "12 children" or "2048 bytes". fromXML reads only the number before the
			// first space, so the unit itself is not restored.
			String size = Long.toString(info.getResourceSize());
			if(mt != null && mt.getMajorType().equals("x-nlk-project"))
				size += " children";
			else
				size += " bytes";
			XMLHelper.createOMElementWithText(factory, xml, DublinCoreTermsNamespace.EXTENT, size);
		}
		

		// Source (source)
		String source = "cmap:";
		// Missing ids become the ?SID?, ?FID? and ?RID? placeholders. For example, only a resource
		// id R9 gives "cmap:?SID?:?FID?:R9", and fromXML turns the placeholders back into absent
		// ids.
		if(info.getCachedServerId() != null)
			source += info.getCachedServerId().toString();
		else
			source += "?SID?";
		if(info.getCachedProjectId() != null)
			source += ":" + info.getCachedProjectId().toString();
		else
			source += ":?FID?";
		if(info.getResourceId() != null)
			source += ":" + info.getResourceId().toString();
		else
			source += ":?RID?";
		// When all three ids are missing, the string equals the all-placeholder form and no source
		// element is written. This is the same case in which getSource returns null.
		if(!source.equalsIgnoreCase("cmap:?SID?:?FID?:?RID?"))
			XMLHelper.createOMElementWithText(factory, xml, DublinCoreNamespace.SOURCE, source);
		return xml;
	}

	/**
	 * The start tag is written by namespace URI and local part, so the writer picks the prefix. A
	 * non-repairing StAX writer needs that namespace already bound to a prefix.
	 */
	private static void writeStartElement(XMLStreamWriter writer, QName name) throws XMLStreamException
	{
		writer.writeStartElement(name.getNamespaceURI(), name.getLocalPart());
	}

	/**
	 * Null text still produces an empty element, so the optional fields check for null before
	 * calling this when they must be left out.
	 */
	private static void writeTextElement(XMLStreamWriter writer, QName name, String text) throws XMLStreamException
	{
		writeStartElement(writer, name);
		if(text != null)
			writer.writeCharacters(text);
		writer.writeEndElement();
	}
	
	/**
	 * The container is written only if at least one of name, email or organization is non-empty.
	 * Inside it, the FN and EMAIL elements are always written, possibly empty, while the ORG
	 * wrapper with ORG_NAME appears only for a non-empty organization.
	 */
	private static void toXMLVCard(XMLStreamWriter writer, QName containerName, String name, String email, String orgName) throws XMLStreamException
	{
		if((name != null && name.length() > 0) ||
			(email != null && email.length() > 0) ||
			(orgName != null && orgName.length() > 0))
		{
			writeStartElement(writer, containerName);
			writeTextElement(writer, vCardNamespace.FN, name);
			writeTextElement(writer, vCardNamespace.EMAIL, email);
			if(orgName != null && orgName.length() > 0)
			{
				writeStartElement(writer, vCardNamespace.ORG);
				writeTextElement(writer, vCardNamespace.ORG_NAME, orgName);
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}
	}
		
	/**
	 * Returns null only when all three ids are null; otherwise each missing id becomes a
	 * placeholder. For example, server S1 and resource R9 give "cmap:S1:?FID?:R9".
	 */
	private static String getSource(ResourceInfo info)
	{
		ObjectId serverId = info.getCachedServerId();
		ObjectId projectId = info.getCachedProjectId();
		ObjectId resourceId = info.getResourceId();
		if(serverId == null && projectId == null && resourceId == null)
		{
			return null;
		}
		StringBuffer source = new StringBuffer();
		source.append("cmap:");
		if(serverId != null)
			source.append(info.getCachedServerId().toString());
		else
			source.append("?SID?");
		if(projectId != null)
		{
			source.append(":");
			source.append(info.getCachedProjectId().toString());
		}
		else
		{
			source.append(":?FID?");			
		}
		if(resourceId != null)
		{
			source.append(":");
			source.append(info.getResourceId().toString());
		}
		else
		{
			source.append(":?RID?");			
		}
		return source.toString();
	}

	/**
	 * The vector must be non-null, and each element must be a String. An empty vector gives null,
	 * which callers use to skip the subject.
	 */
	public static String keywordsToString(Vector keywords)
	{
		if(!keywords.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			Object[] words = keywords.toArray();
			sb.append((String)words[0]);
			for(int i = 1; i < words.length; ++i)
			{
				sb.append(",");
				sb.append((String)words[i]);
			}
			return sb.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * With full false, only title, format, identifier, target format and target URL are written.
	 * With full true, the descriptive, vCard, date, language, type, publisher, extent, source and
	 * alias title, type and location fields are added between them. Only the element opened here
	 * is closed.
	 */
	public static void toXML(XMLStreamWriter writer, ResourceInfo info, boolean full) throws XMLStreamException
	{
		String value;

		// The check runs before the start tag, so namespace declarations are added to this root
		// only when an enclosing element has not already set them. This keeps nested output from
		// repeating the declarations.
		boolean prefixesWereAlreadySet = CXLNamespace.defaultNamespacePrefixesAlreadySet(writer);
		
		writeStartElement(writer, CXLNamespace.RESOURCE_META);
		if(!prefixesWereAlreadySet)	CXLNamespace.writeDefaultCXLNamespaces(writer);
		
		// Title (title)
		writeTextElement(writer, DublinCoreNamespace.TITLE, info.getResourceName());
		
		// Format (MIMEType)
		MIMEType mt = info.getResourceMIMETypeRef();
		if(mt != null)
			writeTextElement(writer, DublinCoreNamespace.FORMAT, mt.toString());

		// Identifier
		writeTextElement(writer, DublinCoreNamespace.IDENTIFIER, info.getURLToResource());

		// Format and identifier sit before this block and the target format and URL after it, so
		// both modes write them.
		if(full)
		{
			// Description (description)
			writeTextElement(writer, DublinCoreNamespace.DESCRIPTION, info.getResourceDescription());

			// Keywords (subject)
			String keywordsStr = keywordsToString(info.getKeywords());
			if(keywordsStr != null)
				writeTextElement(writer, DublinCoreNamespace.SUBJECT, keywordsStr);

			// Creator (creator)
			toXMLVCard(writer,
					DublinCoreNamespace.CREATOR,
					info.getResourceCreator(),
					info.getResourceCreatorEmail(),
					info.getResourceCreatorOrganization());
			
			// Contributor
			toXMLVCard(writer,
					DublinCoreNamespace.CONTRIBUTOR,
					info.getResourceAuthor(),
					info.getResourceAuthorEmail(),
					info.getResourceAuthorOrganization());

			// Rights Holder (rights-holder in dcterms)
			toXMLVCard(writer,
					DublinCoreTermsNamespace.RIGHTS_HOLDER,
					info.getResourceOwner(),
					info.getResourceOwnerEmail(),
					info.getResourceOwnerOrganization());

			// Created
			writeTextElement(writer, DublinCoreTermsNamespace.CREATED, XMLHelper.formatDate(info.getTimeResourceAddedRef()));

			// Modified
			writeTextElement(writer, DublinCoreTermsNamespace.MODIFIED, XMLHelper.formatDate(info.getTimeResourceModifiedRef()));

			// Language
			if(info.getLocale() != null && info.getLocale().getLanguage().length() > 0)
			{
				String lang = info.getLocale().getLanguage();
				String sCountry = info.getLocale().getCountry();
				if(sCountry != null && sCountry.length() > 0)
					lang += "-" + sCountry;
				writeTextElement(writer, DublinCoreNamespace.LANGUAGE, lang);
			}

			// Type
			writeTextElement(writer, DublinCoreNamespace.TYPE, info.getResourceOtherTypeInfo());

			// Publisher
			writeTextElement(writer, DublinCoreNamespace.PUBLISHER, "FIHMC CmapTools " + SysUtils.getApplicationVersion());

			// Extent
			if(info.getResourceSize() >= 0)
			{
				String size = Long.toString(info.getResourceSize());
				if(mt != null && mt.getMajorType().equals("x-nlk-project"))
					size += " children";
				else
					size += " bytes";
				writeTextElement(writer, DublinCoreTermsNamespace.EXTENT, size);
			}
			

			// Source (source)
			String source = getSource(info);
			if(source != null)
				writeTextElement(writer, DublinCoreNamespace.SOURCE, source);

			// Target Title
			value = (String) info.get(ResourceInfo.ALIAS_TARGET_NAME_KEY);
			if(value != null)
				writeTextElement(writer, CXLNamespace.TARGET_TITLE, value);

			// Target Other Type Information (type)
			value = (String) info.get(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY);
			if(value != null)
				writeTextElement(writer, CXLNamespace.TARGET_TYPE, value);

			// Target Location (colon delimited)
			ExtVector resourcePathExt = (ExtVector) info.get(ResourceInfo.ALIAS_TARGET_LOCATION_KEY);
			// The location vector holds path parts joined by ":", so [a, b, c] becomes "a:b:c".
			// The empty vector that fromXML installs writes nothing, and each element must be a
			// String.
			if(resourcePathExt != null && !resourcePathExt.isEmpty())
			{
				Enumeration en = resourcePathExt.elements();
				value = (String)en.nextElement();
				while(en.hasMoreElements())
				{
					value += ":" + (String)en.nextElement();
				}
				if(value != null)
					writeTextElement(writer, CXLNamespace.TARGET_LOCATION, value);
			}
		}

		// Target MIME Type
		MIMEType targetMt = (MIMEType) info.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
		if(targetMt != null)
			writeTextElement(writer, CXLNamespace.TARGET_FORMAT, targetMt.toString());

		// Target URL
		String targetUrl = (String) info.get(ResourceInfo.ALIAS_TARGET_URL);
		if(targetUrl != null)
			writeTextElement(writer, CXLNamespace.TARGET_IDENTIFIER, targetUrl);

		writer.writeEndElement();
	}

	/**
	 * Flattens the metadata into unqualified attributes of one resource-meta element, with no
	 * children and no namespace declarations. Target attributes use the local parts of the CXL
	 * QNames. StAX accepts attributes only directly after a start tag, so every write here must
	 * stay an attribute.
	 */
	public static void toXMLCompact(XMLStreamWriter writer, ResourceInfo info) throws XMLStreamException
	{
		String value;

		writeStartElement(writer, CXLNamespace.RESOURCE_META);

		// Title (title)
		value = info.getResourceName();
		if(value != null)
			writer.writeAttribute("title", value);
		
		// Format (MIMEType)
		MIMEType mt = info.getResourceMIMETypeRef();
		if(mt != null)
			writer.writeAttribute("format", mt.toString());

		// Identifier
		value = info.getURLToResource();
		if(value != null)
			writer.writeAttribute("identifier", value);

		// Description (description)
		value = info.getResourceDescription();
		if(value != null)
			writer.writeAttribute("description", value);

		// Keywords (subject)
		value = keywordsToString(info.getKeywords());
		if(value != null)
			writer.writeAttribute("keywords", value);

		// Language
		if(info.getLocale() != null && info.getLocale().getLanguage().length() > 0)
		{
			value = info.getLocale().getLanguage();
			String sCountry = info.getLocale().getCountry();
			if(sCountry != null && sCountry.length() > 0)
				value += "-" + sCountry;
			writer.writeAttribute("language", value);
		}

		// Creator (creator)
		value = safeConcat(info.getResourceCreator(),
				info.getResourceCreatorEmail(),
				info.getResourceCreatorOrganization());
		if(value != null)
			writer.writeAttribute("creator", value);
		
		// Contributor (author)
		value = safeConcat(info.getResourceAuthor(),
				info.getResourceAuthorEmail(),
				info.getResourceAuthorOrganization());
		if(value != null)
			writer.writeAttribute("author", value);

		// Rights Holder (owner)
		value = safeConcat(info.getResourceOwner(),
				info.getResourceOwnerEmail(),
				info.getResourceOwnerOrganization());
		if(value != null)
			writer.writeAttribute("owner", value);

		// Source (source)
		value = getSource(info);
		if(value != null)
			writer.writeAttribute("source", value);

		// Created
		value = XMLHelper.formatDate(info.getTimeResourceAddedRef());
		if(value != null)
			writer.writeAttribute("created", value);

		// Modified
		value = XMLHelper.formatDate(info.getTimeResourceModifiedRef());
		if(value != null)
			writer.writeAttribute("modified", value);

		// Type
		value = info.getResourceOtherTypeInfo();
		if(value != null)
			writer.writeAttribute("type", value);

		// Size
		if(info.getResourceSize() >= 0)
		{
			// The size attribute is the bare number, without the "bytes" or "children" suffix that
			// the element forms add.
			String size = Long.toString(info.getResourceSize());
			writer.writeAttribute("size", size);
		}
		
		// Target Title
		value = (String) info.get(ResourceInfo.ALIAS_TARGET_NAME_KEY);
		if(value != null)
			writer.writeAttribute(CXLNamespace.TARGET_TITLE.getLocalPart(), value);

		// Target Other Type Information (type)
		value = (String) info.get(ResourceInfo.ALIAS_TARGET_OTHERTYPEINFO_KEY);
		if(value != null)
			writer.writeAttribute(CXLNamespace.TARGET_TYPE.getLocalPart(), value);

		// Target Location (colon delimited)
		ExtVector resourcePathExt = (ExtVector) info.get(ResourceInfo.ALIAS_TARGET_LOCATION_KEY);
		if(resourcePathExt != null && !resourcePathExt.isEmpty())
		{
			Enumeration en = resourcePathExt.elements();
			value = (String)en.nextElement();
			while(en.hasMoreElements())
			{
				value += ":" + (String)en.nextElement();
			}
			if(value != null)
				writer.writeAttribute(CXLNamespace.TARGET_LOCATION.getLocalPart(), value);
		}

		// Target MIME Type
		mt = (MIMEType) info.get(ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
		if(mt != null)
			writer.writeAttribute(CXLNamespace.TARGET_FORMAT.getLocalPart(), mt.toString());

		// Target URL
		value = (String) info.get(ResourceInfo.ALIAS_TARGET_URL);
		if(value != null)
			writer.writeAttribute(CXLNamespace.TARGET_IDENTIFIER.getLocalPart(), value);
		
		writer.writeEndElement();
	}
	
	// Joins the parts with ":", leaving null parts empty; returns null when nothing was written
	private static String safeConcat(String... parts)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < parts.length; i++)
		{
			if(parts[i] != null)
			{
				sb.append(parts[i]);
			}
			// A separator follows every part but the last, so ("a", "b") gives "a:b", and three
			// parts get two colons.
			if(i < (parts.length - 1))
			{
				sb.append(":");
			}
		}
		String result = sb.toString();
		return result.isEmpty() ? null : result;
	}
}
