/*
 * Builds the vector-style representations of every concept map in the corpus, and saves and loads
 * the category index and single categories as Java-serialized files in a CategoryIndex folder
 * under the private server's working directory. generateCMapReps takes each map from
 * CBRIndexHelper.getCmapsInCorpus and wraps it in a TFIDFCMapRep. It also fills the caller's table
 * with a CMapKD per map. Each load and store method first calls init lazily, so the folder path is
 * known before any file name is built.
 */
package nlk.cbr.services.category;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.category.dataModel.CMapKD;
import nlk.cbr.services.category.dataModel.Category;
import nlk.cbr.services.category.dataModel.CategoryIndex;
import nlk.cbr.services.category.dataModel.SimpleCMap;
import nlk.cbr.services.category.dataModel.TFIDFCMapRep;
import nlk.resio.PrivServer;

/**
 * This class provides persistence routines for categories and category indexes.
 */
public class CategoryIndexHelper {
    /**
     * Null until init runs; every persistence method checks this field to decide whether to call
     * init first.
     */
    private static String _workingDirName;


    /**
     * Generate Category Index Cmap representations.
     */
    public static Vector generateCMapReps(Hashtable cmapsKDs) throws Exception {
        Vector cmapReps = new Vector();
        Enumeration enumSimpleCMaps = CBRIndexHelper.getCmapsInCorpus();

        while (enumSimpleCMaps.hasMoreElements()) {
            SimpleCMap simpleCMap = (SimpleCMap) enumSimpleCMaps.nextElement();
            System.out.println("Constructing representation for map " + simpleCMap.getCMapInfo().getName());
            TFIDFCMapRep cmapRep = new TFIDFCMapRep(simpleCMap);

            // With the flags below, inverse-frequency adjustment is skipped and link relations are
            // added.
            if (APPLY_TFIDF) {
                cmapRep.adjustInverseFreq();
            }
            if (INCLUDE_LINK_RELATIONS) {
                cmapRep.includeLinks(simpleCMap);
            }
            cmapReps.addElement(cmapRep);

            // Instantiate CMapKD
            CMapKD cmapKD = new CMapKD(simpleCMap);
            // The caller's table is an output parameter keyed by resource id; a map with a
            // repeated id replaces the earlier entry.
            cmapsKDs.put(cmapRep.getResourceId(), cmapKD);
        }
        return (cmapReps);
    }

    /**
     *  Loads the category index from disk.
     */
    public static CategoryIndex loadCategoryIndex() throws Exception {
        if (_workingDirName == null) {
            init();
        }

        String filename = _workingDirName + File.separator + CategoryIndexManager.CATEGORY_INDEX_NAME;
        File file = new File(filename);

        // A missing index gives a plain Exception rather than an empty index, so callers must
        // build and store one first.
        if (!file.exists()) {
            throw (new Exception("Unable to find category index."));
        }

        ObjectInputStream iStream = null;
        CategoryIndex categoryIndex;

        // The finally block closes the stream even when readObject or the cast throws.
        try {
            iStream = new ObjectInputStream(new FileInputStream(file));
            categoryIndex = (CategoryIndex) iStream.readObject();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
        }
        return categoryIndex;
    }

    /**
     * Stores the category index to disk.
     */
    public static void storeCategoryIndex(CategoryIndex categoryIndex) throws Exception {
        if (_workingDirName == null) {
            init();
        }

        String filename = _workingDirName + File.separator + CategoryIndexManager.CATEGORY_INDEX_NAME;
        File file = new File(filename);

        // Any previous index file is removed so the new serialized object is written to a fresh
        // file.
        if (file.exists()) {
            file.delete();
        }

        ObjectOutputStream oStream = null;
        try {
            oStream = new ObjectOutputStream(new FileOutputStream(file));
            oStream.writeObject(categoryIndex);
        } finally {
            if (oStream != null) {
                oStream.close();
            }
        }
    }

    /**
     *  Loads a category from disk.
     */
    public static Category loadCategory(ObjectId categoryId) throws Exception {
        if (_workingDirName == null) {
            init();
        }
        // The file name is the id's string form plus ".bin"; for id "abc" this is the folder path,
        // the separator, then abc.bin, matching the name storeCategory builds from getId.
        String filename = _workingDirName + File.separator + categoryId.toString() + ".bin";
        File file = new File(filename);

        if (!file.exists()) {
            throw (new Exception("Unable to find category " + categoryId.toString()));
        }

        ObjectInputStream iStream = null;
        Category category = null;
        try {
            iStream = new ObjectInputStream(new FileInputStream(file));
            category = (Category) iStream.readObject();
        } finally {
            if (iStream != null) {
                iStream.close();
            }
        }
        return category;
    }

    /**
     * Stores a category to disk.
     */
    public static void storeCategory(Category category) throws Exception {
        if (_workingDirName == null) {
            init();
        }
        // Unlike storeCategoryIndex there is no delete, because FileOutputStream replaces any
        // existing content of the file.
        String filename = _workingDirName + File.separator + category.getId() + ".bin";
        File file = new File(filename);

        ObjectOutputStream oStream = null;
        try {
            oStream = new ObjectOutputStream(new FileOutputStream(file));
            oStream.writeObject(category);
        } finally {
            if (oStream != null) {
                oStream.close();
            }
        }
    }

    /**
     * These flags are read only by generateCMapReps and fix which features each map representation
     * gets.
     */
    private static boolean APPLY_TFIDF = false;
    private static boolean INCLUDE_LINK_RELATIONS = true;

    /**
     * Performs necessary startup operations.
     */
    private static void init() {

        PrivServer.getPrivServer();
        _workingDirName = PrivServer.getWorkingDirectory() + File.separator + "CategoryIndex";
        File workingDir = new File(_workingDirName);
        // mkdir creates only the final CategoryIndex folder, so the working directory itself must
        // already exist.
        if (!workingDir.exists()) {
            workingDir.mkdir();
        }
    }
}
