package nlk.conceptSuggester;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.Entity;
import nlk.base.GraphicalEntity;
import nlk.base.LinkingPhrase;
import nlk.util.CMapComponent;
import nlk.util.Cloner;

/**
* This class is helper to extract from a concept map
* only the concepts and relations related to a selection.
**/
public class ConceptSuggHelper {

    /**Constructor with ref to CMapComponent to be used
     * @param cmc a concept map component to obtain sub-maps
     **/
    public ConceptSuggHelper(CMapComponent cmc){
        // The component supplies both the selection and the map to copy.
        _cmc = cmc;

    }
    /**
     * Returns a copy of the concept map that keeps only the
     * selected concepts, linking phrases and connections.
     */
    public ConceptMap getSubMapFromSelection(){
        // Only concepts, linking phrases and connections are considered. An empty selection
        // removes all of them from the copy.
        Vector selEntities = new Vector();
        // extract all the selected entities
        Enumeration en = _cmc.getSelectedGraphicalEntitys();
        while(en.hasMoreElements()){
           Entity ent = ((GraphicalEntity)en.nextElement()).getEntityRef();
           // only concepts, linking phrases and connections are taken into account
           if(ent instanceof LinkingPhrase || ent instanceof Concept || ent instanceof Connection)
              selEntities.add(ent);
        }
        System.out.println("ConcepSuggHelper:: count selected entities >> ["+ selEntities.size()+ "]");

        ConceptMap prevCM = _cmc.getGraphicalConceptMapRef().getConceptMapRef();
        // get a copy of the ConceptMap so that no harm will be cause to the existing map
        ConceptMap cm = (ConceptMap) Cloner.deepCopy(prevCM);
        Vector allEntities = new Vector();
        // collect concepts, linking phrases and connections of the copy
        en = cm.getConceptRefs();
            while(en.hasMoreElements())
               allEntities.add(en.nextElement());
        en = cm.getLinkingPhraseRefs();
            while(en.hasMoreElements())
               allEntities.add(en.nextElement());
       en = cm.getConnectionRefs();
            while(en.hasMoreElements())
               allEntities.add(en.nextElement());
        System.out.println("ConcepSuggHelper:: count all entities >> ["+ allEntities.size()+ "]");

        // selected entities stay in the map, all others are removed
        Vector toRemove = new Vector();
        // compare all entities and mark the ones that are selected
        for(int i=0;i<allEntities.size();i++){
            Entity ent1 = (Entity)allEntities.get(i);
            for(int j=0;j<selEntities.size();j++){
                Entity ent2 = (Entity)selEntities.get(j);
                 // Matched by id because the selected entities come from the original map, while
                 // allEntities holds objects of the copy.
                 if(ent1.getId().equals(ent2.getId()))
                     toRemove.add(ent1);
            }
        }
        // drop the selected entities from the list of entities to delete
        allEntities.removeAll(toRemove);

        toRemove.clear();
        toRemove = null;

        // remove all others from the map
        for(int i=0;i<allEntities.size();i++){
            Entity ent = (Entity)allEntities.get(i);
                try {
                    // Removal failures are ignored, so an entity that is already gone does not
                    // stop the loop.
                    if(ent instanceof Concept)
                        cm.removeConcept(ent.getId());
                    else if(ent instanceof LinkingPhrase)
                        cm.removeLinkingPhrase(ent.getId());
                    else if(ent instanceof Connection)
                        cm.removeConnection(ent.getId());
                } catch (Exception e) {/*NOP maybe it was already removed*/}
        }
        try {
            // Any failure here is ignored, and the trimmed copy is returned either way.
            cm.makeConsistent();
        } catch (Exception e) {
        }

        return cm;
    }

    private CMapComponent _cmc = null;
}
