/*
 * Keeps startup state and small I/O helpers in static members. It splits a command line into
 * tokens, finds the directory the program was loaded from, and records an applet's code base.
 * StreamReader reads programPath and codeBase: it looks resources up under codeBase when that is
 * set and under programPath otherwise, so one of the retrieve methods should run before resources
 * are loaded. The remaining methods pass straight through to StreamReader.
 */
package decoder.core;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/** utilities for reading program startup parameters, resources and network files */
 public class ParamUtil
{

   /** program path */
   public static String programPath ="";
   /**
    * Stays null unless retrieveCodeBase succeeds. While it is null, StreamReader falls back to
    * files under programPath.
    */
   public static URL codeBase =null;

   /**
    * retrieve startup parameters from a string;
    * strings surrounded with " are interpreted as one token
    */
   public static String[] retrieveParameters(String cmdline,char delimiter)
   {
     // k starts at -1 so the first token begins at index 0. Adjacent delimiters produce empty
     // tokens, and an empty command line yields one empty token.
     int last, k =-1;
     Vector v =new Vector();

     do {
        last =k;
        k =cmdline.indexOf(delimiter, k+1);
        if (k>=0) v.addElement(cmdline.substring(last+1, k));
        else      v.addElement(cmdline.substring(last+1));
     } while (k>=0);

     // This second pass rejoins quoted tokens. Example with a space delimiter: a "b c" d first
     // splits into a, "b, c", d. At k=1, sv is b; the loop appends a space and c", stops at m=2,
     // and the closing quote is cut, giving a, b c, d.
     for (k=0; k<v.size(); k++)
        if (((String)v.elementAt(k)).startsWith("\""))
        {
           String sv =((String)v.elementAt(k)).substring(1);
           int m = k;
           // A token that both starts and ends with a quote is only stripped; nothing is joined to
           // it. A quote that is never closed takes in the rest of the line.
           while (m+1< v.size() && ! ((String)v.elementAt(m)).endsWith("\"")) {
           if (k < ++m) sv += delimiter +((String)v.elementAt(m)); }
           v.setElementAt(sv.endsWith("\"") ? sv.substring(0, sv.length()-1) : sv, k);
           // Removes the m-k tokens merged into position k. The index stays k+1 because each
           // removal shifts the next token down.
           for (int n =k+1; n<=m; n++) v.removeElementAt(k+1);
        }

     String[] result =new String[v.size()];
     for (k=0; k<result.length; k++)
        result[k] =(String)v.elementAt(k);
     return result;
   }

   /** retrieve startup parameters from a string */
      public static String[] retrieveParameters(String cmdline)
   {
      return (retrieveParameters(cmdline,' '));
   };

   /** determine the path to the program */
   public static void retrieveProgramPath(Object o, String home)
   {
      String s =o.getClass().getName();
      s +=".class";
      String sysprop =System.getProperty("java.class.path");
      int sepcount;
      File f =null;
      // Walks the classpath entry by entry and stops at the first one where the candidate file
      // exists. If none matches, programPath keeps whatever value it had before.
      do {
          // Entries are split at the platform's classpath separator.
          sepcount =sysprop.indexOf(File.pathSeparatorChar);
          String spath ="";
          if (sepcount<0) spath =sysprop;
          else {
             spath =sysprop.substring(0, sepcount);
             sysprop =sysprop.substring(sepcount+1);
          }
          if (spath.toUpperCase().endsWith(".JAR"))
          {
             File fpath =new File(spath);
             f =new File(fpath.getParent(),s);
          }
          else 
          f =new File(spath,s);
          if (f.isFile()) {
             programPath =new File(f.getParent()).getAbsolutePath();
             break;
          }
      } while (sepcount >=0);

      // A non-empty home always replaces the path found above. When there is neither, the current
      // working directory is used.
      if (home!=null && home.length()>0) programPath =home; else
      if (programPath==null || programPath.length()==0)
      {
         programPath =new File(".").getAbsolutePath();
      }
      // Trims a trailing '.' and then a trailing separator. For example, /work/. becomes /work/,
      // then /work, and the final append gives /work/.
      if (programPath.endsWith("."))
          programPath =programPath.substring(0, programPath.length()-1);
      if (programPath.endsWith(File.separator))
          programPath =programPath.substring(0, programPath.length()-1);
      // A bare drive such as c: becomes C:\. so that it names the drive root; the final append
      // then gives C:\.\.
      if (programPath.endsWith(":"))
          programPath =programPath.substring(0,1).toUpperCase() +programPath.substring(1) +File.separatorChar +".";

      programPath +=File.separatorChar;
   };
   
   /**
    * Falls back to retrieveProgramPath only when getCodeBase throws and programPath is null.
    */
   public static void retrieveCodeBase(Applet applet) {
      try {
          codeBase = applet.getCodeBase();
      } catch (Exception ex) {
          codeBase = null; 
          if (ParamUtil.programPath == null) ParamUtil.retrieveProgramPath(applet,null);
      }
   };
   
   /**
    * Reads the whole resource into memory, and copyStream closes the stream afterwards. A resource
    * that cannot be opened raises an IOException naming the file.
    */
   public static byte[] getResourceAsByteArray(String filename, Class cls) throws IOException {
       InputStream f = StreamReader.openResourceStream(filename,cls);
       if (f==null) throw new IOException(ErrorMessages.fileErrorMessage +": " +filename);
       return StreamReader.readAllBytes(f,false);
   }

   
   public static String getFilename(java.awt.Frame frame, java.io.FilenameFilter filter,
                                    String caption, String pathname, int mode) throws java.io.IOException 
                                    {
        return StreamReader.showFileDialog( frame, filter, caption,pathname, mode);
   }   
   
    public static int netFileToLocalFile(URL url, String lfname,boolean throttle) throws MalformedURLException,IOException {
        return StreamReader.downloadToFile(url,lfname,throttle);
   }
   
   public static byte[] netFileToRam(URL url,boolean throttle) throws MalformedURLException,IOException{
        return StreamReader.readUrlBytes(url,throttle);
   }
   
}
