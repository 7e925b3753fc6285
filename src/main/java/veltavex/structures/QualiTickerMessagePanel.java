/*
 * Shows a read-only, scrollable log of timestamped messages. addMessage appends each message on
 * its own line, prefixed with the current time, and clearMessagePanel empties the log. A listener
 * on the vertical scroll bar switches the text caret between following new text and staying put,
 * so the view follows new messages only while the user is scrolled to the bottom.
 */
package veltavex.structures;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

/**
 * Displays messages for the Qualifying Ticker's GUI
 *
 */
public class QualiTickerMessagePanel extends JPanel{

    private static final long serialVersionUID = -7073439139178654018L;
    
    private JTextArea messageArea;
    private JScrollPane scrollPane;
    private JScrollBar verticalScrollBar;
    private BoundedRangeModel model;
    private DefaultCaret caret;
    
    /**
     * Formats message times as hours, minutes and seconds on a 24-hour clock, for example
     * 14:05:09.
     */
    private final SimpleDateFormat messageDateFormat = new SimpleDateFormat("HH:mm:ss");
    
    public QualiTickerMessagePanel(){
        setupPanel();
    }
    
    private void setupPanel(){
        setLayout(new BorderLayout());
        
        messageArea = new JTextArea();
        caret = (DefaultCaret)messageArea.getCaret();
        
        scrollPane = new JScrollPane();
        verticalScrollBar = scrollPane.getVerticalScrollBar();
        model = verticalScrollBar.getModel();
        
        verticalScrollBar.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                // The bar is at the bottom when value equals maximum minus extent; for example,
                // maximum 500 and extent 120 means value 380. Moving the caret to the end with
                // ALWAYS_UPDATE makes later appends scroll into view, while NEVER_UPDATE leaves
                // the view where the user put it.
                if(model.getValue() == model.getMaximum()-model.getExtent()){
                    // scroll bar is at bottom, so keep it at the bottom
                    caret.setDot(messageArea.getText().length());
                    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                }else{
                    // scroll bar is not at the bottom, so scroll manually
                    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
                }
            }
        });
        
        messageArea.setEditable(false);
        scrollPane.getViewport().add(messageArea);
        
        add(scrollPane, BorderLayout.CENTER);
        
        setBackground(VeltaVexGUI.BACKGROUND_COLOUR);
        // Sets the preferred height to eight text rows.
        messageArea.setRows(8);
    }

    /**
     * Adds a new message to the message area.
     * @param message
     */
    public void addMessage(String message){
        if(message == null) return;
        
        // A newline is added only before a message that follows earlier text, so the log never
        // starts with a blank line.
        if(messageArea.getText().length() > 0){
            messageArea.append("\n"+messageDateFormat.format(new Date()) + " - " + message);
        }else{
            messageArea.append(messageDateFormat.format(new Date()) + " - " + message);
        }
    }
    
    /**
     * Removes all contents from the message panel.
     */
    public void clearMessagePanel(){
        messageArea.setText("");
    }
    
    // debug method
    private void print(String msg){
        VeltaVexStart.print(getClass().getSimpleName() + " : "+msg);
    }
}
