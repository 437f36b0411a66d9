package fsl.main;

import fsl.util.Configurator;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Swing component into which products are loaded and animated.
 */
public class Display extends JPanel
{
  //----------
  //
  // Private Class Constants
  //

  /**
   * Maximum number of frames that may be displayed in the animation.
   */
  private static final int MAX_FRAMES =
    Configurator.getConfigurator().getAsInteger("MAXFRAMES");


  //----------
  //
  // Private Class Variables
  //

  /**
   * Manager of which this display is a part.
   */
  private DisplayManager displayManager;

  /**
   * StateHolder supplied when the display was created.
   */
  private StateHolder stateHolder;

  /**
   * Last known width of the display component.
   * @see #componentResized
   */
  private int lastWidth = -1;

  /**
   * Last known height of the display component.
   * @see #componentResized
   */
  private int lastHeight = -1;

  /**
   * Buffered images for the product frames.
   */
  private Image[] buffers;

  /**
   * Graphics contexts for the product buffers.
   */
  private Graphics[] graphics;

  /**
   * Locks for the buffers, initialized in the constructor.  They have
   * parallel indexing with the buffers arrays.  Once assigned, they do
   * not need to be replaced.  A thread takes ownership of a buffer by
   * calling lockBuffer() and must call unlockBuffer() to return
   * ownership to null.  Whenever ownership is released, a thread waiting
   * on that element of the bufferLocks array is notified.
   *
   * @see #lockBuffer
   * @see #unlockBuffer
   */
  private Object[] bufferLocks;

  /**
   * Owners of the buffer locks.  Manipulated when locking or unlocking
   * a buffer.
   * @see #bufferLocks
   */
  private Thread[] bufferOwners;

  /**
   * Timer to handle delayed repainting of the display component.
   */
  private Timer repaintTimer;

  /**
   * Number of loops (frames) into which the animation is divided.
   */
  private int loopLength = 4;

  /**
   * Current index of the frame being shown.
   */
  private int frameIndex = 0;

  /**
   * True for each frame index that has been loaded or whose rendering
   * is in process.
   */
  private boolean[] frameContent;

  /**
   * Used as a lock for the animation control variables.  The following
   * are subject to synchronization on this lock:
   * animationRunning, productsLoaded, forwardSpeed, backwardSpeed,
   * frameIndex, animateForward.
   */
  private Object animateLock = new Object();

  /**
   * Determines whether the time scale has been loaded with any product at
   * all.
   */
  private boolean productsLoaded = false;

  /**
   * Determines whether the animation is to be shown at all.
   */
  private boolean animationRunning = false;

  /**
   * Determines whether the animation should be playing forward.  This is
   * not directly under user control, rather it is highly dependent on the
   * forwardSpeed/backwardSpeed control variables.
   */
  private boolean animateForward = true;

  /**
   * Determines the numerical speed at which the animation will go
   * forward.  This animation speed translates into an actual
   * animation delay as follows:
   * {@code *animation delay* = (700 - *forward-speed* * 70) * multiplier}
   * Thus larger numbers yield increasing forward speed.  Zero means the
   * animation does not go forward.
   *
   * Must be synchronized using animateLock.
   */
  private int forwardSpeed = 5;

  /**
   * Determines the numerical speed at which the animation will go
   * backward.
   * @see #forwardSpeed
   */
  private int backwardSpeed = 0;

  /**
   * Determines how long the animation holds at the first frame.  The
   * value is a number of tenths of a second added to the animation
   * delay:
   * {@code *animation delay* += (*dwell* * 100) * multiplier}
   *
   * Must be synchronized using animateLock.
   */
  private int firstFrameDwell = 7;

  /**
   * Determines how long the animation holds at the last frame.
   * @see #firstFrameDwell
   */
  private int lastFrameDwell = 15;

  /**
   * Time to wait between frames while advancing the animation.  This
   * number is not synchronized since the thread that modifies it is the
   * same that uses it.
   */
  private int animationDelay;

  /**
   * Time at which the last animation step took place.
   */
  private long lastAnimationTime;

  /**
   * If defined, this timer is used to animate.  If null, then a new
   * thread is provided for the animation.
   */
  private Timer animateTimer;

  /**
   * False when the fxc.display.unbuffered property is set, in which case
   * the displayManager draws frames directly onto the component's
   * graphics rather than using buffered images.  This is for testing
   * purposes only.
   */
  private boolean useOffscreenBuffers =
    System.getProperty("fxc.display.unbuffered", "").equals("");


  //----------
  //
  // Constructor
  //

