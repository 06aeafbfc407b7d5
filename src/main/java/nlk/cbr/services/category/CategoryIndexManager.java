package nlk.cbr.services.category;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.CBRQuery;
import nlk.cbr.services.category.dataModel.CMapInfo;
import nlk.cbr.services.category.dataModel.Category;
import nlk.cbr.services.category.dataModel.CategoryIndex;
import nlk.cbr.services.category.dataModel.Cluster;
import nlk.cbr.services.category.dataModel.DocumentInfo;
import nlk.cbr.services.category.dataModel.DocumentRep;
import nlk.cbr.services.category.dataModel.TFIDFCMapRep;
import nlk.cbr.services.category.util.MMU;

public class CategoryIndexManager
{
   public CategoryIndexManager( int percentageBreadth )
   {
      // The range check applies only here, so later changes through setSearchPreference are not
      // bounded by it.
      if( percentageBreadth < 0 || percentageBreadth > 100 )
         throw new IllegalArgumentException( "percentageBreadth" );
      _categoryIndexHelper = new CategoryIndexHelper();
      _categoryIndex = null;
      _percentageBreadth = percentageBreadth;

      // Construct the category index in a separate thread:
      Thread t = new Thread()
      {
         public void run()
         {
            initCategoryIndex();
         }
      };
      t.start();
   }

   /**
    * Matches the query's document representation against the index, using the current breadth
    * setting. The index must already be loaded.
    */
   public Category getCategory( CBRQuery cbrQuery )
      throws Exception
   {
      if( !_isIndexReady )
         throw new Exception( "Category index is not available" );
      return _categoryIndex.getMatchingCategory( cbrQuery.getDocumentRep(), _percentageBreadth );
   }

   public Category getCategory( ObjectId resourceId, int level )
      throws Exception
   {
      if( !_isIndexReady )
         throw new Exception( "Category index is not available" );
      return _categoryIndex.getCategory( resourceId, level );
   }

   public void setSearchPreference( int percentageBreadth )
   {
      _percentageBreadth = percentageBreadth;
      System.out.println( "Percentage Breadth is " + percentageBreadth );
   }

   /**
    * Reports true only once an index exists and has at least one root category. This covers both
    * "still loading" and "generated but empty".
    */
   public boolean isServiceAvailable()
   {
      if( !_isIndexReady || _categoryIndex == null )
         return false;      
      return _categoryIndex.hasRootCategories(); 
   }

   /**
    * A stored index is preferred. Generation runs only when loading throws, and it first waits for
    * the CBR index, because building needs the cmap representations that CBRIndexHelper guards.
    */
   private void initCategoryIndex()
   {
      try
      {
         // Try to load index from (persistent) store:
         _categoryIndex = _categoryIndexHelper.loadCategoryIndex();
         _isIndexReady = true;
      }
      catch( Exception xcp )
      {
         // Check if CBR Index is loaded and available:
         boolean isCBRIndexAvailable = CBRIndexHelper.isAccessible();
         while( !isCBRIndexAvailable )
         {
            try
            {
               // Polls once a minute and keeps waiting indefinitely. An interrupt is only printed,
               // and the loop goes on checking.
               Thread.sleep( 60 * 1000 );
            }
            catch( Exception ex )
            {
               ex.printStackTrace();
            }
            isCBRIndexAvailable = CBRIndexHelper.isAccessible();
         }         
         // Generate index now:
         System.out.println( "Regenerating category index..." );
         try
         {
            generateIndex();
         }
         catch( Exception xcp2 )
         {
            System.err.println( "Cannot generate index ...");
            // On failure, _categoryIndex may be null or partly built, because generateIndex
            // assigns it before clustering.
            return;
         }
         System.out.println( ".... index generation done" );
         _isIndexReady = true;
         _categoryIndex.print();
      }
   }

   public static int NUM_BUCKETS = 1;
   private static int NUM_CLUSTER_PER_BUCKET = 1;

