/*
 * Reads bytes, text and images from class-loader resources, URLs and local files, and shows AWT
 * file dialogs. Resource lookups try the class loader first. After that they try a URL under
 * ParamUtil.codeBase when it is set, or otherwise a file under ParamUtil.programPath, with the
 * class's package turned into a relative path. The stream helpers build on each other: readFully
 * fills a buffer, copyStream pumps chunks until end of stream and closes both ends, and
 * readAllBytes, readUrlBytes and downloadToFile wrap copyStream.
 */
package decoder.core;

import java.awt.Image;
import java.awt.Label;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <PRE>
 * utilities for reading streams, resources and network files
 * and for showing file dialogs
 * </PRE>
 *
 */

public class StreamReader
{


   /**
    * Any failure of the class-loader lookup, including a null cls, is swallowed and the fallbacks
    * follow. When codeBase is set, the file system is never tried, and every failure ends in null
    * rather than an exception.
    */
   public static InputStream openResourceStream(String filename, Class cls) {
      try {
         InputStream f=cls.getResourceAsStream(filename);
         if (f!=null) return f;
      }
      catch (NoSuchMethodError nse) {}
      catch (Throwable t) {}
      
      String packageUrl="";
      if (cls != null) {
          packageUrl=cls.getName();
          // Keeps the package prefix with its trailing dot, e.g. decoder.core.StreamReader gives
          // decoder.core., which becomes decoder/core/ before the file name is appended.
          packageUrl=packageUrl.substring(0,packageUrl.lastIndexOf('.')+1);
      }
      if (ParamUtil.codeBase!=null) {
          packageUrl=packageUrl.replace('.','/');
          try {
              URL url=new URL(ParamUtil.codeBase,packageUrl+filename);
              if (url==null) return null;
              try {
                  return(url.openStream());
              } catch (Exception ex) {
                  return null;
              }
          } catch (MalformedURLException exc) {
              return null;
          }
      }
      packageUrl=packageUrl.replace('.',java.io.File.separatorChar);
      try {
          return(new java.io.FileInputStream(ParamUtil.programPath+packageUrl+filename));
      } catch (Exception e) {}
      
      return null;
   }
   
     /**
      * caption becomes the preselected file name, while the title is chosen from mode. mode goes
      * to java.awt.FileDialog, where 0 is LOAD.
      */
     public static String showFileDialog(java.awt.Frame frame, java.io.FilenameFilter filter,
                                       String caption, String pathname, int mode) throws java.io.IOException
   {
      try {
           String dcaption="";
           if (mode==0) dcaption=ErrorMessages.openNewFileLabel;
           else dcaption=ErrorMessages.saveLabel;
           java.awt.FileDialog dlg =new java.awt.FileDialog(frame, dcaption, mode);
           String sp =new File("").getAbsolutePath();
           if (filter!=null) dlg.setFilenameFilter(filter);
           if (pathname==null) pathname="";
           if (java.io.File.separatorChar=='\\') pathname=pathname.replace('/','\\');
           String dir =new File(pathname).getParent();
           if (dir!=null)dlg.setDirectory(dir);
           dlg.setFile(caption);
           dlg.show();
           // Returns the directory plus the file name, the file name alone when no directory is
           // reported, or null when no file was chosen.
           if ((dir=dlg.getDirectory())==null) dir=dlg.getFile();
           else if (dlg.getFile()!=null) dir=dir+dlg.getFile();
           else dir=null;
           dlg.setDirectory(sp);
           dlg.dispose();
           return dir;
       }
       catch(Throwable t) {throw new java.io.IOException(t.toString());}
   }   
   
      public static Image loadImage(String filename, Class cls) {
       // The Label is never shown; it only supplies a Toolkit. Images from Toolkit.getImage load
       // in the background, so their pixels may not be ready when this method returns.
       Label cmp = new Label();
       try {
           URL url=cls.getResource(filename);
           if (url!=null) return (cmp.getToolkit().getImage(url));
           InputStream f=StreamReader.openResourceStream(filename,cls);
           if (f!=null) {
               try {
                   byte[] b=StreamReader.readAllBytes(f,false);
                   if (b!=null) {
                       return (cmp.getToolkit().createImage(b));
                   }
               }
               catch (java.io.IOException ex) {}
           }
       }
       catch (NoSuchMethodError nse) {}

       // Unlike openResourceStream, this method needs a non-null cls, because getName is called
       // outside any try.
       String packageUrl=cls.getName();
       packageUrl=packageUrl.substring(0,packageUrl.lastIndexOf('.')+1);
       // With a code base only a URL is tried, and without one only a file under programPath. A
       // failure in either branch returns null.
       if (ParamUtil.codeBase!=null) {
          packageUrl=packageUrl.replace('.','/');
          try {
              java.net.URL url=new java.net.URL(ParamUtil.codeBase,packageUrl+filename);
              if (url==null) return null;
              return (cmp.getToolkit().getImage(url));
          } catch (java.net.MalformedURLException exc) {}
       }
       else {
          packageUrl=packageUrl.replace('.',java.io.File.separatorChar);
          try {
             return (cmp.getToolkit().getImage(ParamUtil.programPath+packageUrl+filename));
          } catch (Exception e) {}
       }
       return null;
   }
   
