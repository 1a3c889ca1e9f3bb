package decoder.core;

import decoder.utils.ShapeList;

/** image output interface used for text and graphics user interface of presentations at host system */
  public interface ImgComponentIntf
{
   /**
    * Interface fields are implicitly static and final. All three flags are false, so code that
    * reads them skips the extra focus grab and any clearing before painting.
    */
   public static final boolean needsFocus =false; // interface does not need extra focus grab 
   public static final boolean clearBeforePaint =false;
   public static final boolean clearBackground =false;
   
   public void checkFocus(); 
  
   public java.awt.Image getOffscreen();
    
 // basic functionality that needs to be implemented:  
   public void setBackground(java.awt.Color c);

   /**
    * paint, update, imageUpdate, resize, setSize and setBackground have the same signatures as the
    * public java.awt.Component methods, so a Component subclass already has them through
    * inheritance.
    */
   public void paint(java.awt.Graphics  g);
   public void drawShapes(ShapeList  shapes);

   public void resize(java.awt.Dimension size);
   public void resize(int w, int h);
   public void fitInImage(java.awt.Image image, java.awt.Dimension size, int w);
   public void update(java.awt.Graphics g);

   public boolean imageUpdate(java.awt.Image image,int infoflags, int x, int y, int width, int height); 
   public void setSize(java.awt.Dimension size) ;
   public void setSize(int  w,int  h);
   
   public void drawImage(java.awt.Image img, int x, int y, int w, int h, int infoflags);
   public void drawImage(java.awt.Image img, int x, int y);
   public void setDoubleBuffering(boolean set);
   public boolean getDoubleBuffering();
   public void drawError(String msg);
   public void setBackgroundExclusion(int x,int y,int w,int h);

}
