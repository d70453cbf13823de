/*
 * One puzzle tile: id is fixed at construction and names the cell the tile belongs in, while
 * positionI/positionJ hold the cell it occupies now and are rewritten by PuzzleManager on every
 * swap. A blank tile prints as BLANK.
 */
package jp.co.belralor.android.app.puzzle.core;

public class Block {
    public int positionI, positionJ;
    private final IntPair id;
    public boolean isBlank = false;

    public Block(IntPair i) {
        id = i;
        isBlank = false;
    }

    public void setPosition(int i, int j) {
        positionI = i;
        positionJ = j;
    }

    public int getPositionI() {
        return positionI;
    }

    public int getPositionJ() {
        return positionJ;
    }

    public IntPair getId(){
        return id;
    }

    public void setBlank(){
        isBlank = true;
    }

    public boolean isBlank(){
        return isBlank;
    }

    @Override
    public String toString(){
        return isBlank ? "BLANK" : id.toString();
    }
}
