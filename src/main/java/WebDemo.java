/*
 * Applet that, on a background thread, probes the page's directory for JPEG series named
 * image_name, a letter A to Z, an index and ".jpg", then for each letter loads the images found
 * and shows them as a slideshow. init reads the parameters, start and stop create and interrupt
 * the thread, and run repeats probing and playing until interrupted. Each series is played five
 * times at 500 ms per frame.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;

public class WebDemo extends Applet implements Runnable {

    protected int max_images;

    protected String urlbase;

    protected String image_name;

    protected Image images[];

    public void init() {
        image_name = getParameter("image_name");
        urlbase = getDocumentBase().toString();

        try {
            // A missing or non-numeric max_images gives 0, in which case no image is probed or
            // drawn.
            max_images = Integer.parseInt(getParameter("max_images"));
        } catch (NumberFormatException ex) {
            max_images = 0;
        }

        images = new Image[max_images];

        setBackground(Color.black);
    }

    private Thread animatorThread = null;

    public void start() {
        if (animatorThread == null) {
            animatorThread = new Thread(this);
            animatorThread.start();
        }
    }

    /**
     * Clearing the reference lets a later start create a fresh thread.
     */
    public void stop() {
        if ((animatorThread != null) && animatorThread.isAlive()) {
            try {
                animatorThread.interrupt();
            } catch (Exception e) {
            }
        }
        animatorThread = null;
    }

    public void run() {
        Image images[] = null;
        images = new Image[max_images];
        MediaTracker tracker = null;
        tracker = new MediaTracker(this);
        URL url = null;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String imageFiles[] = new String[alphabet.length()];
        int firstImage[] = new int[alphabet.length()];
        boolean firstFailure = true;

        try {
            try {
                // Keeps the document URL up to its last '/', so a page ending in /dir/page.html
                // gives the /dir/ directory.
                String s = urlbase.substring(0, urlbase.lastIndexOf("/") + 1);
                url = new URL(s);
            } catch (Exception ex) {
                System.out.println("Can't create proper URL. " + ex);
            }

            while (!Thread.currentThread().isInterrupted()) {
                int imCount = 0;
                URL testURL = null;

                for (int imLoop = 0; imLoop < alphabet.length(); imLoop++) {
                    String alpha = alphabet.substring(imLoop, imLoop + 1);

                    for (int i = 0; i < max_images; i++) {
                        Object content = null;

                        try {
                            // The spec is already absolute, so the code base does not change the
                            // resulting URL.
                            testURL = new URL(getCodeBase(), url + image_name
                                    + alpha + i + ".jpg");
                            // An existing image is not a String, so the cast fails
                            content = (String) testURL.getContent();
                        } catch (ClassCastException e) {
                            // Reaching here means the image exists; firstImage holds the count
                            // found so far, e.g. images 0 to 2 present gives 3.
                            imageFiles[imLoop] = url + image_name + alpha;
                            imCount++;
                            firstImage[imLoop] = i + 1;
                            firstFailure = true;
                        } catch (IOException e) {
                            // The first missing index ends this letter's probe; a following
                            // failure with no success between moves imLoop to the last letter, so
                            // the outer loop ends once this inner loop finishes.
                            if (firstFailure) {
                                firstImage[imLoop] = i;
                                firstFailure = false;
                                break;
                            } else {
                                imLoop = alphabet.length() - 1;
                            }
                        }
                    }

                }

                for (int imLoop = 0; imLoop < alphabet.length(); imLoop++) {
                    int numImages = firstImage[imLoop];

                    for (int i = 0; i < numImages; i++) {
                        if (images[i] != null) {
                            images[i].flush();
                        }
                    }

                    if (numImages > 0) {
                        tracker = new MediaTracker(this);

                        for (int j = 0; j < numImages; j++) {
                            images[j] = getImage(url, imageFiles[imLoop] + j
                                    + ".jpg");
                            tracker.addImage(images[j], j);
                        }

                        // Each waitForID blocks until image i finishes or fails, and an interrupt
                        // here ends run.
                        for (int i = 0; i < numImages; i++) {
                            showStatus("Loading image: " + i);

                            try {
                                tracker.waitForID(i);
                            } catch (InterruptedException e) {
                                return;
                            }

                            if (tracker.isErrorID(i)) {
                                showStatus("Error loading image " + i
                                        + "; quitting.");
                                // An error stops waiting on the remaining images, but all
                                // numImages are still drawn below.
                                break;
                            }
                        }

                        showStatus("Loading images: done.");
                    }

                    // A letter with no images draws nothing and does not sleep; a 3-image series
                    // takes 5 × 3 × 500 ms = 7.5 s.
                    for (int imLoop1 = 0; imLoop1 < 5; imLoop1++) {
                        for (int i = 0; i < numImages; i++) {
                            getGraphics().drawImage(images[i], 0, 0, this);
                            // sync flushes the drawing to the screen before the pause.
                            getToolkit().sync();

                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

    }

}
