package veltavex.structures;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;

import veltavex.VeltaVexStart;

import net.sf.jinsim.Track;
import net.sf.jinsim.types.InSimVector;

/**
 * Holds the track's nodes keyed by node index. It caches the track length, the lap length to each
 * node and the track centre.
 */
public class TrackData
{
	private Track track;
	
	/* track nodes */
	private HashMap<Integer,OneNode> trackNodes = new HashMap<Integer,OneNode>();
	
	/* lap length from finish line to the centre of each node */
	private HashMap<Integer,Double> lapLengthToCentreOfNode = new HashMap<Integer,Double>();
	
	/* index of the finish node */
	private int finishNodeIndex;
	
	/* track length in metres */
	private double trackLength = Double.MIN_VALUE;
	
	/* centre of the track */
	private Double centreXCoordinate;
	/**
	 * Once calculated, the centre coordinates are kept. addOneNode does not clear them.
	 */
	private Double centreYCoordinate;
	private Double centreZCoordinate;
	
	
	/**
	 * Construct a set of one nodes for a given track
	 * @param track
	 */
	public TrackData(Track track)
	{
		this.track = track;
	}
	
	
	/**
	 * Calculcates some lap details for this track
	 */
	public void performInitialCalculations()
	{
		// Call this after all nodes are added and setFinishNodeIndex has been called. The lap
		// length map is only added to here, never cleared.
		populateLapLengthAtNodesMap();
	}
	
	
	/**
	 * Sets the finish node index for this track
	 * @param finishNode
	 */
	public void setFinishNodeIndex(int finishNode)
	{
		finishNodeIndex = finishNode;
	}
	
	
	/**
	 * Retrieves the finish node index for this track, basically 
	 * the index of the node which has the finish line
	 * @return
	 */
	public int getFinishNodeIndex()
	{
		return finishNodeIndex;
	}
	
	
	/**
	 * Adds a one node to the track node configuration
	 * @param node
	 */
	public void addOneNode(OneNode node)
	{
		/* force recalculation of track length (to be on the safe side) */
		trackLength = Double.MIN_VALUE;
		
		/* insert node */
		trackNodes.put(node.getNodeIndex(), node);
	}
	
	
	/**
	 * Retrieves an array of one nodes for the current track
	 * @return
	 */
	public OneNode[] getAllNodes()
	{
		// Returns null rather than an empty array when there are no nodes. The result is sorted by
		// OneNode's own ordering.
		if (trackNodes != null && 
			trackNodes.size() > 0)
		{
			OneNode[] nodes = trackNodes.values().toArray(new OneNode[trackNodes.size()]);
			Arrays.sort(nodes);
			return nodes;
		}
		return null;
	}
	
	
	/**
	 * Gets the track associated with this TrackData object 
	 * @return
	 */
	public Track getTrack()
	{
		return track;
	}
	
	
	/**
	 * Retrieve the number of nodes defined for this track
	 * @return
	 */
	public int getNodeCount()
	{
		return trackNodes.size();
	}
	
	
	/**
	 * Determines the track length in metres
	 * @return
	 */
	public double getTrackLength()
	{
		// Double.MIN_VALUE is the smallest positive double and marks "not computed". addOneNode
		// resets it, so a computed length of 0 is still cached.
		if (trackLength != Double.MIN_VALUE)
			return trackLength;
		
		/* go through the nodes, and work out the distances between the center points 
		 * of the two lanes (assumption is that the racing line traverses down the middle of the two lanes) */
		
		double length = 0;
		// Nodes are looked up by the indexes 0..size-1, so indexes must be contiguous from 0, or
		// get() returns null and the call throws. The last step closes the loop back to node 0.
		// For example, 3 nodes sum d(0,1) + d(1,2) + d(2,0).
		for (int i = 0; i < trackNodes.size(); i++)
		{
			/* work out current node and next node position vectors, and thus the segment distance between the two
			 * - this adds to the track length
			 * */
			if (i < trackNodes.size()-1) /* don't overflow for last node */
			{
				OneNode thisNode = trackNodes.get(i);
				OneNode nextNode = trackNodes.get(i+1);
				
				length += getDistanceBetweenVectors(thisNode.getCentrePositionVector(), nextNode.getCentrePositionVector());
			}
			else
			{
				/* calculate distance from current (final node) to the start of the track */
				OneNode thisNode = trackNodes.get(i);
				OneNode firstNode = trackNodes.get(0);
				
				length += getDistanceBetweenVectors(firstNode.getCentrePositionVector(), thisNode.getCentrePositionVector());
			}
		}
		
		trackLength = length;
		return trackLength;
	}
	
	
	/**
	 * Calculates the distance in metres between two position vectors in track coordinates
	 * @param firstPosition
	 * @param secondPosition
	 * @return
	 */
	private double getDistanceBetweenVectors(InSimVector firstPosition, InSimVector secondPosition)
	{
		// Each raw difference is divided by 65536 before squaring. For example, dx 196608, dy
		// 262144 and dz 0 give 3 and 4, so the distance is 5.
		double diffX = Math.pow((secondPosition.getX() - firstPosition.getX()) / 65536d, 2);
		double diffY = Math.pow((secondPosition.getY() - firstPosition.getY()) / 65536d, 2);
		double diffZ = Math.pow((secondPosition.getZ() - firstPosition.getZ()) / 65536d, 2);

		return Math.sqrt(diffX + diffY + diffZ);
	}
	
	
	/**
	 * Calculates the centre point of the track
	 * @return
	 */
	public Point getCentrePoint()
	{
		/* average all node coordinates - this will give us the centre of the track */
		double totalX = 0;
		// With no nodes, 0/0 is NaN and the int cast gives 0, so the result is (0,0).
		double totalY = 0;
		for (OneNode oneNode : trackNodes.values())
		{
			totalX += (oneNode.getCentreX() / 65536d);
			totalY += (oneNode.getCentreY() / 65536d);
		}
		
		int centreX = (int)(totalX / trackNodes.size());
		int centreY = (int)(totalY / trackNodes.size());
		
		return new Point(centreX,centreY);
	}
	
	
	/**
	 * Retrieves the node of this track for node index x
	 * @param nodeIndex
	 * @return
	 */
	public OneNode getNodeAtIndex(int nodeIndex)
	{
		if (trackNodes.containsKey(nodeIndex))
			return trackNodes.get(nodeIndex);
		return null;
	}
	
	
	/**
	 * Determines the lap length in metres up to the position of the given mini comp car
	 * @param miniCompCar
	 * @return
	 */
	public Double getLapLengthToPositionInMetres(MiniCompCar miniCompCar)
	{
		// Returns null for a null car, for a node with no lap length entry, or for a node index
		// with no node.
		if (miniCompCar == null)
			return null;
		
		/* determine node index */
		int nodeIndex = miniCompCar.getNode();
		
		/* retrieve lap length up to this node index */
		if (lapLengthToCentreOfNode.containsKey(nodeIndex))
		{
			/* determine lap length to the centre of this node */
			double lapLengthToNode = lapLengthToCentreOfNode.get(nodeIndex);
			
			/* determine node vector, and thus the distance from the centre of this node to the MiniCompCar */
			OneNode nodeData = getNodeAtIndex(nodeIndex);
			if (nodeData == null)
				return null;
			
			/* add lap length to this node to the distance from the centre of this node to the MiniCompCar,
			 * in order to determine lap length to this exact position */
			lapLengthToNode += getDistanceBetweenVectors(nodeData.getCentrePositionVector(),
								  miniCompCar.getPosition());
			
			return lapLengthToNode;
		}
		return null;
	}
	
	
	/**
	 * Retrieves how much of a lap this position has completed
	 * @param miniCompCar
	 * @return
	 */
	public Double getPercentageOfLapCompletedAtPosition(MiniCompCar miniCompCar)
	{
		if (miniCompCar == null)
			return null;
		
		/* determine lap length completed up to this point in this lap
		 * and retrieve additional info from the MiniCompCar 
		 * in order to get exact position, since lap length to centre of next node
		 * isn't necessarily good enough to determine if completed x% of the distance */
		Double lapLengthCompleted = getLapLengthToPositionInMetres(miniCompCar);
		
		if (lapLengthCompleted != null)
		{
			double trackLength = getTrackLength();
			// A zero track length returns null instead of dividing. For example, 1500 m of a 3000
			// m lap gives 50.0.
			if (trackLength != 0)
				return (lapLengthCompleted / trackLength) * 100;
			else
				return null;
		}
		else
			return null;
	}
	
	
	/**
	 * Retrieves X coordinate for the centre of this track
	 * @return
	 */
	public Double getCentreXCoordinate()
	{
		// Computed on first use by averaging the raw coordinates, without dividing by 65536 as
		// getCentrePoint does.
		if (centreXCoordinate != null)
			return centreXCoordinate;
		
		calculateCentreCoordinates();
		return centreXCoordinate;
	}
	
	
	/**
	 * Retrieves Y coordinate for the centre of this track
	 * @return
	 */
	public Double getCentreYCoordinate()
	{
		if (centreYCoordinate != null)
			return centreYCoordinate;
		
		calculateCentreCoordinates();
		return centreYCoordinate;
	}
	
	
	/**
	 * Retrieves Z coordinate for the centre of this track
	 * @return
	 */
	public Double getCentreZCoordinate()
	{
		if (centreZCoordinate != null)
			return centreZCoordinate;
		
		calculateCentreCoordinates();
		return centreZCoordinate;
	}
	
	
	/**
	 * Cycles through the nodes, from the available zero index to the finish line,
	 * constructing a map of the total lap length to the centre of each node.
	 * The lap length for the finish line, obviously, is 0 metres, and number of metres increases
	 * as you go around the lap, up until the final node, at which point you 
	 * increase the lap length by the distance from the last node to the finish line,
	 * and the lap length you have up to that point, such that you return to 
	 * a lap length of 0.0 at the finish line, with your total lap length being the value of this
	 * distance.
	 */
	private void populateLapLengthAtNodesMap()
	{
		/* make sure there are nodes defined for this track */
		if (trackNodes != null &&
			trackNodes.size() > 0)
		{
			/* lap length at finish node index is 0, this forms the baseline and root start
			 * for travelling around
			 * (unless the finish node 0 is actually at the finish line, of course...) */
			if (finishNodeIndex != trackNodes.size() - 1)
			{
				// This branch records the node after the finish as its distance from the finish
				// node. The finish node itself gets no entry here.
				OneNode finishNode = trackNodes.get(finishNodeIndex);
				OneNode firstNodeAfterFinish = trackNodes.get(finishNodeIndex + 1);
				
				if (finishNode != null &&
					firstNodeAfterFinish != null)
				{
					Double distanceToFirstNode = getDistanceBetweenVectors(finishNode.getCentrePositionVector(), 
																 firstNodeAfterFinish.getCentrePositionVector());
					
					if (distanceToFirstNode != null)
						lapLengthToCentreOfNode.put(firstNodeAfterFinish.getNodeIndex(), distanceToFirstNode);
				}
			}
			else /* the finish node index happens to coincide with the end of the lap */
				lapLengthToCentreOfNode.put(finishNodeIndex, 0d);
			
			/* cycle from the one above the finish node, to the node before the last node */
			for (int i = finishNodeIndex + 1; i < trackNodes.size() - 1; i++)
			{
				// Forward pass from the node after the finish up to the last node. Each node's lap
				// length is the previous node's value plus the segment between them, so a missing
				// entry stops the chain.
				OneNode firstNode = trackNodes.get(i);
				OneNode secondNode = trackNodes.get(i+1);
				
				if (firstNode != null &&
					secondNode != null)
				{
					/* calculate distance to first node, and therefore lap length to second node */
					Double distanceToFirstNode = lapLengthToCentreOfNode.get(firstNode.getNodeIndex());
					
					/* calculate distance between the two nodes */
					if (distanceToFirstNode != null)
					{
						Double distance = getDistanceBetweenVectors(firstNode.getCentrePositionVector(), secondNode.getCentrePositionVector());
						if (distance != null)
							lapLengthToCentreOfNode.put(secondNode.getNodeIndex(), distanceToFirstNode + distance);
					}
				}
			}
			
			// Wraps the lap: node 0 gets the last node's lap length plus the segment from the last
			// node to node 0.
			OneNode lastNode = trackNodes.get(trackNodes.size() - 1);
			OneNode nodeZero = trackNodes.get(0);
			
			/* calculate distance from last node to node 0 */
			if (lastNode != null &&
				nodeZero != null)
			{
				Double distanceToMaxNode = lapLengthToCentreOfNode.get(trackNodes.size() - 1);
				
				Double distanceToZero = getDistanceBetweenVectors(lastNode.getCentrePositionVector(), nodeZero.getCentrePositionVector());
				
				/* lap length to node 0 is the lap length to the last node plus the distance between them */
				if (distanceToZero != null &&
					distanceToMaxNode != null)
				{
					lapLengthToCentreOfNode.put(nodeZero.getNodeIndex(), distanceToZero + distanceToMaxNode);
				}
			}
			
			/* cycle from node 1 (index 0) through to node just before the finish line */
			for (int i = 0; i < finishNodeIndex; i++)
			{
				// Second pass from node 0 up to the finish node, carrying on from node 0's value.
				OneNode firstNode = trackNodes.get(i);
				OneNode secondNode = trackNodes.get(i+1);
				
				if (firstNode != null &&
					secondNode != null)
				{
					/* calculate distance to first node, and therefore lap length to second node */
					Double distanceToFirstNode = lapLengthToCentreOfNode.get(firstNode.getNodeIndex());
					
					/* calculate distance between the two nodes */
					if (distanceToFirstNode != null)
					{
						Double distance = getDistanceBetweenVectors(firstNode.getCentrePositionVector(), secondNode.getCentrePositionVector());
						if (distance != null)
						{
							/* lap length to this node is the already determined distance to the first node, 
							 * with the distance between this node and the next to be added
							 * (node 0's lap length already holds the distance from the last node to node 0)
							 * */
							lapLengthToCentreOfNode.put(secondNode.getNodeIndex(), distanceToFirstNode + distance);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Calculates the coordinates of the centre of this track, if not already available
	 */
	private void calculateCentreCoordinates()
	{
		/* average all node coordinates - this will give us the centre of the track */
		double totalX = 0d;
		double totalY = 0d;
		double totalZ = 0d;
		for (OneNode oneNode : trackNodes.values())
		{
			totalX += oneNode.getCentreX();
			totalY += oneNode.getCentreY();
			totalZ += oneNode.getCentreZ();
		}
		
		// With no nodes, these become NaN, and since they are then non-null they stay cached.
		centreXCoordinate = totalX / trackNodes.size();
		centreYCoordinate = totalY / trackNodes.size();
		centreZCoordinate = totalZ / trackNodes.size();
	}
	
	
	private void print(String msg)
	{
		if (track != null)
			VeltaVexStart.print(getClass().getSimpleName() + " - " + track.getShortname() + " - " + msg);
		else
			VeltaVexStart.print(getClass().getSimpleName() + " - " + msg);
	}
}
