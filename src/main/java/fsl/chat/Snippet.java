package fsl.chat;

import fsl.broadcast.BroadcastItem;
import fsl.util.Logger;

import java.awt.Color;
import java.util.Date;

/**
  A snippet of text to be included in chat.
*/

public class Snippet implements BroadcastItem {



  /** Person contributing the text. */
  protected String contributor;

  /** Color the text should be displayed in by the contributor's client. */
  protected Color color;

  /** Text of the message. */
  protected String text;

  /** Time at which the message was put together and sent. */
  protected Date timeStamp;



  /**
    Creates a new snippet.
    @param contributor name of the contributor.
    @param color color the text in which text should be displayed.
    @param timeStamp time at which the message was put together.
    @param text the text of the snippet.
  */

  public Snippet(String contributor, Color color, Date timeStamp,
    String text) {
    this.contributor = contributor;
    this.color = color;
    this.timeStamp = timeStamp;
    this.text = text;
  }

  // @see Object#equals(Object)
  public boolean equals(Object object) {
    return (object instanceof Snippet) &&
      ((Snippet)object).contributor.equals(contributor) &&
      ((((Snippet)object).color == null && color == null) ||
      (((Snippet)object).color != null && color != null &&
      ((Snippet)object).color.equals(color))) &&
      ((((Snippet)object).timeStamp == null && timeStamp == null) ||
      (((Snippet)object).timeStamp != null &&
      ((Snippet)object).timeStamp.equals(timeStamp))) &&
      ((((Snippet)object).text == null && text == null) ||
      (((Snippet)object).text != null && text != null &&
      ((Snippet)object).text.equals(text)));
  }

  // @see Object#hashCode
  public int hashCode() {
    long hashCode = contributor.hashCode() + (color != null ?
      color.hashCode() : 0L) + (timeStamp != null ? timeStamp.hashCode() : 0L) +
      (text != null ? text.hashCode() : 0L);
    return (int)(hashCode % Integer.MAX_VALUE);
  }

  // @see BroadcastItem#clone
  public Object clone() {
    Snippet item = null;
    try {
      item = (Snippet)super.clone();
      item.contributor = contributor;
      item.color = color;
      item.timeStamp = timeStamp;
      item.text = text;
    } catch (Exception e) {
      Logger.logBug ("Clone error.", e);
    }
    return item;
  }

  // @see BroadcastItem#createModifiedCopy
  public BroadcastItem createModifiedCopy(BroadcastItem modifiedState,
    int id) {
    return null;
  }

  // @see BroadcastItem#createShadowCopy
  public BroadcastItem createShadowCopy() {
    return null;
  }

  // @see BroadcastItem#breakDownIntoComponents
  public Object[] breakDownIntoComponents() {
    return null;
  }

  /** Returns the name of the contributor. */
  public String getContributor() {
    return contributor;
  }

  /** Returns the color the snippet should be displayed in. */
  public Color getColor() {
    return color;
  }

  /** Returns the time at which the snippet was created. */
  public Date getTimeStamp() {
    return timeStamp;
  }

  /** Returns the text of the snippet. */
  public String getText() {
    return text;
  }
}