   private void generateIndex()
      throws Exception
   {
      // generateCMapReps fills cmapsKDs as a side effect. computeDistanceCorrelations reads it
      // later, so this table must live across both calls.
      Hashtable cmapsKDs = new Hashtable();
      Hashtable cache = new Hashtable();
      Vector corpus =null;
      try
      {
         corpus = _categoryIndexHelper.generateCMapReps( cmapsKDs );
      }
      catch( Exception xcp )
      {
         xcp.printStackTrace();
         _categoryIndex = null;
         // If the corpus cannot be built, the index is left null and nothing is stored, so
         // isServiceAvailable keeps reporting false.
         throw xcp;
      }
      _categoryIndex = new CategoryIndex();
      // Category ids are drawn from this shared static counter, so it restarts at zero for each
      // fresh build.
      CATEGORY_ID_COUNTER = 0;
      System.out.println( "Corpus size: " + corpus.size() );
      // The order matters. Clustering creates the root categories, the correlations walk those
      // roots, and evaluation reports on the finished tree.
      clusterDataAgglomeratively( corpus, THRESHOLD_MERGE );
      computeDistanceCorrelations( cmapsKDs, cache );
      evaluateIndex();
      System.out.println( "End clustering..." );
      // Create a hashtable of resource ids pointing to cmap representations:
      Hashtable mapRepCache = new Hashtable( 203 );
      TFIDFCMapRep cmapRep;
      int numEntries = corpus.size();
      for( int i = 0; i < numEntries; ++i )
      {
         cmapRep = (TFIDFCMapRep)corpus.elementAt( i );
         mapRepCache.put( cmapRep.getResourceId(), cmapRep );
      }
      // Now verify the category index against the corpus:
      int numCorrectClassif = 0;
      int numIncorrectClassif = 0;
      int depth;
      String nameBestMatchingMap;
      numEntries = corpus.size();
      for( int i = 0; i < numEntries; ++i )
      {
         cmapRep = (TFIDFCMapRep)corpus.elementAt( i );
         DocumentInfo cmapInfo = cmapRep.getDocumentInfo();
         // Verification matches with breadth 0, independent of the configured _percentageBreadth.
         Category category = _categoryIndex.getMatchingCategory( cmapRep, 0 );
         ObjectId assignedCategoryId = cmapInfo.getAssignedCategoryId();
         if( category != null )
         {
            ObjectId matchedCategoryId = category.getId();
            String output = cmapInfo.getName() + "\t(" + assignedCategoryId + ")\t";
            nameBestMatchingMap = null;
            if( assignedCategoryId != null && assignedCategoryId.equals( matchedCategoryId ))
            {
               numCorrectClassif++;
               output += "Matched " + matchedCategoryId;
            }
            else
            {
               numIncorrectClassif++;
               nameBestMatchingMap = computeBestMatchingMap( cmapRep, category, mapRepCache );
               depth = getDistanceToSubcategory( cmapRep, category );
               output += "Missmatched " + matchedCategoryId + " with a distance of " + depth + " ";
            }
            if( category.isVirtual())
               output += "(virtual)";
            else
               output += "(real)";
            if( nameBestMatchingMap != null )
               output += "\t Best matching map: " + nameBestMatchingMap;
            System.out.println( output );
         }
         else
         {
            System.out.println( cmapInfo.getName() + " (" + assignedCategoryId + ")   \tNot assigned!" );
            // A document that was never assigned a category counts as correct when nothing matched
            // either.
            if( assignedCategoryId == null )
               numCorrectClassif++;
            else
               numIncorrectClassif++;
         }
      }
      System.out.println( "Number of correct classification: " + numCorrectClassif );
      System.out.println( "Number of missclassification: " + numIncorrectClassif );
      // A failure while storing is only printed. The in-memory index stays in use even though it
      // was not persisted.
      try
      {
         _categoryIndexHelper.storeCategoryIndex( _categoryIndex );
      }
      catch( Exception xcp )
      {
         xcp.printStackTrace();
      }
   }

   /**
    * Returns the name of the cluster member most similar to the source map, with the similarity in
    * brackets, e.g. "mapX (0.42)". Only similarities above 0 count, so if none qualify the result
    * is " (0.0)". Every member of the category's cluster must have an entry in cmapRepCache.
    */
   private String computeBestMatchingMap( TFIDFCMapRep sourceMapRep, Category category, Hashtable cmapRepCache )
   {
      float maxSimilarity = 0.0f;
      float similarity;
      String nameBestMatchingMap = "";
      CMapInfo cmapInfo;
      TFIDFCMapRep cmapRep;
      Enumeration enumDocus = category.getCluster().getDocumentInfos();
      while( enumDocus.hasMoreElements())
      {
         cmapInfo = (CMapInfo)enumDocus.nextElement();
         cmapRep = (TFIDFCMapRep)cmapRepCache.get( cmapInfo.getResourceId());
         similarity = cmapRep.similareTo( sourceMapRep );
         if( similarity > maxSimilarity )
         {
            maxSimilarity = similarity;
            nameBestMatchingMap = cmapInfo.getName();
         }
      }
      return nameBestMatchingMap + " (" + maxSimilarity + ")";
   }

