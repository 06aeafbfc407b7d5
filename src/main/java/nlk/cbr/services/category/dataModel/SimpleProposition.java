/*
 * Holds one concept-map proposition as the labels of its first concept, linking phrase and second
 * concept, together with the resource, project and server ids of the map it came from. Values are
 * set once in the constructor and only read afterwards.
 */
package nlk.cbr.services.category.dataModel;

import nlk.base.ObjectId;

public class SimpleProposition
   {
   private String _firstConcept;
   private String _link;
   private String _secondConcept;
   private ObjectId _resourceId;
   private ObjectId _projectId;
   private ObjectId _serverId;

   public SimpleProposition (String firstConcept, String link, String secondConcept, ObjectId resourceId,
      ObjectId projectId, ObjectId serverId)
      {
      // Every argument is required; the first null found throws NullPointerException naming that
      // parameter.
      if (firstConcept == null)
         throw new NullPointerException ("firstConcept");

      if (link == null)
         throw new NullPointerException ("link");

      if (secondConcept == null)
         throw new NullPointerException ("secondConcept");

      if (resourceId == null)
         throw new NullPointerException ("resourceId");

      if (projectId == null)
         throw new NullPointerException ("projectId");

      if (serverId == null)
         throw new NullPointerException ("serverId");
      
      _firstConcept = firstConcept;
      _link = link;
      _secondConcept = secondConcept;
      _resourceId = resourceId;
      _projectId = projectId;
      _serverId = serverId;
      }

   /**
    * Joins the three labels with single spaces, e.g. "dog eats bone".
    */
   public String getProposition()
      {
      return _firstConcept + " " + _link + " " + _secondConcept;
      }


   public ObjectId getResourceId()
      {
      return _resourceId;
      }

   public ObjectId getProjectId()
      {
      return _projectId;
      }

   public ObjectId getServerId()
      {
      return _serverId;
      }
   }
