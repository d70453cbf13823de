/*
 * Models a sliding-tile board of height × width tiles, one of them blank. Two tables hold the same
 * Block objects: blocks by id, which never changes, and stateTable by current position. exchange
 * keeps the two tables in step, and every move, shuffle and roll goes through it. move and
 * moveSome only slide tiles into the blank, while the other operations swap any tiles. completed
 * reports a win when every block sits at the cell its id names.
 */
package jp.co.belralor.android.app.puzzle.core;

import java.util.ArrayList;
import java.util.Random;

public class PuzzleManager {
    public static final int ROLLING_UP = 0;
    public static final int ROLLING_DOWN = 1;
    public static final int ROLLING_RIGHT = 2;
    public static final int ROLLING_LEFT = 3;

    private final Block blankBlock;
    /**
     * Indexed by id: blocks[i][j] is the tile whose id is (i, j), and this class never reassigns
     * its entries after construction.
     */
    public Block[][] blocks;
    /**
     * Indexed by position: stateTable[i][j] is the tile now at cell (i, j), so
     * stateTable[b.positionI][b.positionJ] == b after each exchange.
     */
    public Block[][] stateTable;
    /**
     * The first pick of the two-call swap in exchanging; null while no pick is pending.
     */
    public Block exchangingPrevBlock;

    public int height,width;

    // default as 4 * 4
    public PuzzleManager(){
        this(4,4);
    }

    public PuzzleManager(int h,int w){
        this(h,w,0,0);
    }