   /**
    * First clusters each bucket on its own, then pools whatever clusters remain in all buckets and
    * turns them into root categories. The subcategories table collects, under each surviving
    * cluster id, the categories built during merging.
    */
   private void clusterDataAgglomeratively( Vector corpus, float thresholdMerge )
      throws Exception
   {
      // Generate buckets:
      Vector buckets = generateBuckets( NUM_BUCKETS, corpus );
      Hashtable subcategories = new Hashtable();
      // Process each bucket:
      for( int i = 0; i < NUM_BUCKETS; ++i )
      {
         Vector bucket = (Vector)buckets.elementAt( i );
         clusterData( bucket, thresholdMerge, subcategories );
      }
      // For the final merging, pool all non-final clusters from the buckets
      // into 1 bucket:
      Vector finalBucket = new Vector();
      Vector bucket;
      int numClusters;
      for( int i = 0; i < NUM_BUCKETS; ++i )
      {
         bucket = (Vector)buckets.elementAt( i );
         numClusters = bucket.size();
         for( int j = 0; j < numClusters; ++j )
            finalBucket.addElement( bucket.elementAt( j ));
      }
      // Now process the final bucket:
      updateIndex( finalBucket, subcategories );
   }

   /**
    * Splits the corpus into numBuckets buckets of Cluster objects, one per document. Each bucket
    * first gets corpus.size() / numBuckets entries, and the remainder is dealt out round robin
    * from bucket 0. For example, 23 documents in 4 buckets gives 5 each, and the last 3 go to
    * buckets 0, 1 and 2. numBuckets must be at least 1.
    */
   private Vector generateBuckets( int numBuckets, Vector corpus )
   {
      // Put each data entry into a cluster:
      int numEntriesPerBucket = corpus.size() / numBuckets;
      Enumeration enumDocuments = corpus.elements();
      // Pre-allocate the buckets:
      Vector buckets = new Vector( numBuckets );
      Vector bucket;
      for( int i = 0; i < numBuckets; ++i )
      {
         // The extra 10 slots leave room for the remainder added below.
         bucket = new Vector( numEntriesPerBucket + 10 );
         for( int j = 0; j < numEntriesPerBucket; ++j )
         {
            // Transform sourcerep into a clusterable representation:
            DocumentRep documentRep = (DocumentRep)enumDocuments.nextElement();
            Cluster cluster = new Cluster( documentRep );
            bucket.addElement( cluster );
         }
         buckets.addElement( bucket );
      }      
      int j = 0;
      while( enumDocuments.hasMoreElements())
      {
         // Transform sourcerep into a clusterable representation:
         DocumentRep documentRep = (DocumentRep)enumDocuments.nextElement();
         Cluster cluster = new Cluster( documentRep );
         bucket = (Vector)buckets.elementAt( j );
         bucket.addElement( cluster );
         ++j;
         if( j == numBuckets )
            j = 0;
      }
      return buckets;
   }

