package fsl.tools.glyph;

/**
 *  An interface that manages an application clipboard.
 */
public interface ClipboardManager
{
  //  Function:  start()
  //  Purpose :  Clears any existing data stored in the clipboard and
  //             initializes the clipboard to be used by this class.

  public void start();


  //  Function:  stop()
  //  Purpose :  Cleans up the clipboard after this class is done
  //             using it.

  public void stop();


  //  Function:  copy()
  //  Purpose :  Write the data passed into a structure on the
  //             clipboard.

  public void copy( String data );


  //  Function:  paste()
  //  Purpose :  Copy the data stored on the clipboard into the
  //             return value.

  public String paste();
}
