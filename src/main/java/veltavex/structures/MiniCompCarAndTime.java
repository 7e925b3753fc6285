package veltavex.structures;

import net.sf.jinsim.types.CompCar;

/**
 * An object which pairs a MINIMAL CompCar packet with the time it was recorded.
 *
 */
public class MiniCompCarAndTime {

    private MiniCompCar compCar;
    private long time;
    
    public MiniCompCarAndTime(CompCar compCar, long time) {
        // The full CompCar is not kept; only the new MiniCompCar built from it is stored.
        this.compCar = new MiniCompCar(compCar);
        this.time = time;
    }

    public MiniCompCar getMiniCompCar() {
        return compCar;
    }

    public long getTime() {
        return time;
    }
    
}