   /**
    * Greedy agglomerative clustering, done in place on the vector. Each pass merges the most
    * similar pair. It stops when the best similarity is not above thresholdMerge, or when only
    * NUM_CLUSTER_PER_BUCKET clusters are left.
    */
   private void clusterData( Vector clusters, float thresholdMerge, Hashtable categories )
      throws Exception
   {
      if( clusters.size() <= NUM_CLUSTER_PER_BUCKET )
         return;
      Cluster clusterA;
      Cluster clusterB;
      int indexOfClusterA;
      int indexOfClusterB;
      int numClusters = clusters.size();
      while( true )
      {
         float maxSimilarity = 0.0f;
         float similarity;
         indexOfClusterA = 0;
         indexOfClusterB = 0;
         // Find the 2 most similar clusters:
         for( int i = 0; i < numClusters; ++i )
         {
            // Starting j at i + 1 means each pair is compared once and indexOfClusterA is always
            // smaller than indexOfClusterB. Removing either index afterwards therefore leaves the
            // other valid.
            for( int j = i + 1; j < numClusters; ++j )
            {
               clusterA = (Cluster)clusters.elementAt( i );
               clusterB = (Cluster)clusters.elementAt( j );
               similarity = clusterA.similarTo( clusterB );
               // The comparison is strict, so on ties the first pair found wins. If every
               // similarity is 0, maxSimilarity stays 0 and no merge happens, whatever the
               // threshold.
               if( similarity > maxSimilarity )
               {
                  indexOfClusterA = i;
                  indexOfClusterB = j;
                  maxSimilarity = similarity;
               }
            }
         }
         // Check if they are similar enough to be merged:
         if( maxSimilarity > thresholdMerge )
         {
            clusterA = (Cluster)clusters.elementAt( indexOfClusterA );
            clusterB = (Cluster)clusters.elementAt( indexOfClusterB );
            evaluateAndMergeClusters( clusters, clusterA, clusterB, indexOfClusterA, indexOfClusterB, categories );
            // evaluateAndMergeClusters always removes exactly one of the two clusters from the
            // vector, so the count drops by one.
            numClusters -= 1;
            if( numClusters <= NUM_CLUSTER_PER_BUCKET )
               break;
         }
         else
            break;
      }
   }

