package nlk.util;

import java.io.File;

import nlk.base.ObjectId;
import nlk.exception.DirectoryAlreadyExistsXcp;

/**
 * Static helpers for directories. All of them throw NullPointerException on a null name or path.
 */
public class IOUtils
{
   // No constructor.  There's no data in this class.
   
   /**
    * Check to see if a directory exists.
    *
    * @param path    path of directory to check, must have trailing separator
    * @param dirName name of directory
    *
    * @return true if the directory exists.
    */
   public static boolean dirExists(String path, String dirName)
   {
      if (null == path)
      {
         throw new NullPointerException();
      }

      if (null == dirName)
      {
         throw new NullPointerException();
      }

      // File(parent, child) adds the separator itself, so the trailing separator named in the docs
      // only matters for the logged path in createDir.
      File dir = new File(path, dirName);
      
      if (dir.exists() && dir.isDirectory())
      {
         // Directory already exists.
         return true;
      }
      else
      {
         // Directory doesn't exist.
         return false;
      }

   }

   /**
    * Check to see if a directory exists.
    *
    * @param dirName Pathname of directory to check, must have trailing separator
    *
    * @return true if the directory exists.
    */
   public static boolean dirExists(String dirName)
   {
      if (null == dirName)
      {
         throw new NullPointerException();
      }

      File dir = new File(dirName);
      
      if (dir.exists() && dir.isDirectory())
      {
         // Directory already exists.
         return true;
      }
      else
      {
         // Directory doesn't exist.
         return false;
      }

   }

   /**
    * Create a directory.  You make the complainIfExists choice
    * that determines what happens if the creation request
    * fails because the directory already exists.
    *
    * @param path    path of directory to create, must have trailing separator
    * @param dirName name of directory
    * @param complainIfExists boolean, if true then return false if the directory
    *                already exists, if false then throw DirectoryAlreadyExistsXcp.
    *
    * @return false if complainIfExists is set and the directory already
    *              existed, or if it could not be created, otherwise true.
    */
   public static boolean createDir(String path, String dirName, boolean complainIfExists)
      throws DirectoryAlreadyExistsXcp
   {
      if (null == path)
      {
         throw new NullPointerException();
      }

      if (null == dirName)
      {
         throw new NullPointerException();
      }

      File newDir = new File(path, dirName);
      // The path and name are joined as plain strings here, so without a trailing separator the
      // logged path runs the two together.
      System.out.println("Creating directory " + path + dirName);

      if(newDir.mkdir())
      {
         // Created new directory.
         return true;
      }
      else
      {
         // Directory didn't get created for one of two reasons:
         //      1) directory already exists
         //      2) directory couldn't be created

         if (complainIfExists)
         {
            if (newDir.exists())
            {
               // they complained for us, do return false, so the caller
               // doesn't get an impressive comparison error.
               return false;
            }
         }
         else
         {
            // Here complainIfExists=false throws when the directory already exists, and true
            // returns false instead.
            if (newDir.exists())
            {
               // they told us not to complain, but there's two possible 
               // interpretations of that:
               // 1) don't complain if the directory is already there, OR
               // 2) just don't complain.
               // we'll play it safe and expect the caller to deal with the exception
               throw new DirectoryAlreadyExistsXcp(path + dirName);
            }
         }
         
         // if we get to here, then there's a directory creation error.
         return false;
      }

   }

   /**
    * Create a directory.  You make the complainIfExists choice
    * that determines what happens if the creation request
    * fails because the directory already exists.
    *
    * @param dirName Pathname of directory to create, must have trailing separator
    * @param complainIfExists boolean, if true then return false if the directory
    *                already exists, if false then throw DirectoryAlreadyExistsXcp.
    *
    * @return false if complainIfExists is set and the directory already
    *              existed, or if it could not be created, otherwise true.
    */
   public static boolean createDir(String dirName, boolean complainIfExists)
      throws DirectoryAlreadyExistsXcp
   {
      if (null == dirName)
      {
         throw new NullPointerException();
      }

      File newDir = new File(dirName);
      System.out.println("Creating directory " + dirName);

      if(newDir.mkdir())
      {
         // Created new directory.
         return true;
      }
      else
      {
         // Directory didn't get created for one of two reasons:
         //      1) directory already exists
         //      2) directory couldn't be created

         if (complainIfExists)
         {
            if (newDir.exists())
            {
               // they complained for us, do return false, so the caller
               // doesn't get an impressive comparison error.
               return false;
            }
         }
         else
         {
            if (newDir.exists())
            {
               // they told us not to complain, but there's two possible 
               // interpretations of that:
               // 1) don't complain if the directory is already there, OR
               // 2) just don't complain.
               // we'll play it safe and expect the caller to deal with the exception
               throw new DirectoryAlreadyExistsXcp(dirName);
            }
         }
         
         // if we get to here, then there's a directory creation error.
         return false;
      }

   }

   /**
    * Remove a directory.
    *
    * @param path    path of directory to remove, must have trailing separator
    * @param dirName name of directory
    *
    * @return true if the directory was removed.
    */
   public static boolean removeDir(String path, String dirName)
   {
      if (null == path)
      {
         throw new NullPointerException();
      }

      if (null == dirName)
      {
         throw new NullPointerException();
      }

      File oldDir = new File(path, dirName);

      // delete() removes only empty directories, so this returns false for a directory that still
      // has contents.
      if (oldDir.exists()) 
      {
         if (oldDir.delete())
         {
            return true;
         }
         else
         {
            return false;
         }
      }
      else
      {
         // Directory doesn't exist, so you're toast.
         return false;
      }

   }

   /**
    * Remove a directory and all contents under the directory.
    *
    * @param path    path of directory to remove, must have trailing separator
    * @param dirName name of directory
    *
    * @return true if the directory tree was completely removed.
    */
   public static boolean removeDirRecursively(String path, String dirName)
   {
      if (null == path)
      {
         throw new NullPointerException();
      }

      if (null == dirName)
      {
         throw new NullPointerException();
      }

      File oldDir = new File(path, dirName);

      if (oldDir.exists()) 
      {
         if (oldDir.isFile())
         {
            // Removing a simple file.
            if (oldDir.delete())
            {
               return true;
            }
            else
            {
               // couldn't remove the file
               return false;
            }
         }
         else
         {
            // Removing a directory tree.  Must first delete all 
            // sub-directories and files.
            String fileSeparator = System.getProperty("file.separator");
            AllFilesFilter allFiles = new AllFilesFilter();
            // list() returns null if the directory cannot be read, so the removal stops there.
            String[] list = oldDir.list( allFiles );
            if (list == null)
            {
               return false;
            }
            int len = list.length;
            for (int i = 0; i < len; i++)
            {
               // loop and recursively remove the directory contents.
               if (!removeDirRecursively(path + fileSeparator + dirName, list[i]))
               {
                  // couldn't remove one of the sub-files
                  return false;
               }
            }

            // now there's nothing left to delete except the top directory.
            if (oldDir.delete())
            {
               return true;
            }
            else
            {
               return false;
            }
            
         } // else directory removal

      }
      else
      {
         // Directory doesn't exist, so you're toast.
         return false;
      }

   }

   /**
    * Is this objectId a URL?
    *
    * @param objId Object id. 
    *
    * @return true if the object id contains "://".
    */
   static public boolean isURL(ObjectId objId)
   {
      // True for any id whose text holds "://", whatever the scheme.
      return (objId.toString().indexOf("://") >= 0);
   }

}
