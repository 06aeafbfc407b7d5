/*
 * Holds the server, project and resource ids that locate one resource, given directly or read from
 * a ResourceInfo or ResourceReference; every constructor ends with checkIds, so no instance holds
 * a null id.
 */
package nlk.mom;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;

public class ResIdCombo
{
   private ObjectId _sid, _fid, _rid;
   
   public ResIdCombo(ObjectId sid, ObjectId fid, ObjectId rid)
   {
      _sid=sid; _fid=fid; _rid=rid;
      checkIds();
   }

   protected ResIdCombo(ResourceInfo ri)
   {
      if(ri==null)
         throw new IllegalArgumentException("Null ResourceInfo constructing ResIdCombo");
      _sid = ri.getCachedServerId();
      _fid = ri.getCachedProjectId();
      _rid = ri.getResourceId();
      checkIds();
   }

   protected ResIdCombo(ResourceReference rr)
   {
      if(rr==null)
         throw new IllegalArgumentException("Null ResourceReference constructing ResIdCombo");
      _sid = rr.getServerId();
      _fid = rr.getProjectId();
      _rid = rr.getResourceId();
      checkIds();
   }

   private void checkIds()
   {
      // Any null id throws IllegalArgumentException, whose message lists all three ids.
      if(_sid==null || _fid==null || _rid==null)
         throw new IllegalArgumentException("Null argument(s) constructing ResIdCombo:nt\tsid="+_sid+"\n\tfid="+_fid+"\n\trid="+_rid);
   }
   
   public ObjectId sid(){ return _sid; }
   public ObjectId fid(){ return _fid; }
   public ObjectId rid(){ return _rid; }
   
   @Override
   public String toString()
   {
      // Cannot meet a null id, because checkIds ran in every constructor.
      return "\tsid: "+_sid.toString() + "\n\tfid: "+ _fid.toString() + "\n\trid: "+_rid.toString();
   }

}