   public void evaluateAndMergeClusters( Vector clusters, Cluster clusterA, Cluster clusterB, int indexA, int indexB, Hashtable categories )
      throws Exception
   {
      // These are the 2 most similar clusters and they are above the threshold of
      // being merged. Check their size and if one of them contains a virtual
      // subcategory, then we add the clusters as a subcategory of the virtual one.
      // If we don't have virtual categories we check if the both clusters can have
      // their own category by examining their size.
      // And last but not least we check if one cluster can have a subcategory.

      int sizeA = clusterA.getSize();
      int sizeB = clusterB.getSize();
      // The size difference relative to the larger cluster, between 0 and 1. For example, sizes 12
      // and 20 give 8 / 20 = 0.4. Below 0.6 the pair counts as balanced.
      float relativeSizeDiff = (float)Math.abs( sizeA - sizeB ) / (float)Math.max( sizeA, sizeB );
      // Both entries are taken out of the table. The merged result is put back only under the id
      // of the cluster that survives, so the absorbed cluster's id no longer has an entry.
      Vector subcategoriesA = (Vector)categories.remove( clusterA.getId());
      Vector subcategoriesB = (Vector)categories.remove( clusterB.getId());
      // Either of these may return null, for an undersized cluster or one not worth its own
      // category. They must run before the merge, while each cluster still has its own size.
      Category categoryA = makeNewCategoryIfNecessary( clusterA, subcategoriesA );
      Category categoryB = makeNewCategoryIfNecessary( clusterB, subcategoriesB );
      Category newCategory;
      // Balanced merge of two full-sized clusters: both sides end up beneath a new category built
      // from the merged cluster.
      if( sizeA >= MIN_CLUSTER_SIZE && sizeB >= MIN_CLUSTER_SIZE && relativeSizeDiff < 0.6f )
      {
         // The existing clusters are both larger than MIN_CLUSTER_SIZE.
         // We always assign a root category for them. If both categories already
         // exist then we add them as a sub form them.
         if( categoryA == null && categoryB == null )
         {
            // If the subcategories already is virtual then we take this vitual category
            // as the category (if the merger of 2 cluster has all documents in it's
            // virtual subspace.
            if( ((Category)subcategoriesA.firstElement()).isVirtual() && ((Category)subcategoriesB.firstElement()).isVirtual())
            {
               categoryA = new Category( (Cluster)clusterA.clone(), Category.REAL );
               addSubcategories( categoryA, subcategoriesA );
               _categoryIndexHelper.storeCategory( categoryA );
               categoryB = new Category( (Cluster)clusterB.clone(), Category.REAL );
               addSubcategories( categoryB, subcategoriesB );
               _categoryIndexHelper.storeCategory( categoryB );
            }
         }
         // Now check who is bigger and statistically has the better concept.
         // If both are equally well distributed then it doesnt matter which one we chose:
         if( sizeA > sizeB )
         {
            clusterA.merge( clusterB );
            clusters.removeElementAt( indexB );
            // Each new category gets a clone of the cluster, so later merges into the live cluster
            // do not change the stored category.
            newCategory = new Category( (Cluster)clusterA.clone(), Category.REAL );
            Vector newSubcategories = new Vector( 1 );
            newSubcategories.addElement( newCategory );
            categories.put( clusterA.getId(), newSubcategories );
         }
         else
         {
            clusterB.merge( clusterA );
            clusters.removeElementAt( indexA );
            newCategory = new Category( (Cluster)clusterB.clone(), Category.REAL );
            Vector newSubcategories = new Vector( 1 );
            newSubcategories.addElement( newCategory );
            categories.put( clusterB.getId(), newSubcategories );
         }
         if( categoryA != null )
            newCategory.addSubcategory( categoryA );
         else
            addSubcategories( newCategory, subcategoriesA );
         if( categoryB != null )
            newCategory.addSubcategory( categoryB );
         else
            addSubcategories( newCategory, subcategoriesB );
         _categoryIndexHelper.storeCategory( newCategory );
      }
      else
      {
         if( categoryA != null )
         {
            subcategoriesA = new Vector( 1 );
            subcategoriesA.addElement( categoryA );
         }
         if( categoryB != null )
         {
            subcategoriesB = new Vector( 1 );
            subcategoriesB.addElement( categoryB );
         }
         // Check if one of the clusters has a subcategory:
         if( sizeA > sizeB )
         {
            // A full-sized cluster absorbing an undersized one. The small cluster's documents go
            // into the first subcategory, which is reused if it is virtual or otherwise created
            // with type 1.
            if( sizeA >= MIN_CLUSTER_SIZE && sizeB < MIN_CLUSTER_SIZE )
            {
               // Only if we don't have the same distribution in the other of the clusters then
               // we leave the smaller cluster as a subcategory for the bigger cluster:
               if( subcategoriesA != null )
               {
                  // First test if there is a virtual subcategory or if this cluster is an
                  // unresolved one.
                  // TODO: Instead of just extending the existing virtual category we have to verify
                  // and may have to remove it and add all of it's subcategory as a subcategory to this
                  // newly setted up category.
                  Category category = (Category)subcategoriesA.firstElement();
                  if( !category.isVirtual())
                  {
                     // This category either is an unresolved or another type which is not allowed to have
                     // a virtual sub category:
                     Cluster virtualCluster = new Cluster( clusterB );
                     category = new Category( virtualCluster, Category.VIRTUAL );
                     _categoryIndexHelper.storeCategory( category );
                     subcategoriesA.insertElementAt( category, 0 );
                  }
                  else
                  {
                     Cluster virtualCluster = category.getCluster();
                     virtualCluster.merge( clusterB );
                     // A virtual category is promoted to type 2 only when it grows past
                     // MIN_CLUSTER_SIZE, so a size of exactly 10 stays virtual.
                     if( virtualCluster.getSize() > MIN_CLUSTER_SIZE )
                        category.setType( Category.REAL );
                     category.update();
                     _categoryIndexHelper.storeCategory( category );
                  }

               }
               else
               {
                  // Since we didnt init sub categories up to now we alloc 3 spaces:
                  subcategoriesA = new Vector( 3 );
                  Cluster virtualCluster = new Cluster( clusterB );
                  Category category = new Category( virtualCluster, Category.VIRTUAL );
                  _categoryIndexHelper.storeCategory( category );
                  subcategoriesA.insertElementAt( category, 0 );

               }
            }
            // Merge the 2 clusters:
            clusterA.merge( clusterB );
            clusters.removeElementAt( indexB );
            // The lists are joined so that no subcategory is lost. The surviving cluster's list
            // comes first, which keeps a virtual subcategory at index 0.
            if( subcategoriesA != null && subcategoriesB != null )
            {
               subcategoriesA.addAll( subcategoriesB );
               categories.put( clusterA.getId(), subcategoriesA );
            }
            else if( subcategoriesA != null )
               categories.put( clusterA.getId(), subcategoriesA );
            else if( subcategoriesB != null )
               categories.put( clusterA.getId(), subcategoriesB );
         }
         else
         {
            // Mirrors the branch above, with B as the larger cluster absorbing A.
            if( sizeB >= MIN_CLUSTER_SIZE && sizeA < MIN_CLUSTER_SIZE )
            {
               if( subcategoriesB != null )
               {
                  // Test: see if there is a virtual subcategory or if this cluster
                  // is a new unresolved one:
                  Category category = (Category)subcategoriesB.firstElement();
                  if( !category.isVirtual())
                  {
                     // Make a new virtual subcategory:
                     Cluster virtualCluster = new Cluster( clusterA );
                     category = new Category( virtualCluster, Category.VIRTUAL );
                     _categoryIndexHelper.storeCategory( category );
                     subcategoriesB.insertElementAt( category, 0 );
                  }
                  else
                  {
                     // Extend the cluster:
                     Cluster virtualCluster = category.getCluster();
                     virtualCluster.merge( clusterA );
                     if( virtualCluster.getSize() > MIN_CLUSTER_SIZE )
                        category.setType( Category.REAL );
                     category.update();
                     _categoryIndexHelper.storeCategory( category );
                  }
               }
               else
               {
                  // Since we didnt init sub categories up to now we alloc 3 spaces:
                  subcategoriesB = new Vector( 3 );
                  Cluster virtualCluster = new Cluster( clusterA );
                  Category category = new Category( virtualCluster, Category.VIRTUAL );
                  _categoryIndexHelper.storeCategory( category );
                  subcategoriesB.insertElementAt( category, 0 );
               }            
            }
            // Merge the 2 clusters:
            clusterB.merge( clusterA );
            clusters.removeElementAt( indexA );
            if( subcategoriesB != null && subcategoriesA != null )
            {
               subcategoriesB.addAll( subcategoriesA );
               categories.put( clusterB.getId(), subcategoriesB );
            }
            else if( subcategoriesA != null )
               categories.put( clusterB.getId(), subcategoriesA );
            else if( subcategoriesB != null )
               categories.put( clusterB.getId(), subcategoriesB );
         }
      }
   }

