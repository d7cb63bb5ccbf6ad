/*
 * A full-screen canvas asks the player to confirm sending a text message, sends it on a background
 * thread and shows the outcome. setState is the one place that changes the screen: it chooses the
 * text for the state (and, in the confirm and done states, for game.mode 0 or 1), rebuilds the
 * soft keys, scrolls back to the top and repaints. commandAction moves between states on the OK
 * and cancel keys. From confirm or failed it starts sendThread; in done and confirm it sets action
 * and hands control to game.processInput. run serves two threads, told apart by identity: the dot
 * animation and the send. The static helpers wrap and draw the text for paint.
 */
package Main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSenderCanvas extends Canvas implements CommandListener, Runnable {
  /**
   * State codes for setState, and action codes that are set just before game.processInput is
   * called.
   */
  public static final byte STATE_SENDING = 3;
  public static final byte STATE_DONE = 2;
  public static final byte STATE_FAILED = 1;
  public static final byte STATE_CONFIRM = 0;
  public static final byte ACTION_CONFIRM = 1;
  public static final byte ACTION_EXIT = 2;
  public static final byte ACTION_NONE = 0;
  public static final byte ACTION_CANCEL = 3;
  private String message = "";
  public byte action = ACTION_NONE;
  /**
   * A new thread is made for each send attempt, and run compares against it to choose the send
   * path.
   */
  Thread sendThread;
  Font font = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  boolean busy = false;
  int fontHeight = font.getHeight ();
  /**
   * Advanced only by the animation thread, in the range 0..59, so paint shows frame/10 dots, that
   * is 0 to 5, while sending.
   */
  private int frame;
  Command okCommand;
  Main game;
  Command cancelCommand;
  /**
   * Only stopAnimation clears this, and startAnimation does not set it back, so a stopped loop
   * cannot be restarted.
   */
  private boolean animating = true;
  Thread animThread;
  public String smsText = "YX";
  private String pending = "";
  private String phoneNumber = "558899";
  /**
   * Top of the text block: keyPressed shifts it by 10 pixels and setState resets it to 1.
   */
  private int textY = 1;
  byte state = 0;

  public SmsSenderCanvas (Main midlet, String str, String phone) {
    game = midlet;
    smsText = str;
    phoneNumber = phone;
    setCommandListener (this);
    // game must be assigned first, because setState reads game.mode.
    setState (STATE_CONFIRM);
  }

  public void setState (byte stateIn) {
    state = stateIn;
    textY = 1;
    switch (state) {
    case STATE_CONFIRM:
      if (game.mode == 0) message = "\u53d1\u9001\u77ed\u4fe1\u5373\u53ef\u6062\u590d\u5f53\u524d\u961f\u5458\u5168\u90e8\u751f\u547d\u503c(\u8d44\u8d392\u5143\uff0c\u4e0d\u4ea7\u751f\u5305\u6708)\uff0c\u6309\u786e\u8ba4\u540e\u53d1\u9001\u6362\u53d6";
      else if (game.mode == 1) message = "\u53d1\u9001\u77ed\u4fe1\u5f00\u542f\u540e\u7eed\u6e38\u620f\u5267\u60c5(\u8d44\u8d392\u5143\uff0c\u4e0d\u4ea7\u751f\u5305\u6708)\uff0c\u6309\u786e\u8ba4\u540e\u53d1\u9001\u6362\u53d6";
      setCommands ("\u786e\u8ba4", "\u9000\u51fa");
      break;
    case STATE_FAILED:
      message = "\u77ed\u4fe1\u6ca1\u6709\u53d1\u9001\u6210\u529f\uff0c\u6263\u9664\u5931\u8d25";
      setCommands ("\u91cd\u8bd5", "\u8fd4\u56de");
      break;
    case STATE_DONE:
      if (game.mode == 0) message = "\u8be5\u961f\u5458\u751f\u547d\u503c\u5df2\u6062\u590d\uff0c\u6309\u786e\u5b9a\u540e\u60a8\u53ef\u4ee5\u7ee7\u7eed\u73a9\u6e38\u620f";
      else if (game.mode == 1) message = "\u5f00\u542f\u6210\u529f\uff0c\u6309\u786e\u5b9a\u540e\u60a8\u53ef\u4ee5\u7ee7\u7eed\u73a9\u6e38\u620f";
      setCommands ("\u786e\u5b9a", "");
      break;
    case STATE_SENDING:
      frame = 0;
      message = "\u6b63\u5728\u53d1\u9001\u77ed\u4fe1\uff0c\u8fdb\u884c\u6263\u8d39\uff0c\u5982\u679c\u5f53\u4e2d\u63d0\u793a\u662f\u5426\u5141\u8bb8\u53d1\u9001\u8bf7\u9009\u62e9\u662f\uff0c \u8bf7\u7b49\u5019";
      // With no commands during the send, no key can start a second send while sendThread runs.
      setCommands ("", "");
      break;
    }
    // serviceRepaints makes the paint finish before returning; this also runs on sendThread when
    // the result arrives.
    repaint ();
    serviceRepaints ();
  }

  public void commandAction (Command cmd, Displayable disp) {
    if (cmd == okCommand) {
      switch (state) {
      case STATE_CONFIRM:
      // Failed falls through, so retry sends again at once without going back to the confirm
      // screen.
      case STATE_FAILED:
        setState (STATE_SENDING);
        // A Java thread cannot be started twice, so each attempt gets a fresh one.
        sendThread = new Thread (this);
        sendThread.start ();
        break;
      case STATE_DONE:
        action = SmsSenderCanvas.ACTION_CONFIRM;
        game.processInput ();
        break;
      }
    } else if (cmd == cancelCommand) {
      switch (state) {
      case STATE_CONFIRM:
        action = SmsSenderCanvas.ACTION_EXIT;
        game.processInput ();
        break;
      // In the done state there is no cancel command, because its label is empty, so only the two
      // cases here react.
      case STATE_FAILED:
        setState (STATE_CONFIRM);
        break;
      }
    }
  }

  /**
   * Draws four copies shifted by one pixel in the outline colour, then the text on top, which
   * gives a one-pixel outline.
   */
  public static void drawOutlinedText (Graphics g, int foregroundColor, int outlineColor, String text, int xx, int yy, int anchor) {
    g.setColor (outlineColor);
    g.drawString (text, xx + 1, yy, anchor);
    g.drawString (text, xx - 1, yy, anchor);
    g.drawString (text, xx, yy + 1, anchor);
    g.drawString (text, xx, yy - 1, anchor);
    g.setColor (foregroundColor);
    g.drawString (text, xx, yy, anchor);
  }

  /**
   * Lines are centred on x and spaced by the font height; with a 12-pixel font the third line is
   * drawn at y + 24.
   */
  public static void drawWrappedText (Graphics g, String text, int x, int y, int wrapWidth, int textColor, int outlineColor) {
    Vector objects = wrapText (text, g.getFont (), wrapWidth, " ,?!");
    for (int i1 = 0; i1 < objects.size (); i1++) {
      drawOutlinedText (g, textColor, outlineColor, (String) objects.elementAt (i1), x, y
          + g.getFont ().getHeight () * i1, Graphics.HCENTER | Graphics.TOP);
    }
    objects = null;
  }

  /**
   * Same wrapping as drawWrappedText but without an outline, using the caller's anchor flags.
   */
  public static void drawTextLines (Graphics g, String text, int xx, int yy, int wrapWidth, int flags, int color) {
    g.setColor (color);
    Vector vector = wrapText (text, g.getFont (), wrapWidth, " ,?!");
    for (int i = 0; i < vector.size (); i++) {
      g.drawString ((String) vector.elementAt (i), xx, yy + g.getFont ().getHeight () * i, flags);
    }
    vector = null;
  }

  /**
   * Example with 6-pixel characters and wrapWidth 60: "hello world again" grows to 10 characters,
   * then backs off to the space, giving "hello ", then "world ", then "again", which fits whole.
   * Separators stay at the end of their line.
   */
  public static Vector wrapText (String text, Font font, int wrapWidth, String separator) {
    int curpos;
    int end;
    int step;
    Vector ret = new Vector ();
    String s = text;
    // idx holds the previous line's length and serves as the starting guess for the next cut.
    int idx = 1;
    try {
      while (!s.equals ("")) {
        end = s.indexOf ("\n");
        // a line break that does not fit is ignored and the line is cut by width
        if (end > 0 && font.stringWidth (s.substring (0, end)) > wrapWidth) {
          end = -1;
        }

        // A newline at index 0 keeps end at 0, which adds an empty line before the newline is
        // stripped.
        if (end == -1) {
          // If the rest is shorter than the last line and fits, it becomes the final line with no
          // search.
          if (idx > s.length () && font.stringWidth (s) <= wrapWidth) {
            end = s.length ();
          } else {
            // start from the previous line length and step towards the longest fitting prefix
            end = Math.min (idx, s.length ());
            // Step up while the prefix fits, and down while it is too wide.
            step = font.stringWidth (s.substring (0, end)) > wrapWidth ? -1 : 1;

            // When the guess already covers the whole rest and it fits, no search is needed.
            if (end < s.length () || step < 0) {
              // Stops at the longest prefix that fits but is one character short of overflowing,
              // or at the end of the string.
              do {
                if (font.stringWidth (s.substring (0, end)) <= wrapWidth) {
                  if (font.stringWidth (s.substring (0, end + 1)) > wrapWidth) {
                    break;
                  }
                }
              } while ((end += step) != s.length ());
            }
          }
          if (!separator.equals ("")) {
            curpos = end;
            if (end < s.length ()) {
              // move the cut back to the last separator, or keep it if there is none
              while (separator.indexOf (s.substring (end - 1, end)) == -1) {
                if (--end == 0) {
                  break;
                }
              }
              if (end == 0) {
                // With no separator in the line, the cut stays at the width limit.
                end = curpos;
              }
            }
          }
        }

        idx = end;
        ret.addElement (s.substring (0, end));
        if (end == s.length ()) {
          s = "";
        } else {
          s = s.substring (end);
          // Drops the single newline that ended this line so the next line does not start with it.
          if (s.substring (0, 1).equals ("\n")) {
            s = s.substring (1);
          }
        }
      }
    } catch (Exception e) {
      System.out.println ("getSubsection:" + e);
    }
    return ret;
  }

  /**
   * No bounds, and no repaint here; the new offset appears on the next paint.
   */
  public void keyPressed (int keyCode) {
    if (keyCode == Canvas.KEY_NUM2 || getGameAction (keyCode) == Canvas.UP) {
      textY += 10;
    } else if (keyCode == Canvas.KEY_NUM8 || getGameAction (keyCode) == Canvas.DOWN) {
      textY -= 10;
    }
  }

  protected void paint (Graphics g) {
    g.setColor (0);
    g.fillRect (0, 0, getWidth (), getHeight ());
    g.setFont (font);
    String appendix = "";
    if (state == STATE_SENDING) {
      for (int i = 0; i < frame / 10; i++) {
        appendix = appendix + '.';
      }
    }
    // Wraps 4 pixels inside the screen width, centred at half the width.
    drawWrappedText (g, message + appendix, getWidth () / 2, textY, getWidth () - 4,
        0, 16645629);
  }

  public void clearCommands () {
    if (okCommand != null) {
      removeCommand (okCommand);
    }
    // Nulling both means commandAction cannot match a command that has been removed.
    okCommand = null;

    if (cancelCommand != null) {
      removeCommand (cancelCommand);
    }
    cancelCommand = null;
  }

  public void run () {
    Thread thread = Thread.currentThread ();

    if (thread == animThread) {
      while (animating) {
        // Wrapping at 60 keeps the dot count between 0 and 5.
        frame = (frame + 1) % 60;

        try {
          // 80 ms per step, about 12.5 frames a second.
          Thread.sleep (80L);
        } catch (InterruptedException e) {
        }
        repaint ();
        serviceRepaints ();
      }
    } else if (thread == sendThread) {
				// result stays empty on success; each caught exception sets its own error text.
				String result = "";
				MessageConnection conn = null;
				try {
					conn = (MessageConnection) Connector.open("sms://" + phoneNumber);
				} catch(IOException e) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95191" + e.getMessage();
				} catch(SecurityException e) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95192";
				} catch(NullPointerException npe) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95193";
				}
				try {
					// If opening failed, conn is null, so this throws NullPointerException and
					// result is replaced by the text from that branch.
					TextMessage txtMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
					txtMessage.setPayloadText(smsText);	
					txtMessage.setAddress("sms://" + phoneNumber);
					conn.send(txtMessage);
					conn.close();
				} catch(IOException e) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95194";
				} catch(SecurityException e) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95195";
				} catch(NullPointerException npe) {
					result = "\u53d1\u9001\u77ed\u4fe1\u51fa\u95196";
				} finally {
					// the connection stays null when opening it failed
					if (conn != null) {
						try { conn.close(); } catch(IOException ex){LogUtil.logException(ex);}
					}
				}
				
				if (result == "")
					result = "success";
        if (result.equals ("success") || (result.equals ("ordered"))) {
          setState (SmsSenderCanvas.STATE_DONE);
        } else {
          // setState overwrites message, so the error is appended after it; that repaint has
          // already run, so the suffix shows on the next paint.
          setState (SmsSenderCanvas.STATE_FAILED);
          message += " " + result;
				}
    }
  }

  public void setCommands (String okLabel, String cancelLabel) {
    clearCommands ();
    // A null or empty label leaves that key out; for example, done shows only OK.
    if (okLabel != null && okLabel != "") {
      // OK has priority 1 and cancel is BACK with priority 2.
      okCommand = new Command (okLabel, Command.OK, 1);
      addCommand (okCommand);
    }

    if (cancelLabel != null && cancelLabel != "") {
      cancelCommand = new Command (cancelLabel, Command.BACK, 2);
      addCommand (cancelCommand);
    }
  }

  /**
   * Nothing else advances frame, so the sending dots only move while this thread runs.
   */
  public void startAnimation () {
    animThread = new Thread (this);
    animThread.start ();
  }

  public void stopAnimation () {
    // The loop ends after its current sleep and repaint.
    animating = false;
  }
}
