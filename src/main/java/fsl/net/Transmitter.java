package fsl.net;

/**
 * This abstract class sends messages to a single receiver. It counts as idle
 * when it holds resources but has not sent anything for a certain amount of time,
 * and its resources can be freed by closing it.
 */
abstract class Transmitter
{
    // URL of the receiver to which we send
    private URL url;
    private long lastSendTime;
    private int pendingSends = 0;
    // Prevent multiple threads from writing at once
    private Object transmitLock = new Object();

    public Transmitter(URL destination) {
        url = destination;
    }

    public URL getReceiver() {
        return url;
    }

    public Exception send(Address sourceURL,
                          Address currentLocationURL, Communicator.Message message) {
        synchronized (url) {
            lastSendTime = System.currentTimeMillis();
            ++pendingSends;
        }
        Exception sendResult = null;
        synchronized (transmitLock) {
            sendResult = transmit(sourceURL, currentLocationURL, message);
        }
        synchronized (url) {
            lastSendTime = System.currentTimeMillis();
            --pendingSends;
        }
        return sendResult;
    }

    public boolean isIdle() {
        boolean isIdle;
        synchronized (transmitLock) {
            synchronized (url) {
                isIdle = isUsingResources() && pendingSends == 0 &&
                        (System.currentTimeMillis() - lastSendTime) > IDLE_TIMEOUT * 1000;
            }
        }
        return isIdle;
    }

    public void close() {
        synchronized (transmitLock) {
            freeResources();
        }
    }

    protected abstract Exception transmit(Address sourceURL,
                                          Address currentLocationURL, Communicator.Message message);

    protected abstract boolean isUsingResources();

    protected abstract void freeResources();
    // Seconds without sending after which a transmitter holding resources counts as idle.
    private final static int IDLE_TIMEOUT = 600;


}