   /**
    * Turns each pooled cluster into a root category. Clusters below MIN_CLUSTER_SIZE are only
    * printed and never enter the index.
    */
   private void updateIndex( Vector finalMergedClusters, Hashtable categories )
      throws Exception
   {
      // We need only to check the still referenced clusters:
      int numMergedClusters = finalMergedClusters.size();
      for( int i = 0; i < numMergedClusters; ++i )
      {
         Cluster cluster = (Cluster)finalMergedClusters.elementAt( i );
         // Check if the size of the cluster is still valid:
         if( cluster.getSize() < MIN_CLUSTER_SIZE )
         {
            System.out.println( "Ignoring the following cluster:" );
            cluster.printNamesOfAssignedDocuments();
         }
         else
         {
            Vector subcategoriesOfCluster = (Vector)categories.remove( cluster.getId());
            if( subcategoriesOfCluster != null )
            {
               // A cluster holding two or more subcategories gets a new type 2 parent over them.
               if( subcategoriesOfCluster.size() >= 2 )
               {
                  Category category = new Category( cluster, Category.REAL );
                  addSubcategories( category, subcategoriesOfCluster );
                  _categoryIndexHelper.storeCategory( category );
                  _categoryIndex.addRootCategory( category );
               }
               else
               {
                  // If we have only a single sub category then neglect this category:
                  Category category = (Category)subcategoriesOfCluster.firstElement();
                  _categoryIndex.addRootCategory( category );
               }
            }
            else
            {
               // This cluster has no leaf categories assigned to it:
               Category category = new Category( cluster, Category.REAL );
               _categoryIndexHelper.storeCategory( category );
               _categoryIndex.addRootCategory( category );
            }
         }
      }
      // Finally look at all clusters which we might have missed:
      Vector subcategoriesOfCluster;
      Enumeration enumCategories = categories.elements();
      while( enumCategories.hasMoreElements())
      {
         subcategoriesOfCluster = (Vector)enumCategories.nextElement();
         Enumeration enumClusters = subcategoriesOfCluster.elements();
         while( enumClusters.hasMoreElements())
         {
            Category category = (Category)enumClusters.nextElement();
            System.out.println( "This is still a cluster not referenced" );
            category.print(0);
         }
      }
   }

