/*
 * Builds one horizontal Swing row per player: a coloured name box, two Yes/No status labels and
 * five camera buttons. The row's DriverStatus decides the label text and colour; the constructor
 * shows the initial status, and setDriverStatus updates the labels only when the status changes.
 * Each camera button becomes an ActionEvent sent to the listener passed in, carrying the player ID
 * and a camera byte, so the caller decides how to act on the request. The first row built records
 * its preferred size in a static field shared by all rows.
 */
package veltavex.structures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import veltavex.VeltaVexGUI;
import veltavex.VeltaVexStart;

public class PlayerDisplayRow extends Box {

    private static final long serialVersionUID = 9176632848953566649L;
    /**
     * Source of the name shown, and of the player ID put into every camera event and used by
     * equals.
     */
    private PlayerInfo player;
    
    private Box playerNameBox; 
    private JLabel inSessionField;
    private JLabel onHotlapField;
    private JButton driverViewButton;
    private JButton customViewButton;
    private JButton heliViewButton;
    private JButton tvViewButton;
    private JButton chaseViewButton;
    
    /**
     * Receives every camera request fired from this row; fireActionPerformed calls it directly, so
     * it must be non-null by the time a button is clicked.
     */
    private final ActionListener listener;
    /**
     * Current status; setDriverStatus and displayDriverStatus call equals on it, so it is expected
     * to be non-null.
     */
    private DriverStatus status;
    
    /**
     * The three states map onto the two labels: IN_SESSION_ON_HOTLAP shows Yes/Yes,
     * IN_SESSION_NOT_ON_HOTLAP shows Yes/No, and NOT_IN_SESSION shows No/No.
     */
    public static enum DriverStatus{
        IN_SESSION_ON_HOTLAP,
        IN_SESSION_NOT_ON_HOTLAP,
        NOT_IN_SESSION
    }
    
    
    /**
     * Creates a player display row.
     * <BR>Listener is used to forward camera view requests.
     * 
     * @param player
     * @param listener
     * @param status
     */
    public PlayerDisplayRow(PlayerInfo player, ActionListener listener, DriverStatus status) {
        super(BoxLayout.X_AXIS);
        
        this.player = player;
        this.listener = listener;
        this.status = status;
        
        // The fields are assigned first because setupGUI reads both status and player.
        setupGUI();
    }