  /** reads full content of a URL */
  public static byte[] readUrlBytes (URL url,boolean throttle) throws MalformedURLException,IOException
   {
      InputStream is =new BufferedInputStream(url.openStream());
      return StreamReader.readAllBytes(is,throttle);
  }

  /**
   * Loops because a single read may return fewer bytes than asked for. The result is below len
   * only when the stream ended first, e.g. 300 of 1024.
   */
  public static int readFully(InputStream f, byte[] buffer, int pos, int len) throws IOException
  {
      int bytestotal=0;
      do {
         int bytes=f.read(buffer,bytestotal+pos,len-bytestotal);
         if (bytes<0) return bytestotal;
         bytestotal+=bytes;
      } while (bytestotal<len);        
      return bytestotal;
  }
  
  /**
   * Same loop for a RandomAccessFile, except that a read of 0 bytes also stops it.
   */
  public static int readFullyFromFile(RandomAccessFile f, byte[] buffer, int pos, int len) throws IOException
  {
      int bytestotal=0;
      do {
         int bytes=f.read(buffer,bytestotal+pos,len-bytestotal);
         if (bytes<=0) break;
         bytestotal+=bytes;
      } while (bytestotal<len);        
      return bytestotal;
  }

  public static int readFully(InputStream f, byte[] buffer) throws IOException {
      return readFully(f,buffer,0,buffer.length);
  }
  
  public static int readFullyFromFile(RandomAccessFile f, byte[] buffer) throws IOException {
      return readFullyFromFile(f,buffer,0,buffer.length);
  }

  // Copies everything from in to out in chunks.
  // When throttling, yields and sleeps a while before copying.
  // Closes input and output at the end. Returns number of bytes copied.
  public static int copyStream(InputStream in, OutputStream out, boolean throttle)
                            throws IOException
  {
    // Reads 1024-byte chunks until readFully reports 0 bytes, which means end of stream. A
    // 2500-byte stream is written as 1024, 1024 and 452 bytes, and 2500 is returned.
    final int chunk_size = 1024;
    byte[] bf = new byte [chunk_size];
    int total = 0;
    boolean goOn;
    
    if (throttle) {
        try {
           Thread.yield();
           Thread.sleep(50);
        } catch (InterruptedException ie) {}
    }

    try
    {
         
      do {
        int ci = readFully(in,bf);
        if (ci > 0) {
           out.write(bf, 0, ci);
           total += ci;
        }
        goOn = ci > 0;
      } while (goOn);
      
    }
    finally { in.close(); out.close();
    }
    return total;
  }
  
  public static String readText(InputStream f) throws java.io.IOException {
      // Decodes with the platform default charset and closes f through the reader.
      BufferedReader infile = new BufferedReader(new InputStreamReader(f));
      int ichar;
      StringBuffer instream = new StringBuffer();
      try {
         while ((ichar=infile.read())  != -1) instream.append((char)ichar);
      } finally { infile.close(); }
      return(instream.toString());
  }

  /**
   * copyStream closes in, so the caller must not use it afterwards.
   */
  public static byte[] readAllBytes(InputStream in, boolean throttle) throws IOException
  {
    ByteArrayOutputStream bo =new ByteArrayOutputStream();
    StreamReader.copyStream(in,bo,throttle);
    return bo.toByteArray();
  }

  /** downloads file to local file system */
  public static int downloadToFile (URL url, String lfname, boolean throttle) throws MalformedURLException, IOException {
   InputStream is =new BufferedInputStream(url.openStream());
   OutputStream os;
   // Closes the URL stream that is already open if the local file cannot be created. On success,
   // copyStream closes both streams.
   try { os =new FileOutputStream(lfname); } catch (IOException e) { is.close(); throw e; }
   return (StreamReader.copyStream(is,os,throttle));
   
  }

}
