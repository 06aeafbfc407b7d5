/*
 * Finds the knowledge-model folder that encloses a resource. findRlinkPath sends one synchronous
 * resource-manager request for the folder path and returns it reversed, without its last element
 * and without nulls. Both findKnolegeModel overloads take that list and return the first
 * ResourceInfo whose MIME minor type is "x-nlk-knowledgemodel". Because the list is reversed, the
 * match closest to the end of the reply's path wins.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.util.EventSynchronizer;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.GetResourceInfoPathToResourceEvt;
import nlk.event.resourceManager.GetResourceInfoPathToResourceRepEvt;

public class Utilities {
    
    /** Find the knolegde model that contains the resource given the resource's info. */
    public static ResourceInfo findKnolegeModel(core.base.Module mod, Core core, ResourceInfo ri){
       
        // Uses the cached server and project ids stored in the resource info, plus its resource
        // id.
        Vector rinfoPath
            = findRlinkPath(
                mod,
                core,
                ri.getCachedServerId(),
                ri.getCachedProjectId(),
                ri.getResourceId());
        // A null path means the lookup threw; an empty path falls through the loop and also gives
        // null.
        if( rinfoPath == null ) return( null );

        for( int i = 0; i < rinfoPath.size(); i++ ){

            // PlaceInfo entries share the list with folders and are skipped.
            if( !(rinfoPath.elementAt( i ) instanceof ResourceInfo) ) continue;
            ResourceInfo folder = (ResourceInfo)rinfoPath.elementAt( i );

            if( folder.getResourceMIMETypeRef().getMinorType().equals(
                "x-nlk-knowledgemodel" ) ){
                
                System.out.println("Knolege model found");
                    
                return( folder );
            }
        }
        return( null );
    
    }
    
    /** Find the knolegde model that contains the resource given the resource's serverId, projectId & id. */
    public static ResourceInfo findKnolegeModel(core.base.Module mod
                                                , Core core
                                                , ObjectId serverId
                                                , ObjectId projectId
                                                , ObjectId resourceId ){
        
        // Same scan as the other overload, with the ids passed in directly.
        Vector rinfoPath = findRlinkPath(mod, core, serverId, projectId, resourceId);
        if( rinfoPath == null ) return( null );

        for( int i = 0; i < rinfoPath.size(); i++ ){

            if( !(rinfoPath.elementAt( i ) instanceof ResourceInfo) ) continue;
            ResourceInfo folder = (ResourceInfo)rinfoPath.elementAt( i );

            if( folder.getResourceMIMETypeRef().getMinorType().equals(
                "x-nlk-knowledgemodel" ) ){
                
                System.out.println("Knolege model found");
                    
                return( folder );
            }
        }
        return( null );
    
    }
        
     public static Vector findRlinkPath(core.base.Module mod, Core core, ObjectId serverId, ObjectId projectId, ObjectId resourceId){
             
        try{   
             GetResourceInfoPathToResourceEvt evt =
                new GetResourceInfoPathToResourceEvt(
                    mod,
                    serverId,
                    projectId,
                    resourceId,
                    "guest",
                    "guest");
        
        EventSynchronizer eventSync = new EventSynchronizer( core, mod );
        
        eventSync.addEventToPost( evt );
        eventSync.addExpectedReplyEvent(
                new GetResourceInfoPathToResourceRepEvt() );
        eventSync.setNrExpectedReplies( 1 );
        eventSync.setTimeout( -1 );
        eventSync.go( 0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );
        
        GetResourceInfoPathToResourceRepEvt repEvt
                = (GetResourceInfoPathToResourceRepEvt)
                  eventSync.getReplyEvent();
        
        Vector temp = new Vector();
        // For a reply path [A, B, C, R] of size 4, idx starts at 2, so temp becomes [C, B, A] and
        // R is left out.
        if(repEvt._folderPath!=null){
            // walk the path backwards, skipping its last element
            for( int idx = repEvt._folderPath.size()-2; idx >= 0; idx-- ) {

                if( (repEvt._folderPath.elementAt( idx )) instanceof ResourceInfo ){

                    ResourceInfo rinf = (ResourceInfo) repEvt._folderPath.elementAt( idx );
                    temp.add( rinf );

                } else if( repEvt._folderPath.elementAt( idx ) != null ){

                    PlaceInfo p = (PlaceInfo) repEvt._folderPath.elementAt( idx );                
                    temp.add( p );

                }
            }
        }
        return( temp );

        }catch(Exception e){
		    e.printStackTrace();
		    return null;
	    }
     }
    
}