   /**
    * Returns a new type 2 category for the cluster, already stored and holding the given
    * subcategories, or null when no new level is warranted. It returns null when the cluster is
    * below MIN_CLUSTER_SIZE. It creates a category when there are no subcategories, when there are
    * already MAX_NUM_SUBCATEGORIES_PER_CATEGORY or more, or when the cluster outgrows its largest
    * non-virtual subcategory by more than MAX_CLUSTER_SIZE_DIFF. For example, a cluster of 25 over
    * a largest subcategory of 14 gives 11 > 9, so a category is created.
    */
   private Category makeNewCategoryIfNecessary( Cluster cluster, Vector subcategories )
      throws Exception
   {
      int size = cluster.getSize();
      Category newCategory = null;
      if( size < MIN_CLUSTER_SIZE )
         return null;
      if( subcategories == null )
      {
         // Clone the cluster for storing in a new category:
         newCategory = new Category( (Cluster)cluster.clone(), Category.REAL );
      }
      else if( subcategories.size() >= MAX_NUM_SUBCATEGORIES_PER_CATEGORY )
      {
         newCategory = new Category( (Cluster)cluster.clone(), Category.REAL );
      }
      else
      {
         int maxSize = 0;
         int numChildren = subcategories.size();
         for( int i = 0; i < numChildren; ++i )
         {
            Category subCategory = (Category)subcategories.elementAt( i );
            // Virtual subcategories are left out of the size comparison. If all of them are
            // virtual, maxSize stays 0 and the whole cluster size is compared.
            if( !subCategory.isVirtual())
            {
               int subcategorySize = subCategory.getSize();
               if( subcategorySize > maxSize )
                  maxSize = subcategorySize;
            }
         }
         if( cluster.getSize() - maxSize > MAX_CLUSTER_SIZE_DIFF )
            newCategory = new Category( (Cluster)cluster.clone(), Category.REAL );
      }
      if( newCategory != null )
      {
         if( subcategories != null )
            addSubcategories( newCategory, subcategories );
         _categoryIndexHelper.storeCategory( newCategory );
      }
      return newCategory;
   }

   /**
    * A null list is accepted and adds nothing.
    */
   private void addSubcategories( Category category, Vector subcategories )
   {
      // This method is used to add the subcategories belonging to a cluster to the
      // category itself.
      if( subcategories == null )
         return;
      int numEntries = subcategories.size();
      for( int i = 0; i < numEntries; ++i )
         category.addSubcategory( (Category)subcategories.elementAt( i ));
   }

   /**
    * Computes and stores distance correlations for every category returned by getSubcategories
    * under each root.
    */
   private void computeDistanceCorrelations( Hashtable cmapsKDs, Hashtable cache )
      throws Exception
   {
      Vector rootCategories = _categoryIndex.getCategories();
      int numEntries = rootCategories.size();
      for( int i = 0; i < numEntries; ++i )
      {
         Category rootCategory = (Category)rootCategories.elementAt( i );
         Vector categories = getSubcategories( rootCategory );
         int numCategories = categories.size();
         for( int j = 0; j < numCategories; ++j )
         {
            Category category = (Category)categories.elementAt( j );
            category.computeDistanceCorrelations( cmapsKDs, cache );
            _categoryIndexHelper.storeCategory( category );
            // Replaces each processed entry with a marker in the local list, which
            // getSubcategories built for this call alone.
            categories.setElementAt( "done", j );
         }
      }
   }