    /**
     * Starts solved, with each tile at its id cell, then flags tile (blankI, blankJ) as blank.
     * Indices outside the board throw ArrayIndexOutOfBoundsException.
     */
    public PuzzleManager(int h,int w, int blankI, int blankJ) {
        height = h;
        width = w;
        blocks = new Block[h][w];
        stateTable = new Block[h][w];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                blocks[i][j] = new Block(new IntPair(i, j));
                blocks[i][j].setPosition(i, j);
                updateStateTable(blocks[i][j]);
            }
        }
        blankBlock = blocks[blankI][blankJ];
        blankBlock.setBlank();
    }

    /**
     * Swaps the cells of any two tiles, adjacent or not. Because the two blocks only trade cells,
     * rewriting exactly those two stateTable entries leaves no stale slot. Passing the same block
     * twice changes nothing.
     */
    public void exchange(Block b1, Block b2) {
        int tempI, tempJ;
        tempI = b1.getPositionI();
        tempJ = b1.getPositionJ();
        b1.setPosition(b2.getPositionI(), b2.getPositionJ());
        b2.setPosition(tempI, tempJ);

        updateStateTable(b1);
        updateStateTable(b2);
    }

    void updateStateTable(Block b) {
        stateTable[b.getPositionI()][b.getPositionJ()] = b;
    }

    /**
     * Makes size random swaps of two distinct non-blank tiles picked by id, so the blank never
     * moves. The retry loop needs at least two non-blank tiles to finish.
     */
    public void shuffle(int size) {
        for (int r = 0; r < size; r++) {
            int i1, j1, i2, j2;
            do {
                i1 = (int) (Math.random() * height);
                j1 = (int) (Math.random() * width);
                i2 = (int) (Math.random() * height);
                j2 = (int) (Math.random() * width);
            } while (blocks[i1][j1].isBlank() || blocks[i2][j2].isBlank() || (i1 == i2 && j1 == j2));
            exchange(blocks[i1][j1], blocks[i2][j2]);
        }
    }

    /**
     * A Fisher–Yates pass makes a uniformly random order of the len cell indices. That order is
     * then cut into runs, and each run of tiles is rotated into one cycle of positions; the blank
     * can move too.
     */
    public void ringShuffle(int i) {
        Random rnd = new Random();
        int len = height * width;
        int[] shuffle = new int[len];

        for (int j = 0; j < len; j++)
            shuffle[j] = j;

        for (int j = 1; j < len; j++) {
            int index = rnd.nextInt(j + 1);
            int temp = shuffle[j];
            shuffle[j] = shuffle[index];
            shuffle[index] = temp;
        }

        // split the shuffled sequence into i rings and rotate each of them
        int j;
        // i is reused as the number of cuts left: i rings need i - 1 cuts among the len - 1 gaps.
        // A cut at gap j is taken with chance i / (len - j), which forces exactly that many cuts.
        // Swapping [1]↔[0] and then [2]↔[1] sends tiles a0, a1, a2 to the old cells of a1, a2, a0.
        // With i = 1 on a 4×4 board, all 16 tiles form one ring; with i = len every gap is cut and
        // nothing moves.
        for (i = i - 1, j = 1; j < len; j++)
            if (rnd.nextInt(len - j) < i)
                i--;
            else
                exchange(
                        blocks[shuffle[j] / width][shuffle[j] % width],
                        blocks[shuffle[j - 1] / width][shuffle[j - 1] % width]);
    }

    /**
     * Renders the board by position, row by row, as tile labels separated by ' | '; each row ends
     * with an HTML <br> and a newline.
     */
    public String showState() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++)
                buf.append(" | " + stateTable[i][j].toString());
            buf.append(" | <br>\n");
        }
        return buf.toString();
    }

    /**
     * Checks by id: true only when every block, the blank included, is at the cell equal to its
     * id.
     */
    public boolean completed() {
        for (int i = 0; i < height; i++)
            for (int j = 0; j < width; j++)
                if (blocks[i][j].getPositionI() != i
                        || blocks[i][j].getPositionJ() != j)
                    return false;
        return true;
    }

    public Block getBlockFromID(int i, int j) {
        return blocks[i][j];
    }

    public Block getBlockFromID(IntPair ip) {
        return blocks[ip.getI()][ip.getJ()];
    }

    /**
     * Looks up by current position, whereas getBlockFromID looks up by where a tile belongs.
     */
    public Block getBlockFromPosition(int i, int j) {
        return stateTable[i][j];
    }

    public Block getBlockFromPosition(IntPair ip) {
        return stateTable[ip.getI()][ip.getJ()];
    }

    /**
     * Slides b into the blank's cell only when b shares an edge with it; otherwise, or when b is
     * the blank, nothing happens.
     */
    public void move(Block b) {
        if (isNextTo(b, blankBlock))
            exchange(b, blankBlock);
    }

    /**
     * && binds tighter than ||, so this means (same row and columns one apart) or (same column and
     * rows one apart). Diagonal neighbours and a block compared with itself give false.
     */
    public boolean isNextTo(Block b1, Block b2) {
        return b1.getPositionI() == b2.getPositionI()
                && Math.abs(b1.getPositionJ() - b2.getPositionJ()) == 1
                || b1.getPositionJ() == b2.getPositionJ()
                && Math.abs(b1.getPositionI() - b2.getPositionI()) == 1;
    }

    /**
     * When b shares the blank's row or column, slides every tile from the blank's neighbour out to
     * b one step toward the blank and returns them in the order moved. Otherwise, or when b is the
     * blank, the list is empty. b's position is reread at each check, so the loop stops right
     * after b shifts. Example: blank at column 3 and b at column 0 moves the tiles at columns 2, 1
     * and 0, leaving b at column 1.
     */
    public ArrayList<Block> moveSome(Block b) {
        ArrayList<Block> list = new ArrayList<Block>();
        if (b.getPositionI() == blankBlock.getPositionI()) {
            if (b.getPositionJ() < blankBlock.getPositionJ()) {
                for (int j = blankBlock.getPositionJ(); j > b.getPositionJ(); j--) {
                    list.add(getBlockFromPosition(b.getPositionI(), j - 1));
                    move(getBlockFromPosition(b.getPositionI(), j - 1));
                }
            } else if (blankBlock.getPositionJ() < b.getPositionJ()) {
                for (int j = blankBlock.getPositionJ(); j < b.getPositionJ(); j++) {
                    list.add(getBlockFromPosition(b.getPositionI(), j + 1));
                    move(getBlockFromPosition(b.getPositionI(), j + 1));
                }
            }
        } else if (b.getPositionJ() == blankBlock.getPositionJ()) {
            if (b.getPositionI() < blankBlock.getPositionI()) {
                for (int i = blankBlock.getPositionI(); i > b.getPositionI(); i--) {
                    list.add(getBlockFromPosition(i - 1, b.getPositionJ()));
                    move(getBlockFromPosition(i - 1, b.getPositionJ()));
                }
            } else if (blankBlock.getPositionI() < b.getPositionI()) {
                for (int i = blankBlock.getPositionI(); i < b.getPositionI(); i++) {
                    list.add(getBlockFromPosition(i + 1, b.getPositionJ()));
                    move(getBlockFromPosition(i + 1, b.getPositionJ()));
                }
            }
        }
        return list;
    }

    /**
     * The first call remembers b, and the second swaps b with the remembered block and clears the
     * pick. Picking the same block twice changes nothing.
     */
    public void exchanging(Block b) {
        if (exchangingPrevBlock != null) {
            exchange(b, exchangingPrevBlock);
            exchangingPrevBlock = null;
        } else {
            exchangingPrevBlock = b;
        }
    }

    /**
     * Shifts the whole column (UP/DOWN) or row (RIGHT/LEFT) through b by one cell per pass, blank
     * included; any other direction value does nothing.
     */
    public void rolling(Block b, int direction, int loop) {
        // Read once up front, because b itself moves during the swaps.
        int bj = b.getPositionJ(), bi = b.getPositionI();
        int i, j;
        switch (direction) {
            case ROLLING_UP:
                for (int t = 0; t < loop; t++) {
                    j = bj;
                    // Column A, B, C from the top becomes B, C, A: each tile moves up and the top
                    // one wraps to the bottom.
                    for (i = 1; i < height; i++)
                        exchange(getBlockFromPosition(i, j),
                                getBlockFromPosition(i - 1, j));
                }
                break;
            case ROLLING_DOWN:
                for (int t = 0; t < loop; t++) {
                    j = bj;
                    // Swapping from the bottom turns A, B, C into C, A, B, so the bottom tile
                    // wraps to the top.
                    for (i = height - 1; i > 0; i--)
                        exchange(getBlockFromPosition(i, j),
                                getBlockFromPosition(i - 1, j));
                }
                break;
            case ROLLING_RIGHT:
                for (int t = 0; t < loop; t++) {
                    i = bi;
                    // Row A, B, C becomes B, C, A: tiles move toward column 0 and the first one
                    // wraps to the last column.
                    for (j = 1; j < width; j++)
                        exchange(getBlockFromPosition(i, j),
                                getBlockFromPosition(i, j - 1));
                }
                break;
            case ROLLING_LEFT:
                for (int t = 0; t < loop; t++) {
                    i = bi;
                    // Row A, B, C becomes C, A, B: tiles move toward the last column and the last
                    // one wraps to column 0.
                    for (j = width - 1; j > 0; j--)
                        exchange(getBlockFromPosition(i, j),
                                getBlockFromPosition(i, j - 1));
                }
                break;
        }
    }

    /**
     * Demonstration on a 4×4 board with the blank at (3, 3): after each step it prints the board
     * and whether tile (0, 1) is next to the blank.
     */
    public static void main(String[] args) {
        PuzzleManager pm = new PuzzleManager(4, 4, 3, 3);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.exchange(0,1,3,3);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.exchange(2,3,2,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.exchange(3,3,0,0);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.exchange(1,1,0,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(1,0);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(1,0);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(1,0);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(0,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(0,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(3,3);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.move(2,2);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        System.out.println("-------");
        pm.moveSome(3,0);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.moveSome(2,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.moveSome(1,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
        pm.moveSome(2,1);
        System.out.println(pm.showState());
        System.out.println(pm.isNextTo(pm.blocks[0][1], pm.blankBlock));
    }


    /**
     * These int overloads take ids, resolved through blocks, not positions.
     */
    void exchange(int i1, int j1, int i2, int j2) {
        exchange(getBlockFromID(i1, j1), getBlockFromID(i2, j2));
    }

    void move(int i, int j) {
        move(blocks[i][j]);
    }

    void moveSome(int i, int j) {
        moveSome(blocks[i][j]);
    }
}
