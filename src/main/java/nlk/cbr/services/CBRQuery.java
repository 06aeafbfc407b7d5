/*
 * Pairs a keyword query with the DocumentRep of the target document, whose id CBRQueryManager
 * removes from category results.
 */
package nlk.cbr.services;

import java.util.Vector;

import nlk.cbr.services.category.dataModel.DocumentRep;

public class CBRQuery extends Query
{
	private DocumentRep _documentRep;
	
	public CBRQuery(DocumentRep documentRep, Vector keywords)
	{
		super(keywords);
		_documentRep = documentRep;
	}
	
	public DocumentRep getDocumentRep()
	{
		return _documentRep;
	}
}