    private void setupGUI(){
        
        inSessionField = new JLabel();
        onHotlapField = new JLabel();
        
        inSessionField.setHorizontalAlignment(SwingConstants.CENTER);
        onHotlapField.setHorizontalAlignment(SwingConstants.CENTER);
        
        // The labels get their text and colour here, before they are added to the row, so the row
        // never appears with empty status fields.
        displayDriverStatus();
        
        playerNameBox = Helper.getColourfulPlayerNameBox(player.getPlayerName());
        
        driverViewButton = new JButton("Driver");
        driverViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each button passes its own fixed byte to requestCameraFocus, which forwards it
                // unchanged to the listener.
                requestCameraFocus((byte)0x03);
            }
        });
        customViewButton = new JButton("Custom");
        customViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestCameraFocus((byte)0x04);
            }
        });
        heliViewButton = new JButton("Heli");
        heliViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestCameraFocus((byte)0x01);
            }
        });
        tvViewButton = new JButton("TV");
        tvViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestCameraFocus((byte)0x02);
            }
        });
        chaseViewButton = new JButton("Chase");
        chaseViewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestCameraFocus((byte)0);
            }
        });

        // Fixed widths from VeltaVexGUI give the name and status columns the same width in every
        // row, so rows stacked vertically line up as columns.
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(playerNameBox, VeltaVexGUI.NAME_LABEL_WIDTH);
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(inSessionField, VeltaVexGUI.IN_SESSION_LABEL_WIDTH);
        Helper.setPrefSizeSizeAndMaxSizeOnComponent(onHotlapField, VeltaVexGUI.ON_HOTLAP_LABEL_WIDTH);
        
        int buttonHorizontalInset = 1;
        Insets buttonInsets = new Insets(2, buttonHorizontalInset, 2, buttonHorizontalInset);
        tvViewButton.setMargin(buttonInsets);
        driverViewButton.setMargin(buttonInsets);
        customViewButton.setMargin(buttonInsets);
        chaseViewButton.setMargin(buttonInsets);
        heliViewButton.setMargin(buttonInsets);
        
        // From left to right: name, in-session label, hotlap label, then the TV, Driver, Custom,
        // Chase and Heli buttons with 3-pixel gaps, and trailing glue that absorbs any extra
        // width.
        add(Box.createHorizontalStrut(5));
        add(playerNameBox);
        add(Box.createHorizontalStrut(5));
        add(inSessionField);
        add(Box.createHorizontalStrut(5));
        add(onHotlapField);
        add(Box.createHorizontalStrut(10));
        add(tvViewButton);
        add(Box.createHorizontalStrut(3));
        add(driverViewButton);
        add(Box.createHorizontalStrut(3));
        add(customViewButton);
        add(Box.createHorizontalStrut(3));
        add(chaseViewButton);
        add(Box.createHorizontalStrut(3));
        add(heliViewButton);
        add(Box.createHorizontalGlue());
        
        // ensure that this Box cannot be stretched to any larger height
        this.setMaximumSize(new Dimension(getMaximumSize().width, getMinimumSize().height));
        
        // Only the first row constructed sets this; later rows leave it unchanged, so it keeps
        // that first row's preferred size.
        if(preferredSizeForAllDisplayRows == null) preferredSizeForAllDisplayRows = getPreferredSize();
        
    }
    
    public PlayerInfo getPlayer(){
        return player;
    }
    
    /**
     * Green Yes or red No; setPlayerInSession uses the same scheme for the other label.
     */
    private void setPlayerOnHotlap(boolean playerOnHotlap){
        if(playerOnHotlap){
            onHotlapField.setText("Yes");
            onHotlapField.setForeground(QualiTickerPrefs.LFSTEXTGREENCOLOR);
        }else{
            onHotlapField.setText("No");
            onHotlapField.setForeground(Color.red);
        }
    }
    private void setPlayerInSession(boolean playerInSession){
        if(playerInSession){
            inSessionField.setText("Yes");
            inSessionField.setForeground(QualiTickerPrefs.LFSTEXTGREENCOLOR);
        }else{
            inSessionField.setText("No");
            inSessionField.setForeground(Color.red);
        }
    }

    /**
     * Sets this driver status to the given newStatus.
     * @param newStatus
     */
    public void setDriverStatus(DriverStatus newStatus){
        // Setting the current status again does nothing, so callers can pass the same status
        // repeatedly without redundant label updates.
        if(!status.equals(newStatus)){
            // do something only if the status changed
            status = newStatus;
            displayDriverStatus();
        }
    }
    
    private void displayDriverStatus(){
        if(status.equals(DriverStatus.IN_SESSION_NOT_ON_HOTLAP)){
            setPlayerInSession(true);
            setPlayerOnHotlap(false);
        }else if(status.equals(DriverStatus.IN_SESSION_ON_HOTLAP)){
            setPlayerInSession(true);
            setPlayerOnHotlap(true);
        }else if(status.equals(DriverStatus.NOT_IN_SESSION)){
            setPlayerInSession(false);
            setPlayerOnHotlap(false);
        }else{
            print("displayDriverStatus - unrecognised driver status: "+status.toString());
        }
    }

    private void fireActionPerformed(ActionEvent e){
        listener.actionPerformed(e);
    }
    
    // Callback Methods
    /**
     * Requests camera focus for this player using the given cameraType.
     * <BR>Fires an ActionEvent.
     * @param cameraTypeByte
     */
    private void requestCameraFocus(byte cameraTypeByte){
        // The player ID goes into the event id and the camera byte into the event modifiers, with
        // VIEW_PLAYER_COMMAND as the action command; the receiver reads them back with getID and
        // getModifiers. For example, the Driver button sends modifiers 3.
        fireActionPerformed(new ActionEvent(this, player.getPlayerID(), VeltaVexGUI.VIEW_PLAYER_COMMAND, cameraTypeByte));
    }
// End Callback Methods    
    
    // static members to ensure that all rows have the same size
    public static Dimension preferredSizeForAllDisplayRows;
    
    /**
     * Two rows are the same if they have the same playerID
     */
    @Override
    public boolean equals(Object o) {
        // Equality depends only on player ID, so two distinct rows for the same player are equal
        // even if their statuses differ; a row whose player is null is equal to no row.
        if(o instanceof PlayerDisplayRow){
            PlayerDisplayRow compRow = (PlayerDisplayRow)o;
            
            if(getPlayer() == null || compRow.getPlayer() == null){
                return false;
            }
            if(getPlayer().getPlayerID() == compRow.getPlayer().getPlayerID()){
                return true;
            }
            return false;
        }else{
            return false;
        }
    }

    // debug method
    private void print(String msg){
        VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
    }
}
