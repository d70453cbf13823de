/*
 * A mutable pair of ints (i, j) used as a tile id. The constructor and set both go through setI
 * and setJ, and equality is checked one component at a time, either against another pair or
 * against two raw ints.
 */
package jp.co.belralor.android.app.puzzle.core;

public class IntPair {
    protected int intI, intJ;

    public IntPair(int i, int j) {
        set(i, j);
    }

    public int getI() {
        return intI;
    }

    public int getJ() {
        return intJ;
    }

    public void setI(int i) {
        intI = i;
    }

    public void setJ(int j) {
        intJ = j;
    }

    public void set(int i, int j) {
        setI(i);
        setJ(j);
    }

    /**
     * Compares by value; a null argument throws NullPointerException at ip.getI().
     */
    boolean equals(IntPair ip) {
        return equals(ip.getI(), ip.getJ());
    }

    public boolean equals(int i, int j) {
        return
                getI() == i &&
                getJ() == j;
    }

    @Override
    public String toString(){
        return "( " + getI() + ", " + getJ() + " )";
    }
}
