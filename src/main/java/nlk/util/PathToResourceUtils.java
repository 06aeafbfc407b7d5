/*
 * Filters a path of ResourceInfo entries to the names of those whose minor type is
 * x-nlk-knowledgemodel, in path order; when includeResourceName is false, the entry at index 0 is
 * skipped.
 */
package nlk.util;

import java.util.Vector;

import nlk.base.ResourceInfo;

  public abstract class PathToResourceUtils
  {
    public static Vector getKnowledgeModelPath( Vector resourceInfoPath, boolean includeResourceName )
    {
      Vector kmPath = new Vector();
      
      int index = 0;
      if( !includeResourceName ) index = 1;

      for( int i=index; i < resourceInfoPath.size(); i++ )
      {
        ResourceInfo ri = (ResourceInfo)resourceInfoPath.elementAt(i);

        if( ri.getResourceMIMETypeRef().getMinorType().equals("x-nlk-knowledgemodel") )
        {
          kmPath.addElement( ri.getResourceName() );
        }
      }

      return kmPath;
    } // end getKnowledgeModelPath

  } // end PathToResourceUtils