  /**
   * Creates a display component with the indicated dimensions and
   * other properties.
   *
   * @param width initial width of the component.
   * @param height initial height of the component.
   * @param stateHolder StateHolder for the display.
   * @param displayManager DisplayManager of which this panel is a part.
   */
  public Display(int width, int height, StateHolder stateHolder,
    DisplayManager displayManager)
  {
    super();

    if (!useOffscreenBuffers)
    {
      Logger.logVerbose(
        "\n\n\n\n" +
        "Offscreen display buffers are *not* being used.  THIS IS TEST MODE ONLY." +
        "\n\n\n");
    }

    //
    // Keep references to things we care about.
    //
    this.displayManager = displayManager;
    this.stateHolder = stateHolder;

    //
    // Initialize overall component properties.
    //
    setBackground(this.displayManager.getPalette().getBackgroundColor());
    setOpaque(true);
    setPreferredSize(new Dimension(width, height));

    //
    // Connect to the display manager, and forward mouse and key events
    // to it.
    //
    this.displayManager.setDisplay(this);

    addMouseListener(new MouseAdapter()
      {
        public void mousePressed(MouseEvent event)
        {
          // Taking focus on press lets the key listener below receive keys after the panel is
          // clicked.
          requestFocusInWindow();
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse press.", exception); }
        }

        public void mouseReleased(MouseEvent event)
        {
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse release.", exception); }
        }

        public void mouseClicked(MouseEvent event)
        {
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse click.", exception); }
        }

        public void mouseExited(MouseEvent event)
        {
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse exit.", exception); }
        }
      });

    addMouseMotionListener(new MouseMotionListener()
      {
        public void mouseDragged(MouseEvent event)
        {
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse drag.", exception); }
        }

        public void mouseMoved(MouseEvent event)
        {
          try
          { Display.this.displayManager.handleMouseEvent(event); }

          catch (Exception exception)
          { Logger.logBug("Bug during mouse move.", exception); }
        }
      });

    //------------------------------------------------------------------
    // Key presses and releases are forwarded only for the 2 and 3 keys
    // (main keyboard or numpad).  Typed keys are forwarded unless a
    // modifier is held down.
    //------------------------------------------------------------------
    addKeyListener(new KeyAdapter()
      {
        public void keyPressed(KeyEvent event)
        {
          try
          {
            // Presses and releases pass on only these four key codes; other keys reach the manager
            // only as typed characters.
            if (event.getKeyCode() == KeyEvent.VK_2 ||          // 2
                event.getKeyCode() == KeyEvent.VK_NUMPAD2 ||    // numpad 2
                event.getKeyCode() == KeyEvent.VK_3 ||          // 3
                event.getKeyCode() == KeyEvent.VK_NUMPAD3)      // numpad 3
            { Display.this.displayManager.handleKeyEvent(event); }
          }

          catch (Exception exception)
          { Logger.logBug("Bug during key press.", exception); }
        }

        public void keyReleased(KeyEvent event)
        {
          try
          {
            if (event.getKeyCode() == KeyEvent.VK_2 ||          // 2
                event.getKeyCode() == KeyEvent.VK_NUMPAD2 ||    // numpad 2
                event.getKeyCode() == KeyEvent.VK_3 ||          // 3
                event.getKeyCode() == KeyEvent.VK_NUMPAD3)      // numpad 3
            { Display.this.displayManager.handleKeyEvent(event); }
          }

          catch (Exception exception)
          { Logger.logBug("Bug during key release.", exception); }
        }

        public void keyTyped(KeyEvent event)
        {
          try
          {
            // Typed characters with Control, Meta or Alt held are not forwarded.
            if (!event.isControlDown() && !event.isMetaDown() &&
                !event.isAltDown())
            { Display.this.displayManager.handleKeyEvent(event); }
          }

          catch (Exception exception)
          { Logger.logBug("Bug during key type.", exception); }
        }
      });

    //
    // Initialize the base buffers.  Even when we disable per-frame
    // buffering, we need these for the windowing system.
    //
    bufferLocks = new Object[MAX_FRAMES];
    // All per-frame arrays are sized once from MAX_FRAMES and never grow, so every frame index and
    // loop length must stay within that size.
    bufferOwners = new Thread[MAX_FRAMES];
    frameContent = new boolean[MAX_FRAMES];
    buffers = new Image[MAX_FRAMES];
    graphics = new Graphics[MAX_FRAMES];
    for (int i = 0; i < bufferLocks.length; i++)
    { bufferLocks[i] = new Object(); }

    //
    // Initialize the repaint timer.
    //
    repaintTimer = new Timer(100, new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          // Stopping first makes the timer fire once per start, so it acts as a single delayed
          // repaint.
          Display.this.repaintTimer.stop();
          Display.this.repaint();
        }
      });

    //
    // Initialize the timer used to animate the display.
    //
    if (System.getProperty("fxc.animation", "timer").equals("thread"))
    {
      Logger.logVerbose("Using dedicated thread for animation.");
      // In thread mode the animator thread starts here and loops for as long as no exception
      // escapes. An exception that does escape is logged and ends the thread.
      new Thread(new Runnable()
        { public void run()
          {
            try
            { Display.this.animateUsingThread(); }

            catch (Exception exception)
            { Logger.logBug("Bug during animation thread execution.", exception); }
          }
        }, "Display Animator").start();
    }

    else
    {
      Logger.logVerbose("Using timer object for animation.");
      // The timer is created but not started. startAnimation starts it, and it stops itself when
      // there is nothing to animate.
      animateTimer = new Timer(50, new ActionListener()
        {
          public void actionPerformed(ActionEvent event)
          {
            try
            { Display.this.animateUsingTimer(); }

            catch (Exception exception)
            { Logger.logBug("Bug during timer action performance.", exception); }
          }
        });
    }

    //
    // Add a listener to respond to component resizing.  When this happens,
    // reinitialize the images so that the new size is used.
    //
    addComponentListener(new ComponentAdapter()
      {
        public void componentResized(ComponentEvent event)
        {
          try
          {
            int newWidth = getWidth();
            int newHeight = getHeight();
            // Resize events that leave the size unchanged are ignored, since rebuilding would
            // erase every rendered frame. lastWidth starts at -1, so the first real event always
            // rebuilds.
            if (newWidth == lastWidth && newHeight == lastHeight)
            { return; }

            else
            {
              lastWidth = newWidth;
              lastHeight = newHeight;
              // Forces new images at the new size; the manager is told afterwards, once the empty
              // buffers exist.
              initializeBuffers(true);

              //
              // We have to tell the manager about what happened.
              //
              Display.this.displayManager.handleSizeChange();
            }
          }

          catch (Exception exception)
          { Logger.logBug("Bug during component resize.", exception); }
        }
      });
  }


  //----------
  //
  // Public Class Methods
  //

  /**
   * Returns the DisplayManager associated with this one.
   *
   * @return DisplayManager connected to this one.
   */
  public DisplayManager getDisplayManager()
  {
    return displayManager;
  }

  /**
   * Returns whether or not the integral animation is playing.
   */
  public boolean isAnimationRunning()
  {
    return animationRunning;
  }

  /**
   * Returns the current frame index.
   */
  public int getFrameIndex()
  {
    return frameIndex;
  }

  /**
   * Returns the length of the animation loop.
   */
  public int getLoopLength()
  {
    return loopLength;
  }

  /**
   * Returns the current forward speed.
   */
  public int getForwardSpeed()
  {
    return forwardSpeed;
  }

  /**
   * Returns the current backward speed.
   */
  public int getBackwardSpeed()
  {
    return backwardSpeed;
  }

  /**
   * Returns the current dwell for the first frame of the animation.
   */
  public int getFirstFrameDwell()
  {
    return firstFrameDwell;
  }

  /**
   * Returns the current dwell for the last frame of the animation.
   */
  public int getLastFrameDwell()
  {
    return lastFrameDwell;
  }

  /**
   * Returns the graphics context for the specified frame index.  If null
   * is returned, then the graphics content could not be acquired.
   *
   * The calling thread is responsible to return the context using
   * releaseGraphics().  No other thread may use the context while it is
   * held.
   *
   * @param index index of the image for which the graphics content is
   *        desired.
   *
   * @return Buffered Graphics for the image, or null if it could not
   *         be acquired.
   *
   * @see #releaseGraphics
   */
  public Graphics acquireGraphics(int index)
  {
    //
    // Acquire a lock on the buffer.  If it is invalid, just return null.
    //
    if (lockBuffer(index, true) == false)
    {
      // lockBuffer waits here, so false means only an index outside 0..MAX_FRAMES-1 or an
      // interrupted wait.
      return null;
    }

    //
    // Return the graphics (of course, we don't unlock the buffer just yet!)
    //
    if (graphics[index] != null)
    {
      // The buffer stays locked on success. The caller must pass this same object to
      // releaseGraphics from the same thread.
      return graphics[index];
    }

    else
    {
      // No graphics exist in unbuffered mode, before the component has a size, or for indices at
      // or beyond the loop length. The lock is released so that a null result holds nothing.
      unlockBuffer(index);
      return null;
    }
  }

  /**
   * Releases the graphics context obtained from acquireGraphics(),
   * unlocking the buffer so that other threads may acquire it.
   *
   * @param index index of the image for which the graphics content is
   *        to be released.
   * @param graphics Graphics object being returned.
   *
   * @see #acquireGraphics
   */
  public void releaseGraphics(int index, Graphics graphics)
  {
    // If either check fails, the buffer stays locked by its owner. index must be within
    // 0..MAX_FRAMES-1, since the ownership check indexes bufferLocks without a bounds test.
    if (isOwnerOfLock(index) == false)
    {
      Logger.logBug(
        "Calling thread never acquired the graphics object for index " +
        index + " in the first place!  Cannot release.", null);
      return;
    }

    else if (graphics != this.graphics[index])
    {
      Logger.logBug(
        "Graphics that is being released is not the same as " +
        "the one provided by acquireGraphics().", null);
      return;
    }

    //
    // Unlock the buffer now.  If this doesn't happen, other threads
    // requesting this buffer will never acquire it!
    //
    else
    {
      unlockBuffer(index);
    }
  }

  /**
   * Sets the number of loops which is the range for this animation.
   * If the frame index is beyond this range, it will be reset to the
   * last index.  The content indicators within the new range are reset
   * to false, and then the display is repainted.
   *
   * @param loopLength number of indices in the animation.
   */
  public void setLoopLength(int loopLength)
  {
    // loopLength must not exceed MAX_FRAMES, the length of frameContent and of the buffer arrays.
    synchronized (animateLock)
    {
      this.loopLength = loopLength;
      if (frameIndex > this.loopLength - 1)
      {
        frameIndex = this.loopLength - 1;
        displayManager.handleDisplayFrameIndexChange(frameIndex);
      }
      // Only entries below the new loop length are cleared; entries beyond it keep their old
      // values.
      for (int i = 0; i < loopLength; i++)
      { frameContent[i] = false; }
    }
    // Also clears every existing buffer to the background color and drops buffers beyond the new
    // length, so all rendered frames must be drawn again. Called after animateLock is released,
    // since it may wait for buffer locks.
    initializeBuffers(false);
    repaint();
  }

  /**
   * Sets the current index within the range for this animation, and then
   * repaints the display component to show the new frame.  It does not
   * cause any resetting of the buffers.
   *
   * @param frameIndex index to be set.
   */
  public void setFrameIndex(int frameIndex)
  {
    synchronized (animateLock)
    {
      // Indices above the loop are clamped to the last frame. The manager is notified while
      // animateLock is held.
      if (frameIndex > loopLength - 1)
      { frameIndex = loopLength - 1; }
      this.frameIndex = frameIndex;
      displayManager.handleContentChange(false);
    }
    repaint();
  }

  /**
   * Applies the specified forward speed to the animation.  If the
   * animation is running with products loaded and this makes it move
   * where it was standing still, the animation is started.
   *
   * @param forwardSpeed forward speed indicator.
   */
  public void setForwardSpeed(int forwardSpeed)
  {
    boolean restartAnimation = false;

    Logger.logVerbose("Forward speed set to " + forwardSpeed + ".");

    synchronized (animateLock)
    {
      int oldForwardSpeed = this.forwardSpeed;
      this.forwardSpeed = forwardSpeed;
      // Only the change from standing still to moving restarts anything. Forward speed 0 to 5 with
      // backward speed 0 restarts; 3 to 5 does not, because the timer or thread already running
      // reads the new speed at its next step.
      restartAnimation =
        animationRunning && productsLoaded &&
        (this.forwardSpeed > 0 && oldForwardSpeed == 0 && backwardSpeed == 0);
    }
    if (restartAnimation)
    {
      startAnimation();
    }
  }

  /**
   * Applies the specified backward speed to the animation.  If the
   * animation is running with products loaded and this makes it move
   * where it was standing still, the animation is started.
   *
   * @param backwardSpeed backward speed indicator.
   */
  public void setBackwardSpeed(int backwardSpeed)
  {
    boolean restartAnimation = false;

    Logger.logVerbose("Backward speed set to " + backwardSpeed + ".");

    synchronized (animateLock)
    {
      int oldBackwardSpeed = this.backwardSpeed;
      this.backwardSpeed = backwardSpeed;
      // Same rule as setForwardSpeed, with the roles of the two speeds swapped.
      restartAnimation =
        animationRunning && productsLoaded &&
        (this.backwardSpeed > 0 && oldBackwardSpeed == 0 && forwardSpeed == 0);
    }
    if (restartAnimation)
    {
      startAnimation();
    }
  }

  /**
   * Applies the specified dwell to the first frame of the animation.
   *
   * @param firstFrameDwell dwell indicator for first frame.
   */
  public void setFirstFrameDwell(int firstFrameDwell)
  {
    synchronized (animateLock)
    {
      this.firstFrameDwell = firstFrameDwell;
    }
  }

  /**
   * Applies the specified dwell to the last frame of the animation.
   *
   * @param lastFrameDwell dwell indicator for last frame.
   */
  public void setLastFrameDwell(int lastFrameDwell)
  {
    synchronized (animateLock)
    {
      this.lastFrameDwell = lastFrameDwell;
    }
  }

  /**
   * Sets whether the frame at the given index has a product loaded.
   * If this causes products to be present where there were none, and
   * the animation is running with a nonzero speed, the animation is
   * started.
   *
   * @param index index of the frame whose loaded product condition is
   *        changing.
   * @param productIsLoaded whether the frame has been loaded.
   */
  public void setProductsLoaded(int index, boolean productIsLoaded)
  {
    // index must lie in 0..MAX_FRAMES-1, the size of frameContent. The entry is kept even when
    // index is outside the current loop.
    boolean startAnimation = false;
    synchronized (animateLock)
    {
      //
      // Keep track of what is loaded.
      //
      frameContent[index] = productIsLoaded;

      //
      // Find out whether any frame within the loop is loaded.
      //
      int i;
      for (i = 0; i < loopLength; i++)
      { if (frameContent[i]) break; }

      boolean productsWereLoaded = productsLoaded;

      // Only frames inside the loop count, so a loaded frame at or beyond loopLength leaves
      // productsLoaded false.
      productsLoaded = i < loopLength;

      //
      // If this is the first product loaded since there weren't any, and the
      // animation is running, then set things up.
      //
      if (animationRunning && productsLoaded && productsWereLoaded == false &&
          (backwardSpeed > 0 || forwardSpeed > 0))
      {
        // Starts only on the change from no loaded frame to at least one; later loads reach an
        // animation that is already moving.
        startAnimation = true;
      }
    }

    if (startAnimation)
    {
      startAnimation();
    }
  }

  /**
   * Sets whether the animation should run or not.  The drawing area is
   * repainted when the animation is turned off.
   *
   * @param animationRunning new state of the animation.
   */
  public void runAnimation(boolean animationRunning)
  {
    boolean startAnimation = false;
    synchronized (animateLock)
    {
      //
      // If the flag hasn't changed, we just return and don't bother
      // with repainting the display.
      //
      if (animationRunning == this.animationRunning)
      { return; }

      else if (this.animationRunning == false)
      {
        this.animationRunning = true;
        // Turning on starts frames only if something is loaded and a speed is nonzero. Otherwise a
        // later speed setter or product load starts them.
        if (productsLoaded && (forwardSpeed > 0 || backwardSpeed > 0))
        { startAnimation = true; }
      }

      //
      // Otherwise, we turn off the animation and repaint.
      //
      else
      {
        this.animationRunning = false;
        // repaint only queues a paint request, so calling it while holding animateLock does not
        // run paintComponent here.
        repaint();
      }
    }

    if (startAnimation)
    {
      startAnimation();
    }
  }


  //----------
  //
  // Overriding methods
  //

  /**
   * Paints the panel from the buffer of the current frame, or lets the
   * display manager draw the frame directly, then paints the tools and
   * decorations on top.
   *
   * @param destination graphics to paint into.
   */
  public void paintComponent(Graphics destination)
  {
    //
    // Clear whatever was painted before.
    //
    super.paintComponent(destination);

    // animateLock is held for the whole frame draw, so frameIndex cannot change between choosing
    // the buffer and drawing it. The tools are painted after the lock is released.
    synchronized (animateLock)
    {
      //
      // Handle the image used, with a lock on that single image.  If the
      // buffer is busy, try again later.
      //
      if (useOffscreenBuffers)
      {
        // Only a non-waiting try is made, since this runs on the dispatch thread while animateLock
        // is held. If another thread is drawing into this buffer, the paint is abandoned and the
        // one-shot repaintTimer asks for another in about 100 ms.
        if (lockBuffer(frameIndex, false) == false)
        {
          repaintTimer.start();
          return;
        }

        // A frame with no buffer, such as before the first sized layout, shows only the
        // background.
        if (buffers[frameIndex] != null)
        { destination.drawImage(buffers[frameIndex], 0, 0, this); }
        unlockBuffer(frameIndex);
      }

      else
      {
        // In unbuffered mode the manager draws straight onto the component graphics, still inside
        // animateLock.
        displayManager.drawFrameOnGraphic(frameIndex, destination);
      }
    }

    displayManager.paintToolsAndDecorations(destination);
  }

  /**
   * Writes the display content to the file indicated.  The format should
   * be JPEG or PNG.
   *
   * @param file File to be saved.
   * @param format String format extension.
   *
   * @return true if the file was saved, false if not.
   */
  public boolean saveAsJPEG(File file, String format)
  {
    //
    // Write image to the file.
    //
    BufferedImage image = new BufferedImage(
      getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics graphics = image.getGraphics();
    // Painting goes through the same path as the screen, including the buffer lock. If the buffer
    // is busy, the image holds only the background and tools, and a repaint is scheduled.
    paintComponent(graphics);
    graphics.dispose();

    try
    {
      // next() throws NoSuchElementException when no writer handles the format. That, like any I/O
      // failure, is caught below and returns false.
      ImageWriter writer = (ImageWriter)ImageIO.getImageWritersByFormatName(format).next();
      ImageOutputStream outputStream = ImageIO.createImageOutputStream(file);
      writer.setOutput(outputStream);

      writer.write(image);

      writer.reset();

      outputStream.flush();
      writer.dispose();
      outputStream.close();
      image = null;
      outputStream = null;
      System.gc();
    }

    catch (Exception exception)
    {
      Logger.logProblem(format + " file could not be saved: " + exception);
      return false;
    }

    System.gc();
    return true;
  }


  //----------
  //
  // Private methods
  //

  /**
   * Starts up the animation or notifies the thread that is animating,
   * instructing it to start up, from any thread.
   */
  private void startAnimation()
  {
    if (animateTimer != null)
    {
      //
      // Take the first step right away: directly if we are in the
      // dispatch thread, otherwise by queueing it there.  Then start the
      // timer for the following steps.
      //
      if (SwingUtilities.isEventDispatchThread())
      { stepAnimation(); }

      else
      { SwingUtilities.invokeLater(new Runnable()
        { public void run()
          { stepAnimation(); }
        }); }

      // Set after the first step has been issued, so that the timer waits a full animationDelay
      // before the second. Off the dispatch thread the first step is only queued and may run after
      // this.
      lastAnimationTime = System.currentTimeMillis();
      animateTimer.start();
    }
    else
    {
      synchronized (animateLock)
      {
        // Wakes the animator thread parked in animateUsingThread. The notify is sent while holding
        // the lock, as Object.notify requires.
        animateLock.notify();
      }
    }
  }

  /**
   * Animates the display, using Swing's Timer action handling, and
   * a single instance of a timer.  There is no multi-thread safety
   * here since all of this happens in the event-dispatch thread.
   */
  private void animateUsingTimer()
  {
    // The timer stops itself as soon as there is nothing to animate, and only startAnimation
    // starts it again. This is why each setter and runAnimation call startAnimation on the change
    // from standing still to moving.
    synchronized (animateLock)
    {
      if (animationRunning == false || productsLoaded == false ||
          (forwardSpeed == 0 && backwardSpeed == 0))
      {
        animateTimer.stop();
        return;
      }
    }

    //
    // Make sure enough time has passed on the system's clock before
    // allowing the animation to take a step.
    //
    if (lastAnimationTime + animationDelay <=
        System.currentTimeMillis())
    {
      // The timer ticks every 50 ms, and a step is taken only on the first tick after
      // animationDelay has passed, so real spacing is rounded up to the tick. A 350 ms delay gives
      // steps roughly 350 to 400 ms apart.
      lastAnimationTime = System.currentTimeMillis();
      stepAnimation();
    }
  }

  /**
   * Animates the display using its own thread.  Uses Thread.sleep() to
   * wait between loops.
   */
  private void animateUsingThread()
  {
    while (true)
    {
      synchronized (animateLock)
      {
        if (animationRunning == false || productsLoaded == false ||
            (forwardSpeed == 0 && backwardSpeed == 0))
        {
          // The thread waits here only while the animation is stopped; startAnimation sends the
          // matching notify.
          try
          { animateLock.wait(); }

          catch (InterruptedException exception)
          { Logger.logBug("Wait on animation lock interrupted.", exception); }
        }
      }

      stepAnimation();

      // animationDelay is set at the end of stepAnimation. A value of 0 means there is no pause
      // before the next pass.
      if (animationDelay > 0)
      {
        try
        { Thread.currentThread().sleep(animationDelay); }

        catch (InterruptedException exception)
        { Logger.logBug("Wait of animation thread interrupted.", exception); }
      }
    }
  }

  /**
   * Moves on to the next animation frame.
   */
  private void stepAnimation()
  {
    //
    // Find the next index which is being displayed.  If no products
    // are loaded, then the searching will loop infinitely, so we catch
    // that instance separately.  And then we only allow the loop to
    // run twice.  After that, if an image still hasn't been found, the
    // loop breaks out and we do nothing.
    //
    int newFrameIndex;
    boolean newAnimateForward;
    int previousFrameIndex;
    synchronized (animateLock)
    {
      boolean managedOnce = false;
      newFrameIndex = frameIndex;
      newAnimateForward = animateForward;
      previousFrameIndex = frameIndex;

      // The search ends on the first frame with content, or on the second return to the starting
      // index. One return is not enough when the animation turns around. With loopLength 4,
      // starting at 2 going forward and both speeds above zero, the path is 3, 2, 1, 0, 1, 2, so
      // frames 1 and 0 are visited only after the first return. If nothing is found, newFrameIndex
      // equals previousFrameIndex and nothing below changes.
      while (true)
      {
        //
        // If we can't go forward, then do so backward.
        //
        if (forwardSpeed == 0 && newAnimateForward == true)
        { newAnimateForward = false; }

        //
        // Likewise, if we can't go backward then do so forward.
        //
        else if (backwardSpeed == 0 && newAnimateForward == false)
        { newAnimateForward = true; }

        //
        // Note that if the above two conditions don't yield a desirable
        // newAnimateForward value, then the right decision must have been
        // made already and the value is unchanged.
        //

        //
        // If we're animating forward, then add a new index to the
        // current one.
        //
        if (newAnimateForward)
        {
          //
          // At the last frame, turn around if there is a backward speed,
          // otherwise wrap around to the first frame.
          //
          if (newFrameIndex == loopLength - 1)
          {
            // The loopLength check keeps a one-frame loop from stepping to -1; such a loop stays
            // on index 0.
            if (backwardSpeed > 0 && loopLength > 1)
            {
              newAnimateForward = false;
              newFrameIndex--;
            }
            else
            {
              newFrameIndex = 0;
            }
          }
          else
          {
            newFrameIndex++;
          }
        }

        //
        // Otherwise, we're animating backward so subtract from the
        // current index.
        //
        else
        {
          //
          // At the first frame, turn around if there is a forward speed,
          // otherwise wrap around to the last frame.
          //
          if (newFrameIndex == 0)
          {
            // With one frame, stepping forward here would reach index 1, outside the loop, so the
            // index wraps to 0 instead.
            if (forwardSpeed > 0 && loopLength > 1)
            {
              newAnimateForward = true;
              newFrameIndex++;
            }
            else
            {
              newFrameIndex = loopLength - 1;
            }
          }
          else
          {
            newFrameIndex--;
          }
        }

        // A frame is shown only when its content flag is set; frames without content are passed
        // over.
        if (frameContent[newFrameIndex] == true)
        {
          break;
        }
        else if (previousFrameIndex == newFrameIndex)
        {
          if (managedOnce) break;
          else managedOnce = true;
        }
        else
        {
          continue;
        }
      }
    }

    //
    // Inform the display that a new frame has become visible.  Also,
    // paint here, but do it in the event dispatch thread.
    //
    if (newFrameIndex != previousFrameIndex)
    {
      // The manager hears of the new index before the repaint below.
      frameIndex = newFrameIndex;
      displayManager.handleDisplayFrameIndexChange(frameIndex);
      animateForward = newAnimateForward;

      //
      // Make sure to paint immediately in the event dispatch thread.
      //
      if (SwingUtilities.isEventDispatchThread())
      { paintImmediately(0, 0, getWidth(), getHeight()); }

      else
      {
        try {
          // Called only after animateLock has been released above, because the paint it waits for
          // takes animateLock in paintComponent. Holding the lock here would leave this thread and
          // the dispatch thread waiting on each other. Blocking until the frame is painted also
          // keeps the animator thread from running ahead of the screen.
          SwingUtilities.invokeAndWait(new Runnable()
            { public void run()
              { paintImmediately(0, 0, getWidth(), getHeight()); }
            });
        } catch (Exception exception)
        { Logger.logBug("Animation paint unsuccessful.", exception); }
      }
    }

    //
    // Now compute how long to wait before the next step.
    //
    synchronized (animateLock)
    {
      //
      // If the animation is allowed to proceed right now, compute the
      // animation delay.  The delay is 700 ms less 70 ms per speed step.
      //

      if (animationRunning == false || productsLoaded == false ||
          (forwardSpeed == 0 && backwardSpeed == 0))
      { return; }

      // The multiplier property is read on every step, so a change takes effect at the next frame.
      // A value that is not an integer throws NumberFormatException out of this method after the
      // frame has already moved.
      if (forwardSpeed > 0 || backwardSpeed > 0)
      {
        //
        // We have a multiplier, which is an integer representing
        // the delay time expansion among all the loops, read from a
        // system property.
        //
        String multiplierString =
          System.getProperty("fxc.loopdelay.multiplier", "1");

        //
        // Interpret the multiplier.  We will take the lowest number
        // as 1, and not bother with multiplier zero or less (otherwise,
        // our given computation for animation delay will simply break).
        //
        int delayMultiplier = new Integer(multiplierString).intValue();
        if (delayMultiplier < 1) delayMultiplier = 1;

        // The delay is computed for leaving the frame just reached, using the direction and index
        // stored above. Example with multiplier 1: forward speed 5 gives 700 - 5 * 70 = 350 ms. At
        // frame 0 with firstFrameDwell 7 this becomes 350 + 700 = 1050 ms. With multiplier 2 both
        // parts double, to 2100 ms.
        if (animateForward)
        {
          //
          // If we're going to turn the corner at the last frame, or
          // if forward speed is zero, then use backward speed in our
          // computation.
          //
          if ((frameIndex == loopLength - 1 && backwardSpeed > 0) ||
              forwardSpeed == 0)
          {
            animationDelay = (700 - backwardSpeed * 70) * delayMultiplier;
          }

          //
          // Otherwise, use forward speed which is the default for
          // this animation direction.
          //
          else
          {
            animationDelay = (700 - forwardSpeed * 70) * delayMultiplier;
          }
        }

        else
        {
          //
          // If we're going to turn the corner at the first frame, or
          // if backward speed is zero, then use forward speed in our
          // computation.
          //
          if ((frameIndex == 0 && forwardSpeed > 0) ||
              backwardSpeed == 0)
          {
            animationDelay = (700 - forwardSpeed * 70) * delayMultiplier;
          }

          //
          // Otherwise, use backward speed which should be the default
          // for this animation direction.
          //
          else
          {
            animationDelay = (700 - backwardSpeed * 70) * delayMultiplier;
          }
        }

        //
        // Make sure the animation delay isn't zero, which happens at
        // a speed of 10.
        //
        if (animationDelay == 0)
        { animationDelay = 35 * delayMultiplier; }

        //
        // Build in delay for the start and end of the animation.
        // Here, regardless of the actual speed of the animation, firstFrameDwell
        // and lastFrameDwell are interpreted as a number of tenths of a second to
        // be added to the animation delay.
        //
        if (frameIndex == 0)
        { animationDelay += firstFrameDwell * 100 * delayMultiplier; }
        else if (frameIndex == loopLength - 1)
        { animationDelay += lastFrameDwell * 100 * delayMultiplier; }
      }

      //
      // If forward and backward speeds are both zero, then we need not
      // wait at all.
      //
      else
      { animationDelay = 0; }
    }
  }

  /**
   * Locks the buffer indexed by the value provided.  If the current
   * thread already owns the buffer, this succeeds at once.  Otherwise,
   * if waiting is requested, the thread waits until the buffer is free
   * or the wait is interrupted.
   *
   * @param index index of the buffer to be locked.
   * @param wait true to wait for the lock to be acquired.
   *
   * @return true if the buffer has been locked, false if not.
   */
  private boolean lockBuffer(int index, boolean wait)
  {
    // The range is checked against MAX_FRAMES, not loopLength, so an index past the loop can still
    // be locked.
    if (index < 0 || index >= bufferLocks.length)
    {
      Logger.logBug("Buffer index " + index + " out of bounds.",
        new Exception());
      return false;
    }

    //
    // Otherwise, we know it's a valid index, so try to take ownership
    // of the buffer.
    //
    else
    {
      synchronized(bufferLocks[index])
      {
        //
        // We already own the buffer!  Don't try to wait for it.
        //
        if (bufferOwners[index] == Thread.currentThread())
        {
          // Ownership is not counted. A thread that locks a buffer it already owns gets true at
          // once, and a single unlockBuffer then frees it. An inner acquire/release pair on the
          // same index therefore also ends the outer hold.
          return true;
        }

        //
        // Wait until nobody owns the buffer.
        //
        if (wait)
        {
          while (bufferOwners[index] != null)
          {
            // Waiting in a loop covers wakeups that arrive after another thread has already taken
            // the buffer.
            try
            { bufferLocks[index].wait(); }

            catch (Exception exception)
            {
              Logger.logEvent(
                "Wait for buffer to be unlocked interrupted.");
              // An interrupted wait returns false without taking the buffer.
              return false;
            }
          }
        }

        //
        // Not waiting, and somebody else owns the buffer.
        //
        else if (bufferOwners[index] != null)
        {
          return false;
        }

        //
        // Everything after the above wait/unowned-test is happening atomically,
        // so regardless of whether ownership was acquired by waiting or not,
        // we must now assign ourselves as the owner.
        //
        bufferOwners[index] = Thread.currentThread();
        return true;
      }
    }
  }

  /**
   * Determines whether the current thread is the owner of the lock
   * for the buffer given.  This is used to check the assertion that
   * a thread that tried to release the buffer was actually the owner
   * of the buffer in the first place.
   */
  private boolean isOwnerOfLock(int index)
  {
    synchronized (bufferLocks[index])
    {
      return bufferOwners[index] == Thread.currentThread();
    }
  }

  /**
   * Unlocks the buffer indexed by the value provided.  This method
   * may only be called if this this is the owning thread, since
   * calling it from another thread means the calling thread was not
   * given the privilege.
   *
   * @param index index of the image whose lock is to be released.
   */
  private void unlockBuffer(int index)
  {
    synchronized (bufferLocks[index])
    {
      if (bufferOwners[index] != Thread.currentThread())
      {
        Logger.logBug(
          "Thread illegally attempting unlock buffer " + index + "!", null);
        return;
      }

      //
      // We are the owners, so set the owner to nobody, then just notify
      // the other things that we've just relased the buffer there.
      //
      bufferOwners[index] = null;
      // One waiter is woken per release. It takes ownership and must unlock in turn, which passes
      // the buffer on to the next.
      bufferLocks[index].notify();
    }
  }

  /**
   * Creates the image buffers and associated graphics for the panel.  Good
   * to do this when the component has been resized, since the images used
   * to display one are no good anymore.
   *
   * @param forceNewObjects true to force new image and graphics objects to
   *        be created, false to use existing ones if they aren't defined.
   */
  private void initializeBuffers(boolean forceNewObjects)
  {
    Logger.logVerbose(
      "Starting to initialize display buffers " +
      "(recreation = " + forceNewObjects + ").");

    //
    // Initialize buffers to the specified size.  We have to
    // make sure, first of all, that each buffer is supressed from
    // all drawing operations.  Then we have to dispose of the old
    // buffers so that the memory can be reclaimed.
    //
    for (int i = 0; i < MAX_FRAMES; i++)
    {
      //
      // We need to lock the buffer we are going to use with the
      // image object.
      //
      while (lockBuffer(i, true) == false)
      {
        // Each index is locked in turn, so this blocks until any thread drawing into a buffer
        // releases it. When called from a resize, this holds up the dispatch thread.
        Logger.logEvent(
          "Wait for buffer at index " + i + " was " +
          "interrupted, so attempt to lock it must be " +
          "made again.");
      }

      //
      // Buffers beyond the loop length can't be seen, so release
      // them.
      //
      if (i >= loopLength && buffers[i] != null)
      {
        // For indices at or beyond loopLength the image and its graphics are dropped, and
        // acquireGraphics returns null for them from then on.
        graphics[i].dispose();
        graphics[i] = null;
        buffers[i] = null;
      }

      //
      // Within the loop length, create buffers that are missing, or
      // all of them when new objects are forced.
      //
      else if (i < loopLength &&
               (forceNewObjects || buffers[i] == null))
      {
        if (buffers[i] != null)
        { graphics[i].dispose(); }
        // With a zero width or height, or in unbuffered mode, no new image is created here.
        if (getWidth() > 0 && getHeight() > 0)
        {
          if (useOffscreenBuffers)
          {
            buffers[i] = createImage(getWidth(), getHeight());
            graphics[i] = buffers[i].getGraphics();
          }
        }
      }

      //
      // Clear the buffer's drawable area to the background color and
      // release its lock.
      //
      if (buffers[i] != null)
      {
        // Every buffer that exists is cleared, not only new ones, so any call to this method
        // erases all rendered frames.
        graphics[i].setColor(
          displayManager.getPalette().getBackgroundColor());
        graphics[i].fillRect(0, 0, getWidth(), getHeight());
      }
      // Each index is unlocked before the next is locked, so at most one buffer is held at a time.
      unlockBuffer(i);
    }

    System.gc();

    Logger.logVerbose("Finished with display buffer initialization.");
  }
}
