/*
 * Holds one track node's index, integer centre coordinates, direction, and left/right limit and
 * drive values, all set once in the constructor with no setters afterwards. Nodes sort by index
 * through compare, which compareTo also uses, so the same object works as a Comparable element or
 * as a Comparator passed to a sort. getCentrePositionVector turns the centre into an InSimVector
 * lazily, and getDifferenceComparedToAnotherNode and toString produce readable text for inspecting
 * node data.
 */
package veltavex.structures;

import java.util.Comparator;

import veltavex.VeltaVexStart;

import net.sf.jinsim.types.InSimVector;

/**
 * A wrapper class for storing the data received from an InSim Node.
 *
 */
public class OneNode implements Comparator<OneNode>, Comparable<OneNode>{
    
    /**
     * Position of this node in the track's node list; the only field used for ordering.
     */
    private int nodeIndex;
    private int centreX;
    private int centreY;
    private int centreZ;
    private float directionX;
    private float directionY;
    private float directionZ;
    private float limitLeft;
    private float limitRight;
    private float driveLeft;
    private float driveRight;
    
    /**
     * Cache for getCentrePositionVector; null until the first call.
     */
    private InSimVector centrePosition;
    
    /**
     * Creates a OneNode object.
     */
    public OneNode(int nodeIndex, int centreX, int centreY, int centreZ, float directionX,
            float directionY, float directionZ, float limitLeft,
            float limitRight, float driveLeft, float driveRight) {
        super();
        this.nodeIndex = nodeIndex;
        
        this.centreX = centreX;
        this.centreY = centreY;
        this.centreZ = centreZ;
        
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        
        this.limitLeft = limitLeft;
        this.limitRight = limitRight;
        this.driveLeft = driveLeft;
        this.driveRight = driveRight;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public int getCentreX() {
        return centreX;
    }

    public int getCentreY() {
        return centreY;
    }

    public int getCentreZ() {
        return centreZ;
    }

    public float getDirectionX() {
        return directionX;
    }

    public float getDirectionY() {
        return directionY;
    }

    public float getDirectionZ() {
        return directionZ;
    }

    public float getLimitLeft() {
        return limitLeft;
    }

    public float getLimitRight() {
        return limitRight;
    }

    public float getDriveLeft() {
        return driveLeft;
    }

    public float getDriveRight() {
        return driveRight;
    }

    /**
     * Returns the centre position of the node as an InSimVector object.
     * <BR>The vector is created on first use and then reused.
     * @return
     */
    public InSimVector getCentrePositionVector(){
        // The centre fields never change after construction, so a vector built once stays correct,
        // and later calls return the same instance instead of allocating a new one.
        if(centrePosition != null){
            return centrePosition;
        }
        
        centrePosition = new InSimVector(centreX, centreY, centreZ);
        return centrePosition;
    }
    
    /**
     * Compared by node index.
     * <BR>Returns 0 if equal.
     */
    public int compare(OneNode o1, OneNode o2) {
        // Ordering is by index alone, so two nodes with the same index compare as 0 even if their
        // coordinates differ; for example indices 4 and 9 give -1, and 9 and 4 give 1.
        if(o1.getNodeIndex() < o2.getNodeIndex()) return -1;
        if(o1.getNodeIndex() > o2.getNodeIndex()) return 1;
        else return 0;
        
    }
    
    /**
     * Compares this node to the given node.
     * <BR>Returns a String showing all variables that differ between the two nodes.
     * @param comp
     * @return
     */
    public String getDifferenceComparedToAnotherNode(OneNode comp){
        StringBuilder diff = new StringBuilder();
        
        // The header line is always written, so comparing two nodes with identical values returns
        // just this line rather than an empty string.
        diff.append("Differences between node "+this.getNodeIndex()+" and node "+comp.getNodeIndex()+"\n");
        
        // Each difference is this node minus comp. Centre differences are divided by 65536.0
        // before printing, so a raw gap of 131072 shows as 2.0, while the float fields below are
        // printed unscaled.
        if(this.centreX != comp.getCentreX()){
            diff.append("centreX: " + ((this.getCentreX() - comp.getCentreX())/65536.0) + "\n");
        }
        if(this.centreY != comp.getCentreY()){
            diff.append("centreY: " + ((this.getCentreY() - comp.getCentreY())/65536.0) + "\n");
        }
        if(this.centreZ != comp.getCentreZ()){
            diff.append("centreZ: " + ((this.getCentreZ() - comp.getCentreZ())/65536.0) + "\n");
        }
        // Float fields are compared with exact inequality, so even a tiny difference in the stored
        // values produces a line.
        if(this.directionX != comp.getDirectionX()){
            diff.append("directionX: " + (this.getDirectionX() - comp.getDirectionX()) + "\n");
        }
        if(this.directionY != comp.getDirectionY()){
            diff.append("directionY: " + (this.getDirectionY() - comp.getDirectionY()) + "\n");
        }
        if(this.directionZ != comp.getDirectionZ()){
            diff.append("directionZ: " + (this.getDirectionZ() - comp.getDirectionZ()) + "\n");
        }
        if(this.limitLeft != comp.getLimitLeft()){
            diff.append("limitLeft: " + (this.getLimitLeft() - comp.getLimitLeft()) + "\n");
        }
        if(this.limitRight != comp.getLimitRight()){
            diff.append("limitRight: " + (this.getLimitRight() - comp.getLimitRight()) + "\n");
        }
        if(this.driveLeft != comp.getDriveLeft()){
            diff.append("driveLeft: " + (this.getDriveLeft() - comp.getDriveLeft()) + "\n");
        }
        if(this.driveRight != comp.getDriveRight()){
            diff.append("driveRight: " + (this.getDriveRight() - comp.getDriveRight()) + "\n");
        }
        
        return diff.toString();
    }

    /**
     * Compared by node index.
     * <BR>Returns 0 if equal.
     */
    public int compareTo(OneNode o) {
        // Delegates to compare so the Comparable and Comparator orderings always agree.
        return compare(this, o);
    }
    
    @Override
    public String toString() {
        return "Node: " + nodeIndex + ", centre: ("
         + centreX + "," + centreY + "," + centreZ + "), "
         + "dir: ("+directionX+","+directionY+","+directionZ+"), "
         + "lim (L: " + limitLeft + ", R: " + limitRight+"), "
         + "drive (L: " + driveLeft + ", R: " + driveRight + ")";
    }

    // debug method
    private void print(String msg){
        VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
    }
}
