/*
 * Tracks which of up to three doors is selected when only some of them are available. Callers set
 * the availability flags and the door count, then move a position with incDoor and decDoor. The
 * page getters turn that position, or its neighbour, into a door number 0, 1 or 2 among the
 * available doors. With three doors the position wraps around, with two it moves only between
 * positions 0 and 1, and with one it never moves.
 */
package com.cymevia.cymevia.extensiones;

public class DoorSelectionHelper {
    int currentIndexDoor=0;
    boolean d1Available=false;
    boolean d2Available=false;
    boolean d3Available=false;
    /**
     * Only 1, 2 and 3 are handled; any other value leaves the position fixed and makes every page
     * getter return 0.
     */
    int totalDoors=1;
    boolean doorSelInit=false;

    /**
     * For two doors, moving back needs at least two flags set and stops at 0 without wrapping; for
     * three it wraps, so 0 becomes -1 and then totalDoors-1 = 2.
     */
    public void decDoor() {
        if ((currentIndexDoor==1) & (totalDoors==2) & (d1Available & d2Available)) {
            currentIndexDoor=0;
        }
        else if ((currentIndexDoor==1) & (totalDoors==2) & (d1Available & d3Available)) {
            currentIndexDoor=0;
        }
        else if ((currentIndexDoor==1) & (totalDoors==2) & (d3Available & d2Available)) {
            currentIndexDoor=0;
        } else if ((currentIndexDoor==0) & (totalDoors==3)) {
            currentIndexDoor -= 1;
            if (currentIndexDoor < 0) currentIndexDoor = totalDoors - 1;
        }
        else if ((currentIndexDoor==1) & (totalDoors==3)) {
            currentIndexDoor -= 1;
            if (currentIndexDoor < 0) currentIndexDoor = totalDoors - 1;
        } else if ((currentIndexDoor==2) & (totalDoors==3)) {
            currentIndexDoor -= 1;
            if (currentIndexDoor < 0) currentIndexDoor = totalDoors - 1;
        }
    }

    public int getCurrentIndexDoor() {
        return currentIndexDoor;
    }

    /**
     * Counts available doors in order d1, d2, d3, and for two doors the first matching pair wins:
     * with d2 and d3 set, position 0 gives door 1 and position 1 gives door 2. With three doors
     * the position is the door number; 0 is returned when no case matches, such as one door with
     * no flag set.
     */
    public int getCurrent_pagedoor() {
        if ((currentIndexDoor==0) & (totalDoors==1)){
            if(d1Available) return 0;
            else if(d2Available) return 1;
            else if(d3Available) return 2;
        }

        else if ((currentIndexDoor==0) & (totalDoors==2)) {
            if(d1Available&d2Available) return 0;
            else if(d1Available&d3Available) return 0;
            else if(d2Available&d3Available) return 1;
        }
        else if ((currentIndexDoor==1) & (totalDoors==2)) {
            if(d1Available&d2Available) return 1;
            else if(d1Available&d3Available) return 2;
            else if(d3Available&d2Available) return 2;
        }
        else if ((currentIndexDoor==0) & (totalDoors==3)) return 0;
        else if ((currentIndexDoor==1) & (totalDoors==3)) return 1;
        else if ((currentIndexDoor==2) & (totalDoors==3)) return 2;

        return 0;
    }

    public boolean getD1Available() {
        return d1Available;
    }

    public boolean getD2Available() {
        return d2Available;
    }

    public boolean getD3Available() {
        return d3Available;
    }

    public boolean getDoorSelInit(){
        return doorSelInit;
    }

