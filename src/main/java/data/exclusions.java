/*
 * Keeps the list of exclusion areas for a directory, reading and writing them as exclusions.csv
 * with one area per line, in the form that exclusion(String) parses.
 */
package data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import utils.dvCore;

public class exclusions
{
   /**
    * Areas in the order they were loaded or added.
    */
   private Vector<exclusion> exlist;

   public exclusions()
   {
      exlist = new Vector<exclusion>();
   }
   
   /**
    * dirname is joined to the file name directly, so it must end with a separator. A missing file
    * leaves the list as it was. Loading appends to the list without clearing it and without the
    * duplicate check that add makes.
    */
   public void load(String dirname)
   {
      FileReader fr = null;
      try
      {
         File fl = new File(dirname+"exclusions.csv");
         if (!fl.exists()) return;
         
         // An empty file gives a buffer size of 0, which BufferedReader rejects, so it ends in the
         // logged error.
         int size = (int) fl.length();
         fr = new FileReader(fl);
         BufferedReader br = new BufferedReader(fr, size);
         String line;
         
         while(true)
         {
            line = br.readLine();
            if (line == null) break;
            
            // short lines are skipped
            if (line.trim().length() > 10)
            {
               exclusion ex = new exclusion(line);
               // Entries whose e is 0, such as lines that failed to parse, are dropped.
               if (ex.e != 0) exlist.add(ex);
            }
         }
         
         br.close();
         fr.close();
      }
      catch (Exception e)
      {
         dvCore.logger.severe("Error opening exlclusions from "+dirname);
      }
      finally
      {
         if (fr != null)
         {
            try { fr.close(); } catch (Exception e) {}
         }
      }
   }
   
   public void save(String dirname)
   {
      String line;
      File fl = new File(dirname+"exclusions.csv");
      try
      {
         // This overwrites the file. Mud mounds write their radius, "mud" and minimum depth, circles
         // write their radius, and every other entry writes x, y and angle.
         BufferedWriter writer = new BufferedWriter(new FileWriter(fl));
         
         for (int i=0; i<exlist.size(); i++)
         {
            exclusion ex = exlist.elementAt(i);
            // Each layout reloads as it was saved: a circle writes 4 fields, while a mud mound,
            // with "mud" as its fifth field, and an angled area each write 6.
            line = ex.e+", "+ex.n+", "+ex.depth+", ";
            if (ex.mudMound) line += ex.radius+", mud, "+ex.minDepth;
            else if (ex.radius != 0) line += ex.radius;
            else line += ex.x+", "+ex.y+", "+ex.angle;
            writer.write(line+"\n");
         }
         writer.close();
      }
      catch (Exception e)
      {
         dvCore.logger.severe("Error saving exlclusions to "+dirname);
      }
   }
   
   /**
    * Ignores an area whose e and n exactly equal an existing entry's, even if its other fields
    * differ.
    */
   public void add(exclusion ex)
   {
	   for (int i=0; i<exlist.size(); i++)
	   {
		   exclusion excl = exlist.elementAt(i);
		   if(excl.e == ex.e && excl.n == ex.n) return;
	   }
	   exlist.add(ex);
   }
   
   public int size()
   {
      return exlist.size();
   }
   
   /**
    * Position in list order, from 0 to size()-1; Vector.elementAt throws for any other value.
    */
   public exclusion item(int index)
   {
      return exlist.elementAt(index);
   }
}