   /**
    * Depth-first walk with an explicit stack. Leaves are always collected. Inner categories are
    * collected only when their size is at most MAX_SIZE_CATEGORY_FOR_KD. The root itself is
    * included when it qualifies. A category reached through more than one parent is pushed, and
    * may be collected, once for each path.
    */
   private Vector getSubcategories( Category rootCategory )
      throws Exception
   {
      Vector categoriesWKD = new Vector( 50 ); // Vector of subcategories which qualify for K-d table computation:
      Vector stack = new Vector( 20 );
      stack.addElement( rootCategory );
      int indexLast;
      while( stack.size() > 0 )
      {
         indexLast = stack.size() - 1;
         Category current = (Category)stack.remove( indexLast );
         if( current.getNumSubcategories() > 0 )
         {
            // We only compute K-d tables for categories which are of a certain size:
            if( current.getSize() <= MAX_SIZE_CATEGORY_FOR_KD )
               categoriesWKD.addElement( current );
            Enumeration enumSubcategoryIds = current.getSubcategoryIds();
            while( enumSubcategoryIds.hasMoreElements())
            {
               // It is quite likely that several of thie subcategories already have an entry in the
               // stack, by just pushing them into the stack and later checking them is not very
               // expensive because they might already be loaded in memory.
               ObjectId categoryId = (ObjectId)enumSubcategoryIds.nextElement();
               Category category = _categoryIndexHelper.loadCategory( categoryId );
               stack.addElement( category );
            }
         }
         else
            categoriesWKD.addElement( current );
      }
      return categoriesWKD;
   }

   private int getDistanceToSubcategory( TFIDFCMapRep cmapRep, Category category )
      throws Exception
   {
      return _categoryIndex.getDistanceToCategory( cmapRep, category );
   }

   /**
    * Gathers and prints tree statistics. Each root counts as one hierarchy and also as one
    * category.
    */
   private void evaluateIndex()
      throws Exception
   {
      IndexInfo indexInfo = new IndexInfo();
      Vector categories = _categoryIndex.getCategories();
      int numCategories = categories.size();
      for( int i = 0; i < numCategories; ++i )
      {
         Category category = (Category)categories.elementAt( i );
         indexInfo._numHierarchies += 1;
         indexInfo._numSubCategories += 1;
         traverseSubcategories( category, indexInfo, 0 );
      }
      indexInfo.print();
   }

   /**
    * Roots are at depth 0, so a root with no subcategories is a leaf of depth 0. Subcategories are
    * loaded through MMU by id.
    */
   private void traverseSubcategories( Category category, IndexInfo indexInfo, int depth )
      throws Exception
   {
      Enumeration enumSubcategoryIds = category.getSubcategoryIds();
      if( enumSubcategoryIds.hasMoreElements())
      {
         while( enumSubcategoryIds.hasMoreElements())
         {
            ObjectId subcategoryId = (ObjectId)enumSubcategoryIds.nextElement();
            Category nextCategory = MMU.getCategory( subcategoryId );
            indexInfo._numSubCategories += 1;
            traverseSubcategories( nextCategory, indexInfo, depth + 1 );
         }
      }
      else
      {
         // This is a leaf category:
         indexInfo._numLeafSubcategories += 1;
         if( indexInfo._maxDepth < depth )
            indexInfo._maxDepth = depth;
      }
   }

   /**
    * An inner, non-static class, so instances exist only with an enclosing manager. The counters
    * start at zero and are filled in by evaluateIndex and traverseSubcategories.
    */
   public class IndexInfo
   {
      public void print()
      {
         System.out.println( "Number of hierarchies:                " + _numHierarchies );
         System.out.println( "Number of leaf subcategories:         " + _numLeafSubcategories );
         System.out.println( "Number of categories & subcategories: " + _numSubCategories );
         System.out.println( "Depth of hierarchies:                 " + _maxDepth );
      }

      public int _numLeafSubcategories = 0;
      public int _numSubCategories = 0;
      public int _maxDepth = 0;
      public int _numHierarchies = 0;
   }

   private volatile CategoryIndex _categoryIndex;
   private volatile boolean _isIndexReady = false;
   private CategoryIndexHelper _categoryIndexHelper;
   // Percentage Breadth is an integer that can vary between 0 and 100.
   // The percentage breadth decides how broad the categorization result should be.
   private int _percentageBreadth;

   // Clusterer properties
   public static int MIN_CLUSTER_SIZE = 10;
   public static int MAX_CLUSTER_SIZE_DIFF = 9;
   public static int MAX_NUM_SUBCATEGORIES_PER_CATEGORY = 3;
   public static int MAX_NUM_KEYWORDS_PER_CATEGORY = 50;
   public static int MAX_SIZE_CATEGORY_FOR_KD = 150;
   public static float THRESHOLD_MERGE = 0.01f;
   public static float MIN_KEYWORD_WEIGHT = 0.001f;
   public static String CATEGORY_INDEX_NAME = "categoryIndex.bin";
   public static int CATEGORY_ID_COUNTER = 0;
}