    /**
     * Door that incDoor would reach: with two doors it is always the pair's second door, so at
     * position 1 it equals the current one; with three it is (position+1) mod 3, e.g. 2 gives 0.
     */
    public int getNextCurrent_pagedoor() {
        if ((currentIndexDoor==0) & (totalDoors==1)){
            if(d1Available) return 0;
            else if(d2Available) return 1;
            else if(d3Available) return 2;
        }

        else if ((currentIndexDoor==0) & (totalDoors==2)) {
            if(d1Available&d2Available) return 1;
            else if(d1Available&d3Available) return 2;
            else if(d2Available&d3Available) return 2;
        }
        else if ((currentIndexDoor==1) & (totalDoors==2)) {
            if(d1Available&d2Available) return 1;
            else if(d1Available&d3Available) return 2;
            else if(d3Available&d2Available) return 2;
        }
        else if ((currentIndexDoor==0) & (totalDoors==3)) return 1;
        else if ((currentIndexDoor==1) & (totalDoors==3)) return 2;
        else if ((currentIndexDoor==2) & (totalDoors==3)) return 0;

        return 0;
    }

    /**
     * Counterpart for decDoor: with a pair set, two doors always give the pair's first door, and
     * three give (position+2) mod 3, e.g. 0 gives 2.
     */
    public int getPreviousCurrent_pagedoor() {
        if ((currentIndexDoor==0) & (totalDoors==1)){
            if(d1Available) return 0;
            else if(d2Available) return 1;
            else if(d3Available) return 2;
        }

        else if ((currentIndexDoor==0) & (totalDoors==2)) {
            if(d1Available&d2Available) return 0;
            else if(d1Available&d3Available) return 0;
            else if(d2Available&d3Available) return 1;
        }
        else if ((currentIndexDoor==1) & (totalDoors==2)) {
            if(d1Available&d2Available) return 0;
            else if(d1Available&d3Available) return 0;
            else if(d3Available&d2Available) return 1;
        }
        else if ((currentIndexDoor==0) & (totalDoors==3)) return 2;
        else if ((currentIndexDoor==1) & (totalDoors==3)) return 0;
        else if ((currentIndexDoor==2) & (totalDoors==3)) return 1;

        return 0;
    }

    public int getTotaldoors() {
        return totalDoors;
    }

    /**
     * For two doors it moves forward only from 0 to 1, and only with a pair of flags set; for
     * three doors 2 becomes 3 and then wraps to 0.
     */
    public void incDoor() {
        if ((currentIndexDoor==0) & (totalDoors==2) & (d1Available & d2Available)) {
            currentIndexDoor=1;
        }
        else if ((currentIndexDoor==0) & (totalDoors==2) & (d1Available & d3Available )) {
            currentIndexDoor=1;
        }
        else if ((currentIndexDoor==0) & (totalDoors==2) & (d2Available & d3Available )) {
            currentIndexDoor=1;
        }
        else if ((currentIndexDoor==0) & (totalDoors==3)) {
            currentIndexDoor += 1;
            if (currentIndexDoor > (totalDoors - 1)) currentIndexDoor = 0;
        }
        else if ((currentIndexDoor==1) & (totalDoors==3)) {
            currentIndexDoor += 1;
            if (currentIndexDoor > (totalDoors - 1)) currentIndexDoor = 0;
        }
         else if ((currentIndexDoor==2) & (totalDoors==3)) {
        currentIndexDoor += 1;
        if (currentIndexDoor > (totalDoors - 1)) currentIndexDoor = 0;
        }
    }

    /**
     * Restores every field initializer, so a reused helper starts at position 0 with one door and
     * no flags.
     */
    public void reset(){
        currentIndexDoor=0;
        d1Available=false;
        d2Available=false;
        d3Available=false;
        totalDoors=1;
        doorSelInit=false;
    }

    public void setD1Available(boolean d1Available) {
        this.d1Available = d1Available;
    }

    public void setD2Available(boolean d2Available) {
        this.d2Available = d2Available;
    }

    public void setD3Available(boolean d3Available) {
        this.d3Available = d3Available;
    }

    public void setDoorsInit() {
        doorSelInit = true;
    }

    public void setTotalDoors(int totalDoors) {
        this.totalDoors = totalDoors;
    }

}
